/*
 * Runs a save of a server-side batch into a folder, either the whole batch or only the listed
 * files, and reports the outcome through SaveToFolderCB. The caller builds the operation and calls
 * start(), which posts the store request to the Handler's thread. The MobCom store manager then
 * calls onCompleteCB on this object, which forwards the result to the caller.
 */
package com.lantanix.android.operation;

import android.os.Handler;

import com.lantanix.android.MobComHolder;
import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.util.HTServerException;
import com.lantanix.android.util.Log;

import java.util.List;

/**
 * Save To Folder operation handler class.
 *
 */
public class SaveToFolderOperation implements MobCom.MCSimpleCompleteCB {
    private static final String TAG = SaveToFolderOperation.class.getSimpleName();

    private long parentFolderID;
    private String batchID = null;
    private String password = null;
    private List<String> filePhysicalIDs = null;
    private SaveToFolderCB callback;
    private final Handler handler;

    public SaveToFolderOperation(String batchID, long parentFolderID, String password, SaveToFolderCB callback) {
        this.batchID = batchID;
        this.parentFolderID = parentFolderID;
        this.password = password;
        this.callback = callback;

        // The no-argument Handler binds to the Looper of the constructing thread, so the object
        // must be built on a thread that has one, such as the main thread.
        handler = new Handler();
    }

    public SaveToFolderOperation(String batchID, List<String> filePhysicalIDs, long parentFolderID, String password, SaveToFolderCB callback) {
        this(batchID, parentFolderID, password, callback);
        this.filePhysicalIDs = filePhysicalIDs;
    }

    public void start() {
        // The password itself is never written to the log
        Log.d(TAG, String.format("SaveToFolderOperation batchID: [%s] parentFolderID: [%d] password: [%s]", batchID, parentFolderID, password == null ? null : "****"));

        // Posting rather than calling directly means the store request runs later, on the
        // Handler's Looper thread, not inside start().
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A non-null file list selects the per-file store. Null, as left by the
                // three-list-free constructor, stores the whole batch.
                if (filePhysicalIDs != null) {
                    MobComHolder.getMobComInst().getSRTManager().storeBatchFiles(batchID, filePhysicalIDs, parentFolderID, SaveToFolderOperation.this, password);
                } else {
                    MobComHolder.getMobComInst().getSRTManager().storeBatch(batchID, parentFolderID, SaveToFolderOperation.this, password);
                }
            }
        });
    }

    @Override
    public void onCompleteCB(int errorCode, String errorMessage, String errorTitle) {
        if (callback != null) {
            callback.onCompleteCB(new HTServerException(errorCode, errorMessage, errorTitle));
        }
    }

    public interface SaveToFolderCB {
        public void onCompleteCB(HTServerException exception);
    };

}
