/*
 * Runs a create-user request from a retained fragment. createWithArguments packs name, email and
 * password into the fragment arguments, onCreate starts CreateUserOperation with them, and
 * onDestroy cancels it. The operation's result is posted through RetainedData.postRunnable and
 * passed on to the hosting activity, as a new HTServerException with the same code, message and
 * title, when that activity implements CreateUserCB.
 */
package com.lantanix.android.ui.onboarding;

import android.app.Activity;
import android.os.Bundle;

import com.lantanix.android.operation.CreateUserOperation;
import com.lantanix.android.util.HTServerException;
import com.lantanix.android.util.Log;
import com.lantanix.android.util.RetainedData;

/**
 * Retained data fragment that performs create user operation.
 */
public class CreateUserOperationRetainedData extends RetainedData implements CreateUserOperation.CreateUserCB {

    public static final String DATA_TAG = "com.lantanix.android.ui.onboarding.CreateUserOperationRetainedData.DATA_TAG";

    private static final String TAG = CreateUserOperationRetainedData.class.getSimpleName();
    public static final String ARG_FIRST_NAME = "first_name";
    public static final String ARG_LAST_NAME = "last_name";
    public static final String ARG_EMAIL = "email";
    public static final String ARG_PASSWORD = "password";
    private CreateUserOperation createUserOperation;

    /**
     * Creates an instance of CreateUserOperationRetainedData along with required arguments.
     * @param firstName The user's first name.
     * @param lastName The user's last name.
     * @param email The user's email.
     * @param password The user's password.
     * @return The instance of CreateUserOperationRetainedData.
     */
    public static CreateUserOperationRetainedData createWithArguments(final String firstName, final String lastName,
            final String email, final String password) {
        CreateUserOperationRetainedData newData = new CreateUserOperationRetainedData();
        Bundle args = createRetainedDataArguments(firstName, lastName, email, password);
        newData.setArguments(args);
        return newData;
    }

    private static Bundle createRetainedDataArguments(final String firstName, final String lastName,
            final String email, final String password) {
        // Sized for the four strings stored below.
        Bundle arguments = new Bundle(4);
        arguments.putString(ARG_FIRST_NAME, firstName);
        arguments.putString(ARG_LAST_NAME, lastName);
        arguments.putString(ARG_EMAIL, email);
        arguments.putString(ARG_PASSWORD, password);
        return arguments;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments no operation is created, so getEmail returns null and onDestroy has
        // nothing to cancel.
        final Bundle arguments = getArguments();
        if (arguments != null) {
            final String firstName = arguments.getString(ARG_FIRST_NAME);
            final String lastName = arguments.getString(ARG_LAST_NAME);
            final String email = arguments.getString(ARG_EMAIL);
            final String password = arguments.getString(ARG_PASSWORD);
            // The request starts as soon as the fragment is created, with this fragment as the
            // callback.
            createUserOperation = new CreateUserOperation(firstName, lastName, email, password, this /* cb */);
            createUserOperation.createUser();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (createUserOperation != null) {
            createUserOperation.cancel();
        }
    }

    @Override
    public void onCreateUserComplete(final HTServerException ex) {
        // The result is posted with postRunnable rather than handled here; the hosting activity is
        // looked up only when the runnable runs.
        postRunnable(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, String.format("onCreateUserComplete code:%d msg:%s", ex.getErrorCode(), ex.getMessage()));
                notifyParentActivityOnUserCreated(ex.getErrorCode(), ex.getMessage(), ex.getTitle());
            }
        });
    }

    /**
     * Nothing is delivered when the fragment has no activity or the activity does not implement
     * CreateUserCB.
     */
    private void notifyParentActivityOnUserCreated(final int errorCode, final String errorMsg, final String errorTitle) {
        final Activity activity = getActivity();
        if (activity != null & activity instanceof CreateUserOperation.CreateUserCB) {
            CreateUserOperation.CreateUserCB callback = (CreateUserOperation.CreateUserCB) activity;
            callback.onCreateUserComplete(new HTServerException(errorCode, errorMsg, errorTitle));
        }
    }

    /**
     * Gets the email.
     * @return The email.
     */
    public String getEmail() {
        // Null until onCreate has built the operation from the arguments.
        return createUserOperation == null ? null : createUserOperation.getEmail();
    }

}
