/*
 * Moves files and folders into one target folder by sending one MobCom move request per item and
 * reporting a single outcome to MoveCB. The constructors reduce their input to two id arrays;
 * start then makes an EachMoveCompleteCB per request and keeps them all in moveCompleteCBs. Each
 * per-item callback writes the returned item to the local database and marks itself succeeded. The
 * shared failCalled and successCalled flags let the first error report onFailure once, and let
 * onSuccess fire once every request has succeeded with no error seen.
 */
package com.lantanix.android.operation;

import com.lantanix.android.MobComHolder;
import com.lantanix.android.analytics.AnalyticsManager;
import com.lantanix.android.db.HTFileDBHelper;
import com.lantanix.android.db.HTFolderDBHelper;
import com.lantanix.android.db.HTItemDBHelper;
import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.model.HTFile;
import com.lantanix.android.model.HTFolder;
import com.lantanix.android.model.HTItem;
import com.lantanix.android.util.HTServerException;
import com.lantanix.android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MoveOperation 
{
   private static final String TAG = MoveOperation.class.getSimpleName();
   
   public interface MoveCB
   {
      public void onSuccess();
      public void onFailure(HTServerException exception);
   }
   
   private MoveCB moveCB;
   /**
    * Destination folder id, the same for every item in the batch.
    */
   private long newParentFolderId;
   /**
    * Filled by setItemsToMove or taken as-is from the id-array constructor; start loops over both,
    * so neither may be null.
    */
   private long[] foldersToMove, filesToMove;
   
   /**
    * One entry per request sent, rebuilt on each start; allSucceeded scans all of them.
    */
   private List<EachMoveCompleteCB> moveCompleteCBs;
   
   /**
    * Shared by every per-item callback, so the first error and the final success are each reported
    * only once for the whole move.
    */
   private boolean failCalled = false;
   private boolean successCalled = false;
   
   public MoveOperation(HTItem itemToMove, long newParentFolderId, MoveCB moveCB) 
   {
      List<HTFile> filesList = new LinkedList<HTFile>();
      List<HTFolder> foldersList = new LinkedList<HTFolder>();
      // A single item is wrapped in a one-element list so it goes through the same split as the
      // list constructor.
      List<HTItem> itemsToMove = new ArrayList<HTItem>(1);
      itemsToMove.add(itemToMove);
      separateFilesFromFolders(itemsToMove, filesList, foldersList);
      setItemsToMove(filesList, foldersList);
      this.newParentFolderId = newParentFolderId;
      this.moveCB = moveCB;
   }

   public MoveOperation(List<HTItem> itemsToMove, long newParentFolderId, MoveCB moveCB) 
   {
      Log.i(TAG, "itemsToMove:" + itemsToMove.size() + "; newParentFOlder:" + newParentFolderId);
      List<HTFile> filesList = new LinkedList<HTFile>();
      List<HTFolder> foldersList = new LinkedList<HTFolder>();
      separateFilesFromFolders(itemsToMove, filesList, foldersList);
      setItemsToMove(filesList, foldersList);
      this.newParentFolderId = newParentFolderId;
      this.moveCB = moveCB;
   }
   
   /**
    * The caller's arrays are stored as given, not copied.
    */
   public MoveOperation(long[] folderIds, long[] fileIds, long newParentFolderId, MoveCB moveCB)
   {
      this.foldersToMove = folderIds;
      this.filesToMove = fileIds;
      this.newParentFolderId = newParentFolderId;
      this.moveCB = moveCB;
   }

   /**
    * Items that are neither HTFile nor HTFolder are skipped, so they are not moved and do not
    * count toward success; input order is kept.
    */
   public static void separateFilesFromFolders(List<HTItem> itemsToMove, List<HTFile> filesList, List<HTFolder> foldersList) 
   {
      for (HTItem item : itemsToMove) 
      {
         if (item instanceof HTFile) 
         {
            filesList.add((HTFile) item);
         }
         else if (item instanceof HTFolder)
         {
            foldersList.add((HTFolder) item);
         }
      }
   }

   /**
    * Example: two files and one folder give filesToMove of length 2 and foldersToMove of length 1.
    */
   private void setItemsToMove(List<HTFile> filesList, List<HTFolder> foldersList) 
   {
      this.filesToMove = new long[filesList.size()];
      for (int i = 0; i < filesList.size(); i++) 
      {
         filesToMove[i] = filesList.get(i).getFileId();
      }
      this.foldersToMove = new long[foldersList.size()];
      for (int i = 0; i < foldersList.size(); i++) 
      {
         foldersToMove[i] = foldersList.get(i).getFolderId();
      }
   }

   public void start()
   {
      // Folders are requested before files, each with its own callback; if both arrays are empty
      // no request is sent and MoveCB is never called.
      moveCompleteCBs = new LinkedList<EachMoveCompleteCB>();
      
      for (Long eachFolderId : foldersToMove) 
      {
         EachMoveCompleteCB eachCB = new EachMoveCompleteCB();
         moveCompleteCBs.add(eachCB);
         MobCom comLib = MobComHolder.getMobComInst();
         comLib.moveFolder(eachFolderId, newParentFolderId, eachCB);
      }
      
      for (Long eachFileId : filesToMove) 
      {
         EachMoveCompleteCB eachCB = new EachMoveCompleteCB();
         moveCompleteCBs.add(eachCB);
         MobCom comLib = MobComHolder.getMobComInst();
         comLib.moveFile(eachFileId, newParentFolderId, eachCB);
      }
      AnalyticsManager.getInstance().trackEvent("move/selectfolder");
   }

   /**
    * Stops at the first callback not yet succeeded; with three requests of which two have answered
    * it returns false, and true only after the third.
    */
   protected boolean allSucceeded() 
   {
      boolean toReturn = true;
      for (EachMoveCompleteCB eachCB : moveCompleteCBs)
      {
         if (!eachCB.succeeded) 
         {
            toReturn = false;
            break;
         }
      }
      return toReturn;
   }

   /**
    * One instance per request; it reads and sets the enclosing operation's shared flags.
    */
   public class EachMoveCompleteCB implements MobCom.MCFolderContentsCB, MobCom.MCFileInfoCB 
   {
      public boolean succeeded = false;
      
      @Override
      public void onMCFolderContentsCB(MobCom.Folder folder, int errCode, String errMsg, String errorTitle) 
      {
         if (errCode != 0) 
         {
            HTServerException exception = new HTServerException(errCode, errMsg, errorTitle);
            // Only the first error anywhere is reported; later errors are dropped.
            if (!failCalled) 
            {
               failCalled = true;
               // Observers are told to refresh before onFailure because items that moved earlier
               // were already written to the database.
               HTItemDBHelper.notifyUpdates();
               if (moveCB != null) 
               {
                  moveCB.onFailure(exception);
               }
            }
         }
         else
         {
            HTFolder htFolder = HTFolder.fromMobCom(folder, true);
            Log.i(TAG, "Moved HTFolder: " + htFolder);
            HTFolderDBHelper.updateHTFolder(htFolder, false);
            succeeded = true;

            // Success needs no earlier failure and every request's callback succeeded;
            // successCalled stops a second report.
            if (!failCalled && allSucceeded())
            {
               if (!successCalled)
               {
                  successCalled = true;
                  HTItemDBHelper.notifyUpdates();
                  AnalyticsManager.getInstance().trackEvent("move/completed");
                  if (moveCB != null)
                  {
                     moveCB.onSuccess();
                  }
               }
            }
         }
      }
      
      @Override
      public void onMCFileInfoCB(MobCom.File file, int errCode, String errMsg, String errorTitle) 
      {
         if (errCode != 0) 
         {
            HTServerException exception = new HTServerException(errCode, errMsg, errorTitle);
            if (!failCalled) 
            {
               failCalled = true;
               HTItemDBHelper.notifyUpdates();
               if (moveCB != null) 
               {
                  moveCB.onFailure(exception);
               }
            }
         }
         else
         {
            HTFile htFile = HTFile.fromMobCom(file);
            Log.i(TAG, "Moved HTFile: " + htFile.getFileId());
            // The file is stored as the server returned it, with its new parent.
            HTFileDBHelper.updateHTFile(htFile);
            succeeded = true;
            if (!failCalled && allSucceeded())
            {
               if (!successCalled)
               {
                  successCalled = true;
                  HTItemDBHelper.notifyUpdates();
                  AnalyticsManager.getInstance().trackEvent("move/completed");
                  if (moveCB != null)
                  {
                     moveCB.onSuccess();
                  }
               }
            }
         }
      }
   }
}
