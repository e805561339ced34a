/*
 * Shows an in-app-purchase error as a dialog and reports the user's answer to a callback, tagged
 * with a session id. createDialog stores the id, the texts and the flags in the fragment
 * arguments, and onSetupDialog builds the message view and the buttons from them. Button clicks
 * and cancellation become onRetry or onConfirm. The callback comes from the target fragment when
 * it provides one, otherwise from the hosting activity.
 */
package com.lantanix.android.ui.iap;

import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;

import com.lantanix.android.R;
import com.lantanix.android.ui.HTDialogFragment;

public class IAPErrorDialog extends HTDialogFragment implements DialogInterface.OnClickListener {

    private static final String KEY_SESSION_ID = "session_id";
    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_CONFIRMATION = "confirmation";
    private static final String KEY_RETRY = "retry";

    /**
     * The session id travels with the dialog, so a receiver can ignore answers that belong to
     * another session.
     */
    public static IAPErrorDialog createDialog(final int sessionId, final String title, final String message,
            final boolean notifyOnConfirmation, final boolean notifyOnRetry) {
        final IAPErrorDialog errorDialog = new IAPErrorDialog();
        final Bundle args = new Bundle();
        args.putInt(KEY_SESSION_ID, sessionId);
        args.putString(KEY_TITLE, title);
        args.putString(KEY_MESSAGE, message);
        args.putBoolean(KEY_CONFIRMATION, notifyOnConfirmation);
        args.putBoolean(KEY_RETRY, notifyOnRetry);
        errorDialog.setArguments(args);
        return errorDialog;
    }

    @Override
    public void onSetupDialog(final Dialog dialog, final Bundle savedInstanceState) {
        final Bundle args = getArguments();
        setTitle(args.getString(KEY_TITLE));

        final TextView messageView = (TextView) dialog.getLayoutInflater().inflate(R.layout.dialog_generic_message,
                null);
        messageView.setText(args.getString(KEY_MESSAGE));
        setView(messageView);
        // With retry on, the buttons are Retry (positive) and Close (negative). Otherwise only a
        // neutral Close is shown and the other two are hidden, so each visible button maps to
        // exactly one callback in onClick.
        final boolean retryButtonAvailable = args.getBoolean(KEY_RETRY, false);
        if (retryButtonAvailable) {
            setButton(DialogInterface.BUTTON_POSITIVE, R.string.iap_retry_operation, this);
            setButton(DialogInterface.BUTTON_NEGATIVE, R.string.close, this);
        } else {
            setButton(DialogInterface.BUTTON_NEUTRAL, R.string.close, this);
            setButtonVisible(DialogInterface.BUTTON_NEGATIVE, false);
            setButtonVisible(DialogInterface.BUTTON_POSITIVE, false);
        }
        // Cancelling, for example with back or a touch outside the dialog, is allowed, and
        // onCancel handles it.
        setCancelable(true);
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        // Cancelling counts as confirming, so the receiver learns the error was seen even without
        // a button press.
        super.onCancel(dialog);
        handleConfirm();
    }

    /**
     * Neutral Close confirms the error, the same as negative Close.
     */
    @Override
    public void onClick(final DialogInterface dialog, final int position) {
        // dismiss does not run onCancel, so a click reports only once, through the checks below.
        dismiss();
        if (position == DialogInterface.BUTTON_POSITIVE) {
            handleRetry();
        }
        if (position == DialogInterface.BUTTON_NEGATIVE || position == DialogInterface.BUTTON_NEUTRAL) {
            handleConfirm();
        }
    }

    private void handleConfirm() {
        final IAPErrorHandler.CallbackProvider callbackProvider = getCallbackProvider();
        if (callbackProvider != null) {
            callbackProvider.getCallback().onConfirm(getArguments().getInt(KEY_SESSION_ID));
        }
    }

    private void handleRetry() {
        final IAPErrorHandler.CallbackProvider callbackProvider = getCallbackProvider();
        if (callbackProvider != null) {
            callbackProvider.getCallback().onRetry(getArguments().getInt(KEY_SESSION_ID));
        }
    }

    /**
     * Prefers the target fragment over the activity. Returns null when neither implements
     * CallbackProvider, and then handleConfirm and handleRetry do nothing.
     */
    private IAPErrorHandler.CallbackProvider getCallbackProvider() {
        IAPErrorHandler.CallbackProvider callbackProvider = null;
        final Fragment targetFragment = getTargetFragment();
        if (targetFragment instanceof IAPErrorHandler.CallbackProvider) {
            callbackProvider = (IAPErrorHandler.CallbackProvider) targetFragment;
        } else if (getActivity() instanceof IAPErrorHandler.CallbackProvider) {
            callbackProvider = (IAPErrorHandler.CallbackProvider) getActivity();
        }
        return callbackProvider;
    }

}
