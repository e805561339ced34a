/*
 * Sends each analytics event to a fixed list of tracking services after adding parameters that are
 * common to all events. The shared instance builds its services once. trackEvent adds the global
 * parameters, when a provider is set, to the caller's map, or to a new one if that map is null. It
 * then passes that same map to each service in turn.
 */
package com.lantanix.android.analytics;

import android.content.Context;

import com.lantanix.android.HTApplication;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsManager {
	
	/**
	 * Built during class initialization from HTApplication's static context, so this class must
	 * not be touched before onCreate has stored that context.
	 */
	private static final AnalyticsManager sInstance = new AnalyticsManager(HTApplication.getAppContext());
	private final ITrackingService[] mTrackingServices;
	
	private IEventParametersProvider mGlobalEventParametersProvider;
	
	public static AnalyticsManager getInstance() {
		return sInstance;
	}
	
	public AnalyticsManager(Context context) {
		mTrackingServices = createTrackingServices(context);
	}
	
	public void trackEvent(String event) {
		trackEvent(event, null);
	}
	
	public void trackEvent(String event, Map<String, Object> parameters) {
		parameters = addGlobalParameters(event, parameters);
		
		for (ITrackingService trackingService: mTrackingServices) {
			trackingService.trackEvent(event, parameters);
		}
	}
	
	private Map<String, Object> addGlobalParameters(String event, Map<String, Object> parameters) {
		if (mGlobalEventParametersProvider != null) {
			if (parameters == null) {
				parameters = new HashMap<String, Object>();
			}
			mGlobalEventParametersProvider.addEventParameters(event, parameters);
		}
		return parameters;
	}

	/**
	 * Runs from the constructor; a subclass can override it to change which services receive
	 * events.
	 */
	protected ITrackingService[] createTrackingServices(Context context) {
		return new ITrackingService[] { new AdobeTrackingService(context), new FiksuTrackingService(context) };
	}

	public void setGlobalEventParametersProvider(IEventParametersProvider globalEventParametersProvider) {
		mGlobalEventParametersProvider = globalEventParametersProvider;
	}

}
