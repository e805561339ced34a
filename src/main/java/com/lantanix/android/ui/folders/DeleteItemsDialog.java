/*
 * Confirmation dialog for deleting a mix of files and folders. The items are turned into two
 * arrays of ids in the fragment arguments. In onSetupDialog they are rebuilt as id-only HTFile and
 * HTFolder objects, and pressing the positive button hands them to a DeleteOperation registered
 * with AsyncOperationsManager. The operation id is kept in the saved state, so a recreated dialog
 * can find the running operation and keep its buttons disabled with progress shown. The one
 * callback is detached in onPause and reattached in onResume; when it fires it dismisses the
 * dialog and shows an alert on failure.
 */
package com.lantanix.android.ui.folders;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;

import com.lantanix.android.R;
import com.lantanix.android.async.AsyncOperationsManager;
import com.lantanix.android.async.IAsyncOperation;
import com.lantanix.android.async.IAsyncOperationCallback;
import com.lantanix.android.model.HTFile;
import com.lantanix.android.model.HTFolder;
import com.lantanix.android.model.HTItem;
import com.lantanix.android.operation.DeleteOperation;
import com.lantanix.android.ui.HTDialogFragment;
import com.lantanix.android.util.HTServerException;
import com.lantanix.android.util.Util;

import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class DeleteItemsDialog extends HTDialogFragment implements DialogInterface.OnClickListener {

    public static final String TAG = DeleteItemsDialog.class.getSimpleName();

    private static final String ARG_FILEIDS = "fileids";
    private static final String ARG_FOLDERIDS = "folderids";
    /**
     * Bundle key for operationId in the saved instance state, not in the arguments.
     */
    private static final String OPERATION_ID = "operation_id";

    /**
     * Stays 0 until restoreOperationId or startDeleteOperation sets it, so the lookup in
     * onSetupDialog and the setCallback calls in onPause and onResume use 0 before any delete has
     * started.
     */
    private int operationId;
    /**
     * Rebuilt from the arguments on each setup, so it carries only ids: no names, permissions or
     * children.
     */
    private List<HTItem> itemsToDelete;

    /**
     * This callback can be unregistered in onPause and registered in onResume to prevent the activity from leaking
     */
    private final IAsyncOperationCallback callback = new IAsyncOperationCallback() {
        @Override
        public void onOperationFinish(IAsyncOperation operation) {
            dismiss();
            // The failure exception is cast to HTServerException, so a failed DeleteOperation is
            // expected to report that type.
            if (!operation.isSuccess()) {
                // there was an error, so show an error dialog
                Util.showSimpleAlertDialogFragment((HTServerException)operation.getException());
            }
        }
    };

    /**
     * Creates the instance of a DeleteItemsDialog
     * @param itemsToDelete The HTItems that the user wishes to delete
     */
    public static DeleteItemsDialog createDeleteItemsDialog(List<HTItem> itemsToDelete) {
        DeleteItemsDialog folderDialog = new DeleteItemsDialog();
        Bundle arguments = htItemsToArguments(itemsToDelete);
        folderDialog.setArguments(arguments);
        return folderDialog;
    }

    @Override
    public void onSetupDialog(Dialog dialog, Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        itemsToDelete = argumentsToHTItems(arguments);

        // An empty list also leaves this true and selects the folder strings. One folder plus one
        // file selects the file strings.
        boolean allFolders = true;
        for (HTItem eachItem : itemsToDelete) {
            if (eachItem instanceof HTFile) {
                allFolders = false;
            }
        }

        // getQuantityString picks the plural form from the item count, so three items get the
        // plural title and one item the singular.
        if (allFolders) {
            setTitle(getResources().getQuantityString(R.plurals.action_delete_folder_title_plural, itemsToDelete.size()));
        } else {
            setTitle(getResources().getQuantityString(R.plurals.action_delete_file_title_plural, itemsToDelete.size()));
        }

        setButton(DialogInterface.BUTTON_POSITIVE, R.string.action_delete, R.color.text_warning, R.drawable.icon_trash_large_red, this);
        setButton(DialogInterface.BUTTON_NEGATIVE, R.string.cancel, this);
        disableButtonWhenOffline(DialogInterface.BUTTON_POSITIVE);
        TextView messageView = (TextView) dialog.getLayoutInflater().inflate(R.layout.dialog_generic_message, null);

        if (allFolders) {
            messageView.setText(getResources().getQuantityString(R.plurals.action_delete_folder_message_plural, itemsToDelete.size()));
        } else {
            messageView.setText(getResources().getQuantityString(R.plurals.action_delete_file_message_plural, itemsToDelete.size()));
        }

        setView(messageView);

        // Restoring before the lookup lets a dialog recreated while a delete is running find that
        // operation. The buttons then stay disabled and the dialog stays non-cancelable instead of
        // allowing a second delete.
        restoreOperationId(savedInstanceState);
        IAsyncOperation operation = getOperationWithId(operationId);
        updateViewsAccordingToOperationState(operation);

    }

    @Override
    public void onSaveInstanceState(@NotNull Bundle outstate) {
        super.onSaveInstanceState(outstate);
        outstate.putInt(OPERATION_ID, operationId);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int whichButton) {
        switch (whichButton) {
            case DialogInterface.BUTTON_POSITIVE: {
                // The views are updated right after start, so both buttons disable and progress
                // shows at once.
                DeleteOperation deleteOperation = startDeleteOperation();
                updateViewsAccordingToOperationState(deleteOperation);
                break;
            }
            case DialogInterface.BUTTON_NEGATIVE:
                dismiss();
                break;
        }
    }

    @Override
    public void onPause() {
        AsyncOperationsManager.getInstance().setCallback(operationId, null);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        AsyncOperationsManager.getInstance().setCallback(operationId, callback);
    }

    /**
     * Retrieve the operation with the specified id
     * @param operationId the operation id to search
     * @return IAsyncOperation instance with the specified id
     */
    protected IAsyncOperation getOperationWithId(int operationId) {
        return AsyncOperationsManager.getInstance().getOperation(operationId);
    }

    /**
     * Restore the operationId variable with the value taken from the Bundle
     */
    protected void restoreOperationId(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            operationId = savedInstanceState.getInt(OPERATION_ID);
        }
    }

    private void updateViewsAccordingToOperationState(IAsyncOperation operation) {
        // An operation counts as in progress only when the lookup found one and it is not
        // finished. A null or finished operation leaves the buttons enabled, progress hidden and
        // the dialog cancelable.
        boolean isOperationInProgress = operation != null && !operation.isFinished();
        enableButton(DialogInterface.BUTTON_POSITIVE, !isOperationInProgress);
        enableButton(DialogInterface.BUTTON_NEGATIVE, !isOperationInProgress);
        enableProgress(isOperationInProgress);
        setCancelable(!isOperationInProgress);
    }

    /**
     * Starts deleting the items given to this dialog
     */
    private DeleteOperation startDeleteOperation() {
        DeleteOperation operation = new DeleteOperation(itemsToDelete);
        // The callback is attached and the id stored before start(), so onPause, onResume and
        // onSaveInstanceState already refer to this operation while it runs.
        operation.setCallback(callback);
        operationId = AsyncOperationsManager.getInstance().addOperation(operation);
        operation.start();
        return operation;
    }

    private static Bundle htItemsToArguments(List<HTItem> items) {
        // Capacity 2 matches the two id arrays put below.
        Bundle arguments = new Bundle(2);
        HTFile eachFile;
        HTFolder eachFolder;

        List<HTFile> filesToDelete = new LinkedList<HTFile>();
        List<HTFolder> foldersToDelete = new LinkedList<HTFolder>();

        // Items that are neither HTFile nor HTFolder are dropped.
        for (HTItem eachItem : items) {
            if (eachItem instanceof HTFile) {
                eachFile = (HTFile) eachItem;
                filesToDelete.add(eachFile);
            }
            if (eachItem instanceof HTFolder) {
                eachFolder = (HTFolder) eachItem;
                foldersToDelete.add(eachFolder);
            }
        }

        // For example, [file 7, folder 3, file 9] gives fileids {7, 9} and folderids {3}.
        long[] folderIDs = new long[foldersToDelete.size()];
        long[] fileIDs = new long[filesToDelete.size()];

        for (int i = 0; i < filesToDelete.size(); i++) {
            fileIDs[i] = filesToDelete.get(i).getFileId();
        }

        for (int i = 0; i < foldersToDelete.size(); i++) {
            folderIDs[i] = foldersToDelete.get(i).getFolderId();
        }

        arguments.putLongArray(ARG_FILEIDS, fileIDs);
        arguments.putLongArray(ARG_FOLDERIDS, folderIDs);

        return arguments;
    }

    private static List<HTItem> argumentsToHTItems(Bundle arguments) {
        // htItemsToArguments always writes both keys, possibly as empty arrays, so both arrays are
        // non-null for arguments built by createDeleteItemsDialog.
        long[] folderIds = arguments.getLongArray(ARG_FOLDERIDS);
        long[] fileIds = arguments.getLongArray(ARG_FILEIDS);
        List<HTItem> items = new LinkedList<HTItem>();
        // Folders are added before files, so the original order is not kept: the example above
        // comes back as [folder 3, file 7, file 9].
        for (long folderId : folderIds) {
            items.add(new HTFolder(folderId));
        }

        for (long fileId : fileIds) {
            items.add(new HTFile(fileId));
        }

        return items;
    }


}
