/*
 * Runs queued batch sends through the MobCom send manager as a started Android service. Every
 * static helper builds an intent that lands in onStartCommand, which either resumes the send
 * manager and goes foreground, or pauses it and schedules a delayed stop check. The send manager
 * reports progress and state through the two callback interfaces, and these are forwarded to the
 * shared static SendCallbackManager. The instance keeps isPaused, retryCount and the notification
 * between start commands. A finished batch posts a check that restarts the service, so that an
 * empty queue leads it to stop itself.
 */
package com.lantanix.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import com.lantanix.android.HTApplication;
import com.lantanix.android.MobComHolder;
import com.lantanix.android.NetworkStateHolder;
import com.lantanix.android.R;
import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.mobcom.SharedLock;
import com.lantanix.android.model.HTSendingFile;
import com.lantanix.android.model.SendingBatch;
import com.lantanix.android.util.HTServerException;
import com.lantanix.android.util.Log;
import com.lantanix.android.util.MobComErrorMsg;
import com.lantanix.android.util.PendingLoopThread;
import com.lantanix.android.util.Util;

/**
 * Both callback interfaces are registered with the send manager in onCreate and unregistered in
 * onDestroy, so callbacks arrive only while an instance exists.
 */
public class SendService extends Service implements MobCom.MCSendProgressCB, MobCom.MCSendStateCB {
    private static final String TAG = SendService.class.getSimpleName();
    private static final String EXTRA_BATCH_TO_SEND = "batch";
    private static final String EXTRA_FORCE_PAUSE = "pause";
    private static final int SEND_NOTIFICATION_ID = 4;
    private static final int ERROR_PROGRESS_CALLBACK_ABORTED = 4;
    /**
     * Static, so listeners can be added before the service is created and remain across service
     * instances in the same process.
     */
    private static SendCallbackManager callbackManager = new SendCallbackManager();

    /**
     * Used only to delay the stop check behind any work already posted to this thread.
     */
    PendingLoopThread dbThread;
    Handler mainThreadHandler;
    /**
     * Set again by every start command; a command without the pause extra clears it.
     */
    boolean isPaused = false;
    private PowerManager.WakeLock lock;
    /**
     * Counts retryable errors since the last completed batch, not per batch; onMCSendComplete
     * resets it to zero.
     */
    private int retryCount = 0;
    private BasicServiceNotificationContainer serviceNotification;


    public SendService() {
    }


    /**
     * The batch travels as a Parcelable extra; onStartCommand enqueues it with MobCom.
     */
    public static void startSend(SendingBatch batchInfo) {
        Log.i(TAG, "startSend: batchInfo: " + batchInfo.toString());
        Context context = HTApplication.getAppContext();
        Intent intent = new Intent(context, SendService.class);
        intent.putExtra(EXTRA_BATCH_TO_SEND, batchInfo);
        context.startService(intent);
    }


    public static void pause() {
        Context context = HTApplication.getAppContext();
        Intent intent = new Intent(context, SendService.class);
        intent.putExtra(EXTRA_FORCE_PAUSE, true);

        context.startService(intent);
    }


    /**
     * The intent has no extras, so onStartCommand re-evaluates from scratch. It resumes when
     * online with a non-empty queue, and otherwise pauses and schedules a stop.
     */
    public static void resume() {
        Context context = HTApplication.getAppContext();
        Intent intent = new Intent(context, SendService.class);

        context.startService(intent);
    }


    /**
     * Cancels in the send manager, pushes the batch's current state to listeners, then calls
     * resume() so the service re-evaluates whether it still has work.
     */
    public static void cancel(SendingBatch batchToCancel) {
        MobComHolder.getMobComInst().getSendManager().cancelSend(batchToCancel.getUniqueIdString());
        callbackManager.updateSendState(batchToCancel.toMobCom());
        resume();
    }


    public static void addFileCallback(HTSendingFile file, CallbackManager.ServiceCallback callback) {
        callbackManager.addFileCallback(callback, file.getUniqueIdString());
    }


    public static void addBatchCallback(SendingBatch batch, CallbackManager.ServiceCallback callback) {
        callbackManager.addBatchCallback(callback, batch.getUniqueIdString());
    }


    public static void addQueueCallback(CallbackManager.ServiceCallback callback) {
        callbackManager.addQueueCallback(callback);
    }


    public static void removeCallback(CallbackManager.ServiceCallback callback) {
        callbackManager.removeCallback(callback);
    }


    /**
     * Started service only; binding is not supported.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onCreate() {
        // Runs on the main thread, so the no-argument Handler binds to the main looper. The
        // partial wake lock is held for the service's whole lifetime and released in onDestroy.
        this.dbThread = new PendingLoopThread();
        this.dbThread.start();
        this.mainThreadHandler = new Handler();
        MobComHolder.getMobComInst().getSendManager().addObserver(this, this);
        PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        lock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        lock.acquire();
    }


    @Override
    public void onDestroy() {
        lock.release();
        this.dbThread.stopLooping();
        MobComHolder.getMobComInst().getSendManager().removeObserver();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand()");
        // A null intent comes from a sticky restart by the system and is treated as not paused.
        isPaused = (intent != null && intent.getBooleanExtra(EXTRA_FORCE_PAUSE, false));

        if (!isPaused && !isOffline()) {
            MobComHolder.getMobComInst().getSendManager().resume();
        }

        // A new batch resumes the send manager whatever the pause or network state. If the device
        // is offline, the else branch below pauses it again.
        if (intent != null && intent.hasExtra(EXTRA_BATCH_TO_SEND)) {
            SendingBatch newSend = intent.getParcelableExtra(EXTRA_BATCH_TO_SEND);
            Log.i(TAG, "startSend: batchInfo: " + newSend.toString());
            // The sending files are generated before converting to the MobCom form, which is what
            // gets queued.
            newSend.generateHTSendingFiles();

            MobComHolder.getMobComInst().getSendManager().resume();
            MobComHolder.getMobComInst().sendFile(newSend.toMobCom());
        }
        // The notification is created once per running period and cleared in the stop runnable, so
        // repeated start commands do not stack notifications or callbacks.
        if (!isPaused && !isOffline() && !mcSendQueueEmpty()) {
            MobComHolder.getMobComInst().getSendManager().resume();
            if (serviceNotification == null) {
                serviceNotification = new BasicServiceNotificationContainer(SEND_NOTIFICATION_ID,
                    this, getString(R.string.notif_title_send), getString(R.string.notif_text_send));
                this.startForeground(SEND_NOTIFICATION_ID, serviceNotification.getNotification());
                addQueueCallback(serviceNotification);
            }
            // All items are unpaused.
            SharedLock sharedLock = MobComHolder.getMobComInst().getSendManager().getQueueLock(MobCom.QueueType.TRANSFER_QUEUE);

            try {
                int queueSize = MobComHolder.getMobComInst().getSendManager().numOfItems(MobCom.QueueType.TRANSFER_QUEUE);
                for (int i = 0; i < queueSize; i++) {
                    MobCom.SendingBatch sendingBatch = MobComHolder.getMobComInst().getSendManager().getItemAt(i, MobCom.QueueType.TRANSFER_QUEUE);

                    for (MobCom.SendingFile sendFile : sendingBatch.files) {
                        // Each queued file is announced to listeners with its size.
                        callbackManager.itemInQueue(sendFile.uniqueId, sendFile.size);
                    }
                }
            } finally {
                sharedLock.close();
            }
        } else {
            Log.i(TAG, "stopping service...");
            // Pauses first, so notifyAllCallbacksPaused reports the states after the pause.
            MobComHolder.getMobComInst().getSendManager().pause();
            notifyAllCallbacksPaused();

            // The conditions are checked again when the runnable runs, because a later start
            // command may have changed them. For example, if pause() is followed by resume() while
            // online with one queued batch, isPaused is false and the queue is non-empty, so the
            // service keeps running.
            final Runnable stopService = new Runnable() {
                @Override
                public void run() {
                    boolean mcQueueEmpty = mcSendQueueEmpty();

                    if (isPaused || isOffline() || mcQueueEmpty) {
                        SendService.this.stopForeground(true);
                        removeCallback(serviceNotification);
                        serviceNotification = null;

                        if (mcQueueEmpty) {
                            // Since we are totally terminating the send,
                            // will inform MobCom that we want to clear the completed queue.
                            MobComHolder.getMobComInst().getSendManager().clearCompletedQueue();
                        }

                        SendService.this.stopSelf();
                    }
                }
            };

            // Two hops: the posted runnable waits for work already queued on dbThread, then moves
            // to the main thread, where stopForeground and stopSelf are called.
            dbThread.post(new Runnable() {
                @Override
                public void run() {
                    mainThreadHandler.post(stopService);
                }
            });
        }

        // Sticky, so the system may recreate the service and call this with a null intent.
        return START_STICKY;
    }


    /**
     * Holds the transfer-queue lock while reading every batch and reporting its state to the
     * listeners of each of its files.
     */
    private void notifyAllCallbacksPaused() {
        SharedLock sharedLock = MobComHolder.getMobComInst().getSendManager().getQueueLock(MobCom.QueueType.TRANSFER_QUEUE);

        try {
            int queueSize = MobComHolder.getMobComInst().getSendManager().numOfItems(MobCom.QueueType.TRANSFER_QUEUE);
            for (int i = 0; i < queueSize; i++) {
                MobCom.SendingBatch sendingBatch = MobComHolder.getMobComInst().getSendManager().getItemAt(i, MobCom.QueueType.TRANSFER_QUEUE);
                // Every file of a batch gets the batch's state.
                for (MobCom.SendingFile sendFile : sendingBatch.files) {
                    callbackManager.updateState(sendFile.uniqueId, CallbackManager.ServiceState.fromMobCom(sendingBatch.state));
                }
            }

        } finally {
            sharedLock.close();
        }
    }


    /**
     * Only the transfer queue counts; the completed queue does not.
     */
    private boolean mcSendQueueEmpty() {
        return MobComHolder.getMobComInst().getSendManager().numOfItems(MobCom.QueueType.TRANSFER_QUEUE) == 0;
    }


    private boolean isOffline() {
        return !NetworkStateHolder.hasNetworkConnection();
    }


    /* MCSendProgressCB methods */

    /**
     * Callback reporting the progress of the file send.
     * Best used for driving a progress UI for the user's benefit.
     */
    @Override
    public MobCom.TransferStatus onMCSendProgress(MobCom.SendingBatch batch, MobCom.SendingFile file, long fileNow, long fileTotal, long sessionNow, long sessionTotal) {
        Log.i(TAG, "onMCSendProgress(" + sessionNow + " / " + sessionTotal + ")");
        // Listeners get per-file byte counts, and the transfer is always
        // told to continue.
        callbackManager.updateProgress(file.uniqueId, batch, fileNow, fileTotal);
        return MobCom.TransferStatus.TRANSFER_CONTINUE;
    }


    /* MCSendStateCB methods */

    /**
     * Callback on state changes of the upload session.
     * Reports changes like started, complete, error, etc.
     */
    @Override
    public boolean onMCSendState(MobCom.SendingBatch batch, int errorCode, String errorMessage) {
        // True for completed, cancelled and fatal errors, and when retries run out; false for
        // success without completion, a paused callback and retries still allowed.
        boolean result = true;
        Log.i(TAG, "onMCSendState(): " + batch + ", " + errorCode + ", " + errorMessage);

        // Listeners receive the batch state before the error message is filled in.
        callbackManager.updateSendState(batch);

        // An empty message for a non-zero code is replaced by the lookup text, so logs and dialogs
        // have something to show.
        if (errorCode != 0 && errorMessage.isEmpty()) {
            errorMessage = MobComErrorMsg.getErrorMsg(errorCode);
        }

        // An error of 100 means the send was paused; it is ignored so that we stay paused.
        if (batch.state == MobCom.SendState.Completed && errorCode == 0) {
            onMCSendComplete(batch, errorCode, errorMessage);
        } else if (batch.state == MobCom.SendState.Cancelled) {
            onMCSendComplete(batch, errorCode, errorMessage);
        } else {
            switch (errorCode) {
            case MobCom.SUCCESS:
                result = false;
                break;
            case MobCom.STATE_PROGRESS_CALLBACK_PAUSED:
                Log.i(TAG, "SendService error: progress callback paused");
                result = false;
                break;
            case MobCom.ERROR_FILE:
            case MobCom.ERROR_BAD_REQUEST:
                Log.i(TAG, "SendService error: code = " + errorCode + " message = " + errorMessage);
                showError(new HTServerException(errorCode, errorMessage));
                onMCSendComplete(batch, errorCode, errorMessage);
                break;
            default:
                // Example: three retryable errors return false with retryCount at 1, 2 and 3. The
                // fourth reaches 4, shows the error and completes the batch, which resets the
                // count.
                retryCount++;
                Log.i(TAG, "SendService error: code = " + errorCode + " retryCount = " + retryCount + " message = " + errorMessage);
                if (retryCount >= 4) {
                    showError(new HTServerException(errorCode, errorMessage));
                    onMCSendComplete(batch, errorCode, errorMessage);
                } else {
                    result = false;
                }
                break;
            }
        }
        return result;
    }


    private void showError(final HTServerException ex) {
        // The dialog is shown from the main looper regardless of which thread delivered the
        // callback.
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                Util.showSimpleAlertDialogFragment(ex);
            }
        });
    }


    private void onMCSendComplete(MobCom.SendingBatch batch, int errorCode, String errorMessage) {
        Log.i(TAG, "onMCSendComplete(): " +
            "batch=" + batch.uniqueId + "; " +
            "errorCode=" + errorCode + "; " +
            "errorMessage=" + errorMessage
        );
        // A finished batch clears the retry budget for the next one.
        retryCount = 0;
        callbackManager.updateSendComplete(batch, errorCode, errorMessage);

        // once the queue is empty, restart the service so that it stops itself
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mcSendQueueEmpty()) {
                    resume();
                }
            }
        });
    }

}
