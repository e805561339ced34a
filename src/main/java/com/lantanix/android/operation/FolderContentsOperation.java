/*
 * Loads a folder's contents from the server, saves the resulting folder locally and reports it to
 * an optional callback. start checks the stored workspace id. When that id is -1 and the target is
 * not the root, it first runs a second instance of this operation for folder 0, and requests the
 * target folder, with this object as the handler, only after that succeeds. onMCFolderContentsCB
 * receives the replies; it stores the folder and reports success, or reports the server error.
 */
package com.lantanix.android.operation;

import com.lantanix.android.Common;
import com.lantanix.android.MobComHolder;
import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.model.HTFolder;
import com.lantanix.android.util.HTServerException;
import com.lantanix.android.util.Log;

public class FolderContentsOperation implements MobCom.MCFolderContentsCB {
	private static final String TAG = FolderContentsOperation.class.getSimpleName();
	private FetchCB fetchCB;
	private long folderId;
	
	public interface FetchCB {
		void onSuccess(HTFolder folder);
		void onFailure(HTServerException ex);
	}

	public FolderContentsOperation(long folderId, FetchCB fetchCB) {
		this.folderId = folderId;
		this.fetchCB = fetchCB;
	}

	public void start() {
        Log.i(TAG, "MobCom.getFolderContents(" + folderId + ")");
        final long workspaceId = Common.getWorkspaceId();
        // Without a known workspace, the root folder is loaded first
        if (workspaceId == -1 && folderId != 0) {
            FolderContentsOperation folderContentsOperation = new FolderContentsOperation(0, new FetchCB() {
                @Override
                public void onSuccess(HTFolder folder) {
                    MobCom comLib = MobComHolder.getMobComInst();
                    comLib.getFolderContents(folderId, FolderContentsOperation.this);
                }

                @Override
                public void onFailure(HTServerException ex) {
                    // A failed root fetch ends the chain here, so the target folder is never
                    // requested.
                    if (fetchCB != null) {
                        fetchCB.onFailure(ex);
                    }
                }
            });
            folderContentsOperation.start();
        } else {
            MobCom comLib = MobComHolder.getMobComInst();
            comLib.getFolderContents(this.folderId, this);
        }
	}


	@Override
	public void onMCFolderContentsCB(MobCom.Folder mobFolderContents, int mcErrorCode, String mcErrorString,
			String mcErrorTitle) {
		if (mcErrorCode != 0) {
			HTServerException ex = new HTServerException(mcErrorCode, mcErrorString, mcErrorTitle);
			
			if (fetchCB != null) {
				fetchCB.onFailure(ex);
			}
		} else {
            HTFolder folder = HTFolder.fromMobCom(mobFolderContents, true);

            Log.i(TAG, "created HTFolder parent:" + folder.getFolderId());
            folder.updateToDb();

            if (fetchCB != null) {
                fetchCB.onSuccess(folder);
            }
        }
	}

}
