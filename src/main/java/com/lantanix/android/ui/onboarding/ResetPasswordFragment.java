/*
 * Shows one email field and a reset button, and starts a ResetPasswordOperation for the entered
 * address when the user taps the button or presses the keyboard's Go action. The button is enabled
 * only with a network connection and non-empty text, while the stricter Util.isValidEmail check
 * runs on submit and answers failure with a dialog. The operation reports through ResetCallback,
 * whose results are posted to a Handler before touching the views; success also notifies the
 * hosting activity, which must implement ResetPasswordFragmentListener. Pausing cancels the
 * operation and resets the form.
 */
package com.lantanix.android.ui.onboarding;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lantanix.android.NetworkStateHolder;
import com.lantanix.android.R;
import com.lantanix.android.operation.ResetPasswordOperation;
import com.lantanix.android.util.EmailFilter;
import com.lantanix.android.util.HTServerException;
import com.lantanix.android.util.Util;

public class ResetPasswordFragment extends Fragment implements View.OnClickListener, ResetPasswordOperation.ResetCallback {
    /**
     * newInstance nests the caller's bundle under this key rather than using it as the arguments
     * directly.
     */
    private static final String ARGUMENTS =
            "com.lantanix.android.ui.onboarding.ResetPasswordFragment.ARGUMENTS";
    public static final String TAG = ResetPasswordFragment.class.getSimpleName();
    private static final IntentFilter NETWORK_ACTION_FILTER = new IntentFilter(
            ConnectivityManager.CONNECTIVITY_ACTION);
    /**
     * Captured when the request is sent, so the success toast names the address that was
     * submitted.
     */
    private String userEmail;
    /**
     * One operation per fragment; it is cancelled in onPause, and this fragment is the callback it
     * reports to.
     */
    private final ResetPasswordOperation resetOperation = new ResetPasswordOperation();
    private final NetworkStateHolder.NetworkStateListener networkListener = new NetworkStateHolder.NetworkStateListener() {
        @Override
        public void onNetworkConnectionChanged(boolean net) {
            // The button needs a network connection, non-empty text and no request in progress.
            reset.setEnabled(net && email.isEnabled() && isEmailValid(email.getText()));
        }
    };
    /**
     * Created with the fragment, so it posts to the Looper of the thread that constructed it; the
     * callbacks rely on it to reach the views from there.
     */
    private final Handler handler = new Handler();

    @Override
    public void onResetPasswordSuccess() {
        // The toast is posted, but the activity listener is called directly on whichever thread
        // delivers the callback.
        showToastInMainThread(getString(R.string.restart_success_message) + " " + userEmail);
        fragmentListener.onResetPasswordRequested();
    }

    @Override
    public void onResetPasswordFail(final HTServerException ex) {
        // Both re-enabling the form and the dialog with the server's message run through the
        // handler, after this callback returns.
        postRunnable(new Runnable() {
            @Override
            public void run() {
                setUILoggingIn(false);
                showFaildDialog(ex.getMessage());
            }
        });
    }

    private ProgressBar progressBar;
    private EditText email;
    private Button reset;
    private ResetPasswordFragmentListener fragmentListener;

    public static ResetPasswordFragment newInstance(Bundle arguments) {
        ResetPasswordFragment fragment = new ResetPasswordFragment();

        Bundle data = new Bundle();
        data.putBundle(ARGUMENTS, arguments);
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.setUpResetPasswordListener(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.reset_password_fragment, container, false);
        this.setUpViews(view);
        // Sets the starting state: with an empty field the button starts disabled even when
        // online.
        updateResetButton(email.getText());
        Util.showKeyboard(getActivity());
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        Util.hideKeyboard(getActivity(), email);
        NetworkStateHolder.unregisterListener(networkListener);
        // Cancels any running request, then setUILoggingIn(false) re-enables the field and button
        // unconditionally, so updateResetButton must follow to re-apply the network and non-empty
        // rule.
        this.cancelResetOperation();
        setUILoggingIn(false);
        updateResetButton(email.getText());
    }

    @Override
    public void onResume() {
        super.onResume();
        NetworkStateHolder.registerListener(networkListener);
    }

    private void cancelResetOperation() {
        resetOperation.cancel();
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.reset_password_button:
                handleResetButtonClick();
                break;
        }
    }

    private void setUpViews(View view) {
        this.findViews(view);
        this.setUpListeners();

        email.setFilters(new InputFilter[] { new EmailFilter() });
    }

    /**
     * The email field's enabled state doubles as the in-progress flag read by the network
     * listener, so a reconnect during a request leaves the button disabled. GONE removes the
     * progress bar from layout.
     */
    public void setUILoggingIn(boolean loggingIn) {
        progressBar.setVisibility(loggingIn ? View.VISIBLE : View.GONE);
        email.setEnabled(!loggingIn);
        reset.setEnabled(!loggingIn);
    }

    private void findViews(View view) {
        progressBar = (ProgressBar)view.findViewById(R.id.progress_bar);
        email = (EditText)view.findViewById(R.id.email);
        reset = (Button)view.findViewById(R.id.reset_password_button);
    }

    private void setUpListeners() {
        reset.setOnClickListener(this);
        email.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                switch (actionId) {
                    case EditorInfo.IME_ACTION_GO:
                        // Offline, Go disables the button instead of sending, yet still reports
                        // the action as handled.
                        if (!NetworkStateHolder.hasNetworkConnection())
                            reset.setEnabled(false);
                        else
                            handleResetButtonClick();
                        handled = true;
                        break;
                }
                return handled;
            }
        });
        email.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                updateResetButton(s);
            }
        });
    }

    /**
     * Only checks length, for the button state; the full address check is the no-argument overload
     * used on submit.
     */
    private boolean isEmailValid(CharSequence cs) {
        return cs.length() > 0;
    }

    private void updateResetButton(CharSequence cs) {
        boolean net = NetworkStateHolder.hasNetworkConnection();
        reset.setEnabled(net && isEmailValid(cs));
    }

    private void handleResetButtonClick() {
        // The no-argument check shows the invalid-email dialog itself when it fails; without a
        // listener nothing is sent.
        if (this.isEmailValid() && this.fragmentListener != null) {
            this.userEmail = email.getText().toString();
            // The form is locked before the request starts, so taps and edits cannot send a second
            // request while this one runs.
            setUILoggingIn(true);
            Util.hideKeyboard(getActivity(), email);
            resetOperation.resetPassword(userEmail, this);
        }
    }

    private void showToastInMainThread(final String msg) {
        postRunnable(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(),msg,Toast.LENGTH_LONG).show();
            }
        });
    }

    private boolean isEmailValid() {
        boolean valid = true;
        // Has a side effect: an invalid address opens the failure dialog with the invalid-email
        // message before false is returned.
        if (!Util.isValidEmail(email.getText().toString())) {
            showFaildDialog(getString(R.string.invalid_email));
            valid = false;
        }
        return valid;
    }

    private void setUpResetPasswordListener(Activity activity) {
        try {
            fragmentListener = (ResetPasswordFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity '" + activity + "' must implement " +
                    ResetPasswordFragmentListener.class.getSimpleName() + " interface");
        }
    }

    public interface ResetPasswordFragmentListener {
        public void onResetPasswordRequested();
    }

    /**
     * Used both for an invalid address and for a server failure, always under the restart_failed
     * title; OK simply cancels the dialog.
     */
    private void showFaildDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.restart_failed).setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        builder.setMessage(msg);
        builder.create().show();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the progress bar when the fragment stops, independently of the
        // setUILoggingIn(false) done in onPause.
        progressBar.setVisibility(View.GONE);
    }

    public void postRunnable(Runnable runnable) {
        // Runs the runnable later on the handler's thread, never synchronously inside the caller.
        handler.post(runnable);
    }
}
