package com.lantanix.android.ui;

import android.app.Activity;
import android.os.Bundle;

import com.lantanix.android.Common;

/**
 * Launcher screen. Opens the first screen for the login state and finishes; with the force_close
 * extra (see Common.closeApp) it only finishes.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!getIntent().getBooleanExtra("force_close", false)) {
            startActivity(Common.isLoggedIn(this) ? Common.getInitialActivityIntent() : Common.getLogoutIntent());
        }
        finish();
    }
}
