/*
 * Hosts the login screen and the reset-password screen in one container. It tracks an ongoing
 * login through retained data stored under a fixed tag. LoginFragment requests login, SSO or reset
 * through the listener methods. The login and user-info operation callbacks then update the UI and
 * finish the flow. The logging-in look of the UI is always set through setLoginOngoing, which runs
 * on the UI thread.
 */
package com.lantanix.android.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.lantanix.android.Common;
import com.lantanix.android.R;
import com.lantanix.android.analytics.AnalyticsManager;
import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.operation.LoginOperation;
import com.lantanix.android.operation.UserInfoOperation;
import com.lantanix.android.ui.onboarding.CorporateLoginActivity;
import com.lantanix.android.ui.onboarding.LoginFragment;
import com.lantanix.android.ui.onboarding.ResetPasswordFragment;
import com.lantanix.android.ui.onboarding.RetainedLoginData;
import com.lantanix.android.util.HTServerException;
import com.lantanix.android.util.Log;
import com.lantanix.android.util.RetainedData;

@SuppressWarnings("ResourceType")
public class LoginActivity extends Activity
        implements UserInfoOperation.UserInfoCB,
        LoginFragment.LoginFragmentListener,
        ResetPasswordFragment.ResetPasswordFragmentListener,
        LoginOperation.LoginCB {

    private static final String TAG = LoginActivity.class.getSimpleName();

    public static final String OVERRIDEN_USER_EMAIL = "user_email";
    public static final int CONTAINER = R.id.container;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.container_activity);

        // After recreation the fragment manager restores the fragments itself, so a new
        // LoginFragment is added only on first creation.
        if (savedInstanceState == null) {
            displayLoginFragment();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An ongoing login survives recreation through retained data, so the UI is put back into
        // the logging-in state once the restored fragment has its view again.
        if (isLoginOngoing()){
            setLoginOngoing(true);
        }
    }

    @Override
    public void onLoginRequested(String username, String password) {
        Log.d(TAG, "Simple Login requested");
        // indicate ongoing login and disable UI in the LoginFragment
        setLoginOngoing(true);

        // the retained login data marks the login as ongoing
        Log.d(TAG, "Create Login data");
        // Storing this object is what marks the login as ongoing. isLoginOngoing checks for it
        // under the same tag string, so the two tags must stay identical.
        RetainedLoginData loggingInData = RetainedLoginData.createWithArguments(username, password);
        RetainedData.setRetainedData(this, loggingInData,
                "com.lantanix.android.ui.onboarding.RetainedLoginData.LOGIN_DATA_TAG");
    }

    @Override
    public void onSSOSelected(){
        Log.d(TAG, "Selected SSO login method, launching new activity...");
        final Intent ssoLogin = new Intent(this, CorporateLoginActivity.class);
        startActivity(ssoLogin);
    }

    @Override
    public void onForgotPasswordPressed() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View focusedView = getCurrentFocus();
        if (focusedView != null) {
            // The keyboard is hidden before the screen is replaced, using the focused view's
            // window token.
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
        }

        Fragment forgotPasswordFragment = ResetPasswordFragment.newInstance(null);
        // Adding the transaction to the back stack lets Back, or displayLoginFragment, return to
        // the login fragment underneath.
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out)
                .replace(CONTAINER, forgotPasswordFragment, ResetPasswordFragment.TAG)
                .addToBackStack(null)
                .commit();
        AnalyticsManager.getInstance().trackEvent("login/forgot/password");
    }

    /**
     * When a LoginFragment already exists, the reset screen is assumed to be on top, and popping
     * the back stack reveals it. Otherwise a new one is created with the email extra from the
     * launching intent, which is null when the extra is absent.
     */
    protected void displayLoginFragment() {
        LoginFragment loginFragment = (LoginFragment)getFragmentManager().findFragmentByTag(LoginFragment.TAG);
        if (loginFragment == null){
            Bundle args = new Bundle();
            args.putString(OVERRIDEN_USER_EMAIL, getIntent().getStringExtra(OVERRIDEN_USER_EMAIL));

            loginFragment = LoginFragment.newInstance(args);
            getFragmentManager().beginTransaction()
                    .replace(CONTAINER, loginFragment, LoginFragment.TAG)
                    .commit();
        } else {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onResetPasswordRequested() {
        displayLoginFragment();
    }

    private boolean isLoginOngoing(){
        return RetainedData.getRetainedData(this,
                "com.lantanix.android.ui.onboarding.RetainedLoginData.LOGIN_DATA_TAG") != null;
    }

    /**
     * Can be called from any thread because the work is posted to the UI thread. It has no effect
     * when the login fragment is missing or has no view.
     */
    public void setLoginOngoing(final boolean loggingIn){
        // Posting to the UI thread lets operation callbacks on other threads call this method.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Fragment frg = getFragmentManager().findFragmentByTag(LoginFragment.TAG);
                if (frg != null && frg.getView() != null){
                    ((LoginFragment)frg).setUILoggingIn(loggingIn);
                }
            }
        });
    }

    @Override
    public void onLoginComplete(HTServerException ex) {
        // Completion is recorded before the UI leaves the logging-in state.
        Common.markLoginOrSignupCompleted(this);
        setLoginOngoing(false);
    }

    @Override
    public void onLoginUseAuthServer(MobCom.AuthMode authMode, String authServerUrl, String authCompleteUrl) {
    }

    @Override
    public void onUserInfoComplete() {
        // Finishing the login is left to Common once the user info has arrived.
        Common.completeLogin(this);
    }
}
