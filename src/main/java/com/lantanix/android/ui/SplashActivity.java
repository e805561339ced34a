package com.lantanix.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.lantanix.android.Common;
import com.lantanix.android.update.ForceUpdate;

/**
 * Launcher screen. Opens the first screen for the login state and finishes; with the force_close
 * extra (see Common.closeApp) it only finishes. It also takes the files other apps share through
 * the manifest's aliases (see HTIntentHandler); a logged-out user goes on to them after logging in.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!getIntent().getBooleanExtra("force_close", false)) {
            // Asks the server for the last forced version; the screens' onStart shows the dialog.
            ForceUpdate.checkForUpdates();
            Intent intent = getIntent();
            try {
                // An alias's meta-data (action.ht.save or action.ht.send) says what to do with a share.
                Bundle aliasExtras = getPackageManager().getActivityInfo(intent.getComponent(), PackageManager.GET_META_DATA).metaData;
                if (aliasExtras != null) {
                    intent.putExtras(aliasExtras);
                }
            } catch (PackageManager.NameNotFoundException ignore) {
            }
            Intent next = HTIntentHandler.createStartingActivityIntent(intent);
            if (!Common.isLoggedIn(this)) {
                // Common.completeLogin opens it once the user has logged in.
                next = Common.getLogoutIntent().putExtra(HTIntentHandler.KEY_STARTING_INTENT, next);
            }
            startActivity(next);
        }
        finish();
    }
}
