/*
 * Renames one folder or file on the server and mirrors the result into the local database,
 * reporting completion through BaseAsyncOperation's finish. start picks renameFolder or renameFile
 * by renameType and passes itself as the callback. The matching callback either finishes with an
 * HTServerException, or converts the returned item, writes it to the database and finishes without
 * an error.
 */
package com.lantanix.android.operation;

import com.lantanix.android.MobComHolder;
import com.lantanix.android.async.BaseAsyncOperation;
import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.model.HTFile;
import com.lantanix.android.model.HTFolder;
import com.lantanix.android.util.HTServerException;
import com.lantanix.android.util.Log;

public class RenameOperation extends BaseAsyncOperation implements MobCom.MCFolderContentsCB, MobCom.MCFileInfoCB {

   private static final String TAG = RenameOperation.class.getSimpleName();

   public enum RenameType {
      FOLDER,
      FILE
   }

   private long itemID;
   private String name;
   /**
    * Final; decides which MobCom call start makes and so which callback is expected.
    */
   private final RenameType renameType;

   public RenameOperation(long itemID, RenameType renameType, String name) {
      this.itemID = itemID;
      this.renameType = renameType;
      this.name = name;
   }

   public void start() {
      // A null renameType throws NullPointerException at the switch.
      switch (renameType) {
         case FOLDER:
            Log.i(TAG, "Rename folder: " + itemID + " name: " + name);
            MobComHolder.getMobComInst().renameFolder(itemID, name, this);
            break;
         case FILE:
            Log.i(TAG, "Rename file: " + itemID + " name: " + name);
            MobComHolder.getMobComInst().renameFile(itemID, name, this);
            break;
      }
   }

   @Override
   public void onMCFolderContentsCB(MobCom.Folder folder, int errCode, String errMsg, String errorTitle) {
      if (errCode != 0) {
         HTServerException exception = new HTServerException(errCode, errMsg, errorTitle);
         // Errors end the operation without touching the database.
         finish(exception);
      } else {
         // The requested name is written into the returned folder before conversion, so the stored
         // folder carries the new name whatever name the response holds.
         folder.name = name;
         HTFolder item = HTFolder.fromMobCom(folder, true);
         // The stored revision is bumped by one locally, for example 4 becomes 5; the file path
         // does not do this.
         item.setCurrentRevision(item.getCurrentRevision() + 1);
         Log.i(TAG, "renamed HTFolder: " + item.getFolderId());
         item.updateToDb();
         finish();
      }
   }

   @Override
   public void onMCFileInfoCB(MobCom.File file, int errCode, String errMsg, String errorTitle) {
      if (errCode != 0) {
         HTServerException exception = new HTServerException(errCode, errMsg, errorTitle);
         finish(exception);
      } else {
         // The file is stored as returned, with no name override.
         HTFile item = HTFile.fromMobCom(file);
         Log.i(TAG, "renamed HTFile: " + item.getFileId());
         item.updateToDb();
         finish();
      }
   }


}
