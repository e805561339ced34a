package com.lantanix.android.ui.tracker;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;

import com.lantanix.android.Common;
import com.lantanix.android.R;
import com.lantanix.android.mobcom.MCSRTManager;
import com.lantanix.android.model.SRTBatch;
import com.lantanix.android.model.SRTReceivedBatch;
import com.lantanix.android.model.SRTSentBatch;
import com.lantanix.android.operation.RequestBatchOperation;
import com.lantanix.android.ui.HTInfoDialogFragment;
import com.lantanix.android.util.HTServerException;
import com.lantanix.android.util.Log;
import com.lantanix.android.util.PauseHandler;

import java.util.List;

/**
 * Handles the batch SRT request and makes sure that the UI is updated nicely after getting a batch.
 */
public class RequestBatchCBHandler
    extends PauseHandler implements RequestBatchOperation.RequestBatchCB {
    /**
     * Log tag.
     */
    private static final String TAG = RequestBatchCBHandler.class.getSimpleName();

    /**
     * HTServerException key.
     */
    private static final String HTSERVER_EXCEPTION = TAG + ".HTServerException";

    /**
     * Received batch key.
     */
    private static final String BATCH = TAG + ".SRTReceivedBatch";

    /**
     * Success code for received batch.
     */
    private static final int WHAT_SUCCESS_RECEIVED = 256;

    /**
     * Success code for sent batch.
     */
    private static final int WHAT_SUCCESS_SENT = 257;

    /**
     * HTServerException occured.
     */
    private static final int WHAT_FAILURE = 512;

    /**
     * Associated activity which is soon to be notified.
     */
    protected Activity activity;

    /**
     * Package protected access to associating this handler to an activity.
     * @param activity Activity where this handler resides.
     */
    final void setActivity(final Activity activity) {
        // Must be set before results arrive. While it is null, processMessage drops every message
        // and onSuccess passes null to Common.getLoggedInUsername.
        this.activity = activity;
    }

    @Override
    protected final boolean storeMessage(final Message message) {
        // Returns true for every message, so the PauseHandler base treats success and failure
        // results alike.
        return true;
    }

    @Override
    protected final void processMessage(final Message msg) {
        // With no activity, or a message without a Bundle, the result is dropped silently. A what
        // of 0, sent when the user is neither recipient nor sender, reaches default and is
        // ignored.
        if (activity != null) {
            final Bundle data = msg.getData();
            if (data != null) {
                switch (msg.what) {
                    case WHAT_SUCCESS_RECEIVED:
                        onGetReceivedBatchSuccess((SRTReceivedBatch) data.getParcelable(BATCH));
                        break;
                    case WHAT_SUCCESS_SENT:
                        onGetSentBatchSuccess((SRTSentBatch) data.getParcelable(BATCH));
                        break;
                    case WHAT_FAILURE:
                        onGetBatchFailure((HTServerException) data.getSerializable(HTSERVER_EXCEPTION));
                        break;
                    default: break;
                }
            }
        }
    }

    /**
     * Updates the UI to reflect the success for fetching a received batch.
     * @param batch Batch instance containing data for a received batch.
     */
    private void onGetReceivedBatchSuccess(final SRTReceivedBatch batch) {
        // The title is built on the handler's thread before posting and depends only on the number
        // of files.
        final String tileTitle = TrackerUtil.generateTitleForReceivedBatch(batch
                .getBatchFiles()
                .size());

        // A non-TrackerActivity throws here, on the handler's thread, not inside the posted
        // Runnable.
        if (activity instanceof TrackerActivity) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final TrackerActivity trackerActivity = (TrackerActivity) activity;
                    // Set tracker active tab to Inbox.
                    trackerActivity.setTrackerActiveTab(1);

                    final List<SRTBatch.File> batchFiles = batch.getBatchFiles();
                    // One file is expanded and previewed. Zero or several files are only expanded.
                    if (batchFiles.size() == 1) { // Expand tile and preview the one file in it.
                        trackerActivity.requestExpandTileAndPreview(tileTitle, batch);
                    } else { // Only expand the tile in this case.
                        trackerActivity.requestExpandTile(tileTitle, batch);
                    }
                }
            });
        } else {
            throw new IllegalStateException("Passed Activity is not a TrackerActivity in "
                    + TAG
                    + ".onGetReceivedBatchSuccess");
        }
    }

    /**
     * Updates the UI to reflect the success for fetching a sent batch.
     * @param batch Batch instance containing data for a sent batch.
     */
    private void onGetSentBatchSuccess(final SRTSentBatch batch) {
        final String tileTitle = TrackerUtil.generateTitleForSentBatch(batch
                .getBatchFiles()
                .size());

        if (activity instanceof TrackerActivity) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((TrackerActivity) activity).expandBatchTile(tileTitle, batch);

                    // Expansion always happens first, and a single file is then opened as well.
                    final List<SRTBatch.File> batchFiles = batch.getBatchFiles();
                    if (batchFiles.size() == 1) { // View the file directly.
                        ((TrackerActivity) activity).viewFile(batch);
                    }
                }
            });
        } else {
            throw new IllegalStateException("Passed Activity is not a TrackerActivity in "
                    + TAG
                    + ".onGetReceivedBatchSuccess");
        }
    }

    /**
     * Shows an error dialog in the Activity reflecting the failure for fetching a batch.
     * @param ex HTServerException occured.
     */
    private void onGetBatchFailure(final HTServerException ex) {
        // There is no TrackerActivity check here, so any Activity can show the failure dialog.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An empty title falls back to the default just like a null one. For the message
                // only null falls back, and an empty message is shown as it is.
                String title = ex.getTitle();
                if (title == null || title.isEmpty()) {
                    title = activity.getResources().getString(R.string.error_default_title);
                }
                String message = ex.getMessage();
                if (message == null) {
                    message = activity.getResources().getString(R.string.error_defualt_message);
                }

                final HTInfoDialogFragment dialog = HTInfoDialogFragment
                        .createDialog(message, title);

                dialog.show(activity.getFragmentManager(), "dialog");
            }
        });
    }

    @Override
    public void onSuccess(final MCSRTManager.Batch batch) {
        // A null batch or any other Batch subtype throws IllegalStateException on the caller's
        // thread.
        if (batch != null && batch instanceof MCSRTManager.SentOrReceivedBatch) {
            final MCSRTManager.SentOrReceivedBatch sentOrReceivedBatch
                = (MCSRTManager.SentOrReceivedBatch) batch;

            // Without a logged-in user nothing is sent, so the UI gets no message at all.
            final String loggedInUser = Common.getLoggedInUsername(activity);
            if (loggedInUser != null) {
                final Bundle bundle = new Bundle();
                final Message msg = new Message();

                // The recipient check comes first, so a user who is both sender and recipient sees
                // the batch as received.
                if (isUserOnRecipientList(sentOrReceivedBatch, loggedInUser)) {
                    msg.what = WHAT_SUCCESS_RECEIVED;
                    final SRTReceivedBatch recvBatch = new SRTReceivedBatch(sentOrReceivedBatch);
                    bundle.putParcelable(BATCH, recvBatch);
                } else if (isUserASender(sentOrReceivedBatch, loggedInUser)) {
                    msg.what = WHAT_SUCCESS_SENT;
                    final SRTSentBatch sendBatch = new SRTSentBatch(sentOrReceivedBatch);
                    bundle.putParcelable(BATCH, sendBatch);
                }

                // The message is sent even when neither check matched. It then carries what 0 and
                // an empty Bundle.
                msg.setData(bundle);
                sendMessage(msg);
            } else {
                Log.d(TAG, "Logged in user is null!");
            }
        } else {
            throw new IllegalStateException("Problem while casting batch occurred.");
        }
    }

    /**
     * Returns whether a user is a sender for a specific batch.
     * @param batch The batch to query.
     * @param loggedInUser The user to be queried for.
     * @return True if user's involved else false.
     */
    private boolean isUserASender(
            final MCSRTManager.SentOrReceivedBatch batch,
            final String loggedInUser) {
        // The match ignores case, and a null senderEmail gives false.
        return loggedInUser.equalsIgnoreCase(batch.senderEmail);
    }

    /**
     * Returns whether a user is a recipient of a specific batch.
     * @param batch The batch to query for.
     * @param currentlyLoggedInUser The user to be queried for.
     * @return True if user's a recipient else false.
     */
    private boolean isUserOnRecipientList(
            final MCSRTManager.SentOrReceivedBatch batch,
            final String currentlyLoggedInUser) {
        final List<MCSRTManager.Recipient> recipients = batch.recipients;
        boolean isValid = false;

        Log.d(TAG, String.format("Check if batch is valid for current user:%s batch:%s",
                currentlyLoggedInUser,
                batch));
        // A null list, or no case-insensitive match, gives false. A recipient with a null email
        // never matches.
        if (recipients != null) {
            for (MCSRTManager.Recipient recipient : recipients) {
                if (currentlyLoggedInUser.equalsIgnoreCase(recipient.email)) {
                    isValid = true;
                    break;
                }
            }
        }

        return isValid;
    }

    @Override
    public void onFailure(final HTServerException ex) {
        final Bundle bundle = new Bundle();
        // The exception travels in the Bundle as a Serializable so processMessage can hand it to
        // onGetBatchFailure.
        bundle.putSerializable(HTSERVER_EXCEPTION, ex);
        final Message msg = new Message();
        msg.what = WHAT_FAILURE;
        msg.setData(bundle);
        sendMessage(msg);
    }
}
