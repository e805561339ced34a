/*
 * Runs the login activity's flow for merging accounts. It shows a MergeAccountFragment in place of
 * the usual login form. When that form submits credentials, it marks a login as ongoing and stores
 * merge-account login data as retained data under a fixed tag. onLoginComplete clears the ongoing
 * state whatever error it is given.
 */
package com.lantanix.android.ui.onboarding;

import android.app.Fragment;
import android.app.FragmentManager;

import com.lantanix.android.R;
import com.lantanix.android.ui.LoginActivity;
import com.lantanix.android.util.HTServerException;
import com.lantanix.android.util.Log;
import com.lantanix.android.util.RetainedData;

public class MergeAccountActivity extends LoginActivity implements ResetPasswordFragment.ResetPasswordFragmentListener, LoginFragment.LoginFragmentListener {

    private static final int CONTAINER = R.id.container;
    private static final String TAG = MergeAccountActivity.class.getName();

    @Override
    protected void displayLoginFragment() {
        FragmentManager fragmentManager = getFragmentManager();
        // The activity's intent extras become the fragment's arguments as they are, including the
        // EMAIL entry the fragment reads.
        Fragment fragment = MergeAccountFragment.newInstance(getIntent().getExtras());
        // Tagged with LoginFragment.TAG, where setLoginOngoing looks the form up.
        fragmentManager.beginTransaction().replace(CONTAINER, fragment, LoginFragment.TAG).commit();
    }

    @Override
    public void onLoginComplete(HTServerException e) {
        this.setLoginOngoing(false);
    }

    @Override
    public void onLoginRequested(String username, String password) {
        Log.d(TAG, "Merge accounts requested");

        this.setLoginOngoing(true);

        Log.d(TAG, "Create link account retained data");
        RetainedLoginData loggingInData = RetainedLoginData.createWithArgumentsForMergeAccount(username, password);
        RetainedData.setRetainedData(this, loggingInData,
                "com.lantanix.android.ui.onboarding.RetainedLoginData.LOGIN_DATA_TAG");
    }
}
