/*
 * Receives an event name and its parameter map; FiksuTrackingService is one implementation.
 */
package com.lantanix.android.analytics;

import java.util.Map;

public interface ITrackingService {
    void trackEvent(String eventName, Map<String, Object> params);
}
