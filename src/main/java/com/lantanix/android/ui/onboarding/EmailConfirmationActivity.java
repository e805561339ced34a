/*
 * Shows an info text built from the email and a login button that retries login with the email and
 * password from the start intent. The login runs in a RetainedLoginData fragment, and whether that
 * fragment exists is the only record of an ongoing login; it drives the progress bar, the button
 * state and logout on back. The button is enabled only while the network is connected and no login
 * is ongoing, tracked through a NetworkStateHolder listener registered between onResume and
 * onPause. A successful login closes the screen, and a finished user info request completes login
 * through Common.
 */
package com.lantanix.android.ui.onboarding;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lantanix.android.Common;
import com.lantanix.android.NetworkStateHolder;
import com.lantanix.android.R;
import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.operation.LoginOperation;
import com.lantanix.android.operation.UserInfoOperation;
import com.lantanix.android.util.HTServerException;
import com.lantanix.android.util.RetainedData;

public class EmailConfirmationActivity extends Activity implements
        View.OnClickListener, LoginOperation.LoginCB, UserInfoOperation.UserInfoCB {

    private static final String TAG = EmailConfirmationActivity.class.getSimpleName();

    private static final String EXTRA_PASSWORD = "password";

    private static final String EXTRA_EMAIL = "email";

    private static final IntentFilter NETWORK_ACTION_FILTER = new IntentFilter(
            ConnectivityManager.CONNECTIVITY_ACTION);

    private String email;

    private String password;

    private Button loginButton;

    private ProgressBar progressBar;

    private ProgressDialog progressDialog;

    /**
     * Runs on every resume with the current state and on changes while registered; during a login
     * the button stays disabled even when connected.
     */
    private final NetworkStateHolder.NetworkStateListener networkListener = new NetworkStateHolder.NetworkStateListener() {

        @Override
        public void onNetworkConnectionChanged(final boolean isConnected) {
            loginButton.setEnabled(isConnected && !isLoginOngoing());
        }
    };

    /**
     * Creates a start intent.
     * 
     * @param context The context.
     * @param username The username.
     * @param password The password.
     * @return The intent.
     */
    public static Intent createStartIntent(final Context context, final String username, final String password) {
        final Intent intent = new Intent(context, EmailConfirmationActivity.class);
        intent.putExtra(EXTRA_EMAIL, username);
        intent.putExtra(EXTRA_PASSWORD, password);
        return intent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_email_confirmation);
        extractStartIntentParameters();
        setupViews();
        // If a login fragment is still found under its tag, progress stays shown and the button
        // stays disabled.
        updateViews(isLoginOngoing());
    }

    @Override
    protected void onResume() {
        super.onResume();
        NetworkStateHolder.registerListener(networkListener);

        // Applies the current state on every resume, covering any change made while paused, when
        // the listener was unregistered.
        final boolean isNetworkConnected = NetworkStateHolder.hasNetworkConnection();
        networkListener.onNetworkConnectionChanged(isNetworkConnected);
    }

    @Override
    protected void onPause() {
        super.onPause();
        NetworkStateHolder.unregisterListener(networkListener);
    }

    @Override
    public void onBackPressed() {
        logoutIfNecessary();
        super.onBackPressed();
    }

    /**
     * Logs out only if a login fragment exists; a new LoginOperation is created just for the
     * logout call.
     */
    private void logoutIfNecessary() {
        if (isLoginOngoing()) {
            final LoginOperation loginOperation = new LoginOperation();
            loginOperation.logout();
        }
    }

    /**
     * Extracts the start parameters from the intent.
     */
    private void extractStartIntentParameters() {
        final Intent intent = getIntent();
        email = intent.getStringExtra(EXTRA_EMAIL);
        password = intent.getStringExtra(EXTRA_PASSWORD);
    }

    private void setupViews() {

        final TextView infoTextView = (TextView)findViewById(R.id.info_text_view);
        // The email is formatted into the string resource and rendered through Html.fromHtml, so
        // markup in the resource shows styled.
        infoTextView.setText(Html.fromHtml(getString(R.string.email_confirmation_info, email)));

        progressBar = (ProgressBar)findViewById(R.id.progress_bar);

        loginButton = (Button)findViewById(R.id.login_button);
        loginButton.setOnClickListener(this);
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
        case R.id.login_button:
            handleLoginButtonClick();
            break;

        default:
            break;
        }
    }

    private void handleLoginButtonClick() {
        // Progress is shown and the button disabled before the fragment is added, so the button
        // cannot be pressed twice.
        updateViews(true);
        doLogin();
    }

    private void doLogin() {
        final RetainedLoginData data = RetainedLoginData.createWithArguments(email, password);
        // This tag must equal the literal in isLoginOngoing, or the ongoing-login check never
        // finds the fragment.
        RetainedData.setRetainedData(this, data, "com.lantanix.android.ui.onboarding.RetainedLoginData.LOGIN_DATA_TAG");
    }

    private boolean isLoginOngoing() {
        return RetainedData.getRetainedData(this,
                "com.lantanix.android.ui.onboarding.RetainedLoginData.LOGIN_DATA_TAG") != null;
    }

    private void updateViews(final boolean showProgress) {
        progressBar.setVisibility(showProgress ? View.VISIBLE : View.INVISIBLE);
        loginButton.setEnabled(!showProgress);
    }

    @Override
    public void onLoginComplete(final HTServerException ex) {
        // Progress is cleared on every result, which re-enables the button; only error code 0
        // closes the screen.
        updateViews(false);
        if (ex.getErrorCode() == 0) {
            finish();
        }
    }

    /**
     * Empty: this screen does not handle an auth server redirect.
     */
    @Override
    public void onLoginUseAuthServer(final MobCom.AuthMode authMode, final String authServerUrl,
            final String authCompleteUrl) {
    }

    @Override
    public void onUserInfoComplete() {
        // Common.completeLogin is given this activity once the user info request finishes.
        Common.completeLogin(this);
    }

}
