/*
 * Collects a corporate email and passes it to the host activity, which must implement
 * CorporateSSOFragmentListener; this is checked in onAttach. Three sources set the continue
 * button's enabled state: text edits through updateResetButton, connectivity changes through the
 * network listener, and the host through setUILoggingIn. Tapping continue or the keyboard Go
 * action runs the full regex check, shows a toast on mismatch, and otherwise forwards the email.
 * The field is prefilled with the last stored corporate username.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lantanix.android.Common;
import com.lantanix.android.HTApplication;
import com.lantanix.android.NetworkStateHolder;
import com.lantanix.android.R;
import com.lantanix.android.util.EmailFilter;

import java.util.regex.Matcher;

public class CorporateLoginFragment extends Fragment implements View.OnClickListener {
	/**
	 * Key under which newInstance nests the caller's bundle instead of using it as the arguments
	 * directly.
	 */
	private static final String ARGUMENTS = "com.lantanix.android.ui.onboarding.CorporateLoginFragment.ARGUMENTS";
	public static final String TAG = CorporateLoginFragment.class.getSimpleName();

	private EditText corporateEmail;
	private Button continueButton;
	private ProgressBar progressBar;

	/**
	 * Set in onAttach; handleContinueButtonClick still checks it for null before forwarding.
	 */
	private CorporateSSOFragmentListener fragmentListener;

	private static final IntentFilter NETWORK_ACTION_FILTER = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
	private final NetworkStateHolder.NetworkStateListener networkListener = new NetworkStateHolder.NetworkStateListener() {
		@Override
		public void onNetworkConnectionChanged(final boolean isNetworkAvailable) {
			// Continue is enabled only with a network connection, a non-empty field and no login in
			// progress. The full email format check runs on tap.
			continueButton.setEnabled(isNetworkAvailable && progressBar.getVisibility() != View.VISIBLE
					&& isEmailValid(corporateEmail.getText()));
		}
	};

	public static CorporateLoginFragment newInstance(final Bundle arguments) {
		CorporateLoginFragment f = new CorporateLoginFragment();
		Bundle args = new Bundle();
		args.putBundle(ARGUMENTS, arguments);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.corporate_sso_fragment, container, false);
		setUpViews(view);
		// Runs before setUpListeners, so the prefilled username does not fire the TextWatcher;
		// this call sets the initial button state from that text instead.
		updateResetButton(corporateEmail.getText());
		setUpListeners();
		return view;
	}

	@Override
	public void onClick(final View view) {
		// Only the continue button is registered with this listener.
		switch (view.getId()) {
			case R.id.corporate_continue:
				handleContinueButtonClick();
				break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		NetworkStateHolder.unregisterListener(networkListener);
	}

	@Override
	public void onResume() {
		super.onResume();
		NetworkStateHolder.registerListener(networkListener);
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		setUpCorporateSSOFragmentListener(activity);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Hides the spinner whenever the fragment stops. CorporateLoginActivity.onResume shows it
		// again if its SSO data is still retained.
		progressBar.setVisibility(View.GONE);
	}

	private void setUpCorporateSSOFragmentListener(final Activity activity) {
		try {
			fragmentListener = (CorporateSSOFragmentListener) activity;
		}
		catch (ClassCastException e) {
			// The cast is rethrown with a message naming the required interface, so a wrong host
			// fails as soon as it attaches, not on the first tap.
			throw new ClassCastException("Activity '" + activity + "' must implement "
				+ CorporateSSOFragmentListener.class.getSimpleName() + " interface");
		}
	}
	
	private void handleContinueButtonClick() {
		// isEmailValid() runs first, so a bad address shows the toast even when no listener is
		// set.
		if (isEmailValid() && fragmentListener != null) {
			String email = corporateEmail.getText().toString();
			fragmentListener.onSSOLoginRequested(email);
		}
	}

	private boolean isEmailValid() {
		boolean isValid = false;
		String email = corporateEmail.getText().toString();
		Matcher mat = Common.Regex.VALID_EMAIL_REGEX.matcher(email);
		if (!mat.matches()) {
			// The application context is used for the toast, while the message string comes from
			// this fragment.
			Toast.makeText(HTApplication.getAppContext(), CorporateLoginFragment.this.getString(R.string.invalid_email),
				Toast.LENGTH_SHORT).show();
		}
		else {
			isValid = true;
		}
		return isValid;
	}

	/**
	 * Called by the host activity. The network listener reads the spinner's visibility, so a
	 * connectivity change cannot re-enable the button while it is shown.
	 */
	public void setUILoggingIn(final boolean isLoggingIn){
		progressBar.setVisibility(isLoggingIn ? View.VISIBLE : View.GONE);
		continueButton.setEnabled(!isLoggingIn);
	}
	
	private void setUpViews(View view) {
		corporateEmail = (EditText) view.findViewById(R.id.corporate_email);
		continueButton = (Button) view.findViewById(R.id.corporate_continue);
		progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
		// Every edit goes through EmailFilter before it reaches the field.
		corporateEmail.setFilters(new InputFilter[] {new EmailFilter() });
		setLastUsername();
	}
	
	private void setLastUsername() {
		String lastUsername = Common.getSecurePref(HTApplication.getAppContext(), "PREF_LAST_CORP_USERNAME");
		// A null preference leaves the field empty, so continue stays disabled.
		if (lastUsername != null) {
			corporateEmail.setText(lastUsername);
		}
	}

	private void setUpListeners() {
		continueButton.setOnClickListener(this);
		corporateEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
				boolean handled = false;
				// Only IME_ACTION_GO is handled; any other action returns false and keeps its
				// default handling.
				switch (actionId) {
					case EditorInfo.IME_ACTION_GO:
						// Without a network connection only the continue button is disabled
						if (!NetworkStateHolder.hasNetworkConnection()) {
							// No toast is shown here; the network listener re-enables the button
							// once a connection returns.
							continueButton.setEnabled(false);
						}
						else {
							handleContinueButtonClick();
						}

						// Go is consumed in both branches, so the keyboard does no default action
						// for it.
						handled = true;
						break;
				}
				return handled;
			}
		});

		corporateEmail.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
				//do nothing
			}

			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
				//do nothing
			}

			@Override
			public void afterTextChanged(final Editable s) {
				// The button state is re-evaluated after every edit, including deletions that
				// empty the field.
				updateResetButton(s);
			}
		});
	}
	
	private boolean isEmailValid(CharSequence chars) {
		// Only checks for non-empty text. For example, "a" enables continue, and the regex check
		// on tap then decides.
		return chars.length() > 0;
	}

	private void updateResetButton(CharSequence chars) {
		boolean networkAvailable = NetworkStateHolder.hasNetworkConnection();
		// Unlike the network listener, this ignores the spinner, so an edit made while the spinner
		// is showing can re-enable continue.
		continueButton.setEnabled(networkAvailable && isEmailValid(chars));
	}

	/**
	 * Implemented by the host activity; onSSOLoginRequested receives the raw text from the field
	 * once it has passed the regex.
	 */
	public interface CorporateSSOFragmentListener {
		void onSSOLoginRequested(final String email);
	}

}
