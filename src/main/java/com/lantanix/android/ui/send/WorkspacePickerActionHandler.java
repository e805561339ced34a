/*
 * Keeps the selection for one folder list as a set of file ids plus a single file name. A tap on a
 * file row flips that row's check and adds or removes its id. A tap on a folder row clears the
 * selection first, unless saveStateOnFolderChanged is true, and then asks the host ActionHandler
 * to open the folder. After every tap the host receives the selected count through
 * notifyCountItem, so it can enable the approve action. The multi-choice callbacks do nothing
 * except return false.
 */
package com.lantanix.android.ui.send;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lantanix.android.model.HTFile;
import com.lantanix.android.model.HTFolder;
import com.lantanix.android.model.HTItem;
import com.lantanix.android.ui.ItemsStatePersistListView;
import com.lantanix.android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkspacePickerActionHandler implements AdapterView.OnItemClickListener, AbsListView.MultiChoiceModeListener {

    /**
     * Host that opens folders and receives the selected count; it is supplied at construction and
     * never replaced.
     */
    private final WorkspacePickerFragment.ActionHandler actionHandler;

    /**
     * When false, tapping a folder clears the selection before the folder opens. The fragment
     * always sets it to false.
     */
    private boolean saveStateOnFolderChanged;

    // Ids of the currently selected files
    private Set<Long> selectedFiles;
    /**
     * Name of the first file added since the name was last cleared, because updateSelectedFileName
     * only fills an empty name; null when nothing has been picked.
     */
    private String selectedFileName;

    public WorkspacePickerActionHandler(@NotNull WorkspacePickerFragment.ActionHandler actionHandler) {
        this(actionHandler, new ArrayList<Long>());
    }


    public WorkspacePickerActionHandler(@NotNull WorkspacePickerFragment.ActionHandler actionHandler, @NotNull ArrayList<Long> selectedFiles){
        this.actionHandler = actionHandler;
        // Copying into a HashSet collapses duplicate ids and drops the caller's order.
        this.selectedFiles = new HashSet<Long>(selectedFiles);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        // A row that is neither a file nor a folder changes nothing, but the count is still
        // reported below.
        HTItem item = (HTItem)adapterView.getItemAtPosition(pos);

        if(item instanceof HTFile){
            toggleSelection((ItemsStatePersistListView) adapterView, pos);
        } else if(item instanceof HTFolder){
            if(!saveStateOnFolderChanged){
                deselectAllFiles((ItemsStatePersistListView) adapterView);
            }
            openFolder((HTFolder)item);
        }

        toggleApproveButton();

        Log.d("WorkspacePickerActionHandler", "Files: " + selectedFiles);
    }

    private void deselectAllFiles(final ItemsStatePersistListView list) {
        // Unchecking the rows is posted to the view's queue and runs later, while the id set and
        // name are cleared right away.
        list.post(new Runnable() {
            @Override
            public void run() {
                list.setAllItemsUnchecked();
                list.invalidateViews();
            }
        });

        selectedFiles.clear();
        selectedFileName = null;
    }

    public void toggleApproveButton() {
        actionHandler.notifyCountItem(selectedFiles.size());
    }

    @NotNull
    public ArrayList<Long> getSelectedFileIds(){
        // Returns a copy, so callers can change the list without touching the selection.
        return new ArrayList<Long>(selectedFiles);
    }

    private void openFolder(@Nullable HTFolder folder){
        actionHandler.requestOpenFolder(folder);
    }

    /**
     * Adds the id of every checked row and never removes one; each checked row must hold an
     * HTFile. For example, with file A checked at row 1, file B checked at row 2 and no name held,
     * the ids of A and B are added and the name becomes A.
     */
    public void updateSelectedItems(ListView listView) {
        int count = listView.getCount();
        for(int i = 0; i < count; i++){
            if(listView.isItemChecked(i)){
                HTFile item = (HTFile)listView.getItemAtPosition(i);
                selectedFiles.add(item.getFileId());

                updateSelectedFileName(item.getName());
            }
        }

        Log.d("WorkspacePickerActionHandler", "Files updated: " + selectedFiles);
    }

    private void toggleSelection(ItemsStatePersistListView list, int pos){
        // isChecked is the state before the flip, so false here means the file is being selected.
        boolean isChecked = list.isItemChecked(pos);
        list.setItemChecked(pos, !isChecked);
        HTFile htFile = (HTFile) list.getItemAtPosition(pos);
        long fileId = htFile.getFileId();

        if(!isChecked){
            selectedFiles.add(fileId);
            updateSelectedFileName(htFile.getName());
        } else {
            // remove(Object) boxes the id and removes by value.
            selectedFiles.remove(fileId);
            // The name is cleared once no file at all remains selected.
            if(selectedFiles.size() <= 0){
                selectedFileName = null;
            } else if(htFile.getName() != null && htFile.getName().equals(selectedFileName)){
                // The kept name belonged to this file, so take it again from the rows still checked.
                selectedFileName = null;
                updateSelectedItems(list);
            }
        }
    }

    /**
     * Only fills an empty name, so an existing name is never overwritten.
     */
    private void updateSelectedFileName(String name) {
        if(selectedFileName == null){
            selectedFileName = name;
        }
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode actionMode, int i, long l, boolean b) {
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        // Returning false aborts any contextual action mode the modal list tries to start.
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
        // Do nothing
    }

    public boolean isSaveStateOnFolderChanged() {
        return saveStateOnFolderChanged;
    }

    public void setSaveStateOnFolderChanged(boolean saveStateOnFolderChanged) {
        this.saveStateOnFolderChanged = saveStateOnFolderChanged;
    }

    public String getSelectedFileName() {
        return selectedFileName;
    }
}
