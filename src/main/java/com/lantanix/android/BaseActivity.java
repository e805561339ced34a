/*
 * Base activity that ties login, passcode lock and network listening to the lifecycle of its
 * subclasses. onStart finishes the screen when nobody is logged in or the user has changed.
 * onResume asks the shared PasscodeTimer whether to lock, shows the passcode setup the policy
 * requires, and registers for network changes; onPause records the stop time and unregisters. The
 * passcode screen's flag doubles as request code, so onActivityResult can match results and log
 * out on a failed setup or a KILL_APP result.
 */
package com.lantanix.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.lantanix.android.policies.PolicyManager;
import com.lantanix.android.policies.model.PolicyPinRequired;
import com.lantanix.android.ui.Passcode.PasscodeDialog;
import com.lantanix.android.update.ForceUpdate;
import com.lantanix.android.util.Log;
import com.lantanix.android.util.PasscodeTimer;

public class BaseActivity extends Activity implements NetworkStateHolder.NetworkStateListener {
    private static final String TAG = BaseActivity.class.getSimpleName();

    /**
     * Starts true so the activity counts as paused until its first onResume.
     */
    private boolean isPaused = true;
    private String loggedInUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
        // Records the moment the activity left the foreground in the same PasscodeTimer singleton
        // that onResume queries.
        PasscodeTimer.getInstance().setStopTime();
        NetworkStateHolder.unregisterListener(this);
    }

    public boolean isPaused() {
        return isPaused;
    }

    @Override
    protected void onStart() {
        super.onStart();
        HTApplication.setForegroundActivity(this);

        // An empty name means logged out. A name that differs from the one kept in loggedInUser
        // means another user logged in while this screen was stopped, e.g. userA then userB
        // finishes it.
        String username = Common.getLoggedInUsername(this);
        if (username.isEmpty()) {
            finish();
        } else if (loggedInUser != null && !loggedInUser.equals(username)) {
            finish();
        } else {
            loggedInUser = username;
        }

        // Runs even when finish() was called above.
        ForceUpdate.showDialogIfNeedToUpdate(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
        /*
         * call to check if need to block this Activity
         */
        if (PasscodeTimer.getInstance().shouldLock(this)) {
            /*
             * Stop and call for passcode (request code 102: lock screen)
             */
            Common.showPasscode(this, PasscodeDialog.FLAG_CHECK);
        }
        // Runs after the lock check, so both passcode screens can be launched in one resume.
        showPinSetupDialogIfRequiredByPolicy();

        NetworkStateHolder.registerListener(this);
        // Delivers the current state right after registering, so subclasses get a callback on each
        // resume and not only on later changes.
        onNetworkConnectionChanged(NetworkStateHolder.hasNetworkConnection());
    }

    private void showPinSetupDialogIfRequiredByPolicy() {
        boolean pinRequired = pinIsRequiredByPolicy();

        boolean pinIsSet = Common.isSetPasscode(this);
        boolean userIsLoggedIn = Common.isLoggedIn(this);

        if (pinRequired && !pinIsSet && userIsLoggedIn) {
            Log.d(TAG, String.format("Setting up passcode (required by policy) pinIsSet:%b userLoggedIn:%b", pinIsSet, userIsLoggedIn));
            // request code 101: passcode setup required by policy
            Common.showPasscode(BaseActivity.this, PasscodeDialog.FLAG_ON_OFF);
            Toast.makeText(BaseActivity.this, R.string.policy_passcode_required_by_your_company,
                    Toast.LENGTH_LONG).show();
        }
    }

    private boolean pinIsRequiredByPolicy() {
        PolicyPinRequired policy = PolicyManager.getInstance().getPolicy(PolicyPinRequired.class);
        return policy.isPinRequired();
    }

    /**
     * Empty hook; subclasses override it to react to connectivity.
     */
    @Override
    public void onNetworkConnectionChanged(boolean hasNetworkConnection) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A FLAG_ON_OFF setup that did not return RESULT_OK while the policy still demands a PIN
        // ends the session.
        if (requestCode == PasscodeDialog.FLAG_ON_OFF && pinIsRequiredByPolicy()) {
            if (resultCode != Activity.RESULT_OK) {
                Log.e(TAG, "Pin is required by policy but has not been set correctly");
                Common.logoutAndClearAllData(this, true);
                Common.openActivityOnLogout(this);
                finish();
            }
        }

        if (requestCode == PasscodeDialog.FLAG_CHECK) {
            if (resultCode == Common.Passcode.KILL_APP){
                Common.logoutAndClearAllData(this, true);
                Common.openActivityOnLogout(this);
                finish();
            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

}
