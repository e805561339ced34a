package com.lantanix.android;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.facebook.AppEventsLogger;
import com.fiksu.asotracking.FiksuTrackingManager;
import com.lantanix.android.analytics.AnalyticsManager;
import com.lantanix.android.analytics.AppsFlyer;
import com.lantanix.android.analytics.DefaultEventParametersProvider;
import com.lantanix.android.policies.PolicyManager;
import com.lantanix.android.service.DownloadService;
import com.lantanix.android.service.SendService;
import com.lantanix.android.service.ServiceNetworkStateListener;
import com.lantanix.android.service.UploadService;
import com.lantanix.android.util.HockeyAppCrashReportSender;

import java.io.File;
import java.lang.ref.WeakReference;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "YOUR_ACRA_FORM_KEY",
                mode = ReportingInteractionMode.DIALOG,
                resToastText = R.string.crash_toast_text,
                resDialogText = R.string.crash_dialog_text,
                resDialogIcon = android.R.drawable.ic_dialog_info,
                resDialogTitle = R.string.crash_dialog_title,
                resDialogCommentPrompt = R.string.crash_dialog_comment_prompt,
                resDialogOkToast = R.string.crash_dialog_ok_toast
)
public class HTApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// The stored language is applied first, so every resource read below, starting with
		// getString, uses the chosen locale.
		loadLanguage();
		// This must be set before the calls below, since helpers such as NetworkStateHolder and
		// AnalyticsManager read getAppContext().
		sAppContext = getApplicationContext();
		Common.setupFbSDK(sAppContext);
		AppEventsLogger.activateApp(this, getString(R.string.app_id));
		FiksuTrackingManager.initialize(this);
		DownloadService.resume();
		UploadService.resume();
		SendService.resume();
		ServiceNetworkStateListener.register();
		
		loadPolicies();
		// AnalyticsManager builds its singleton on first access from getAppContext(), so this has
		// to stay after sAppContext is assigned.
		initAnalyticsManager();
		removeTemporaryFiles();
	}

	/**
	 * Deletes only the direct children of the shared temp directory; a non-empty subdirectory is
	 * not removed by File.delete. Nothing happens when no external temp path is available.
	 */
	protected void removeTemporaryFiles() {
		String tmpPath = Common.getExternalTempSharedDirectory(sAppContext);
		if (tmpPath != null) {
			File tmpDir = new File(tmpPath);
			if (tmpDir.exists() && tmpDir.isDirectory()) {
				for (File tmpFile: tmpDir.listFiles()) {
					tmpFile.delete();
				}
			}
		}
	}

	protected void setUpAcra() {

		ACRA.init(this);

		ACRA.getErrorReporter().setReportSender(new HockeyAppCrashReportSender());
	}

	// Keep a reference to the context throughout the lifetime of the application.
	private static Context sAppContext;
	private static WeakReference<BaseActivity> foregroundActivity;
	
	
	/**
	 * Get the application [Context]
	 * 
	 * @return The application [Context]
	 */

	public static Context getAppContext() {
		return sAppContext;
	}
	
	/**
	 * Get the current top-level Activity, using a weak reference
	 * to avoid keeping and activity alive if there are no other 
	 * references in which case it should be finished by the system
	 * @return BaseActivity or null
	 */
	public static BaseActivity getForegroundActivity() {
		// Null when no activity was set yet or the activity has been garbage collected.
		return foregroundActivity != null ? foregroundActivity.get() : null;
	}
	
	
	/**
	 * Set the current foreground [Activity]
	 * @param _foregroundActivity The current foreground [Activity]
	 */
	
	public static void setForegroundActivity(BaseActivity _foregroundActivity) {
		// A null argument stores a reference whose get() returns null, which clears the foreground
		// activity.
		foregroundActivity = new WeakReference<BaseActivity>(_foregroundActivity);
	}

	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A configuration change can bring back the system locale, so the user's chosen language
		// is applied again.
		loadLanguage();
	}

	private void loadLanguage() {
		String languageCode = Common.getSelectedLanguage(this);
		// An empty code keeps the current locale unchanged; the code must not be null.
		if (!languageCode.equals("")) {
			Common.setLocale(languageCode, getResources());
		}
	}
	
	
	private void loadPolicies() {
		// Called only so the singleton is created at startup.
		PolicyManager.getInstance();
	}

	private void initAnalyticsManager() {
		// tag all events with the same set of params
		AnalyticsManager.getInstance().setGlobalEventParametersProvider(new DefaultEventParametersProvider(this));
		AppsFlyer.init(this);
	}


}
