package com.lantanix.android.ui.folders;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;

import com.lantanix.android.MobComHolder;
import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.mobcom.SharedLock;
import com.lantanix.android.service.CallbackManager;
import com.lantanix.android.service.DownloadService;
import com.lantanix.android.util.Log;
import com.lantanix.android.util.MobComErrorMsg;
import com.lantanix.android.util.RetainedData;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Class holding the state of downloading/decoding file for preview.
 * This class provides:
 * - track the state of the operation: in progress or finished
 * - file download management: start, restore, cancel
 * - automatic cancellation of the downloading an decoding when related activity is finishing
 * - optional automatic decode after download is finished
 * - safe access to the download and decode events through {@link DownloadCallback} and {@link DecodeCallback}
 * <p/>
 *
 * @see {@link com.lantanix.android.util.RetainedData}
 */
public class FilePreviewRetainedData extends RetainedData {
    
    private static final String TAG = FilePreviewRetainedData.class.getSimpleName();
    
    /**
     * This sentinel marks the file id as unset. Passing -1 to create selects the physical-file-id
     * path.
     */
    private static final int INVALID_FILE_ID = -1;
    
    /**
     * If true, download and decoding will be cancelled when the related activity is being finished
     */
    private boolean mCancelOnActivityDestroy = true;
    
    /**
     * True: after download is finished decoding will automatically be started
     */
    private boolean mAutoDecodeAfterDownload = true;
    
    /**
     * These two instances are the ones registered with DownloadService and MobCom. Activities only
     * swap the listener behind them through setActivity.
     */
    private DownloadCallback mDownloadCallback = new DownloadCallback();
    private DecodeCallback mDecodeCallback = new DecodeCallback();
    
    // when true the download operation is in progress
    private boolean mDownloadInProgress;
    // when true the last started download operation finished with error
    private boolean mDownloadFinishedError;
    
    // if set, it defines the preview file to download at the moment
    private long mFileId = INVALID_FILE_ID;
    // if set, it defines the preview file to download at the moment
    private String mPhysicalFileId;
    // specifies the file name of the preview file to be downloaded
    private String mFileName;
    
    // Last Download reading
    private long lastProgress = -1;
    /**
     * Only meaningful once lastProgress is not -1, because both are written together in
     * onProgress.
     */
    private long lastTotal = -1;
    
    private static final String ARG_FILE_ID = "file_id";
    private static final String ARG_PHYSICAL_FILE_ID = "physical_file_id";
    private static final String ARG_FILE_NAME = "file_name";
    
    /**
     * Only the error flag is persisted. The in-progress state comes from the download queue in
     * onCreate.
     */
    private static final String EXTRA_DOWNLOAD_FINISHED_ERROR = "download_finished_error";
    
    /**
     * Fragments using object of this class should implement this interface to deliver the {@link CallbackManager.ServiceCallback}
     * when the activity is started through the {@link DownloadCallback#setActivity(android.app.Activity)}
     */
    public interface IServiceCallbackProvider {
        /**
         * @return Instance of {@link CallbackManager.ServiceCallback}
         */
        public CallbackManager.ServiceCallback getServiceCallback();
    }
    
    /**
     * Activities and Fragments using object of this class should implement the this interface to deliver
     * the {@link MobCom.MCFileCompleteCB} method when the activity is started trough {@link DecodeCallback#setActivity(android.app.Activity)}
     */
    public interface IFileCompleteCallbackProvider {
        /**
         * @return {@link MobCom.MCFileCompleteCB} instance.
         */
        public MobCom.MCFileCompleteCB getFileCompleteCallback();
    }
    
    /**
     * Creates new instance of FilePreviewRetainedData class.
     *
     * @param fileId         file id of the preview file
     * @param physicalFileId physical file id of the preview file
     * @param fileName       file name of the preview file
     * @return created instance
     */
    public static FilePreviewRetainedData create(long fileId, String physicalFileId, String fileName) {
        FilePreviewRetainedData filePreviewRetainedData = new FilePreviewRetainedData();
        Bundle args = new Bundle();
        args.putLong(ARG_FILE_ID, fileId);
        args.putString(ARG_PHYSICAL_FILE_ID, physicalFileId);
        args.putString(ARG_FILE_NAME, fileName);
        
        filePreviewRetainedData.setArguments(args);
        return filePreviewRetainedData;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle args = getArguments();
        if (args != null) {
            mFileId = args.getLong(ARG_FILE_ID);
            mPhysicalFileId = args.getString(ARG_PHYSICAL_FILE_ID);
            mFileName = args.getString(ARG_FILE_NAME);
        }
        
        // This must run after the arguments are read, because it depends on mFileId and
        // mPhysicalFileId. The in-progress state is recomputed from the live transfer queue rather
        // than saved.
        restoreDownloadInProgressState(savedInstanceState);
    }
    
    private void restoreDownloadInProgressState(Bundle savedInstanceState) {
        // restore operation state (is in progress?)
        if (mFileId != INVALID_FILE_ID) {
            // When both ids are set, the numeric file id wins. startDownload and cancelDownload
            // use the same precedence.
            mDownloadInProgress = isDownloadInQueue(mFileId);
        } else if (!TextUtils.isEmpty(mPhysicalFileId)) {
            mDownloadInProgress = isDownloadInQueue(mPhysicalFileId);
        }
        
        if (savedInstanceState != null) {
            mDownloadFinishedError = savedInstanceState.getBoolean(EXTRA_DOWNLOAD_FINISHED_ERROR, false);
        }
    }
    
    private static boolean isDownloadInQueue(long uniqueId) {
        return isDownloadInQueue(Long.toString(uniqueId));
    }
    
    /**
     * Matches items in the transfer queue by their uniqueId string. The long overload converts
     * with Long.toString, so a file id of 42 matches uniqueId "42".
     */
    private static boolean isDownloadInQueue(String uniqueId) {
        SharedLock ql = MobComHolder.getMobComInst().getDownloadManager().getQueueLock(
                MobCom.QueueType.TRANSFER_QUEUE);
        try {
            int numOfItems = MobComHolder.getMobComInst().getDownloadManager().numOfItems(MobCom.QueueType.TRANSFER_QUEUE);
            for (int i = 0; i < numOfItems; i++) {
                MobCom.DownloadFile downloadItem = MobComHolder.getMobComInst().getDownloadManager().getItemAt(i,
                        MobCom.QueueType.TRANSFER_QUEUE);
                if (downloadItem.uniqueId.equals(uniqueId)) {
                    return true;
                }
            }
        } finally {
            ql.close();
        }
        return false;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        outState.putBoolean(EXTRA_DOWNLOAD_FINISHED_ERROR, mDownloadFinishedError);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        mDownloadCallback.setActivity(getActivity());
        mDecodeCallback.setActivity(getActivity());
        
        // Replays the last known progress to the newly attached activity, so it shows progress at
        // once instead of waiting for the next update. The replay goes through onProgress and is
        // posted like a live event.
        if (lastProgress != -1) {
            mDownloadCallback.onProgress(lastProgress, lastTotal);
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        // From here until the next onResume, events are queued instead of delivered.
        mDownloadCallback.setActivity(null);
        mDecodeCallback.setActivity(null);
        
        // if the Activity is finishing cancel the download
        if (mCancelOnActivityDestroy && getActivity().isFinishing()) {
            Log.d(TAG, "Activity is finishing, download will be cancelled");
            
            cancelDownload();
        }
    }
    
    /**
     * Starts the download specified by the parameters passed to {@link #create(long, String, String)} method
     */
    public void startDownload() {
        if (mFileId != INVALID_FILE_ID) {
            // This returns false when the file id is already in the transfer queue.
            mDownloadInProgress = startDownloadWithFileId();
        } else if (!TextUtils.isEmpty(mPhysicalFileId)) {
            mDownloadInProgress = startDownloadWithPhysicalFileId();
        }
    }
    
    private boolean startDownloadWithPhysicalFileId() {
        Log.d(TAG, "Initializing download physicalFileId: " + mPhysicalFileId);
        // Registration happens before the start is posted, so no event from the new transfer can
        // arrive before a listener exists. setValid(true) re-arms decode delivery after an earlier
        // cancel.
        DownloadService.addFileCallback(mPhysicalFileId, mDownloadCallback);
        
        mDecodeCallback.setValid(true);
        
        postRunnable(new Runnable() {
            @Override
            public void run() {
                
                Log.d(TAG, "Starting download physicalFileId: " + mPhysicalFileId);
                DownloadService.startDownload(mPhysicalFileId);
            }
        });
        // Unlike the file-id path, this always starts a new download and reports it as in
        // progress.
        return true;
    }
    
    private boolean startDownloadWithFileId() {
        Log.d(TAG, "Initializing download fileId: " + mFileId);
        // The callback is registered even when the file is already queued, so this instance still
        // receives events from the existing transfer. In that case the decode validity is left
        // unchanged.
        DownloadService.addFileCallback(mFileId, mDownloadCallback);
        
        // Start if it is not in the queue yet
        if (!isQueuedForDownload(mFileId)) {
            
            mDecodeCallback.setValid(true);
            
            postRunnable(new Runnable() {
                @Override
                public void run() {
                    
                    Log.d(TAG, "Starting download fileId: " + mFileId);
                    DownloadService.startDownload(mFileId);
                }
            });
            
            return true;
        }
        
        Log.w(TAG, "Download canceled (already in progress) fileId: " + mFileId);
        return false;
    }
    
    /**
     * @return True - if the downloading is in progress
     */
    public boolean isDownloadInProgress() {
        return mDownloadInProgress;
    }
    
    /**
     * @return True - if the last download operation has finished with error.
     */
    public boolean isFileDownloadFinishedError() {
        return mDownloadFinishedError;
    }
    
    private void markDownloadFinished() {
        mDownloadInProgress = false;
    }
    
    /**
     * Helper method. Checks if file is queued for download and returns true if it is.
     */
    private boolean isQueuedForDownload(long fileId) {
        
        MobCom mobComInst = MobComHolder.getMobComInst();
        
        // The queue lock is held for the whole scan. close in finally releases it both on the
        // early match return and on the fall-through.
        SharedLock ql = MobComHolder.getMobComInst().getDownloadManager().getQueueLock(
                MobCom.QueueType.TRANSFER_QUEUE);
        
        try {
            
            for (int i = 0; i < mobComInst.getDownloadManager().numOfItems(MobCom.QueueType.TRANSFER_QUEUE); ++i) {
                
                MobCom.DownloadFile di = mobComInst.getDownloadManager().getItemAt(i,
                        MobCom.QueueType.TRANSFER_QUEUE);
                if (String.valueOf(fileId).equals(di.uniqueId)) {
                    
                    return true;
                }
            }
        } finally {
            ql.close();
        }
        
        return false;
    }
    
    /**
     * Teardown runs in this order on purpose. Unregistering the download listener first stops new
     * events. Clearing the queue drops undelivered ones. Invalidating the decode callback discards
     * its queue and makes already posted decode results ignore themselves. Only then is the
     * transfer cancelled. The error flag is left as it was.
     */
    public void cancelDownload() {
        Log.d(TAG, "Download cancel");
        DownloadService.removeCallback(mDownloadCallback);
        mDownloadCallback.clear();
        mDecodeCallback.setValid(false);
        
        if (mFileId != INVALID_FILE_ID) {
            DownloadService.cancel(mFileId);
        } else if (mPhysicalFileId != null && !mPhysicalFileId.isEmpty()) {
            DownloadService.cancel(mPhysicalFileId);
        }
        
        markDownloadFinished();
    }
    
    @Override
    public String toString() {
        return String.format("FilePreview[fileId:%d physFileId:%s fileName:%s downloading:%b]",
                mFileId, mPhysicalFileId, mFileName, mDownloadInProgress);
    }
    
    /**
     * Class ensures safe delivery of download events to the {@link CallbackManager.ServiceCallback}
     * and any events received when no listener is provided, will be queued and delivered when listener
     * becomes available. <br/>
     * Interested activities should implement {@link FilePreviewRetainedData.IServiceCallbackProvider} and
     * this interface will be queried to obtain instance of {@link CallbackManager.ServiceCallback}
     * <p/>
     *
     * Usage: Call {@link #setActivity(android.app.Activity)}} to set listener.
     */
    private class DownloadCallback implements CallbackManager.ServiceCallback {
        private CallbackManager.ServiceCallback mCallback;
        
        private abstract class Event implements Runnable {
            
            @Override
            public void run() {
                // With no listener attached, the event re-queues itself. deliverPendingEvents
                // calls deliverEvent directly rather than run, so a drained event cannot be queued
                // again.
                if (mCallback != null) {
                    deliverEvent(mCallback);
                } else {
                    mPendingEvents.offer(this);
                }
            }
            
            public abstract void deliverEvent(CallbackManager.ServiceCallback callback);
        }
        
        private Queue<Event> mPendingEvents = new LinkedList<Event>();
        
        /**
         * Sets the listener used to receive the events.
         * The listener can be Activity (that has to implement {@link FilePreviewRetainedData.IServiceCallbackProvider} ) or Fragment (if the fragment has set target fragment that listener
         * is used - the target fragment must implement {@link FilePreviewRetainedData.IServiceCallbackProvider} ).
         * If no target fragment was set the listener is Activity provided in its argument - the activity must implement {@link FilePreviewRetainedData.IServiceCallbackProvider}
         * to provide instance of {@link CallbackManager.ServiceCallback}
         *
         * If activity is supplied as argument, it has to implement {@link FilePreviewRetainedData.IServiceCallbackProvider} interface.
         *
         * @param activity activity
         */
        public void setActivity(Activity activity) {
            if (activity != null) {
                mCallback = obtainServiceCallback(activity);
                
                if (mCallback != null) {
                    deliverPendingEvents();
                } else {
                    // Events stay queued until a later setActivity finds a listener.
                    Log.w(TAG, CallbackManager.ServiceCallback.class.getSimpleName() +
                            " not found - events not delivered");
                }
            } else {
                mCallback = null;
            }
        }
        
        private CallbackManager.ServiceCallback obtainServiceCallback(Activity activity) {
            // A target fragment that provides the callback takes precedence over the activity.
            Fragment targetFragment = getTargetFragment();
            
            CallbackManager.ServiceCallback callback = null;
            if (targetFragment instanceof FilePreviewRetainedData.IServiceCallbackProvider) {
                callback = ((FilePreviewRetainedData.IServiceCallbackProvider) targetFragment).getServiceCallback();
            } else if (activity instanceof FilePreviewRetainedData.IServiceCallbackProvider) {
                callback = ((FilePreviewRetainedData.IServiceCallbackProvider) activity).getServiceCallback();
            }
            
            return callback;
        }
        
        public void clear() {
            mPendingEvents.clear();
        }
        
        private void deliverPendingEvents() {
            
            while (true) {
                Event event = mPendingEvents.poll();
                
                if (event == null) break;
                
                event.deliverEvent(mCallback);
            }
        }
        
        @Override
        public void onProgress(final long progress, final long total) {
            
            // Recorded immediately, even when no listener is attached, so onResume can replay the
            // latest value.
            lastProgress = progress;
            lastTotal = total;
            
            // each event is queued for delivering to the listener when available
            postRunnable(new Event() {
                @Override
                public void deliverEvent(CallbackManager.ServiceCallback callback) {
                    
                    callback.onProgress(progress, total);
                }
            });
        }
        
        @Override
        public void onComplete(final int errorCode, final String errorMsg) {
            postRunnable(new Event() {
                @Override
                public void deliverEvent(CallbackManager.ServiceCallback callback) {
                    
                    Log.d(TAG, String.format("onComplete errorCode:%d msg:%s ", errorCode, errorMsg));
                    callback.onComplete(errorCode, errorMsg);
                    
                    // An error code of 0 means success. With auto decode, the download stays
                    // marked in progress until the decode result arrives in DecodeCallback.
                    // Decoding uses mPhysicalFileId even when the download was started by fileId.
                    if (mAutoDecodeAfterDownload && errorCode == 0) {
                        
                        // decode downloaded
                        Log.d(TAG, String.format("File decoding started physicalFileId:%s fileName:%s",
                                mPhysicalFileId, mFileName));
                        MobComHolder.getMobComInst().openFile(mPhysicalFileId, mFileName, mDecodeCallback);
                        
                    } else {
                        markDownloadFinished();
                    }
                }
            });
        }
        
        @Override
        public void onAborted(final int errorCode, final String errorMsg) {
            postRunnable(new Event() {
                @Override
                public void deliverEvent(CallbackManager.ServiceCallback callback) {
                    
                    callback.onAborted(errorCode, errorMsg);
                    // An abort ends the operation but does not set the error flag.
                    markDownloadFinished();
                }
            });
        }
        
        @Override
        public void onStateChanged(final String id, final CallbackManager.ServiceState state) {
            postRunnable(new Event() {
                @Override
                public void deliverEvent(CallbackManager.ServiceCallback callback) {
                    callback.onStateChanged(id, state);
                }
            });
        }
    }
    
    /**
     * Class ensures safe delivery of decode events to the {@link MobCom.MCFileCompleteCB}
     * and any events received when no listener is provided, will be queued and delivered when listener
     * becomes available. <br/>
     * Interested activities should implement {@link FilePreviewRetainedData.IFileCompleteCallbackProvider} and
     * this interface will be queried to obtain instance of {@link MobCom.MCFileCompleteCB}
     * <p/>
     *
     * Usage: Call {@link #setActivity(android.app.Activity)}} to set listener.
     */
    private class DecodeCallback implements MobCom.MCFileCompleteCB {
        private MobCom.MCFileCompleteCB mCallback;
        private Queue<Runnable> mPendingEvents = new LinkedList<Runnable>();
        
        /**
         * When false: all queued events are discarded immediately.
         */
        private boolean mCallbackValid = true;
        
        /**
         * Sets the listener used to receive the events.
         * The listener can be Activity (that has to implement {@Link FilePreviewRetainedData.IFileCompleteCallbackProvider} ) or Fragment (if the fragment has set target fragment that listener
         * is used - the target fragment must implement {@Link FilePreviewRetainedData.IFileCompleteCallbackProvider} ).
         * If no target fragment was set the listener is Activity provided in its argument - the activity must implement {@Link FilePreviewRetainedData.IFileCompleteCallbackProvider}
         * to provide instance of {@link MobCom.MCFileCompleteCB}
         *
         * If Activity is supplied as argument, it has to implement Callback interface to receive the events.
         *
         * @param activity activity
         */
        public void setActivity(Activity activity) {
            if (activity != null) {
                mCallback = obtainFileCompleteCallback(activity);
                
                if (mCallback != null) {
                    deliverPendingEvents();
                } else {
                    Log.w(TAG, MobCom.MCFileCompleteCB.class.getSimpleName() +
                            " not found - events not delivered");
                }
            } else {
                mCallback = null;
            }
        }
        
        private MobCom.MCFileCompleteCB obtainFileCompleteCallback(Activity activity) {
            Fragment targetFragment = getTargetFragment();
            
            MobCom.MCFileCompleteCB callback = null;
            if (targetFragment instanceof FilePreviewRetainedData.IFileCompleteCallbackProvider) {
                callback = ((FilePreviewRetainedData.IFileCompleteCallbackProvider) targetFragment).getFileCompleteCallback();
            } else if (activity instanceof FilePreviewRetainedData.IFileCompleteCallbackProvider) {
                callback = ((FilePreviewRetainedData.IFileCompleteCallbackProvider) activity).getFileCompleteCallback();
            }
            
            return callback;
        }
        
        /**
         * Disabling the callback drops every queued decode result at once.
         */
        public void setValid(boolean callbackEnabled) {
            mCallbackValid = callbackEnabled;
            
            if (!callbackEnabled) {
                mPendingEvents.clear();
            }
        }
        
        private void deliverPendingEvents() {
            while (true) {
                Runnable event = mPendingEvents.poll();
                
                if (event == null) break;
                
                // This re-runs the original runnable. It re-checks mCallbackValid, and mCallback
                // is now set, so the event is delivered rather than queued again.
                event.run();
            }
        }
        
        @Override
        public boolean onMCFileComplete(final String fileID, final String filePath, final int errorCode, final String errorMessage) {
            postRunnable(new Runnable() {
                @Override
                public void run() {
                    
                    // Validity is checked when the posted runnable runs, not when the result
                    // arrives. A cancel that happens in between therefore suppresses a result that
                    // is already posted.
                    if (mCallbackValid) {
                        if (mCallback != null) {
                            String errMsg = errorMessage;
                            // fall back to a generic message for the error code
                            if (errorCode != 0 && errorMessage.isEmpty()) {
                                errMsg = MobComErrorMsg.getErrorMsg(errorCode);
                            }
                            
                            Log.d(TAG, String.format("onMCFileComplete fileId:%s filePath:%s errorCode:%d errorMsg:%s",
                                    fileID, filePath, errorCode, errMsg));
                            
                            mCallback.onMCFileComplete(fileID, filePath, errorCode, errMsg);
                            
                            // file was decoded error or not - operation is finished
                            markDownloadFinished();
                            
                            if (errorCode != 0) {
                                mDownloadFinishedError = true;
                            }
                        } else {
                            // no listener yet - deliver when one is set
                            mPendingEvents.offer(this);
                        }
                    } else {
                        Log.d(TAG, "onMCFileComplete ignored, operation cancelled");
                    }
                }
            });
            
            return false;
        }
    }
}
