/*
 * Preference screen with the same passcode lock as BaseActivity: onPause stamps the PasscodeTimer
 * stop time, and onResume shows the check screen when the timer says to lock. It performs no
 * login, policy or network checks.
 */
package com.lantanix.android;

import android.content.Intent;
import android.preference.PreferenceActivity;

import com.lantanix.android.ui.Passcode.PasscodeDialog;
import com.lantanix.android.util.PasscodeTimer;

public class BasePreferenceActivity extends PreferenceActivity {

	@Override
	protected void onPause() {
		super.onPause();
		PasscodeTimer.getInstance().setStopTime();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// FLAG_CHECK is also the request code, which onActivityResult below matches.
		if (PasscodeTimer.getInstance().shouldLock(this))
			Common.showPasscode(this, PasscodeDialog.FLAG_CHECK);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A KILL_APP result from the lock screen ends the session, as in BaseActivity.
		if (requestCode == PasscodeDialog.FLAG_CHECK && resultCode == Common.Passcode.KILL_APP) {
			Common.logoutAndClearAllData(this, true);
			Common.openActivityOnLogout(this);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
