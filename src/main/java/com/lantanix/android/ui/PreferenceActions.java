/*
 * Static helpers for actions on the settings screen. Each takes the calling Activity or Fragment
 * and either starts another activity, pushes a fragment into content_frame, hands an email to the
 * Email helper, or shows a toast, often recording an analytics event as well. The class holds no
 * state between calls, so the helpers can be called in any order.
 */
package com.lantanix.android.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.lantanix.android.Common;
import com.lantanix.android.R;
import com.lantanix.android.analytics.AnalyticsManager;
import com.lantanix.android.ui.Passcode.PasscodeDialog;
import com.lantanix.android.ui.onboarding.TOSFragment;
import com.lantanix.android.ui.onboarding.TutorialPagerActivity;
import com.lantanix.android.util.Email;
import com.lantanix.android.util.Log;

import java.io.File;

public class PreferenceActions {

    private static final String MARKET_URI = "market://details?id=";
    private static final String STORE_URL = "http://play.google.com/store/apps/details?id=";

    private static final String TAG = PreferenceActions.class.getSimpleName();

	/**
	 * Builds a store page request from the app's own package name and tries the market scheme
	 * first.
	 */
	public static void handleRate(Activity activity) {
		Uri uri = Uri.parse(MARKET_URI + activity.getPackageName());
        Intent goToMarket = new Intent( Intent.ACTION_VIEW, uri );
        try {
        	// Start the Play Store activity, which will jump to the app's marketplace page
        	activity.startActivity(goToMarket);

        } catch (ActivityNotFoundException e) {

        	// The requester doesn't have a Marketplace, Use the Google Play Website
        	activity.startActivity(new Intent( Intent.ACTION_VIEW,
        			Uri.parse( STORE_URL + activity.getPackageName ()) ));
        }
	}

	public static void handlePasscodeLock(Fragment fragment) {
		AnalyticsManager.getInstance().trackEvent("settings/passcode");

		Intent intent = new Intent( fragment.getActivity(), PasscodeDialog.class );
		intent.putExtra( PasscodeDialog.FLAG_MODE, PasscodeDialog.FLAG_ON_OFF );
        // The request code is the same FLAG_ON_OFF value passed as the mode. The result therefore
        // comes back to this fragment's onActivityResult carrying that code, not to the activity.
        fragment.startActivityForResult(intent, PasscodeDialog.FLAG_ON_OFF);
	}

	public static void handleFRE(Activity activity) {
		// Show the First Run Experience tutorial started from settings
		Intent intent = TutorialPagerActivity.getSettingsStartIntent( activity  );
		activity.startActivity( intent );
		// This must come right after startActivity so that the fade replaces the default
		// transition for this launch.
		activity.overridePendingTransition( android.R.anim.fade_in, android.R.anim.fade_out );

		AnalyticsManager.getInstance().trackEvent("fre/launch");
	}

	public static void handleTOS(Activity activity) {
		AnalyticsManager.getInstance().trackEvent("settings/termsofservice");
    	
        FragmentManager fragmentManager = activity.getFragmentManager();
        Fragment fragment = TOSFragment.newInstance(null);
        // The transaction is added to the back stack so Back or Up returns to the settings list.
        // SettingsActivity reacts to that back-stack entry by enabling its Up button.
        fragmentManager.beginTransaction()
        			   .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                       .replace(R.id.content_frame, fragment, TOSFragment.TAG)
                       .addToBackStack(null).commit();
	}


    public static void handleEmailLogFile(Activity activity) {
    	File logFile = Log.getLogfile();

    	// When Log has no log file, the user gets an error toast instead of an email.
    	if (logFile != null) {
    		Email email = composeLogEmail(activity, logFile);
    		email.send();
    	} else {
    		Toast.makeText(activity, activity.getString(R.string.prefs_error_email_log), Toast.LENGTH_SHORT).show();
    	}
    }

    private static Email composeLogEmail(Activity activity, File logFile) {
    	String subject = activity.getString(R.string.log_file);
        String title = activity.getString(R.string.prefs_email_log);
        Email.EmailBuilder builder = new Email.EmailBuilder(activity);
        return builder.subject(subject).pickerTitle(title).attachment(logFile).build();
    }

    public static void handleFeedback(Activity activity) {
		Email email = composeFeedbackEmail(activity);
		email.send();
    }

    private static Email composeFeedbackEmail(Activity activity) {
        String android = activity.getString(R.string.feedback_phone_description);
        String osVersion = String.format(activity.getString(R.string.feedback_phone_os), String.valueOf(Build.VERSION.RELEASE));
        String appVersion = String.format(activity.getString(R.string.feedback_app_version),getVesrion(activity));
        String account = String.format(activity.getString(R.string.feedback_account),Common.getLoggedInUsername(activity));


        // Four description lines, each filled from a one-argument format string, then a blank line
        // so the user can type below them.
        String body = android + "\n" +
                osVersion + "\n" +
                appVersion + "\n" +
                account + "\n\n";

        Email.EmailBuilder builder = new Email.EmailBuilder(activity);
        return builder.recipient(activity.getString(R.string.feedback_email)).body(body).subject(activity.getString(R.string.feedback_email_subject))
                .pickerTitle(activity.getString(R.string.prefs_feedback)).build();
    }

    /**
     * Returns the installed versionName, or an empty string if the package lookup throws, so the
     * feedback body still gets built.
     */
    private static String getVesrion(Activity activity) {
        String version = "";
        try {
            PackageInfo pinfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            version = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    public static void handleExportLog(Activity activity) {
		File logFile = Log.exportLogfile();

		// On success the toast shows the exported file's absolute path followed by a period.
		if (logFile != null) {
			Toast.makeText(activity, activity.getString(R.string.prefs_success_export_log) + " " + logFile.getAbsolutePath() + ".", Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(activity, activity.getString(R.string.prefs_error_export_log), Toast.LENGTH_SHORT).show();
		}
	}
}
