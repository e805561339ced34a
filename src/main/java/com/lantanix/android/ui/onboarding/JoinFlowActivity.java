/*
 * Hosts the sign-up screens in one container, swapping the join form for the terms screen on
 * request and turning a filled-in form into an account creation. Retained data stored under a
 * fixed tag is the shared state. Its presence means creation is in progress, it holds the entered
 * email for later steps, and it is removed once the outcome is handled. The form reports requests
 * through its listener interface, and this class reports the busy state back through updateViews.
 * The creation result arrives through onCreateUserComplete, which either moves on to email
 * confirmation or shows an error dialog.
 */
package com.lantanix.android.ui.onboarding;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.lantanix.android.Common;
import com.lantanix.android.HTApplication;
import com.lantanix.android.R;
import com.lantanix.android.analytics.AnalyticsManager;
import com.lantanix.android.operation.CreateUserOperation;
import com.lantanix.android.ui.LoginActivity;
import com.lantanix.android.util.HTServerException;
import com.lantanix.android.util.Log;
import com.lantanix.android.util.RetainedData;

/**
 * Activity for the join flow. Contains {@link JoinFragment} and
 * {@link TOSFragment} and handles creating a user account.
 *
 */
public class JoinFlowActivity extends Activity implements
        JoinFragment.JoinFragmentListener, CreateUserOperation.CreateUserCB {

    private static final String TAG = JoinFlowActivity.class.getSimpleName();
    /**
     * Server error code for an invalid email at sign-up; traceErrorEvent tracks an analytics event
     * for this code and no other.
     */
    private static final int ERROR_SIGNUP_INVALID_EMAIL = 6003;
    private static final int CONTAINER = R.id.container;

    private boolean isSigned;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.container_activity);

        // Only a fresh start adds the join form; after recreation the fragment manager restores
        // the fragments already in the container, and adding another would place a second form
        // there.
        if (savedInstanceState == null) {
            displayJoinFragment();
        }

        // Retained data that survived recreation means a creation started earlier is still
        // pending, so the form is put back in its busy state.
        if (isCreateUserOngoing()) {
            setCreateUserOngoing(true);
        }
    }

    /**
     * Uses replace without a back stack entry, so pressing back on the form leaves the activity
     * rather than revealing an empty container.
     */
    private void displayJoinFragment() {
        FragmentManager fragmentManager = getFragmentManager();
        Fragment fragment = JoinFragment.newInstance(null);
        fragmentManager.beginTransaction()
                .replace(CONTAINER, fragment, JoinFragment.TAG)
                .commit();
    }

    private void proceedToEmailConfirmationActivity(){
        String email = extractCreatedUserData("email");
        String password = extractCreatedUserData("password");

        Intent confirmation = EmailConfirmationActivity.createStartIntent(JoinFlowActivity.this, email, password);
        startActivity(confirmation);
        // Finishing drops the join flow, so back from the confirmation screen does not return to
        // the form.
        finish();
    }

    /**
     * Reads one value from the arguments bundle of the fragment stored under the retained-data
     * tag; returns null when that fragment is missing or has no arguments, so the confirmation
     * intent may then carry a null email or password.
     */
    private String extractCreatedUserData(String dataKey){
        String extractedData = null;
        Fragment retainedUserDataFragment = getFragmentManager().findFragmentByTag("com.lantanix.android.ui.onboarding.CreateUserOperationRetainedData.DATA_TAG");
        if(retainedUserDataFragment != null){
            Bundle userData = retainedUserDataFragment.getArguments();
            if(userData != null){
                extractedData = userData.getString(dataKey);
            }
        }

        return extractedData;
    }

    @Override
    public void onTOSSelected() {
        AnalyticsManager.getInstance().trackEvent("signup/terms/conditions");

        FragmentManager fragmentManager = getFragmentManager();
        Fragment fragment = TOSFragment.newInstance(null);
        fragmentManager.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(CONTAINER, fragment, TOSFragment.TAG)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onCreateUserRequested(String firstName, String lastName,
            String emailAddress, String password) {
        // Input is disabled before the request starts so a second tap cannot send another request
        // while creation runs.
        setCreateUserOngoing(true);
        createAccount(firstName, lastName, emailAddress, password);
    }

    /**
     * Presence alone decides: any retained data under the tag counts as an ongoing creation.
     */
    private boolean isCreateUserOngoing() {
        RetainedData retainedData = RetainedData.getRetainedData(this, "com.lantanix.android.ui.onboarding.CreateUserOperationRetainedData.DATA_TAG");
        if (retainedData != null) {
            return true;
        }
        return false;
    }

    /**
     * Updates the form only while it is visible; when the terms screen has replaced it, the call
     * changes nothing.
     */
    public void setCreateUserOngoing(boolean isOngoing) {
        Fragment fragment = getFragmentManager().findFragmentByTag(
                JoinFragment.TAG);
        if (fragment != null && fragment.isVisible()) {
            ((JoinFragment) fragment).updateViews(isOngoing);
        }
    }

    private void createAccount(String firstName, String lastName,
            String email, String password) {
        // If retained data already exists the request is dropped, so repeated requests never start
        // a second creation; storing the new object under the tag is what makes
        // isCreateUserOngoing return true.
        if (!isCreateAccountOngoing()) {
            CreateUserOperationRetainedData retainedData = CreateUserOperationRetainedData
                    .createWithArguments(firstName, lastName, email, password);
            RetainedData.setRetainedData(this, retainedData, "com.lantanix.android.ui.onboarding.CreateUserOperationRetainedData.DATA_TAG");
        }
    }

    private boolean isCreateAccountOngoing() {
        RetainedData retainedData = RetainedData.getRetainedData(this, "com.lantanix.android.ui.onboarding.CreateUserOperationRetainedData.DATA_TAG");
        if (retainedData != null) {
            // Account creation is still ongoing.
            return true;
        }

        return false;
    }

    @Override
    public void onCreateUserComplete(HTServerException e) {
        // The form is re-enabled before either branch, so after an error the user can correct the
        // fields.
        setCreateUserOngoing(false);

        // An error code of 0 marks success; the exception object is dereferenced without a null
        // check, so it must be passed even on success.
        if (e.getErrorCode() == 0) {
            // Recording completion here keeps onDestroy from tracking the abandoned-signup event
            // when this activity finishes.
            Common.markLoginOrSignupCompleted(this);
            handleAccountCreated();
        } else {
            traceErrorEvent(e.getErrorCode());
            handleAccountCreateError(e.getMessage(), e.getTitle(), e.getErrorCode());
        }
    }

    /**
     * Removing the data ends the ongoing state, so a later request passes the guard in
     * createAccount.
     */
    private void removeRetainData(){
        RetainedData extractedData = RetainedData.getRetainedData(this, "com.lantanix.android.ui.onboarding.CreateUserOperationRetainedData.DATA_TAG");
        if(extractedData != null) {
            RetainedData.removeRetainedData(this, extractedData);
        }
    }

    private void traceErrorEvent(int errorCode) {
        switch (errorCode) {
            case ERROR_SIGNUP_INVALID_EMAIL:
                AnalyticsManager.getInstance().trackEvent("signup/invalidemail");
                break;
        }
    }

    private void handleAccountCreateError(String message, String title, int errorCode) {
        Log.w(TAG, String.format("Account create error code:%d msg:%s", errorCode, message));

        // Server text is preferred; a null or empty message or title falls back to the default
        // string.
        String errorMessage = (!isNullOrEmpty(message)) ? message : getString(R.string.account_create_error_default_message);
        String errorTitle = (!isNullOrEmpty(title)) ? title : getString(R.string.account_create_error_default_title);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
                .setTitle(errorTitle)
                .setMessage(errorMessage);

        // An existing account offers to go to the login screen instead.
        if (errorCode == ERROR_ACCOUNT_ALREADY_EXISTS){
            alertDialogBuilder.setPositiveButton(R.string.log_in, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    proceedToLoginActivity();
                }
            });
            alertDialogBuilder.setNegativeButton(R.string.close, null);
        }else{
            alertDialogBuilder.setPositiveButton(R.string.close, null);
        }
        // The join is over once the dialog is gone, so a corrected one can start; Log in reads
        // the email before that.
        alertDialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                removeRetainData();
            }
        });
        alertDialogBuilder.show();
    }

    private boolean isNullOrEmpty(String message) {
        // Only null or the exact empty string count as empty, so whitespace-only server text is
        // shown as is.
        return message == null || message.equals("");
    }

    private void proceedToLoginActivity(){
        // The email must be read before removeRetainData, because the lookup returns null once the
        // data is gone.
        String email = getEmailFromRetainedData();
        removeRetainData();
        Intent loginActivityIntent = new Intent(this, LoginActivity.class);
        loginActivityIntent.putExtra("user_email", email);
        startActivity(loginActivityIntent);
        // Finishing removes the join flow, so back from the login screen does not return here.
        finish();
    }

    private String getEmailFromRetainedData(){
        String email = null;
        // The cast relies on the object under this tag being CreateUserOperationRetainedData,
        // which is what createAccount stores.
        CreateUserOperationRetainedData extractedData = (CreateUserOperationRetainedData) RetainedData.getRetainedData(this, "com.lantanix.android.ui.onboarding.CreateUserOperationRetainedData.DATA_TAG");
        if(extractedData != null){
            email = extractedData.getEmail();
        }
        return email;
    }

    private void handleAccountCreated() {
        Log.d(TAG, "Account created");

        // Retained data is cleared on success so the ongoing state ends and no later request is
        // blocked by it.
        removeRetainData();

        // The application context is used because this activity finishes in the next step.
        Toast.makeText(HTApplication.getAppContext(),
                R.string.account_created, Toast.LENGTH_LONG).show();
        proceedToEmailConfirmationActivity();
    }

    /**
     * Tracks the "nosignupnologin" analytics event depending on the
     * login/signup completion state.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!Common.wasLoginOrSignupCompleted(this)) {
            AnalyticsManager.getInstance().trackEvent("nosignupnologin");
        }
    }
}
