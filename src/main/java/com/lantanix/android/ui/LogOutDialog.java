/*
 * A confirmation dialog for logging out. newInstance stores the message and button label resource
 * ids in the fragment arguments, and onCreateDialog builds an AlertDialog from them. The positive
 * button logs the user out, clears all data, opens the logout destination and finishes the host
 * activity. The negative button has no listener, so it only closes the dialog.
 */
package com.lantanix.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.lantanix.android.Common;
import com.lantanix.android.HTApplication;

public class LogOutDialog extends DialogFragment {

    private static final String KEY_BUTTON_POSITIVE_ID = "com.lantanix.android.ui.LogOutDialog.KEY_BUTTON_POSITIVE_ID";
    private static final String KEY_BUTTON_NEGATIVE_ID = "com.lantanix.android.ui.LogOutDialog.KEY_BUTTON_NEGATIVE_ID";
    private static final String KEY_MESSAGE = "com.lantanix.android.ui.LogOutDialog.KEY_MESSAGE";

	public static final String TAG = LogOutDialog.class.getSimpleName();
	
	/**
	 * All three values are string resource ids, not literal text. Keeping them in arguments lets a
	 * recreated fragment rebuild the same dialog.
	 */
	public static LogOutDialog newInstance(int messageID, int buttonPositiveID, int buttonNegativeID) {
		LogOutDialog dialog = new LogOutDialog();
        final Bundle bdl = new Bundle(3);
        bdl.putInt(KEY_BUTTON_POSITIVE_ID, buttonPositiveID);
        bdl.putInt(KEY_BUTTON_NEGATIVE_ID, buttonNegativeID);
        bdl.putInt(KEY_MESSAGE, messageID);
        dialog.setArguments(bdl);

        return dialog;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// getArguments is read without a null check, so the fragment must be created through
		// newInstance.
		builder.setMessage(getArguments().getInt(KEY_MESSAGE))
		       .setPositiveButton(getArguments().getInt(KEY_BUTTON_POSITIVE_ID), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
                       //Sign out and clear all data
                       Common.logoutAndClearAllData(HTApplication.getAppContext(),false);
                       // The activity is looked up when the click happens, not captured earlier,
                       // so it is the current host even after recreation.
                       // Common.openActivityOnLogout receives it before finish is called.
                       Activity parentActivity = getActivity();
                       Common.openActivityOnLogout(parentActivity);
                       parentActivity.finish();
		           }
		       })
		       .setNegativeButton(getArguments().getInt(KEY_BUTTON_NEGATIVE_ID), null);
		// Create the AlertDialog object and return it
		return builder.create();
	}
}
