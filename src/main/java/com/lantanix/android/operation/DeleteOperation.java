/*
 * Deletes a mix of files and folders on the server and removes each from the local database as its
 * deletion is confirmed. The constructor sorts the items into folders and files and drops anything
 * that is neither. start sends one request per item, folders first, each with its own callback
 * object kept in a shared list. The callbacks share the failCalled and successCalled flags, so the
 * operation finishes once: on the first error, or when every callback has reported success.
 */
package com.lantanix.android.operation;

import com.lantanix.android.MobComHolder;
import com.lantanix.android.async.BaseAsyncOperation;
import com.lantanix.android.db.HTFileDBHelper;
import com.lantanix.android.db.HTFolderDBHelper;
import com.lantanix.android.db.HTItemDBHelper;
import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.model.HTFile;
import com.lantanix.android.model.HTFolder;
import com.lantanix.android.model.HTItem;
import com.lantanix.android.util.HTServerException;
import com.lantanix.android.util.Log;

import java.util.LinkedList;
import java.util.List;

public class DeleteOperation extends BaseAsyncOperation {
	private static final String TAG = DeleteOperation.class.getSimpleName();
	private List<HTFolder> foldersToDelete;
	private List< HTFile >filesToDelete;
	private List<EachDeletionCompleteCB> deletionCompleteCBs;
	
	/**
	 * Every inner callback reads and writes both flags; once either is set, no further finish call
	 * is made.
	 */
	private boolean failCalled = false;
	private boolean successCalled = false;
	
	public DeleteOperation(List<HTItem> htItems) {
		foldersToDelete = new LinkedList<HTFolder>();
		filesToDelete = new LinkedList<HTFile>();
		
		for (HTItem eachItem : htItems) {
			if (eachItem instanceof HTFile) {
				filesToDelete.add((HTFile)eachItem);
			} else if (eachItem instanceof HTFolder) {
				foldersToDelete.add((HTFolder)eachItem);
			}
		}
	}
	
	public void start() {
		// The list is rebuilt on each start, and each callback is added before its request is sent
		// so that allSucceeded counts it.
		deletionCompleteCBs = new LinkedList<DeleteOperation.EachDeletionCompleteCB>();
		
		for (HTFolder eachFolder : foldersToDelete) {
			EachDeletionCompleteCB eachDeletionCompleteCB = new EachDeletionCompleteCB(eachFolder);
			deletionCompleteCBs.add(eachDeletionCompleteCB);
			MobCom comLib = MobComHolder.getMobComInst();
			comLib.deleteFolder(eachFolder.getFolderId(), eachDeletionCompleteCB);
		}
		
		for (HTFile eachFile : filesToDelete) {
			EachDeletionCompleteCB eachDeletionCompleteCB = new EachDeletionCompleteCB(eachFile);
			deletionCompleteCBs.add(eachDeletionCompleteCB);
			MobCom comLib = MobComHolder.getMobComInst();
			comLib.deleteFile(eachFile.getFileId(), eachDeletionCompleteCB);
		}
	}
	
	/**
	 * Returns true only when every registered callback has seen a success. With no items the list
	 * is empty and the result is true, but start then sends nothing and no callback runs.
	 */
	protected boolean allSucceeded() {
		for (EachDeletionCompleteCB eachCB : deletionCompleteCBs) {
			if (eachCB.succeeded == false) {
				return false;
			}
		}
		
		return true;
	}
	
	private class EachDeletionCompleteCB implements MobCom.MCSimpleCompleteCB {
		private HTFile file;
		private HTFolder folder;
		public boolean succeeded = false;
		
		public EachDeletionCompleteCB(HTFile file) {
			this.file = file;
		}
		
		public EachDeletionCompleteCB(HTFolder folder) {
			this.folder = folder;
		}
		
		@Override
		public void onCompleteCB(int mcErrorCode, String mcErrorString,
				String mcErrorTitle) {
			if (mcErrorCode != 0) {
				HTServerException ex = new HTServerException(mcErrorCode, mcErrorString, mcErrorTitle);
				
				// Only the first error finishes the operation. Later errors are ignored, and later
				// successes still delete their local rows but cannot finish because failCalled is
				// set.
				if (failCalled == false) {
					failCalled = true;
					
					HTItemDBHelper.notifyUpdates();
					finish(ex);
				}
			} else {
				if (file != null) {
					Log.i(TAG, "deleted HTFile: " + file.getFileId());
					HTFileDBHelper.deleteHTFile(file.getFileId());
				} else if (folder != null) {
					Log.i(TAG, "deleted HTFolder: " + folder.getFolderId());
					HTFolderDBHelper.deleteHTFolder(folder.getFolderId());
				}
				this.succeeded = true;
				if (failCalled == false &&
					allSucceeded() &&
					successCalled == false) {
					successCalled = true;
					HTItemDBHelper.notifyUpdates();
					finish();
				}
			}
		}
	}

}
