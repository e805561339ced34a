/*
 * Forwards each analytics event to the Adobe Mobile SDK as a tracked state, with the parameter map
 * as its context data; the constructor gives the SDK its context before any event is tracked.
 */
package com.lantanix.android.analytics;

import android.content.Context;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.lantanix.android.util.Log;

import java.util.Map;

public class AdobeTrackingService implements ITrackingService {

	private static final String TAG = AdobeTrackingService.class.getSimpleName();
	
	public AdobeTrackingService(Context context) {
		Config.setContext(context);
		Log.v(TAG, "Adobe tracking service started");
	}
	
	@Override
	public void trackEvent(String event, Map<String, Object> parameters) {
		Log.v(TAG, "Tracking event: " + event);
		Analytics.trackState(event, parameters);
	}

}
