/*
 * Builds a simple informational dialog with a title, a message and one neutral button that closes
 * it. createDialog stores the message and title in the fragment arguments. onSetupDialog reads
 * them back and registers this fragment as the neutral button listener.
 */
package com.lantanix.android.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class HTInfoDialogFragment extends HTInfoAbstractDialogFragment
                                  implements DialogInterface.OnClickListener {

    private static final String KEY_MESSAGE = "MESSAGE";
    private static final String KEY_TITLE = "TITLE";

    /**
     * Either string may be null. It is stored under its key as given, and setMessageAndTitle later
     * receives the same value.
     */
    public static HTInfoDialogFragment createDialog(String message, String title) {
        HTInfoDialogFragment dialog = new HTInfoDialogFragment();

        Bundle arguments = new Bundle();
        arguments.putString(KEY_MESSAGE, message);
        arguments.putString(KEY_TITLE, title);
        dialog.setArguments(arguments);


        return dialog;
    }

    @Override public void onSetupDialog(Dialog dialog, Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // Fragment arguments persist when the fragment is recreated, so the text is still there
        // after a rotation.
        if (arguments != null) {
            setMessageAndTitle(arguments.getString(KEY_MESSAGE),
                               arguments.getString(KEY_TITLE));
        }

        setNeutralButtonListener(this);
    }

    /**
     * Every click this listener receives, whichever button it comes from, only dismisses the
     * dialog.
     */
    @Override public void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

}
