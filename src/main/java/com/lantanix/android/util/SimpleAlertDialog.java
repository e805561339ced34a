/*
 * Builds a one-button alert dialog from a title, a message, a button label resource and a
 * cancelable flag stored in the fragment arguments, and reports confirm and cancel to a callback.
 * The newInstance methods pack those arguments and onCreateDialog reads them back when the
 * framework creates the dialog, so the keys written and read must stay in step. Confirm comes from
 * the positive button, cancel from onCancel; both look up the receiver at that moment, preferring
 * the target fragment over the activity. The show methods attach the dialog to the activity
 * returned by HTApplication.getForegroundActivity under the tag "error".
 */
package com.lantanix.android.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.lantanix.android.BaseActivity;
import com.lantanix.android.HTApplication;

public class SimpleAlertDialog extends DialogFragment {

    private static final String KEY_CANCELABLE = "com.lantanix.android.util.SimpleAlertDialog.KEY_CANCELABLE";

    public static interface AlertDialogCallback {
        void onConfirm();
        void onCancel();
    }

    public SimpleAlertDialog() {
    }

    /**
     * Defaults to cancelable; button is a string resource id that becomes the positive button
     * label.
     */
    public static SimpleAlertDialog newInstance(String title, String message, int button) {
        return newInstance(title, message, button, true);
    }

    public static SimpleAlertDialog newInstance(String title, String message, int button, boolean isCancelable) {
        SimpleAlertDialog alert = new SimpleAlertDialog();
        // The capacity of 4 matches the four entries stored below.
        Bundle args = new Bundle(4);
        args.putInt(KEY_BUTTON_ID, button);
        args.putString(KEY_TITLE, title);
        args.putString(KEY_MESSAGE, message);
        args.putBoolean(KEY_CANCELABLE, isCancelable);
        alert.setArguments(args);
        return alert;
    }

    /**
     * Shows the dialog only when there is a foreground activity that is neither paused nor
     * finishing; otherwise nothing happens and no callback fires. An IllegalStateException thrown
     * by show is not caught here.
     */
    public void showInForeground() {
        BaseActivity foregroundActivity = HTApplication.getForegroundActivity();

        if (foregroundActivity != null && !foregroundActivity.isPaused() && !foregroundActivity.isFinishing()) {
            this.show(foregroundActivity.getFragmentManager(), "error");
        }
    }

    /**
     * Same checks as showInForeground, but an IllegalStateException from show is swallowed, so the
     * dialog may simply not appear.
     */
    public void showInForegroundAllowingStateLoss() {
        BaseActivity foregroundActivity = HTApplication.getForegroundActivity();

        if (foregroundActivity != null && !foregroundActivity.isPaused() && !foregroundActivity.isFinishing()) {
            try {
                this.show(foregroundActivity.getFragmentManager(), "error");
            } catch (IllegalStateException ise) {
                // Ignore
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getBoolean returns false if the key is absent, which makes the dialog non-cancelable.
        boolean isCancellable = getArguments().getBoolean(KEY_CANCELABLE);
        Log.d("SimpleAlertDialog", "Cancellable: " + isCancellable);

        // The retained fragment keeps its arguments across a configuration change, and
        // onDestroyView relies on this flag to keep the dialog open.
        setRetainInstance(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getArguments().getString(KEY_TITLE))
            .setMessage(getArguments().getString(KEY_MESSAGE))
            .setPositiveButton(getArguments().getInt(KEY_BUTTON_ID), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handleConfirm();
                }
            });

        AlertDialog dialog = builder.create();
        // One flag governs both touching outside the dialog and the fragment-level cancel set
        // below, so the two cannot differ.
        dialog.setCanceledOnTouchOutside(isCancellable);

        setCancelable(isCancellable);

        return dialog;
    }

    // Keeps a retained dialog from being dismissed when its view is destroyed
    @Override
    public void onDestroyView() {
        // Clearing the dismiss message stops the dialog from being dismissed when the framework
        // destroys the view during a configuration change.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    /**
     * Resolved on every event rather than cached, so after the activity is recreated the new
     * activity or target fragment receives it; returns null if neither implements
     * AlertDialogCallback.
     */
    private AlertDialogCallback getCallbackProvider() {
        AlertDialogCallback callbackNotifier = null;
        Fragment target = getTargetFragment();
        if (target instanceof AlertDialogCallback) {
            callbackNotifier = (AlertDialogCallback) target;
        } else if (getActivity() instanceof AlertDialogCallback) {
            callbackNotifier = (AlertDialogCallback) getActivity();
        }
        return callbackNotifier;
    }

    private void handleConfirm() {
        AlertDialogCallback callbackNotifier = getCallbackProvider();
        if (callbackNotifier != null) {
            callbackNotifier.onConfirm();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Only runs when the dialog is cancelled, not when the positive button is pressed.
        super.onCancel(dialog);
        handleCancel();
    }

    private void handleCancel() {
        AlertDialogCallback callbackNotifier = getCallbackProvider();
        if (callbackNotifier != null) {
            callbackNotifier.onCancel();
        }
    }

    /**
     * Holds an int resource id, not text.
     */
    public static final String KEY_BUTTON_ID = "com.lantanix.android.util.SimpleAlertDialog.KEY_BUTTON_ID";
    public static final String KEY_TITLE = "com.lantanix.android.util.SimpleAlertDialog.KEY_TITLE";
    public static final String KEY_MESSAGE = "com.lantanix.android.util.SimpleAlertDialog.KEY_MESSAGE";
    public static final String KEY_LISTENER = "com.lantanix.android.util.SimpleAlertDialog.KEY_LISTENER";
}
