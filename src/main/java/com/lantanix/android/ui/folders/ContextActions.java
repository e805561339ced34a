package com.lantanix.android.ui.folders;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.lantanix.android.NetworkStateHolder;
import com.lantanix.android.R;
import com.lantanix.android.model.HTFile;
import com.lantanix.android.model.HTFolder;
import com.lantanix.android.model.HTItem;
import com.lantanix.android.ui.MenuMutator;
import com.lantanix.android.ui.PaywallErrorDialog;
import com.lantanix.android.ui.send.SendComposerActivity;
import com.lantanix.android.ui.share.ShareComposerActivity;
import com.lantanix.android.ui.upload.UploadActivity;
import com.lantanix.android.util.HTItemIcons;
import com.lantanix.android.util.HTServerException;
import com.lantanix.android.util.Log;
import com.lantanix.android.util.RetainedData;

import java.util.LinkedList;
import java.util.List;

/**
 * Static helpers that add mask bits to a MenuMutator from the folder and selection state, and
 * dispatch clicked action items. Every mask is a separate bit of MenuMutator's STATE_ values.
 */
public class ContextActions {

    private static final String TAG = ContextActions.class.getSimpleName();

    /**
     * Modifies the menu for a single folder with no selected children.
     * @param menuMutator The MenuMutator encapsulating the Menu for which the actions are being set
     * @param currentFolder The currently selected HTFolder for which we'll mutate the menu
     */
    public static void mutateForSingleFolderOptions(MenuMutator menuMutator, HTFolder currentFolder) {
        // A null selection takes the no-children path, so currentFolder itself is evaluated there.
        mutateForSelectedChildren(menuMutator, currentFolder, null);
    }

    /**
     * Modifies the menu for a single selected file.
     * @param menuMutator The MenuMutator encapsulating the Menu for which the actions are being set
     * @param fileSelected the selected HTFile for which we'll mutate the menu
     * @param parentFolder The parent folder that contains the selected HTFile
     */
    public static void mutateForSingleFileOptions(MenuMutator menuMutator, HTFile fileSelected, HTFolder parentFolder) {
        // Wrapping the file in a list reuses the multi-selection rules; with one file and no
        // folders this always adds mask 1.
        List<HTItem> singleItemList = new LinkedList<HTItem>();
        singleItemList.add(fileSelected);
        ContextActions.mutateForSelectedChildren(menuMutator, parentFolder, singleItemList);

        // clear the mask added for a single selected file
        menuMutator.removeMask(MenuMutator.STATE_SINGLE_FILE_SELECTED);
    }

     /**
     * Modifies the menu according to the current folder and its selected children.
     * @param menuMutator The MenuMutator encapsulating the Menu for which the actions are being set
     * @param currentFolder The currently selected HTFolder for which we'll mutate the menu
     * @param selectedChildren The HTItems that are the children of currentFolder. These can be of type HTFile or HTFolder.
     */
    public static void mutateForSelectedChildren(MenuMutator menuMutator, HTFolder currentFolder, List<HTItem> selectedChildren) {

        // if no children are selected or the current folder is the one that's selected
        if (selectedChildren == null || selectedChildren.isEmpty()) {

            // Both null and empty selections land here, and currentFolder must be non-null because
            // mutate reads its permissions.
            mutate(menuMutator, currentFolder, false);
            menuMutator.addMask(MenuMutator.STATE_OPTIONS_MENU_FOLDER);
        }
        else {

            // count the number of child files and folders that were selected
            int countFolders = 0;
            int countFiles = 0;
            // Items that are neither HTFile nor HTFolder are not counted, so a selection made only
            // of them gets STATE_MULTIPLE_FILES_SELECTED from the zero-folder branch below.
            for (HTItem item : selectedChildren) {
                if (item instanceof HTFile) {
                    ++ countFiles;
                } else if (item instanceof HTFolder) {
                    ++ countFolders;

                    // modify the menu according to the state of the selected folder
                    mutate(menuMutator, (HTFolder) item, false);
                }
            }

            // if one or more files are selected and the current folder is not root
            if (countFiles > 0 && (currentFolder.getFolderId() != 0)) {

                // mutate according to the state of the current folder as well
                mutate(menuMutator, currentFolder, true);
            }

            // masks depending on how many files and folders are selected
            if (countFolders == 0) {
                // Example: two files and no folders give STATE_MULTIPLE_FILES_SELECTED; one folder
                // plus one file give STATE_FILE_AND_FOLDER_SELECTED.
                if (countFiles == 1) {
                    menuMutator.addMask(MenuMutator.STATE_SINGLE_FILE_SELECTED);
                } else { // number of selected files > 1
                    menuMutator.addMask(MenuMutator.STATE_MULTIPLE_FILES_SELECTED);
                }
            }
            else { // one or more folders are selected
                if (countFiles == 0) {
                    if (countFolders == 1) {
                        menuMutator.addMask(MenuMutator.STATE_SINGLE_FOLDER_SELECTED);
                    }
                    else { // number of selected folders > 1
                        menuMutator.addMask(MenuMutator.STATE_MULTIPLE_FOLDERS_SELECTED);
                    }
                }
                else { // files and folders are selected together
                    menuMutator.addMask(MenuMutator.STATE_FILE_AND_FOLDER_SELECTED);
                }

            }
        }

        // restrict actions if there is no connection
        if (!NetworkStateHolder.hasNetworkConnection()) {
            // Runs after either branch, so the offline mask is added for empty and non-empty
            // selections alike.
            menuMutator.addMask(MenuMutator.STATE_NO_NET_CONNECTION);
        }
    }

    /**
     *  This method uses the permissions on the selected HTFolder to mask specific actions in the ContextAction menu.
     * @param menuMutator The MenuMutator encapsulating the Menu for which the actions are being set
     * @param selectedFolder The selected HTFolder for which we'll mutate the menu
     * @param mutatingForChild Indicate whether the actions are to be applied on the parent of the items the user selected.
     */
    private static void mutate(MenuMutator menuMutator, HTFolder selectedFolder, boolean mutatingForChild) {
        // Adds masks for one folder. mutatingForChild is true when the folder is the parent of
        // selected files rather than a selected item itself.
        HTFolder.Permissions perms = selectedFolder.getPermissions();
        // Without permissions, the write, delete, rename and share masks that the else branch
        // adds one by one are all added.
        if (perms == null) {
            // no permissions set: mask every permission-dependent action
            menuMutator.addMask(MenuMutator.STATE_NOT_WRITABLE | MenuMutator.STATE_NOT_DELETABLE
                    | MenuMutator.STATE_NOT_RENAMEABLE | MenuMutator.STATE_NOT_SHAREABLE);
        }
        else {
            Log.i(TAG, "folder selected: name=" + selectedFolder.getName() + "; permissions=" + selectedFolder.getPermissions().toString());

            if (!perms.canWrite) {
                menuMutator.addMask(MenuMutator.STATE_NOT_WRITABLE);
            }

            // Without delete permission, the delete mask is skipped only for a folder evaluated as
            // itself whose parent id is 0.
            if (!perms.canDelete && (mutatingForChild || selectedFolder.getParentFolderId() != 0)) {
                menuMutator.addMask(MenuMutator.STATE_NOT_DELETABLE);
            }

            // Never added when evaluating a parent of selected files.
            if (selectedFolder.getParentFolderId() == 0
                    && selectedFolder.getShareType() == HTFolder.ShareType.SHARED_BY_OTHER_OWNER
                    && !mutatingForChild) {
                // folder in the root directory shared by another owner
                menuMutator.addMask(MenuMutator.STATE_ROOT_FOLDER_NONOWNED);
            }

            if (!perms.canRename) {
                menuMutator.addMask(MenuMutator.STATE_NOT_RENAMEABLE);
            }

            // When the paywall is the reason sharing is refused, share stays available so
            // handleShareAction can show the paywall dialog.
            if (!perms.canShare && !perms.cantShareCauseIsPaywall()) {
                menuMutator.addMask(MenuMutator.STATE_NOT_SHAREABLE);
            }
        }

        // folder has no children
        if (selectedFolder.getChildren() == null || selectedFolder.getChildren().isEmpty()) {
            // A null child list counts as empty here, while isFolderAParent treats an empty but
            // non-null list as a parent.
            menuMutator.addMask(MenuMutator.STATE_EMPTY);
        }

        // folder is the root directory
        if (selectedFolder.getFolderId() == 0) {
            // Added for folder id 0 whatever its permissions.
            menuMutator.addMask(MenuMutator.STATE_ROOT_FOLDER);
        }
    }

    private static void mutate(MenuMutator menuMutator, HTFile selectedChild) {
        // no file-specific restrictions
    }

    public static void disableAllActions(MenuMutator menuMutator) {
        // Added on top of any existing masks; nothing in this class removes it except
        // enableAllActions.
        menuMutator.addMask(MenuMutator.STATE_FORCE_DISABLE_ACTIONS);
    }

    /**
     * Clears all masks
     */
    public static void enableAllActions(MenuMutator menuMutator) {
        // Resets the whole mask instead of removing single bits, so masks from every earlier call
        // are cleared.
        menuMutator.setMask(0);
    }

    /**
     * Wraps the single item so the list version's get(0) lookups see it.
     */
    public static boolean handleActionItemClick(Activity activity, MenuItem item, HTItem itemToAct) {
        List<HTItem> itemsToAct = new LinkedList<HTItem>();
        itemsToAct.add(itemToAct);
        return handleActionItemClick(activity, item, itemsToAct);
    }

    /**
     * This method handles the proper action when any ActionMode item is selected.
     *
     * @param item       the selected ActionMode item
     * @param itemsToAct The HTItems on which to act with this ContextMenuItem
     */
    public static boolean handleActionItemClick(Activity activity, MenuItem item, List<HTItem> itemsToAct) {
        HTFile eSelectedFile = null;
        HTFile cSelectedFile = null;
        HTItem itemToRename = null;
        HTFile fileToRename = null;
        HTFolder folderToRename = null;
        HTFolder nfFolder = null;

        switch (item.getItemId()) {
            case R.id.send:
                handleSendAction(activity, itemsToAct);
                break;

            case R.id.email_link: {
                eSelectedFile = (HTFile) itemsToAct.get(0);
                GenerateLinkDialog dialog = GenerateLinkDialog.createEmailLinkDialog(eSelectedFile.getFileId(), eSelectedFile.getName());
                dialog.show(activity.getFragmentManager(), item.getTitle().toString());
                break;
            }

            case R.id.copy_link: {
                cSelectedFile = (HTFile) itemsToAct.get(0);
                GenerateLinkDialog dialog = GenerateLinkDialog.createCopyLinkDialog(cSelectedFile.getFileId());
                dialog.show(activity.getFragmentManager(), item.getTitle().toString());
                break;
            }

            case R.id.move:
                MoveOperationRetainedData moveOperationRetainedData = new MoveOperationRetainedData();
                moveOperationRetainedData.setItemsToMove(itemsToAct);
                RetainedData.setRetainedData(activity, moveOperationRetainedData, MoveOperationRetainedData.TAG);
                // Runs pending fragment transactions now, so whatever setRetainedData committed is
                // in place before the picker is launched.
                activity.getFragmentManager().executePendingTransactions();
                moveOperationRetainedData.launchMoveFilesPicker();
                break;

            case R.id.rename:
                itemToRename = itemsToAct.get(0);

                // An item that is neither a folder nor a file opens no dialog.
                if (itemToRename instanceof HTFolder) {
                    folderToRename = (HTFolder) itemToRename;
                    // isFolderAParent is true for any loaded child list, even an empty one.
                    NewOrRenameItemDialog dialog = NewOrRenameItemDialog.createRenameFolderDialog(
                            folderToRename.getFolderId(),
                            folderToRename.getName(),
                            isFolderAParent(folderToRename));
                    dialog.show(activity.getFragmentManager(), item.getTitle().toString());
                } else if (itemToRename instanceof HTFile) {
                    fileToRename = (HTFile) itemToRename;
                    NewOrRenameItemDialog dialog = NewOrRenameItemDialog.createRenameFileDialog(
                            fileToRename.getFileId(),
                            fileToRename.getName(),
                            fileToRename.getExtension(),
                            HTItemIcons.getIconResource(fileToRename));
                    dialog.show(activity.getFragmentManager(), item.getTitle().toString());
                }
                break;

            case R.id.delete: {
                DeleteItemsDialog dialog = DeleteItemsDialog.createDeleteItemsDialog(itemsToAct);
                dialog.show(activity.getFragmentManager(), item.getTitle().toString());
                break;
            }

            case R.id.new_folder: {
                nfFolder = (HTFolder) itemsToAct.get(0);
                NewOrRenameItemDialog dialog = NewOrRenameItemDialog.createNewFolderDialog(nfFolder.getFolderId());
                dialog.show(activity.getFragmentManager(), item.getTitle().toString());
                break;
            }

            case R.id.upload:
                handleUploadAction(activity, itemsToAct);
                break;

            case R.id.sort:
                View anchorView = activity.findViewById(R.id.sort);
                SortByPopupMenu.create(activity, anchorView).show();
                break;

            case R.id.share:
                handleShareAction(activity, itemsToAct);
                break;

            default:
                Toast.makeText(activity, item.getTitle(), Toast.LENGTH_SHORT).show();
                break;
        }
        return true;
    }

    private static boolean isFolderAParent(HTFolder htFolder) {
        return htFolder.getChildren() != null;
    }

    /**
     * Every item must be an HTFile; the default message uses the first item's name and the number
     * of items.
     */
    private static void handleSendAction(Activity activity, List<HTItem> fileIDs) {
        // retrieves fileIDs from selected files
        Long[] selectedFileIDs = retrieveFileIdsFromContext(fileIDs);

        SendComposerActivity.SendMode sendMode = SendComposerActivity.SendMode.FromWorkspace;
        SendComposerActivity.Builder sendBuilder = new SendComposerActivity.Builder(activity);
        sendBuilder.addFiles(selectedFileIDs);
        sendBuilder.setSendMode(sendMode);
        sendBuilder.setMessage(SendComposerActivity.Builder.createDefaultMessage(sendMode, fileIDs.get(0).getName(), fileIDs.size()));

        sendBuilder.startActivity();
    }

    private static void handleUploadAction(Activity activity, List<HTItem> items) {
        // Stays EMPTY_FOLDER for an empty list or when the first item is not a folder.
        long folderID = UploadActivity.EMPTY_FOLDER;
        if (items.size() > 0) {
            if (items.get(0) instanceof HTFolder) {
                folderID = ((HTFolder) items.get(0)).getFolderId();
            }
        }
        Intent uploadIntent = UploadActivity.getLaunchIntent(folderID);
        activity.startActivity(uploadIntent);
    }

    private static void handleShareAction(Activity activity, List<HTItem> items) {
        // Expects the first item to be a folder whose permissions are set. Without share
        // permission this reports the paywall error instead of opening the composer; mutate leaves
        // share enabled for exactly that case.
        HTFolder folderToShare = (HTFolder) items.get(0);
        if (!folderToShare.getPermissions().canShare) {
            PaywallErrorDialog.createErrorDialog(new HTServerException(16180, "")).showInForeground();
        } else {
            Intent i = ShareComposerActivity.getLaunchIntent(folderToShare.getFolderId(), folderToShare.getName(),
                    folderToShare.getShareType() == HTFolder.ShareType.OWNED_SHARED);
            activity.startActivity(i);
        }
    }

    /**
     * Every item must be an HTFile; ids keep the order of the input list.
     */
    private static Long[] retrieveFileIdsFromContext(List<HTItem> items) {
        HTFile file;
        Long[] fileIds = new Long[items.size()];
        for (int i = 0; i < items.size(); i++) {
            file = (HTFile) items.get(i);
            fileIds[i] = file.getFileId();
        }

        return fileIds;
    }

}
