package com.lantanix.android.ui.onboarding;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

import com.lantanix.android.R;
import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.operation.LoginOperation;
import com.lantanix.android.util.HTServerException;
import com.lantanix.android.util.RetainedData;

/**
 * Hosts CorporateLoginFragment. SSO counts as ongoing whenever retained data exists under the SSO
 * tag.
 */
public class CorporateLoginActivity extends Activity implements CorporateLoginFragment.CorporateSSOFragmentListener,
		LoginOperation.LoginCB {
	private static final String TAG = CorporateLoginActivity.class.getSimpleName();
	public static final int CONTAINER = R.id.container;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.container_activity);
		
		// On recreation the FragmentManager restores the fragment itself. Replacing it here would
		// discard that restored instance.
		if(savedInstanceState == null) {
			displaySSOFragment();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Once the restored fragment has its view again, an ongoing SSO check shows as such.
		if (isSSOOngoing()) {
			setSSOOngoing(true);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// User may be retained on this activity to complete SSO flow
		// in case he went back then press back again we need to log out
		logoutIfNecessary();
	}

	private void logoutIfNecessary() {
		if (isSSOOngoing()) {
			LoginOperation loginOperation = new LoginOperation();
			loginOperation.logout();
			finish();
		}
	}

	@Override
	public void onSSOLoginRequested(String email) {
		setSSOOngoing(true);
		RetainedLoginData ssoData = RetainedLoginData.createWithArguments(email, "", true);
		// Storing this data is what makes isSSOOngoing return true from now on.
		RetainedData.setRetainedData(this, ssoData,
				"com.lantanix.android.ui.onboarding.RetainedLoginData.SSO_DATA_TAG");
	}

	private void displaySSOFragment() {
		Fragment fragment = CorporateLoginFragment.newInstance(null);
		FragmentManager mgr = getFragmentManager();
		mgr.beginTransaction().replace(R.id.container, fragment, CorporateLoginFragment.TAG).commit();
	}

	public void setSSOOngoing(boolean isOngoing) {
		Fragment fragment = getFragmentManager().findFragmentByTag(CorporateLoginFragment.TAG);

		// Does nothing when the fragment is missing or has no view.
		if (fragment != null && fragment.getView() != null) {
			((CorporateLoginFragment) fragment).setUILoggingIn(isOngoing);
		}
	}

	private boolean isSSOOngoing() {
		return RetainedData.getRetainedData(this,
				"com.lantanix.android.ui.onboarding.RetainedLoginData.SSO_DATA_TAG") != null;
	}

	@Override
	public void onLoginComplete(HTServerException error) {
		// Only the UI is reset here. The retained SSO data stays in place.
		setSSOOngoing(false);
	}

	@Override
	public void onLoginUseAuthServer(final MobCom.AuthMode authMode, final String authPageUrl, final String authCompleteUrl) {
	}
}
