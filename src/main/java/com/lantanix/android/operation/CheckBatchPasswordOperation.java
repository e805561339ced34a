/*
 * Checks a password for a secure batch against the server through the SRT manager and reports
 * whether it was accepted. A caller builds the operation with type, id, password and callback, may
 * change the first three through the setters, and then calls start. start checks the inputs and
 * sends the request with this object as the reply handler. In onBatchCB, code 0 stores the batch
 * locally as password-verified, refreshes the received-batch page and reports acceptance; any
 * other code reports rejection.
 */
package com.lantanix.android.operation;

import com.lantanix.android.MobComHolder;
import com.lantanix.android.mobcom.MCSRTManager;
import com.lantanix.android.model.SRTBatch;
import com.lantanix.android.model.SRTReceivedBatch;
import com.lantanix.android.util.HTServerException;
import com.lantanix.android.util.Log;
import com.lantanix.android.util.Util;

import org.jetbrains.annotations.NotNull;

public class CheckBatchPasswordOperation implements MCSRTManager.BatchCB {

    private static final String TAG = CheckBatchPasswordOperation.class.getSimpleName();

    private MCSRTManager.BatchType type;
    private String batchId;
    private String password;

    private final CheckBatchPasswordCallback callback;

    public CheckBatchPasswordOperation(@NotNull MCSRTManager.BatchType type,
                                       @NotNull String batchId,
                                       @NotNull String password,
                                       @NotNull CheckBatchPasswordCallback callback) {
        this.type = type;
        this.batchId = batchId;
        this.password = password;
        this.callback = callback;
    }

    /**
     * Validation happens here rather than in the constructor, so the values checked are the ones
     * last set through the setters. An empty batch id is refused, but an empty password is not;
     * only a null password is refused.
     */
    public void start() {
        if (Util.isNull(type)) {
            throw new IllegalArgumentException("Batch type is null");
        }

        if (Util.isNull(batchId) || batchId.isEmpty()) {
            throw new IllegalArgumentException("Batch id is null or empty");
        }

        if (Util.isNull(password)) {
            throw new IllegalArgumentException("Password is null");
        }

        Log.d(TAG, "start: " + type + ", " + batchId);

        MobComHolder.getMobComInst().getSRTManager().getBatch(type, batchId, password, this);
    }

    @Override
    public void onBatchCB(MCSRTManager.Batch batch, int mcErrorCode, String mcErrorString, String mcErrorTitle) {
        Log.d(TAG, "onBatchCB: " + batch + ", " + mcErrorCode + ", " + mcErrorString + ", " + mcErrorTitle);

        // Only code 0 counts as acceptance; every other code, whatever it means, goes to
        // onPasswordRejected.
        switch (mcErrorCode) {

            case 0:

                // The verified flag is set before updateToDb so the stored row carries it; the
                // page refresh and the callback both start only after that write.
                SRTBatch srtBatch = new SRTReceivedBatch((MCSRTManager.ReceivedBatch) batch);
                srtBatch.setPasswordOnceVerified(true);
                srtBatch.updateToDb();

                new RefreshSRTBatchPageOperation(SRTBatch.BatchType.RECEIVED, null).start();

                if (callback != null) {
                    callback.onPasswordAccepted(batch);
                }
                break;

            default:
                if (callback != null) {
                    // The server's code, message and title are wrapped together so the caller can
                    // see why the password was refused.
                    callback.onPasswordRejected(batch, new HTServerException(mcErrorCode, mcErrorString, mcErrorTitle));
                }
                break;
        }
    }

    public CheckBatchPasswordCallback getCallback() {
        return callback;
    }

    public MCSRTManager.BatchType getType() {
        return type;
    }

    public void setType(MCSRTManager.BatchType type) {
        this.type = type;
    }

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public interface CheckBatchPasswordCallback {
        int ERROR_CODE_INVALID_PASSWORD = 158;

        void onPasswordAccepted(MCSRTManager.Batch batch);

        void onPasswordRejected(MCSRTManager.Batch batch, HTServerException ex);
    }
}
