/*
 * Shows an email and password login form, checks the input as the user types and passes login,
 * forgot-password and SSO requests to the hosting activity, which must implement
 * LoginFragmentListener. The inner InputValidator is the text watcher and focus listener for both
 * fields. Every text change re-runs the empty, email and password checks to enable or disable the
 * login button, and losing focus puts an error on the field that was left. A network listener,
 * registered from onResume to onPause, toggles the buttons on connectivity changes unless
 * setUILoggingIn has shown the progress bar. The email field is prefilled from the arguments or
 * else from the last username preference.
 */
package com.lantanix.android.ui.onboarding;

import android.app.Activity;
import android.app.Fragment;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lantanix.android.Common;
import com.lantanix.android.HTApplication;
import com.lantanix.android.NetworkStateHolder;
import com.lantanix.android.R;
import com.lantanix.android.analytics.AnalyticsManager;
import com.lantanix.android.util.EmailFilter;
import com.lantanix.android.util.Log;

import java.util.regex.Matcher;

public class LoginFragment extends Fragment implements View.OnClickListener {
    /**
     * Key under which newInstance nests the caller's bundle, so getUserEmailFromArguments reads
     * user_email from that nested bundle rather than from the top-level arguments.
     */
    private static final String ARGUMENTS =
            "com.lantanix.android.ui.onboarding.LoginFragment.ARGUMENTS";
    public static final String TAG = LoginFragment.class.getSimpleName();
    private static final IntentFilter NETWORK_ACTION_FILTER = new IntentFilter(
            ConnectivityManager.CONNECTIVITY_ACTION);
    /**
     * While no login is in progress, any network change first sets all three controls to the
     * network state. On reconnect, validation runs again so the login button stays disabled while
     * the input is invalid.
     */
    private final NetworkStateHolder.NetworkStateListener networkListener = new NetworkStateHolder.NetworkStateListener() {
        @Override
        public void onNetworkConnectionChanged(boolean net) {
            if (progressBar.getVisibility() == View.VISIBLE)
                return;
            loginButton.setEnabled(net);
            forgotPassword.setEnabled(net);
            corporateSSOButton.setEnabled(net);
            if (net)
                inputValidator.updateLoginButtonState();
        }
    };
    private ProgressBar progressBar;
    private EditText emailField;
    private EditText passwordField;
    private Button loginButton;
    private Button corporateSSOButton;
    private LoginFragmentListener fragmentListener;
    private TextView forgotPassword;
    /**
     * Created with the fragment, before any views exist; its methods read the view fields, so they
     * may run only after findViews.
     */
    private InputValidator inputValidator = new InputValidator();


    /**
     * The caller's bundle is stored whole under ARGUMENTS; a user_email string inside it later
     * takes precedence over the saved last username when the email field is prefilled.
     */
    public static LoginFragment newInstance(Bundle arguments) {
        LoginFragment fragment = new LoginFragment();

        Bundle data = new Bundle();
        data.putBundle(ARGUMENTS, arguments);
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Whenever the fragment is destroyed while no login or signup has completed, the
        // nosignupnologin analytics event is recorded.
        if (Common.wasLoginOrSignupCompleted(getActivity()) == false)
            AnalyticsManager.getInstance().trackEvent("nosignupnologin");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_fragment, container, false);
        setupViews(view);
        // Sets the starting button state after the email has been prefilled; with a saved email
        // but an empty password the required-field check throws and the button starts disabled.
        inputValidator.updateLoginButtonState();

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here, paired with registering in onResume, keeps network callbacks from
        // touching the views while the fragment is not in the foreground.
        NetworkStateHolder.unregisterListener(networkListener);
        this.removeListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        NetworkStateHolder.registerListener(networkListener);
        this.setupListeners();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.setUpLoginFragmentListener(activity);
    }

    private void setUpLoginFragmentListener(Activity activity) {
        try {
            // Fails during attach if the activity does not implement LoginFragmentListener,
            // rethrowing with a message that names the activity and the interface.
            fragmentListener = (LoginFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity '" + activity + "' must implement " +
                    LoginFragmentListener.class.getSimpleName() + " interface");
        }
    }

    public interface LoginFragmentListener {
        public void onLoginRequested(String email, String password);
        public void onForgotPasswordPressed();
        public void onSSOSelected();
    }

    /**
     * The progress bar's visibility also acts as the in-progress flag that the network listener
     * checks. Passing false enables all three controls without re-running validation; the next
     * text change or reconnect applies the input and network rules again.
     */
    public void setUILoggingIn(boolean loggingIn) {
        progressBar.setVisibility(loggingIn ? View.VISIBLE : View.INVISIBLE);
        loginButton.setEnabled(!loggingIn);
        corporateSSOButton.setEnabled(!loggingIn);
        forgotPassword.setEnabled(!loggingIn);
    }

    protected void setupViews(View view) {
        // findViews must come first, since the listener setup and the prefill below dereference
        // the view fields.
        findViews(view);
        setupListeners();

        // The filter is installed before setLastUsername so the prefilled text also passes through
        // it, as setText applies a TextView's input filters.
        emailField.setFilters(new InputFilter[] { new EmailFilter() });
        // Runs after setupListeners, so setting the text fires onTextChanged and updates the login
        // button.
        setLastUsername();
    }

    private void setLastUsername() {
            String lastUsername = getUserEmailToDisplay();
            if (lastUsername != null) {
                emailField.setText(lastUsername);
            }
    }

    private String getUserEmailToDisplay() {
        String email = getUserEmailFromArguments();
        // Falls back to the preference only when the arguments give no email; if both are null the
        // field is left as inflated.
        if (email == null)
            email = getLastUserEmailFromPreferences();
        return email;
    }

    private String getUserEmailFromArguments() {
        // Returns null when there are no arguments, no nested bundle under ARGUMENTS, or no
        // user_email string in it.
        Bundle args = this.getArguments();
        if (args != null) {
            Bundle b = args.getBundle(ARGUMENTS);
            if (b != null)
                return b.getString("user_email");
        }
        return null;
    }

    private String getLastUserEmailFromPreferences() {
        // Reads the same secure preference key that MergeAccountFragment writes before calling
        // setupViews.
        return Common.getSecurePref(HTApplication.getAppContext(), "PREF_LAST_USERNAME");
    }

    private void findViews(View view) {
        progressBar = (ProgressBar)view.findViewById(R.id.progress_bar);
        loginButton = (Button)view.findViewById(R.id.login_button);
        corporateSSOButton = (Button)view.findViewById(R.id.corporate_sso_button);
        forgotPassword = (TextView)view.findViewById(R.id.forgot_password);
        emailField = (EditText)view.findViewById(R.id.email_text);
        passwordField = (EditText)view.findViewById(R.id.password_text);
    }

    private void setupListeners() {
        forgotPassword.setOnClickListener(this);
        corporateSSOButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                // Only the Go action is consumed; for any other action false is returned so the
                // framework applies its default handling.
                switch (actionId) {
                    case EditorInfo.IME_ACTION_GO:
                        // Go takes the same path as tapping the login button, including validation
                        // and hiding the keyboard.
                        handleLoginButtonClick();
                        handled = true;
                        break;
                }
                return handled;
            }
        });
        // One InputValidator instance watches both fields, so a change to either one re-evaluates
        // the whole form.
        emailField.addTextChangedListener(inputValidator);
        passwordField.addTextChangedListener(inputValidator);
        emailField.setOnFocusChangeListener(inputValidator);
        passwordField.setOnFocusChangeListener(inputValidator);
    }

    private void removeListeners() {
        forgotPassword.setOnClickListener(null);
        corporateSSOButton.setOnClickListener(null);
        loginButton.setOnClickListener(null);
        passwordField.setOnEditorActionListener(null);
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id; ids without a case here, such as the cancel button
        // MergeAccountFragment adds, do nothing in this method.
        switch(view.getId()) {
            case R.id.login_button:
                handleLoginButtonClick();
                break;
            case R.id.forgot_password:
                handleForgotPasswordTextClick();
                break;
            case R.id.corporate_sso_button:
                handleCorporateSSOButtonClick();
                break;
        }
    }

    private void handleCorporateSSOButtonClick() {
        if (this.fragmentListener != null) {
            this.fragmentListener.onSSOSelected();
        }
    }

    private void handleForgotPasswordTextClick() {
        if (this.fragmentListener != null) {
            this.fragmentListener.onForgotPasswordPressed();
        }
    }

    private void handleLoginButtonClick() {
        InputMethodManager imm = (InputMethodManager) HTApplication.getAppContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The keyboard is hidden before validation, so it closes even when the input turns out
        // invalid.
        imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);

        try {
            // Throws IllegalArgumentException at the first failing check, in the order required
            // fields, email, password; the catch below only logs it, so no login is requested for
            // invalid input.
            inputValidator.validate();
            if (this.fragmentListener != null) {
                String username = emailField.getText().toString();
                String password = passwordField.getText().toString();
                this.fragmentListener.onLoginRequested(username, password);
            }
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Invalid input: " + e.toString());
        }
    }

    /**
     * Every check signals failure by throwing an IllegalArgumentException with no message; callers
     * turn that into a disabled button, a field error or a log line.
     */
    private class InputValidator implements View.OnFocusChangeListener, TextWatcher {

        public void validate() {
            validateRequiredFieldsFilledOut();
            validateEmail();
            validatePassword();
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Runs only when focus is lost; each check compares v with its own field, so only the
            // field just left gets its error set or cleared.
            if (!hasFocus) {
                checkErrorOnEmailField(v);
                checkErrorOnPasswordField(v);
            }
        }

        private void checkErrorOnPasswordField(View v) {
            if (v == passwordField) {
                try {
                    validatePassword();
                    passwordField.setError(null);
                } catch (IllegalArgumentException e) {
                    passwordField.setError(getString(R.string.password_cannot_be_empty));
                }
            }
        }

        private void checkErrorOnEmailField(View v) {
            if (v == emailField) {
                try {
                    validateEmail();
                    emailField.setError(null);
                } catch (IllegalArgumentException e) {
                    emailField.setError(getString(R.string.invalid_email));
                }
            }
        }

        private boolean isEmpty(EditText view) {
            // Only zero-length text counts as empty; a field holding spaces passes this check and
            // is left to the regex checks.
            return view.getText().toString().equals("");
        }

        private void checkNotEmptyOrThrow(EditText editText) {
            if (isEmpty(editText))
                throw new IllegalArgumentException();
        }

        private void validateRequiredFieldsFilledOut() {
            checkNotEmptyOrThrow(emailField);
            checkNotEmptyOrThrow(passwordField);
        }

        private void validatePassword() {
            Matcher matcher = Common.Regex.VALID_PASSWORD_REGEX.matcher(passwordField.getText().toString());
            if (!matcher.matches())
                throw new IllegalArgumentException();
        }

        private void validateEmail() {
            Matcher matcher = Common.Regex.VALID_EMAIL_REGEX.matcher(emailField.getText().toString());
            if (!matcher.matches())
                throw new IllegalArgumentException();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            //not used
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateLoginButtonState();
        }

        @Override
        public void afterTextChanged(Editable s) {}

        private void updateLoginButtonState() {
            try {
                validateRequiredFieldsFilledOut();
                validateEmail();
                validatePassword();
                // Enabling before the network check lets checkForNetworkConnection have the last
                // word: for example, valid input while offline sets the button true and then
                // false.
                loginButton.setEnabled(true);
                checkForNetworkConnection();
            } catch (IllegalArgumentException e) {
                loginButton.setEnabled(false);
            }
        }

        private void checkForNetworkConnection() {
            // Also sets the SSO button, which valid input therefore re-enables whenever a
            // connection exists.
            boolean net = NetworkStateHolder.hasNetworkConnection();
            loginButton.setEnabled(net);
            corporateSSOButton.setEnabled(net);
        }
    };
}
