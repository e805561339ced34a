/*
 * Fetches the server's metadata for one file, optionally saves it locally, and passes it to a
 * callback. start sends the request with this object as the handler. onMCFileInfoCB turns a code-0
 * reply that carries a file into an HTFile and reports success; it reports failure for a nonzero
 * code or a missing file.
 */
package com.lantanix.android.operation;

import android.util.Log;

import com.lantanix.android.MobComHolder;
import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.model.HTFile;
import com.lantanix.android.model.HTItem;
import com.lantanix.android.util.GenericHTServerException;
import com.lantanix.android.util.HTServerException;

public class FileInfoOperation implements MobCom.MCFileInfoCB {
	
	private long fileID;
	private boolean storeToDb;
	private FileInfoCB callback;

    public FileInfoOperation(long fileID, boolean storeToDb, FileInfoCB callback) {
        super();
        
        this.fileID = fileID;
        this.storeToDb = storeToDb;
        this.callback = callback;
    }
    
    public void start() {
        MobCom comLib = MobComHolder.getMobComInst();
        Log.i("FileInfoOperation", "calling MobCom for update...");
        comLib.getFileInfo(fileID, this);        
    }
    
	
	@Override
	public void onMCFileInfoCB(MobCom.File mobFile, int mcErrorCode,
			String mcErrorString, String mcErrorTitle) {
		Log.i("FileInfoOperation", "returned! mobFile=" + mobFile + "; errorCode=" + mcErrorCode);
		if (mcErrorCode == 0) {
			// A code-0 reply with no file is still treated as a failure, reported as a generic
			// exception wrapping an IllegalArgumentException.
			if (mobFile != null) {
				HTFile file = HTItem.fromMobCom(mobFile);
				// The local write happens before onSuccess, so the callback runs after the stored
				// copy is updated.
				if (storeToDb) {
					file.updateToDb();
				}
				if (callback != null) {
					callback.onSuccess(file);
				}
			} else {
				if (callback != null) {
					callback.onFailure(new GenericHTServerException(new IllegalArgumentException("MobCom.getFileInfo() returned null file.")));
				}
			}
		} else {
			if (callback != null) {
				callback.onFailure(new HTServerException(mcErrorCode, mcErrorString, mcErrorTitle));
			}
		}
	}
	
	public static interface FileInfoCB {
		public void onSuccess(HTFile file);
		public void onFailure(HTServerException ex);
	}

}
