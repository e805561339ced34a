/*
 * Creates a folder on the server under a given parent and mirrors it into the local database.
 * start sends the request with this object as the reply handler. A failed reply finishes the
 * operation with the server error. A successful one builds the local folder, takes permissions
 * from the locally stored parent if there is one, marks it shareable, saves it and records it for
 * getCreatedFolder before finishing.
 */
package com.lantanix.android.operation;

import com.lantanix.android.MobComHolder;
import com.lantanix.android.async.BaseAsyncOperation;
import com.lantanix.android.db.HTFolderDBHelper;
import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.model.HTFolder;
import com.lantanix.android.util.HTServerException;
import com.lantanix.android.util.Log;

public class CreateFolderOperation extends BaseAsyncOperation implements MobCom.MCFolderContentsCB {
	private static final String TAG = CreateFolderOperation.class.getSimpleName();
	private long folderID;
	private String name;

    private HTFolder createdFolder;
	
	public CreateFolderOperation(long folderID, String name) {
		this.folderID = folderID;
		this.name = name;		
	}
	
	public void start() {
        Log.i(TAG, "CreateFolder parent: " + folderID + " name: " + name);
        MobCom comLib = MobComHolder.getMobComInst();
        comLib.createFolder(folderID, name, this);
	}

	@Override
	public void onMCFolderContentsCB(MobCom.Folder folder,
			int mcErrorCode, String mcErrorString, String mcErrorTitle) {
		if (mcErrorCode != 0) {
			HTServerException ex = new HTServerException(mcErrorCode, mcErrorString, mcErrorTitle);
			
			finish(ex);

		} else {
			HTFolder newFolder = HTFolder.fromMobCom(folder, true);
			
			HTFolder parentFolder = HTFolderDBHelper.getHTFolder(newFolder.getParentFolderId(),false);
			
			if (parentFolder != null) {
				newFolder.setPermissions(parentFolder.getPermissions());
			}
			
			// This runs after the parent's permissions are copied, so sharing is allowed on the
			// new folder even when the parent's permissions did not allow it.
			newFolder.getPermissions().canShare = true;
			
			Log.i(TAG, "created HTFolder: " + newFolder.getFolderId());
			newFolder.updateToDb();

            // Set before finish so code reacting to completion can read the folder; it stays null
            // after a failure.
            createdFolder = newFolder;
			
			finish();
		}
		
	}

    public HTFolder getCreatedFolder() {
        return createdFolder;
    }
}
