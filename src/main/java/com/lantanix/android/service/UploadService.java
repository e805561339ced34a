/*
 * Runs file uploads through the MobCom upload manager as an Android service, keeps a local
 * database of uploading files in step with the manager's queue, and reports state and progress to
 * registered callbacks. The static helpers send start commands carrying a new file, a force-pause
 * flag or a keep-pause flag. onStartCommand works out the pause state, queues a new file unless it
 * would exceed the stored quota, and then either pauses the manager and schedules a stop or keeps
 * running in the foreground with a notification. Database jobs go to a looping thread, while
 * dialogs and the stop go to the main thread. The manager's state callback removes uploads that
 * finish, are cancelled or fail, and once its queue is empty a plain resume command lets the
 * service stop.
 */
package com.lantanix.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import com.lantanix.android.Common;
import com.lantanix.android.HTApplication;
import com.lantanix.android.MobComHolder;
import com.lantanix.android.NetworkStateHolder;
import com.lantanix.android.R;
import com.lantanix.android.analytics.AnalyticsManager;
import com.lantanix.android.db.HTFileDBHelper;
import com.lantanix.android.db.HTFolderDBHelper;
import com.lantanix.android.db.HTItemDBHelper;
import com.lantanix.android.db.HTUploadingFileDBHelper;
import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.mobcom.SharedLock;
import com.lantanix.android.model.HTFile;
import com.lantanix.android.model.HTFolder;
import com.lantanix.android.model.HTUploadingFile;
import com.lantanix.android.ui.PaywallErrorDialog;
import com.lantanix.android.util.HTServerException;
import com.lantanix.android.util.Log;
import com.lantanix.android.util.MobComErrorMsg;
import com.lantanix.android.util.PendingLoopThread;
import com.lantanix.android.util.Util;

import java.io.File;

/**
 * Registers itself with the upload manager as both state and progress observer in onCreate, and
 * unregisters in onDestroy.
 */
public class UploadService extends Service implements MobCom.MCUploadStateCB, MobCom.MCUploadProgressCB {

	private static final String TAG = UploadService.class.getSimpleName();

	/**
	 * Static, so callbacks registered through the static helpers are kept whether or not a service
	 * instance exists.
	 */
	private static CallbackManager callbackManager = new CallbackManager();
	private static final String EXTRA_FILE_SIZE = "file_size";
	private static final String EXTRA_PARENT = "parent";
	private static final String EXTRA_FILE_NAME = "file_name";
	private static final String EXTRA_FILE_PATH = "file_path";
	private static final String EXTRA_FORCE_PAUSE = "pause";
	private static final String EXTRA_KEEP_PAUSE = "keep_pause";
	/**
	 * The same id is used for startForeground and for the notification container, so both refer to
	 * one notification.
	 */
	private static final int UPLOAD_NOTIFICATION_ID = 3;
    /**
     * Database writes and the queue checks that go with them are posted here rather than run on
     * the main thread; created in onCreate and stopped in onDestroy.
     */
    PendingLoopThread dbThread;
	Handler mainThreadHandler;
	/**
	 * Set anew by every start command and read again later by the posted stop runnable.
	 */
	boolean isPaused = false;
	/**
	 * Shared by all uploads and reset only in onMCUploadComplete, so transient errors from
	 * different files add up until one upload ends.
	 */
	private int retryCount = 0;

	private BasicServiceNotificationContainer serviceNotification;

	/**
	 * The parent id is read back with a default of 0 if the extra is missing.
	 */
	public static void startUpload(String fileName, long parent, String filePath) {
		Context context = HTApplication.getAppContext();
		Intent intent = new Intent(context, UploadService.class);
		intent.putExtra(EXTRA_FILE_NAME, fileName);
		intent.putExtra(EXTRA_FILE_PATH, filePath);
		intent.putExtra(EXTRA_PARENT, parent);
		context.startService(intent);

	}

	/**
	 * onStartCommand sees the force-pause flag, sets isPaused and takes the pause-and-stop branch.
	 */
	public static void pause() {
		Context context = HTApplication.getAppContext();
		Intent intent = new Intent(context, UploadService.class);
		intent.putExtra(EXTRA_FORCE_PAUSE, true);
		context.startService(intent);
	}

	/**
	 * Carries no extras, so isPaused becomes false; the service keeps running only if online and
	 * the manager's queue is not empty, otherwise it stops.
	 */
	public static void resume() {
		Context context = HTApplication.getAppContext();
		Intent intent = new Intent(context, UploadService.class);
		context.startService(intent);
	}

	public static void cancel(HTUploadingFile fileToCancel) {
		MobComHolder.getMobComInst().getUploadManager().cancelUpload(fileToCancel.getUniqueIdString());
		// A start command is sent so the queue is checked again after the cancel, keeping the
		// current pause state. If nothing remains, that command stops the service.
		Context context = HTApplication.getAppContext();
		Intent intent = new Intent(context, UploadService.class);
		intent.putExtra(EXTRA_KEEP_PAUSE, true);
		context.startService(intent);
	}

	/**
	 * Callbacks are keyed by the file's unique id string, the same key the manager reports in its
	 * callbacks.
	 */
	public static void addFileCallback(HTUploadingFile file, CallbackManager.ServiceCallback callback) {
		callbackManager.addFileCallback(callback, file.getUniqueIdString());
	}

	public static void addQueueCallback(CallbackManager.ServiceCallback callback) {
		callbackManager.addQueueCallback(callback);
	}

	public static void removeCallback(CallbackManager.ServiceCallback callback) {
		callbackManager.removeCallback(callback);
	}

	private PowerManager.WakeLock lock;

	@Override
	public void onCreate() {
		// The thread must exist before any start command, since onStartCommand posts to it
		// straight away.
		dbThread = new PendingLoopThread();
		dbThread.start();
		mainThreadHandler = new Handler();
		MobComHolder.getMobComInst().getUploadManager().addObserver(this, this);

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running from creation until onDestroy, for the whole
		// life of the service.
		lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		lock.acquire();
	}

	@Override
	public void onDestroy() {
		lock.release();
		dbThread.stopLooping();
		MobComHolder.getMobComInst().getUploadManager().removeObserver();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        dbThread.post(new Runnable() {
            @Override
            public void run() {
                // An empty manager queue means any rows left in the uploading-file table are
                // stale, so the table is cleared and listeners told.
                if(mcUploadQueueEmpty()) {
                    HTUploadingFileDBHelper.clear();
                    HTItemDBHelper.notifyUpdates();
                }
            }
        });

		// With keep-pause a null notification counts as paused, because the service only has one
		// while running in the foreground. Example: cancel on a paused service leaves isPaused
		// true; on a freshly created one it becomes true.
		if (intent != null && intent.getBooleanExtra(EXTRA_KEEP_PAUSE, false)) {
			isPaused = isPaused || serviceNotification == null;
		} else {
			// Any other command unpauses unless it asks to pause, including the null intent a
			// START_STICKY restart delivers.
			isPaused = intent != null && intent.getBooleanExtra(EXTRA_FORCE_PAUSE, false);
		}
		if (!isPaused && !isOffline()) {
			MobComHolder.getMobComInst().getUploadManager().resume();
		}
		if (intent != null && intent.hasExtra(EXTRA_FILE_PATH)) {
			String name = intent.getStringExtra(EXTRA_FILE_NAME);
			String localPath = intent.getStringExtra(EXTRA_FILE_PATH);
			Long parentId = intent.getLongExtra(EXTRA_PARENT, 0);
			final HTUploadingFile newUpload = new HTUploadingFile(name,localPath,parentId);

			File localFile = new File(localPath);
			// File.length gives 0 for a missing file, so such a path always passes this check.
			if (uploadWouldExceedQuota(localFile.length())) {
				// fire quota reached event
				showError(new HTServerException(16181, null));
			} else {
				// Only the database insert is posted; the manager receives the file right away
				// below.
				dbThread.post(new Runnable() {
                    @Override
                    public void run() {
                        HTUploadingFileDBHelper.addHTUploadingFile(newUpload);
                        HTItemDBHelper.notifyUpdates();
                    }
                });
				MobComHolder.getMobComInst().getUploadManager().resume();
				Log.i(TAG, "UploadService uploadFile("+newUpload.getUniqueId()+")");
				MobComHolder.getMobComInst().uploadFile(newUpload.toMobCom(newUpload.getUniqueId()));
			}
		}
		// Taken when paused, offline or with nothing queued: the manager is paused, states are
		// saved, and the stop is scheduled.
		if (isPaused || isOffline() || mcUploadQueueEmpty()) {
			Log.i(TAG, "QueueSize="+ MobComHolder.getMobComInst().getUploadManager().numOfItems(MobCom.QueueType.TRANSFER_QUEUE) + ". stopping service...");
			MobComHolder.getMobComInst().getUploadManager().pause();
            dbThread.post(new Runnable() {
                @Override
                public void run() {
                    notifyAllCallbacksAndDBPaused();
                }
            });
            Runnable stopService = new Runnable() {
                @Override
                public void run() {
                    // Checked again when the runnable runs, because a later start command may have
                    // unpaused the service or queued a file meanwhile; if so, nothing stops.
                    boolean mcQueueEmpty = mcUploadQueueEmpty();
                    // do it again just in case
                    if (isPaused || isOffline() || mcQueueEmpty) {
                        // Paused by user or went offline -- stop service
                        stopForeground(true);
                        // Clearing the notification means the next running start recreates it and
                        // calls startForeground again, and keep-pause commands read the service as
                        // paused.
                        removeCallback(serviceNotification);
                        serviceNotification = null;
                        if (mcQueueEmpty) {
                            // Completed entries are cleared only when no transfer is left.
                            MobComHolder.getMobComInst().getUploadManager().clearCompletedQueue();
                        }
                        stopSelf();
                    }
                }
            };
            // stopService reaches the main thread by way of dbThread, so it runs on the thread
            // where onStartCommand reads and writes isPaused and serviceNotification.
            dbThread.post(new Runnable() {
                @Override
                public void run() {
                    mainThreadHandler.post(stopService);
                }
            });
		} else {
			MobComHolder.getMobComInst().getUploadManager().resume();
			// ensure that the serviceNotification exists
			if (serviceNotification == null) {
				// Created only once per running period; addQueueCallback makes it a listener for
				// every queued file.
				serviceNotification = new BasicServiceNotificationContainer(UPLOAD_NOTIFICATION_ID, this, getString(R.string.notif_title_upload), getString(R.string.notif_text_upload));
				startForeground(UPLOAD_NOTIFICATION_ID, serviceNotification.getNotification());
				addQueueCallback(serviceNotification);
			}
			// report every upload in the queue to the callbacks
			SharedLock lock = MobComHolder.getMobComInst().getUploadManager().getQueueLock(MobCom.QueueType.TRANSFER_QUEUE);
			try {
                int queueSize = MobComHolder.getMobComInst().getUploadManager().numOfItems(MobCom.QueueType.TRANSFER_QUEUE);
				for (int i = 0 ; i < queueSize; i++) {
					MobCom.UploadingFile item = MobComHolder.getMobComInst().getUploadManager().getItemAt(i, MobCom.QueueType.TRANSFER_QUEUE);
					callbackManager.itemInQueue(item.uniqueId, item.size);
				}
			} finally {
				lock.close();
			}
		}
		return Service.START_STICKY;
	}

    /**
     * Runs on dbThread after a pause; maps each queued item's manager state and writes it to both
     * the callbacks and the database row under the queue lock.
     */
    private void notifyAllCallbacksAndDBPaused() {
        SharedLock lock = MobComHolder.getMobComInst().getUploadManager().getQueueLock(MobCom.QueueType.TRANSFER_QUEUE);
        try {
            int queueSize = MobComHolder.getMobComInst().getUploadManager().numOfItems(MobCom.QueueType.TRANSFER_QUEUE);
            for (int i = 0; i < queueSize; i++) {
                MobCom.UploadingFile item = MobComHolder.getMobComInst().getUploadManager().getItemAt(i, MobCom.QueueType.TRANSFER_QUEUE);
                CallbackManager.ServiceState state = CallbackManager.ServiceState.fromMobCom(item.state);
                callbackManager.updateState(item.uniqueId, state);
                HTUploadingFileDBHelper.updateHTUploadingFileState(item.uniqueId, state);
            }
        } finally {
            lock.close();
        }
    }

    private boolean mcUploadQueueEmpty() {
        return MobComHolder.getMobComInst().getUploadManager().numOfItems(MobCom.QueueType.TRANSFER_QUEUE) == 0;
    }

	/**
	 * A missing or zero limit means no quota. Example: limit 1000, root folder size 900, file 150
	 * gives 1050 > 1000, so true. A missing root folder also gives false.
	 */
	private boolean uploadWouldExceedQuota(long fileLength) {
		SharedPreferences sp = Common.getSharedPreferences(this);

		long maxStorageInLong = sp.getLong("LantaNix.maxStorage", 0L);
		if (maxStorageInLong > 0) {
			HTFolder theRootFolder = HTFolderDBHelper.getHTFolder(HTFolder.ROOT_FOLDER.getFolderId());

            if (theRootFolder != null && theRootFolder.getSize() + fileLength > maxStorageInLong) {
                Log.w(TAG, "upload of size " + fileLength + " would exceed quota: " + theRootFolder.getSize() + "/" + maxStorageInLong);
                return true;
            }
		}

		return false;
	}

	private boolean isOffline() {
		return ! NetworkStateHolder.hasNetworkConnection();
	}

	/* MobCom.MCUploadProgressCB methods */

	@Override
	public MobCom.TransferStatus onMCUploadProgress(MobCom.UploadingFile uploadingFile, long ulNow, long ulTotal) {
		Log.d(TAG, "onMCUploadProgress()");
		// Progress goes to the callbacks only; the database is not touched here.
		callbackManager.updateProgress(uploadingFile.uniqueId, ulNow, ulTotal);
		Log.d(TAG, "onMCUploadProgress() done");
		// Every progress call returns continue.
		return MobCom.TransferStatus.TRANSFER_CONTINUE;
	}

	/* MobCom.MCUploadStateCB methods */

	@Override
	public boolean onMCUploadState(MobCom.UploadingFile uploadingFile, int errorCode, String errorMsg) {
		// Ends up true exactly on the paths that call onMCUploadComplete, and false where the
		// upload goes on.
		boolean result = true;

		Log.i(TAG, "UploadService onMCUploadState(): file=" + uploadingFile.uniqueId);

        // Every state change is saved and reported first, whatever the error code.
        HTUploadingFileDBHelper.updateHTUploadingFileState(uploadingFile.uniqueId, CallbackManager.ServiceState.fromMobCom(uploadingFile.state));
        callbackManager.updateState(uploadingFile.uniqueId, CallbackManager.ServiceState.fromMobCom(uploadingFile.state));

		// error support
		if (errorCode != 0 && errorMsg.isEmpty()) {
			// An empty message is replaced with the text looked up for the code.
			errorMsg = MobComErrorMsg.getErrorMsg(errorCode);
		}

		// Completed counts as success only with error code 0; a completed state with an error
		// falls to the later branches.
		if (uploadingFile.state == MobCom.UploadState.Completed && errorCode == 0) {
			AnalyticsManager.getInstance().trackEvent("store/success");
			onMCUploadComplete(uploadingFile, errorCode, errorMsg);
		} else if (uploadingFile.state == MobCom.UploadState.Cancelled) {
			onMCUploadComplete(uploadingFile, errorCode, errorMsg);
        } else if (PaywallErrorDialog.isPaywallError(errorCode)) {
            if (errorCode == 16182) {
                // Only this code is negated, to -16182, before it goes to the dialog and
                // onMCUploadComplete.
                errorCode = -16182;
            }
            showError(new HTServerException(errorCode, errorMsg));
            onMCUploadComplete(uploadingFile, errorCode, errorMsg);
        } else {
			// handle actual error cases
			switch (errorCode) {
                case MobCom.SUCCESS:
                    // no error, keep on uploading
                    result = false;
                    break;
                case MobCom.ERROR_BAD_REQUEST:
                    // fallthrough
                case MobCom.ERROR_FILE:
                    Log.i(TAG, "UploadService error: code = " + errorCode + " message = " + errorMsg);
                    showError(new HTServerException(errorCode, errorMsg));
                    onMCUploadComplete(uploadingFile, errorCode, errorMsg);
                    break;
                case MobCom.STATE_PROGRESS_CALLBACK_PAUSED:
                    // paused through the progress callback
                    Log.i(TAG, "UploadService error: progress callback paused");
                    result = false;
                    break;
                default: // transient error, retry upload
                    retryCount++;
                    Log.i(TAG, "UploadService error: code = " + errorCode + " retryCount = " + retryCount + " message = " + errorMsg);
                    // Example: the first three transient errors return false; the fourth makes
                    // retryCount 4, shows the error and ends the upload.
                    if (retryCount >= 4) {
                        showError(new HTServerException(errorCode, errorMsg));
                        onMCUploadComplete(uploadingFile, errorCode, errorMsg);
                    } else {
                        result = false;
                    }
                    break;
			}
		}
        return result;
	}

    private void showError(final HTServerException ex) {
        // Posted so the dialog is shown from the main thread, whichever thread reports the error.
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                Util.showSimpleAlertDialogFragment(ex);
            }
        });
    }

    /**
     * Resets the retry count, removes the database row, stores a completed file, notifies
     * listeners with the final code, then checks on the main thread whether the queue has emptied.
     */
    private void onMCUploadComplete(MobCom.UploadingFile uploadingFile, int errorCode, String errorMsg) {
        Log.i(TAG, "onMCUploadComplete(): file=" + uploadingFile.uniqueId + "; state=" + uploadingFile.state + "; errorCode=" + errorCode + "; errorMessage=" + errorMsg);
        // reset retryCount
        retryCount = 0;

        HTUploadingFileDBHelper.deleteHTUploadingFile(Long.valueOf(uploadingFile.uniqueId));

        // add file to HT DB
        if (uploadingFile.state == MobCom.UploadState.Completed) {
            // Only a completed upload is written to the file table, built from the server's file
            // record.
            HTFile finishedFile = HTFile.fromMobCom(uploadingFile.repoFile);
            Log.i(TAG, "original parentFolderID:" + uploadingFile.parentId);
            Log.i(TAG, "finishedFile:" + finishedFile.toString());
            Log.i(TAG, "finishedFile: name=" + finishedFile.getName() + "; id=" + finishedFile.getFileId() + "; parentFolderId=" + finishedFile.getParentFolderId());
            HTFileDBHelper.updateHTFile(finishedFile);
        }
        HTItemDBHelper.notifyUpdates();

        callbackManager.updateComplete(uploadingFile.uniqueId, errorCode, errorMsg);

        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "QueueSize="+ MobComHolder.getMobComInst().getUploadManager().numOfItems(MobCom.QueueType.TRANSFER_QUEUE));
                // An empty queue leads to a plain resume command, which finds nothing queued and
                // takes the stop branch of onStartCommand.
                if (mcUploadQueueEmpty()) {
                    // no uploads left, let the service stop itself
                    UploadService.resume();
                }
            }
        });
    }

}
