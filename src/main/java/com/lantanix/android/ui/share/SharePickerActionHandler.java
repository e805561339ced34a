package com.lantanix.android.ui.share;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.lantanix.android.model.HTFile;
import com.lantanix.android.model.HTFolder;
import com.lantanix.android.model.HTItem;
import com.lantanix.android.ui.ItemsStatePersistListView;
import com.lantanix.android.ui.send.WorkspacePickerFragment;
import com.lantanix.android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Handles clicks in a workspace picker list and keeps the id of the chosen file or folder,
 * reporting the selection count to the ActionHandler after each click. Files are always selected
 * on click. Folders are selected when setFoldersSelectable(true) was called, and are otherwise
 * opened through the ActionHandler, with the current selection cleared first unless
 * saveStateOnFolderChanged is set. Selection replaces rather than accumulates, so the set holds at
 * most one id after any click. The multi-choice callbacks do nothing, and onCreateActionMode
 * returns false, which stops a contextual action mode from starting.
 */
public class SharePickerActionHandler implements AdapterView.OnItemClickListener, AbsListView.MultiChoiceModeListener
{
    /**
     * When true, clicks select folders; when false, clicks open folders and select files.
     */
    private boolean mSelectDirs = false;
    /**
     * Holds file ids or folder ids depending on mSelectDirs; seeded from the constructor and
     * emptied whenever a selection replaces it.
     */
    private Set<Long> selectedFolders;
    private final WorkspacePickerFragment.ActionHandler actionHandler;


    /**
     * When true, opening a folder keeps the current selection instead of clearing it.
     */
    private boolean saveStateOnFolderChanged;


    public void setFoldersSelectable(boolean selectable) {
        mSelectDirs = selectable;
    }

    public SharePickerActionHandler(@NotNull WorkspacePickerFragment.ActionHandler actionHandler, @NotNull ArrayList<Long> selectedFolders) {
        this.actionHandler = actionHandler;
        // Copied into a HashSet, so duplicate ids in the given list collapse into one entry.
        this.selectedFolders = new HashSet<Long>(selectedFolders);
    }

    public SharePickerActionHandler(@NotNull WorkspacePickerFragment.ActionHandler actionHandler) {
        this(actionHandler, new ArrayList<Long>());
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
        HTItem item = (HTItem)adapter.getItemAtPosition(pos);

        if(item instanceof HTFile) {
            toggleSelection((ItemsStatePersistListView) adapter, pos);
        } else if(item instanceof HTFolder) {
            if (mSelectDirs) {
                toggleSelection((ItemsStatePersistListView) adapter, pos);
            } else {
                if(!isSaveStateOnFolderChanged()) {
                    deselectAllFolders((ItemsStatePersistListView) adapter);
                }
                openFolder((HTFolder)item);
            }
        }

        // Runs after every click, including folder opens, so the reported count always matches the
        // set, e.g. 0 after a cleared folder open and 1 after a selection.
        toggleApproveButton();

        Log.d("WorkspacePickerActionHandler", "Files: " + selectedFolders);
    }

    private void deselectAllFolders(final ItemsStatePersistListView list) {
        // The list's check marks are cleared on a later UI pass, but the set is cleared
        // immediately, so the count reported right afterwards is already 0.
        list.post(new Runnable() {
            @Override
            public void run() {
                list.setAllItemsUnchecked();
                list.invalidateViews();
            }
        });

        selectedFolders.clear();
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode actionMode, int i, long l, boolean b) {

    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        return false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {

    }

    public void toggleApproveButton() {
        // Reports only the number of selected ids, which is 0 or 1 after any click; what is
        // enabled with that count is up to the ActionHandler.
        actionHandler.notifyCountItem(selectedFolders.size());
    }


    @NotNull
    public ArrayList<Long> getSelectedFolderIds() {
        // Returns a copy, so callers cannot change the internal set; order is not defined because
        // the set is a HashSet.
        return new ArrayList<Long>(selectedFolders);
    }

    private void openFolder(@Nullable HTFolder folder) {
        actionHandler.requestOpenFolder(folder);
    }

    // Single selection: the new id replaces any previous one
    private void toggleSelection(ItemsStatePersistListView list, int pos) {
        selectedFolders.clear();

        long fileId;
        // Whether the id comes from a folder or a file depends on mSelectDirs, not on the type of
        // the clicked item.
        if (mSelectDirs) {
            HTFolder folder = (HTFolder)list.getItemAtPosition(pos);
            fileId = folder.getFolderId();
        } else {
            HTFile file = (HTFile)list.getItemAtPosition(pos);
            fileId = file.getFileId();
        }

        selectedFolders.add(fileId);
    }

    public boolean isSaveStateOnFolderChanged() {
        return saveStateOnFolderChanged;
    }

    public void setSaveStateOnFolderChanged(boolean saveStateOnFolderChanged) {
        this.saveStateOnFolderChanged = saveStateOnFolderChanged;
    }
}
