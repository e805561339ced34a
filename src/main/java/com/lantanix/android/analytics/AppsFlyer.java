/*
 * Starts AppsFlyer tracking when the build turns it on. Its settings are read from BuildConfig by
 * reflection, so a build that never defines these fields still compiles and falls back to the
 * defaults. Each getter looks up one public static field; on any failure it logs a warning and
 * returns its default, and the default for the enabled flag keeps tracking off. init sets the user
 * id, dev key and HTTP fallback before calling sendTracking.
 */
package com.lantanix.android.analytics;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;
import com.lantanix.android.BuildConfig;
import com.lantanix.android.util.Log;

import java.lang.reflect.Field;

public class AppsFlyer {

	private static final String TAG = AppsFlyer.class.getSimpleName();

	private static final boolean DEFAULT_USE_HTTP_FALLBACK = false;
	private static final boolean DEFAULT_ENABLED = false;
	private static final String DEFAULT_USER_ID = "";
	private static final String DEFAULT_DEV_KEY = "";

	// names of the BuildConfig fields read via reflection
	public static final String FIELD_NAME_USE_HTTP_FALLBACK = "APPSFLYER_USE_HTTP_FALLBACK";
	private static final String FIELD_NAME_ENABLED = "APPSFLYER_ENABLED";
	private static final String FIELD_NAME_USER_ID = "APPSFLYER_USER_ID";
	private static final String FIELD_NAME_DEV_KEY = "APPSFLYER_DEV_KEY";


	public static void init(Context context) {
		if (isEnabled()) {
			Log.v(TAG, "AppsFlyer: initializing...");
			final String userId = getUserId();
			// An empty id is treated as not configured, so the library setter is skipped.
			if (! "".equals(userId)) {
				AppsFlyerLib.setAppUserId(userId);
			}
			final String devKey = getDevKey();
			if (! "".equals(devKey)) {
				AppsFlyerLib.setAppsFlyerKey(devKey);
			}
			AppsFlyerLib.setUseHTTPFalback(isUseHttpFallback());
			AppsFlyerLib.sendTracking(context);
			Log.d(TAG, "AppsFlyer: initialized");
        }
	}

	private static boolean isEnabled() {
		boolean enabled = DEFAULT_ENABLED;
		try {
			// getField finds only public fields. A missing field throws NoSuchFieldException and a
			// non-boolean field throws IllegalArgumentException; both are caught, and the default
			// is kept.
			Field field = BuildConfig.class.getField(FIELD_NAME_ENABLED);
			enabled = field.getBoolean(null);
		} catch (Exception e) {
			Log.w(TAG, String.format("AppsFlyer reading field %s.%s error: %s", BuildConfig.class.getSimpleName(),
					FIELD_NAME_ENABLED, e.toString()));
		}
		return enabled;
	}

	private static String getUserId() {
		String userId = DEFAULT_USER_ID;
		try {
			Field field = BuildConfig.class.getField(FIELD_NAME_USER_ID);
			// A field that is not a String makes this cast throw ClassCastException, which is
			// caught below, leaving the default.
			userId = (String)field.get(null);
		} catch (Exception e) {
			Log.w(TAG, String.format("AppsFlyer reading field %s.%s error: %s", BuildConfig.class.getSimpleName(),
					FIELD_NAME_USER_ID, e.toString()));
		}
		return userId;
	}

	private static String getDevKey() {
		String devKey = DEFAULT_DEV_KEY;
		try {
			Field field = BuildConfig.class.getField(FIELD_NAME_DEV_KEY);
			devKey = (String)field.get(null);
		} catch (Exception e) {
			Log.w(TAG, String.format("AppsFlyer reading field %s.%s error: %s", BuildConfig.class.getSimpleName(),
					FIELD_NAME_DEV_KEY, e.toString()));
		}
		return devKey;
	}

	private static boolean isUseHttpFallback() {
		boolean useHttpFallback = DEFAULT_USE_HTTP_FALLBACK;
		try {
			Field field = BuildConfig.class.getField(FIELD_NAME_USE_HTTP_FALLBACK);
			useHttpFallback = field.getBoolean(null);
		} catch (Exception e) {
			Log.w(TAG, String.format("AppsFlyer reading field %s.%s error: %s", BuildConfig.class.getSimpleName(),
					FIELD_NAME_USE_HTTP_FALLBACK, e.toString()));
		}
		return useHttpFallback;
	}
}
