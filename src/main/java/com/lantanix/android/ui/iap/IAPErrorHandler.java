package com.lantanix.android.ui.iap;

import android.app.Activity;
import android.app.Fragment;

import com.lantanix.android.iap.IAPException;
import com.lantanix.android.iap.IAPSession;
import com.lantanix.android.util.HTServerException;
import com.lantanix.android.util.Log;

/**
 * Turns the last exception of an IAP session into an error dialog. Some exceptions are
 * deliberately ignored.
 */
public class IAPErrorHandler {

    private static final String TAG = IAPErrorHandler.class.getSimpleName();

    public interface Callback {

        /**
         * Triggered when the user has confirmed the errors corresponding to given session.
         *
         * @param sessionId id of the session whose errors has been confirmed
         */
        public void onConfirm(int sessionId);

        /**
         * Triggered when a user has decided to retry the operation that caused them
         */
        public void onRetry(final int sessionId);

    }

    /**
     * Provides a callback implementation. Activities that support Error handling via this mechanism
     * should implement this interface.
     */
    public interface CallbackProvider {

        public Callback getCallback();

    }

    /**
     * Handle the session's last exception with an error dialog. A retry option is offered if the
     * last operation is allowed to retry.
     *
     * @param activity {@link Activity} where the error must be displayed
     * @param session {@link IAPSession} that contains the exception
     */
    public static void onException(final Activity activity, final IAPSession session) {
        // Confirmation is always requested. Retry is offered only when the session allows retrying
        // its last operation.
        onException(activity, session, true, session.isLastOperationAllowedToRetry());
    }

    public static void onException(final Activity activity, final IAPSession session, final Fragment targetFragment) {
        onException(activity, session, true, session.isLastOperationAllowedToRetry(), targetFragment);
    }

    public static void onException(final Activity activity, final IAPSession session,
            final boolean notifyOnConfirmation, final boolean notifyOnRetry) {
        onException(activity, session, notifyOnConfirmation, notifyOnRetry, null);
    }

    /**
     * Handle an exception with latest error dialog
     *
     * @param activity {@link Activity} where the error must be displayed
     * @param session {@link IAPSession} that contains the exception
     * @param notifyOnConfirmation passed on to the error dialog's arguments
     * @param notifyOnRetry true to offer a retry button that triggers the {@link Callback}'s
     *         {@code onRetry()} method, false to offer only a close button
     * @param targetFragment fragment to receive the callbacks, or null to use the activity
     */
    public static void onException(final Activity activity, final IAPSession session,
                                   final boolean notifyOnConfirmation, final boolean notifyOnRetry,
                                   Fragment targetFragment) {
        final Throwable lastException = session.getLastException();
        // If the session has no exception, nothing is shown.
        if (lastException != null) {
            String message = lastException.getClass().getSimpleName() + ": ";
            try {
                // The exception is rethrown so it can be dispatched on its type. HTServerException
                // and IAPException must be caught before Throwable, which catches everything.
                // Example message: "IAPException: " followed by the error code name and " cause:"
                // plus the cause.
                throw lastException;
            } catch (HTServerException e) {
                message += e.getMessage();
            } catch (IAPException e) {
                // A cancelled purchase flow returns here, so no dialog is shown.
                if (iapExceptionCanBeIgnored(e)) {
                    Log.d(TAG, "Ignoring exception: " + e);
                    return;
                }
                message += e.getErrorCode().name() + " cause:" + e.getCause();
            } catch (Throwable e) {
                message += e.getMessage();
            }
            // The title is only the exception's simple class name, and the message repeats it as a
            // prefix.
            String title = lastException.getClass().getSimpleName();
            showErrorDialog(activity, session, notifyOnConfirmation, notifyOnRetry, title, message, targetFragment);
        }
    }

    /**
     * @return true if the exception can be ignored, because it does not carry relevant information
     *         for the user. Otherwise, false
     */
    private static boolean iapExceptionCanBeIgnored(IAPException exception) {
        boolean ignorable = false;
        // Only PURCHASE_FLOW_FAILURE_USER_CANCELLED is ignorable. Every other code leaves the
        // result false.
        switch (exception.getErrorCode()) {
            case PURCHASE_FLOW_FAILURE_USER_CANCELLED:
                ignorable = true;
                break;
        }
        return ignorable;
    }

    private static void showErrorDialog(Activity activity, IAPSession session, boolean notifyOnConfirmation,
            boolean notifyOnRetry, String title, String message, Fragment targetFragment) {
        // All error dialogs share one tag. The existing dialog is dismissed first, so a newer
        // error replaces it instead of stacking on top.
        String errorDialogFragmentTag = IAPErrorDialog.class.getName();
        Fragment previousErrorDialog = activity.getFragmentManager().findFragmentByTag(errorDialogFragmentTag);
        if (previousErrorDialog instanceof IAPErrorDialog) {
            ((IAPErrorDialog) previousErrorDialog).dismiss();
        }
        IAPErrorDialog errorDialog = IAPErrorDialog.createDialog(session.getId(), title, message, notifyOnConfirmation,
                notifyOnRetry);
        if (targetFragment != null) {
            // Request code 0 is not read. The dialog uses the target fragment only to find the
            // callback provider.
            errorDialog.setTargetFragment(targetFragment, 0);
        }
        errorDialog.show(activity.getFragmentManager(), errorDialogFragmentTag);
    }

}
