/*
 * Lets callers add entries to an event's parameter map; since it returns void, it works only by
 * changing the map passed in.
 */
package com.lantanix.android.analytics;

import java.util.Map;

public interface IEventParametersProvider {
    void addEventParameters(String eventName, Map<String, Object> params);
}
