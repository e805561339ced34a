/*
 * Holds the state of a move of files and folders so it survives recreation through Bundle save and
 * restore. Callers pass the selected items to setItemsToMove, then either set a destination and
 * call startOperation or launch the move picker, whose result picks the destination and starts the
 * move. MoveOperation reports back to this object, which wraps each outcome as an event for the
 * inherited submitEventToDeliver to pass to an IMoveOperationCallback.
 */
package com.lantanix.android.ui.folders;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lantanix.android.R;
import com.lantanix.android.model.HTFile;
import com.lantanix.android.model.HTFolder;
import com.lantanix.android.model.HTItem;
import com.lantanix.android.operation.MoveOperation;
import com.lantanix.android.ui.folders.picker.MovePickerActivity;
import com.lantanix.android.util.HTServerException;
import com.lantanix.android.util.Log;
import com.lantanix.android.util.RetainedData;
import com.lantanix.android.util.RetainedDataWithCallback;

import java.util.LinkedList;
import java.util.List;

public class MoveOperationRetainedData extends RetainedDataWithCallback<MoveOperationRetainedData.IMoveOperationCallback>
        implements MoveOperation.MoveCB {

    public static final String TAG = MoveOperationRetainedData.class.getSimpleName();

    public interface IMoveOperationCallback {
        /**
         * Receives the destination folder id and a pluralised success message.
         */
        void onSuccess(long dest, String movedSuccessfullyMsg);

        void onFailure(HTServerException error);
    }

    /**
     * Request code for launching the move picker.
     */
    public static final int REQUEST_CODE_MOVE_TO_PICKED_FOLDER = 8;

    // Key to retained data moving files
    private static final String KEY_FILES_TO_MOVE = "files_to_move";

    // Key to retained data moving folders
    private static final String KEY_FOLDERS_TO_MOVE = "folders_to_move";

    // Key to retained data are we moving shared folder
    private static final String KEY_MOVING_SHARED_FOLDER = "is_moving_shared_folder";

    // Key to retained data destination folder id
    private static final String KEY_DESTINATION_FOLDER_ID = "destination_folder_id";

    // Key to retained data destination folder parent id
    private static final String KEY_DESTINATION_FOLDER_PARENT_ID = "destination_folder_parent_id";

    /**
     * File ids to move; null until setItemsToMove runs or a saved state restores them.
     */
    private long[] filesToMove;

    private long[] foldersToMove;

    /**
     * Boolean field shows if there is any shared folder moving.
     */
    private boolean isAnySharedFolderMoving;

    /**
     * Object for moving files/folders to destination folder on server. This is
     * the operation that true moving is happening
     */
    private MoveOperation moveOperation;

    /**
     * Destination folder id; stays 0 if never set, and the picker path uses -1 for nothing picked.
     */
    private long destFolderId;

    /**
     * The parent folder of the items being moved, which is used in launching
     * move picker
     */
    private long destFolderParentId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restoreInstanceState(savedInstanceState);
    }

    private void restoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            filesToMove = savedInstanceState.getLongArray(KEY_FILES_TO_MOVE);
            foldersToMove = savedInstanceState.getLongArray(KEY_FOLDERS_TO_MOVE);
            isAnySharedFolderMoving = savedInstanceState.getBoolean(KEY_MOVING_SHARED_FOLDER);
            destFolderId = savedInstanceState.getLong(KEY_DESTINATION_FOLDER_ID);
            destFolderParentId = savedInstanceState.getLong(KEY_DESTINATION_FOLDER_PARENT_ID);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Arrays are only saved when set; getLongArray returns null for a missing key, so restore
        // yields null again.
        if (filesToMove != null) {
            outState.putLongArray(KEY_FILES_TO_MOVE, filesToMove);
        }
        if (foldersToMove != null) {
            outState.putLongArray(KEY_FOLDERS_TO_MOVE, foldersToMove);
            // The shared flag is saved only with folders; without them getBoolean restores false.
            outState.putBoolean(KEY_MOVING_SHARED_FOLDER, isAnySharedFolderMoving);
        }
        outState.putLong(KEY_DESTINATION_FOLDER_ID, destFolderId);
        outState.putLong(KEY_DESTINATION_FOLDER_PARENT_ID, destFolderParentId);
    }

    public void setItemsToMove(List<HTItem> itemsToMove) {
        Log.i(TAG, "itemsToMoveCount set: " + itemsToMove.size());
        // The list must be non-empty, since get(0) throws otherwise; the first item's parent
        // becomes the picker's starting folder.
        this.destFolderParentId = itemsToMove.get(0).getParentFolderId();
        List<HTFile> _filesToMove = new LinkedList<HTFile>();
        List<HTFolder> _foldersToMove = new LinkedList<HTFolder>();
        MoveOperation.separateFilesFromFolders(itemsToMove, _filesToMove, _foldersToMove);
        setItemsToMove(_filesToMove, _foldersToMove);
    }

    private void setItemsToMove(List<HTFile> filesToMove, List<HTFolder> foldersToMove) {
        this.filesToMove = new long[filesToMove.size()];
        for (int i = 0; i < filesToMove.size(); i++) {
            this.filesToMove[i] = filesToMove.get(i).getFileId();
        }

        this.foldersToMove = new long[foldersToMove.size()];
        for (int i = 0; i < foldersToMove.size(); i++) {
            HTFolder currentFolder = foldersToMove.get(i);
            // The flag is only ever set here, never cleared, so one OWNED_SHARED or
            // SHARED_BY_OTHER_OWNER folder marks the whole move.
            if ((currentFolder.getShareType() == HTFolder.ShareType.SHARED_BY_OTHER_OWNER)
                    || (currentFolder.getShareType() == HTFolder.ShareType.OWNED_SHARED)) {
                isAnySharedFolderMoving = true;
            }

            this.foldersToMove[i] = currentFolder.getFolderId();
        }

    }

    public void setDestFolderId(long destFolderId) {
        Log.i(TAG, "destFolderId set: " + destFolderId);
        this.destFolderId = destFolderId;
    }

    public void startOperation() {
        // Both arrays must be non-null here, as their lengths are read; setItemsToMove or a
        // restore provides them.
        Log.i(TAG, String.format("starting move operation: filesCount=%d foldersCount=%d dest=%d", filesToMove.length,
                foldersToMove.length, destFolderId));
        moveOperation = new MoveOperation(foldersToMove, filesToMove, destFolderId, this);
        moveOperation.start();
    }

    @Override
    public void onSuccess() {
        submitEventToDeliver(new Event() {
            @Override
            public void deliverEvent(IMoveOperationCallback callback) {
                // The message is built when the event is delivered, from the arrays held then.
                callback.onSuccess(destFolderId, getMovedSuccessfullyString());
            }
        });
    }

    @Override
    public void onFailure(final HTServerException ex) {
        submitEventToDeliver(new Event() {
            @Override
            public void deliverEvent(IMoveOperationCallback callback) {
                callback.onFailure(ex);
            }
        });
    }

    private String getMovedSuccessfullyString() {
        String movedSuccessfullyMsg;
        // Files take precedence: 2 files and 3 folders give the file plural with quantity 2; the
        // folder plural is used only when no files move.
        if (filesToMove != null && filesToMove.length > 0) {
            movedSuccessfullyMsg = getResources().getQuantityString(R.plurals.moved_file_successfully,
                    filesToMove.length);
        } else {
            movedSuccessfullyMsg = getResources().getQuantityString(R.plurals.moved_folders_successfully,
                    foldersToMove.length);
        }

        return movedSuccessfullyMsg;
    }

    public void launchMoveFilesPicker() {
        // The picker gets the parent folder, both id arrays and the shared flag; its result
        // returns through onActivityResult with this request code.
        Intent launchIntent = MovePickerActivity.getLaunchIntent(destFolderParentId, foldersToMove, filesToMove,
                isAnySharedFolderMoving);
        startActivityForResult(launchIntent, REQUEST_CODE_MOVE_TO_PICKED_FOLDER);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "activity result returned!");
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_MOVE_TO_PICKED_FOLDER:
                handleMoveToPickedFolder(resultCode, data);
                break;
            default:
                break;
        }
    }

    /**
     * Retrieves the resultant id of picked folder passed from move picker, set
     * it as destination and run move operation
     */
    private void handleMoveToPickedFolder(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // The extra defaults to -1 when absent, and that value skips the move below.
            destFolderId = data.getLongExtra("com.lantanix.android.ui.folders.picker.MovePickerActivity.PICKED_FOLDER",
                    -1);
            if (destFolderId != -1) {
                Log.i(TAG, "starting operation...");
                startOperation();
            }
        } else {
            // Any result other than RESULT_OK removes this retained object from the activity,
            // ending the move without running it.
            RetainedData.removeRetainedData(getActivity(), this);
        }
    }

}
