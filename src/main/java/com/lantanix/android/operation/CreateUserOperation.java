/*
 * Registers a new user account through the communication library and reports the outcome to a
 * callback. createUser sends the request. onCompleteCB records a signup event on code 0 and hands
 * the result to the callback, which cancel can detach beforehand.
 */
package com.lantanix.android.operation;

import com.lantanix.android.MobComHolder;
import com.lantanix.android.analytics.AnalyticsManager;
import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.util.HTServerException;

public class CreateUserOperation implements MobCom.MCSimpleCompleteCB {
	private final String firstName;
	private final String lastName;
	private final String email;
	private final String password;
	private CreateUserCB callback;

	public CreateUserOperation(String firstName, String lastName, String email, String password, CreateUserCB callback) {
		this.firstName = firstName;
		this.lastName = lastName;
		this.email = email;
		this.password = password;
		this.callback = callback;
	}

	public void createUser() {
		MobCom comLib = MobComHolder.getMobComInst();

		comLib.createUser(email, password, firstName, lastName, this);
	}

	public void cancel() {
		this.callback = null;
	}

	@Override
	public void onCompleteCB(int mcErrorCode, String mcErrorString, String mcErrorTitle) {
        if (mcErrorCode == 0) {
            AnalyticsManager.getInstance().trackEvent("signup");
        }

		// The callback is read and cleared before use, so it is invoked at most once. Success is
		// also delivered as an exception object carrying code 0, which matches
		// ERROR_CODE_NO_ERROR.
		CreateUserCB cb = callback;
		this.callback = null;
		if (cb != null) {
			cb.onCreateUserComplete(new HTServerException(mcErrorCode, mcErrorString, mcErrorTitle));
		}
	}


	public interface CreateUserCB {
		int ERROR_ACCOUNT_ALREADY_EXISTS = 6004;
		int ERROR_CODE_NO_ERROR = 0;

		void onCreateUserComplete(HTServerException hse);
	}

    public String getEmail() {
        return email;
    }
}
