/*
 * Runs a batch password check from arguments stored in a Bundle and passes the outcome on as
 * queued events. createWithArguments puts the batch type (as an ordinal), the batch ID and the
 * password into the arguments. onCreate reads them back into fields and then builds and starts a
 * CheckBatchPasswordOperation with them. Each result is wrapped in an Event and handed to
 * submitEventToDeliver, which later hands that Event a CheckBatchPasswordCallback to call. The
 * arguments must therefore be set before onCreate runs.
 */
package com.lantanix.android.ui.tracker;

import android.os.Bundle;

import com.lantanix.android.mobcom.MCSRTManager;
import com.lantanix.android.operation.CheckBatchPasswordOperation;
import com.lantanix.android.util.HTServerException;
import com.lantanix.android.util.Log;
import com.lantanix.android.util.RetainedDataWithCallback;

import org.jetbrains.annotations.NotNull;

/**
 * The retained data for the EnterBatchPasswordFragment CheckBatchPassword operation.
 */
public class CheckBatchPasswordRetainedData extends RetainedDataWithCallback<CheckBatchPasswordOperation.CheckBatchPasswordCallback> {
    public static final String TAG = CheckBatchPasswordRetainedData.class.getSimpleName();
    private static final String ARG_BATCH_TYPE = "com.lantanix.android.ui.tracker.CheckBatchPasswordRetainedData.ARG_BATCH_TYPE";
    private static final String ARG_BATCH_ID = "com.lantanix.android.ui.tracker.CheckBatchPasswordRetainedData.ARG_BATCH_ID";
    private static final String ARG_BATCH_PASSWORD = "com.lantanix.android.ui.tracker.CheckBatchPasswordRetainedData.ARG_BATCH_PASSWORD";

    /**
     * Held in a field so the started operation stays referenced for as long as this object exists.
     */
    private CheckBatchPasswordOperation checkPasswordOperation;

    private MCSRTManager.BatchType type;
    private String batchId;
    private String password;

    /**
     * Factory method used to create a new instance of this object.
     *
     * @param batchId  The ID of the batch whose password will be checked.
     * @param password The password entered.
     * @return The newly created instance of this object.
     */
    public static CheckBatchPasswordRetainedData createWithArguments(@NotNull MCSRTManager.BatchType type, @NotNull String batchId, @NotNull String password, @NotNull CheckBatchPasswordOperation.CheckBatchPasswordCallback callback) {
        final CheckBatchPasswordRetainedData fragment = new CheckBatchPasswordRetainedData();
        final Bundle args = new Bundle(3);
        // The enum is stored as its position and rebuilt with values()[...] in fetchArguments, so
        // the mapping holds only while the BatchType constant order is unchanged.
        args.putInt(ARG_BATCH_TYPE, type.ordinal());
        args.putString(ARG_BATCH_ID, batchId);
        args.putString(ARG_BATCH_PASSWORD, password);
        fragment.setArguments(args);
        return (fragment);
    }

    /**
     * Called when the fragment is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // This must come before the operation is built, because type, batchId and password are
        // passed to its constructor.
        fetchArguments();

        Log.d(TAG, "creating and running CheckBatchPasswordOperation");
        // Neither outcome calls a callback directly: it is wrapped in an Event that captures the
        // final batch and exception, and the callback to call is supplied when deliverEvent runs.
        checkPasswordOperation = new CheckBatchPasswordOperation(type, batchId, password, new CheckBatchPasswordOperation.CheckBatchPasswordCallback() {
            @Override
            public void onPasswordAccepted(final MCSRTManager.Batch batch) {
                submitEventToDeliver(new Event() {
                    @Override
                    public void deliverEvent(CheckBatchPasswordOperation.CheckBatchPasswordCallback callback) {
                        callback.onPasswordAccepted(batch);
                    }
                });
            }

            @Override
            public void onPasswordRejected(final MCSRTManager.Batch batch, final HTServerException ex) {
                submitEventToDeliver(new Event() {
                    @Override
                    public void deliverEvent(CheckBatchPasswordOperation.CheckBatchPasswordCallback callback) {
                        callback.onPasswordRejected(batch, ex);
                    }
                });
            }
        });
        checkPasswordOperation.start();
    }

    /**
     * Fetch the arguments passed to this fragment, and if they exist, store them.
     */
    private void fetchArguments() {
        final Bundle args = getArguments();

        if (null != args) {
            // If the type key is absent, getInt returns 0 and the first BatchType constant is
            // chosen. If there are no arguments, all three fields stay null when the operation is
            // built.
            type = MCSRTManager.BatchType.values()[args.getInt(ARG_BATCH_TYPE)];
            batchId = args.getString(ARG_BATCH_ID);
            password = args.getString(ARG_BATCH_PASSWORD);
        }
    }
}
