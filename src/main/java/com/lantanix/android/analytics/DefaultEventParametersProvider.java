/*
 * Fills an event's parameter map with values that describe the app, the device, the user and the
 * moment of the event; it serves as AnalyticsManager's global provider. Each call recomputes every
 * value from the context, BuildConfig, shared preferences and the clock, so a change in login
 * state or locale shows up in the next event. Because put replaces existing entries, these keys
 * overwrite any values the caller supplied under the same names.
 */
package com.lantanix.android.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import com.lantanix.android.BuildConfig;
import com.lantanix.android.Common;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

public class DefaultEventParametersProvider implements IEventParametersProvider {

	public static final String PARAM_APPLICATION_TYPE = "applicationType";
	public static final String PARAM_COMPANY_ID = "companyId";
	public static final String PARAM_PLATFORM = "platform";
	public static final String PARAM_PAGER_DETAIL = "pageDetail";
	public static final String PARAM_APP_VERSION = "appVersion";
	public static final String PARAM_DEVICE_TYPE = "deviceType";
	public static final String PARAM_PRODUCT_SKU = "productSku";
	public static final String PARAM_USER_ID = "userId";
	public static final String PARAM_USER_LOGGED_IN_STATUS = "userLoggedInStatus";
	public static final String PARAM_ACCOUNT_TYPE = "accountType";
	public static final String PARAM_PAGE_NAME = "pageName";
	public static final String PARAM_USER_LOCALE = "userLocale";
	public static final String PARAM_LOCAL_DATE_TIME = "localDateTime";
	public static final String PARAM_CUSTOM_LINKS = "customLinks";
	
	public static final String APPLICATION_TYPE = "mobile";
	public static final String PLATFORM_ANDROID = "android";
	public static final String PLATFORM_ANDROID_TABLET = "android-tab";
	public static final String DEVICE_TYPE_PHONE = "phone";
	public static final String DEVICE_TYPE_TABLET = "tablet";
	public static final String DEVICE_TYPE_OTHER = "other";
	public static final String LOGGED_OUT_STATUS = "logged out";
	public static final String LOGGED_IN_STATUS = "logged in";
	
	private final Context mContext;
	
	public DefaultEventParametersProvider(Context context) {
		mContext = context;
	}
	
	@Override
	public void addEventParameters(String event, Map<String, Object> parameters) {
		addPageName(event, parameters);
		
		parameters.put(PARAM_APPLICATION_TYPE, APPLICATION_TYPE);
		parameters.put(PARAM_PLATFORM, getPlatform());
		parameters.put(PARAM_COMPANY_ID, getCompanyId());
		// The raw event name is stored here as well as inside the composed pageName.
		parameters.put(PARAM_PAGER_DETAIL, event);
		parameters.put(PARAM_APP_VERSION, Common.getVersionName());
		parameters.put(PARAM_DEVICE_TYPE, getDeviceType());
		parameters.put(PARAM_PRODUCT_SKU, ""); // currently empty
		parameters.put(PARAM_USER_ID, Common.getUserId(mContext)); // TODO: check if this is correct userId
		parameters.put(PARAM_USER_LOGGED_IN_STATUS, getUserLoggedInStatus());
		parameters.put(PARAM_ACCOUNT_TYPE, getAccountType());
		parameters.put(PARAM_USER_LOCALE, Common.getLocaleCode(mContext.getResources())); // TODO: check if this is correct userLocale
		parameters.put(PARAM_LOCAL_DATE_TIME, getLocalDateTime());
	}

	private void addPageName(String event, Map<String, Object> parameters) {
		// Example: a BRAND constant FOO on a phone with event "Home" gives "foo|android|Home".
		String pageName = String.format("%s|%s|%s", getCompanyId(), getPlatform(), event);
		parameters.put(PARAM_PAGE_NAME, pageName);
	}

	private String getCompanyId() {
		return BuildConfig.BRAND.name().toLowerCase(); 
	}

	private String getPlatform() {
		return isTablet() ? PLATFORM_ANDROID_TABLET : PLATFORM_ANDROID;
	}
	
	private String getDeviceType() {
		return isTablet() ? DEVICE_TYPE_TABLET : DEVICE_TYPE_PHONE;
	}

	private String getUserLoggedInStatus() {
		return Common.isLoggedIn(mContext) ? LOGGED_IN_STATUS : LOGGED_OUT_STATUS;
	}
	
	private String getAccountType() {
		SharedPreferences preferences = Common.getSharedPreferences(mContext);
		// Returns an empty string when no account type has been stored.
		return preferences.getString("LantaNix.accountType", "");
	}
	
	private String getLocalDateTime() {
		// KK is the hour from 0 to 11, so 12:30 in the afternoon is shown as 00:30:00 PM; the
		// AM/PM text comes from the default locale.
		String format = "MM/dd/yy KK:mm:ss a";
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		String formattedDate = sdf.format(Calendar.getInstance().getTime());
		
		return formattedDate;
	}
	
	private boolean isTablet() {
		// The size bits are masked out and compared as ordered values, so large and xlarge screens
		// count as tablets, while small, normal and undefined sizes count as phones.
		return (mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
