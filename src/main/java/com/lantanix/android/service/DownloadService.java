/*
 * Runs queued file downloads as an Android started service that holds a partial wake lock and
 * shows a foreground progress notification. Static helpers send intents to the service (start by
 * numeric file id or physical id string, pause, resume) and route listener registration into one
 * shared CallbackManager. Cancel calls go straight to the download manager, then send a plain
 * start intent so the service re-evaluates. Each onStartCommand enqueues any requested file, then
 * either pauses and stops (paused, offline or empty queue) or resumes, ensures the notification
 * and seeds queue totals. The download manager reports back through the progress and state
 * callbacks, which forward events, retry transient errors and finish items.
 */
package com.lantanix.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import com.lantanix.android.HTApplication;
import com.lantanix.android.MobComHolder;
import com.lantanix.android.NetworkStateHolder;
import com.lantanix.android.R;
import com.lantanix.android.db.HTFileDBHelper;
import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.mobcom.SharedLock;
import com.lantanix.android.model.HTFile;
import com.lantanix.android.util.Log;
import com.lantanix.android.util.MobComErrorMsg;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class DownloadService extends Service implements MobCom.MCDownloadProgressCB, MobCom.MCDownloadStateCB {

    private static final String EXTRA_FORCE_PAUSE = "pause";
    private static final String EXTRA_FILE_TO_DOWNLOAD = "fileID";
    private static final String EXTRA_PHYSICAL_FILE_TO_DOWNLOAD = "physicalFileID";
    /**
     * Used for both startForeground and the notification's own progress posts, so those updates
     * replace the foreground notification.
     */
    private static final int DOWNLOAD_NOTIFICATION_ID = 5;

    private static final String TAG = DownloadService.class.getSimpleName();

    Handler mainThreadHandler;
    private PowerManager.WakeLock lock;

    /**
     * Recomputed from each start intent; an intent without the pause extra clears it.
     */
    private boolean isPaused = false;
    /**
     * Counts errors outside the listed codes across all items and is reset only when some item is
     * finished in onMCDownloadComplete.
     */
    private int retryCount = 0;

    /**
     * Static so listeners registered before the service is created, or across service restarts,
     * remain attached.
     */
    private static CallbackManager callbackManager = new CallbackManager();
    private BasicServiceNotificationContainer serviceNotification;

    /******************************** Static Part **********************************/

    // cache the map of <fileID : physicalFileID> to reduce database IO
    private static Map<Long, String> physicalFileIdCache = new HashMap<Long, String>();

    public static void startDownload(HTFile file) {
        startDownload(file.getFileId());
    }

    /**
     * Listeners are keyed by the decimal string of the id, the same uniqueId onStartCommand gives
     * the download, and they hear QUEUED before the service runs.
     */
    public static void startDownload(final long fileID) {
        Log.i(TAG, "startDownload file: " + fileID);
        Context context = HTApplication.getAppContext();
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(EXTRA_FILE_TO_DOWNLOAD, fileID);
        context.startService(intent);

        callbackManager.updateState(String.valueOf(fileID), CallbackManager.ServiceState.QUEUED);
        // look for the physical file id of this file in background and cache it
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Dropping the cached entry first forces getPhysicalFileId to re-read the database
                // record.
                physicalFileIdCache.remove(fileID);
                getPhysicalFileId(fileID);
                return null;
            }
        }.execute();
    }

    /**
     * The physical id serves as both the listener key and the download's uniqueId.
     */
    public static void startDownload(String physicalFileID) {
        Log.i(TAG, "startDownload physicalFileID: " + physicalFileID);
        Context context = HTApplication.getAppContext();
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(EXTRA_PHYSICAL_FILE_TO_DOWNLOAD, physicalFileID);
        context.startService(intent);
        callbackManager.updateState(physicalFileID, CallbackManager.ServiceState.QUEUED);
    }

    /**
     * onStartCommand sees the flag, pauses the download manager and stops the service.
     */
    public static void pause() {
        Context context = HTApplication.getAppContext();
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(EXTRA_FORCE_PAUSE, true);
        context.startService(intent);
    }

    /**
     * An intent without extras: onStartCommand resumes when online with queued items, otherwise
     * stops the service.
     */
    public static void resume() {
        Context context = HTApplication.getAppContext();
        Intent intent = new Intent(context, DownloadService.class);
        context.startService(intent);
    }

    /**
     * The follow-up plain start intent makes onStartCommand re-check the queue, stopping the
     * service if nothing remains; the other overloads do the same.
     */
    public static void cancel(HTFile file) {
        MobComHolder.getMobComInst().getDownloadManager().cancelDownload(String.valueOf(file.getFileId()));
        resume();
    }

    public static void cancel(long fileID) {
        MobComHolder.getMobComInst().getDownloadManager().cancelDownload(String.valueOf(fileID));
        resume();
    }

    public static void cancel(String physicalID) {
        MobComHolder.getMobComInst().getDownloadManager().cancelDownload(physicalID);
        resume();
    }

    /**
     * Converts the id the same way startDownload does, so registrations match the download's
     * uniqueId.
     */
    public static void addFileCallback(HTFile file, CallbackManager.ServiceCallback callback) {
        callbackManager.addFileCallback(callback, String.valueOf(file.getFileId()));
    }

    public static void addFileCallback(long fileID, CallbackManager.ServiceCallback callback) {
        callbackManager.addFileCallback(callback, String.valueOf(fileID));
    }

    public static void addFileCallback(String physicalFileID, CallbackManager.ServiceCallback callback) {
        callbackManager.addFileCallback(callback, physicalFileID);
    }

    public static void addQueueCallback(CallbackManager.ServiceCallback callback) {
        callbackManager.addQueueCallback(callback);
    }

    public static void removeCallback(CallbackManager.ServiceCallback callback) {
        callbackManager.removeCallback(callback);
    }

    /**
     * On a cache miss reads the database and caches the record's physical id; a missing record
     * returns null and is not cached, so later calls query again.
     */
    public static String getPhysicalFileId(long fileId) {
        String cached = physicalFileIdCache.get(new Long(fileId));
        if (cached == null) {
            HTFile file = HTFileDBHelper.getHTFile(fileId);
            if (file != null) {
                physicalFileIdCache.put(new Long(fileId), file.getPhysicalFileId());
                return file.getPhysicalFileId();
            } else {
                return null;
            }
        } else {
            return cached;
        }
    }

    /********************************** Instance Part *********************************/

    @Override
    public void onCreate() {
        // Created on the thread running onCreate, the main thread, where onMCDownloadComplete
        // posts its queue check.
        mainThreadHandler = new Handler();
        // The service receives both progress and state reports until onDestroy removes it.
        MobComHolder.getMobComInst().getDownloadManager().addObserver(this, this);

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // Keeps the CPU running with the screen off for the life of the service; released in
        // onDestroy.
        lock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        lock.acquire();
    }

    @Override
    public void onDestroy() {

        lock.release();

        MobComHolder.getMobComInst().getDownloadManager().removeObserver();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Only started through intents, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "DownloadService onStartCommand()");
        // A null intent, as after a sticky restart, counts as not paused.
        isPaused = (intent != null) && (intent.getBooleanExtra(EXTRA_FORCE_PAUSE, false));
        if (!isPaused && !isOffline()) {
            MobComHolder.getMobComInst().getDownloadManager().resume();
        }

        if (intent != null) {
            if (intent.hasExtra(EXTRA_FILE_TO_DOWNLOAD)) {
                // The 0 default never applies since hasExtra was checked.
                long fileID = intent.getLongExtra(EXTRA_FILE_TO_DOWNLOAD, 0);
                Log.i(TAG, "start download file: " + fileID);
                MobCom.HightailDownloadFile newDownload = new MobCom.HightailDownloadFile();
                // Decimal string matches the key used by startDownload and addFileCallback.
                newDownload.uniqueId = String.valueOf(fileID);
                MobComHolder.getMobComInst().downloadFile(newDownload);

            } else if (intent.hasExtra(EXTRA_PHYSICAL_FILE_TO_DOWNLOAD)) {
                String physicalFileID = intent.getStringExtra(EXTRA_PHYSICAL_FILE_TO_DOWNLOAD);
                Log.i(TAG, "start download physical file: " + physicalFileID);
                MobCom.HightailDownloadPhysicalFile newDownload = new MobCom.HightailDownloadPhysicalFile();
                newDownload.physicalFileId = physicalFileID;
                newDownload.uniqueId = physicalFileID;
                MobComHolder.getMobComInst().downloadFile(newDownload);
            }
        }

        // Stopping is chosen when paused, offline or nothing is queued; the new item was already
        // enqueued above.
        if (isPaused || isOffline() || mcQueueEmpty()) {

            Log.i(TAG, "stopping DownloadService...");
            MobComHolder.getMobComInst().getDownloadManager().pause();
            // Each queued item's current state is reported; states the mapping doesn't list show
            // as QUEUED.
            notifyAllCallbacksPaused();

            // Queue emptiness is read again after pausing rather than reused.
            boolean mcQueueEmpty = mcQueueEmpty();

            if (isPaused || isOffline() || mcQueueEmpty) {
                // Removes the notification and detaches it from queue updates; nulling it makes
                // the next start build a fresh one.
                stopForeground(true);
                removeCallback(serviceNotification);
                serviceNotification = null;
                if (mcQueueEmpty) {
                    // Completed entries are cleared only when the transfer queue has no items
                    // left.
                    MobComHolder.getMobComInst().getDownloadManager().clearCompletedQueue();
                }
                stopSelf();
            }

        } else {

            MobComHolder.getMobComInst().getDownloadManager().resume();
            // Built once per service run and registered as a queue listener, so it shows aggregate
            // progress.
            if (serviceNotification == null) {
                serviceNotification = new BasicServiceNotificationContainer(DOWNLOAD_NOTIFICATION_ID, this,
                        getString(R.string.notif_title_download),
                        getString(R.string.notif_text_download));
                startForeground(DOWNLOAD_NOTIFICATION_ID, serviceNotification.getNotification());
                addQueueCallback(serviceNotification);
            }
            // The queue lock is held while counting and indexing so they stay consistent, and the
            // finally block always releases it.
            SharedLock sharedLock = MobComHolder.getMobComInst().getDownloadManager()
                    .getQueueLock(MobCom.QueueType.TRANSFER_QUEUE);
            try {
                int queueSize = MobComHolder.getMobComInst().getDownloadManager()
                        .numOfItems(MobCom.QueueType.TRANSFER_QUEUE);

                for (int i = 0; i < queueSize; i++) {
                    MobCom.DownloadFile downloadFile = MobComHolder.getMobComInst().getDownloadManager()
                            .getItemAt(i, MobCom.QueueType.TRANSFER_QUEUE);
                    // Seeding sizes lets the notification total include files that haven't
                    // started; items already tracked keep their progress.
                    callbackManager.itemInQueue(downloadFile.uniqueId, downloadFile.fileSize);
                }
            } finally {
                sharedLock.close();
            }

        }

        // START_STICKY lets the system restart the service with a null intent, which the checks
        // above handle.
        return START_STICKY;
    }

    /**
     * Pushes every queued item's current state to listeners when the service stops, under the same
     * queue lock.
     */
    private void notifyAllCallbacksPaused() {
        SharedLock sharedLock = MobComHolder.getMobComInst().getDownloadManager()
                .getQueueLock(MobCom.QueueType.TRANSFER_QUEUE);
        try {
            int queueSize = MobComHolder.getMobComInst().getDownloadManager()
                    .numOfItems(MobCom.QueueType.TRANSFER_QUEUE);

            for (int i = 0; i < queueSize; i++) {
                MobCom.DownloadFile downloadFile = MobComHolder.getMobComInst().getDownloadManager()
                        .getItemAt(i, MobCom.QueueType.TRANSFER_QUEUE);
                callbackManager.updateState(downloadFile.uniqueId,
                        CallbackManager.ServiceState.fromMobCom(downloadFile.state));
            }
        } finally {
            sharedLock.close();
        }
    }

    private boolean mcQueueEmpty() {
        return MobComHolder.getMobComInst().getDownloadManager().numOfItems(MobCom.QueueType.TRANSFER_QUEUE) == 0;
    }

    /**
     * @return true if there is no network connection
     */
    private boolean isOffline() {
        return !NetworkStateHolder.hasNetworkConnection();
    }

    /**
     * Always lets the transfer continue; progress only feeds the listeners.
     */
    @Override
    public MobCom.TransferStatus onMCDownloadProgress(MobCom.DownloadFile downloadFile, long downloadNow, long downloadTotal) {
        Log.i(TAG, "DownloadService onMCDownloadProgress(" + downloadNow + " / " + downloadTotal + ")");
        callbackManager.updateProgress(downloadFile.uniqueId, downloadNow, downloadTotal);
        return MobCom.TransferStatus.TRANSFER_CONTINUE;
    }

    /**
     * Returns true once the item has been finished through onMCDownloadComplete, false while it
     * should stay queued.
     */
    @Override
    public boolean onMCDownloadState(final MobCom.DownloadFile downloadFile, int errorCode, String errorMessage) {
        boolean toRemove = false;

        Log.i(TAG, "DownloadService onMCDownloadState file: " + downloadFile.uniqueId);
        callbackManager.updateState(downloadFile.uniqueId,
                CallbackManager.ServiceState.fromMobCom(downloadFile.state));

        // If error message is not included, lookup by using error code
        if (errorCode != 0 && errorMessage.isEmpty()) {
            errorMessage = MobComErrorMsg.getErrorMsg(errorCode);
        }

        // Completed counts as success only with code 0; Completed with a non-zero code falls
        // through to the error handling below.
        if (downloadFile.state == MobCom.DownloadState.Completed && errorCode == 0) {
            onMCDownloadComplete(downloadFile, errorCode, errorMessage);
            toRemove = true;
        } else if (downloadFile.state == MobCom.DownloadState.Cancelled) {
            // Cancelled items are finished with whatever code and message arrived.
            onMCDownloadComplete(downloadFile, errorCode, errorMessage);
            toRemove = true;
        } else {
            switch(errorCode) {
                // Neither finishes the item nor counts toward retries.
                case MobCom.STATE_PROGRESS_CALLBACK_PAUSED:
                    // progress callback paused
                    Log.i(TAG, "DownloadService error: progress callback paused");
                    toRemove = false;
                    break;
                case MobCom.ERROR_BAD_REQUEST:
                case MobCom.ERROR_FILE:
                    // errors that end the download without retrying
                    Log.i(TAG, "DownloadService error: code = " + errorCode + " message = " + errorMessage);
                    onMCDownloadComplete(downloadFile, errorCode, errorMessage);
                    toRemove = true;
                    break;
                // A success code in any other state is a normal step and leaves the item queued.
                case MobCom.SUCCESS:
                    toRemove = false;
                    break;
                default:
                    // The first three such errors leave the item queued; the fourth reaches 4 and
                    // finishes it with that error. Because the counter spans items, earlier errors
                    // on other files count too.
                    retryCount++;
                    Log.i(TAG, "DownloadService error: code = " + errorCode + " retryCount = " + retryCount + " message = " + errorMessage);
                    if (retryCount >= 4) {
                        onMCDownloadComplete(downloadFile, errorCode, errorMessage);
                        toRemove = true;
                    } else {
                        toRemove = false;
                    }
            }
        }

        return toRemove;
    }

    private void onMCDownloadComplete(final MobCom.DownloadFile downloadFile, int errorCode, String errorMessage) {
        Log.i(TAG, "DownloadService onMCDownloadComplete file: " + downloadFile.uniqueId
                + " errorCode: " + errorCode + " errorMessage: " + errorMessage);
        // Resetting here gives the next item the full retry allowance.
        retryCount = 0;

        // Only successful numeric-id downloads with a positive revision are written back;
        // physical-file downloads are skipped because their uniqueId is a physical id, not a
        // database file id.
        if (downloadFile.state == MobCom.DownloadState.Completed && downloadFile.revision > 0
                && !(downloadFile instanceof MobCom.HightailDownloadPhysicalFile)) {
            HTFile htFile = HTFileDBHelper.getHTFile(Long.parseLong(downloadFile.uniqueId));
            if (htFile != null) {
                // Update download revision
                htFile.setDownloadedRevision(downloadFile.revision);
                htFile.updateToDb();
            }
        }

        // Runs after the database write, so listeners see the stored revision.
        callbackManager.updateComplete(downloadFile.uniqueId, errorCode, errorMessage);

        // Posted to the main thread; when the queue is empty, resume() sends a plain intent whose
        // onStartCommand takes the stop branch and ends the service.
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mcQueueEmpty()) {
                    resume();
                }
            }
        });

    }

}
