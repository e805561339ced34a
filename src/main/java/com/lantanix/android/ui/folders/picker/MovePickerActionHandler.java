package com.lantanix.android.ui.folders.picker;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.lantanix.android.model.HTFolder;

import org.jetbrains.annotations.NotNull;

/**
 * Handles taps in the move picker list: a folder row asks the host to open it. Files are shown
 * disabled and nothing is selected, because the destination is the folder the page shows.
 */
public class MovePickerActionHandler implements AdapterView.OnItemClickListener, AbsListView.MultiChoiceModeListener {

    private final MovePickerFragment.ActionHandler actionHandler;

    public MovePickerActionHandler(@NotNull MovePickerFragment.ActionHandler actionHandler) {
        this.actionHandler = actionHandler;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        Object item = adapterView.getItemAtPosition(pos);
        if (item instanceof HTFolder) {
            actionHandler.requestOpenFolder((HTFolder) item);
        }
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode actionMode, int i, long l, boolean b) {
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        // Returning false stops the modal action mode, so a long press selects nothing.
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
}
