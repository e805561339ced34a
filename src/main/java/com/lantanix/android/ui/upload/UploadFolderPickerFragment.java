/*
 * Lists one folder's contents inside UploadFolderPicker and asks the activity to open a folder
 * when its row is tapped. The adapter enables only rows that are folders with write permission, so
 * files and read-only folders take no clicks and navigation only descends into writable folders.
 */
package com.lantanix.android.ui.upload;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.lantanix.android.R;
import com.lantanix.android.model.HTFolder;
import com.lantanix.android.model.HTItem;
import com.lantanix.android.ui.send.WorkspacePickerContentsAdapter;
import com.lantanix.android.ui.send.WorkspacePickerFragment;

/**
 * Folders list fragment for {@link UploadFolderPicker}.
 */
public class UploadFolderPickerFragment extends WorkspacePickerFragment implements AdapterView.OnItemClickListener {

    /**
     * Callers pass null and set the folder afterwards through setHTFolder.
     */
    public static UploadFolderPickerFragment newInstance(final Bundle args) {
        final UploadFolderPickerFragment fragment = new UploadFolderPickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Same inherited setup order as the save picker's fragment, with its own layout; the click
        // listener is attached last.
        final View rootView = inflater.inflate(R.layout.upload_file_picker_view, container, false);
        setUpViews(rootView);
        retrieveFolderToOpen(savedInstanceState);
        restoreBackStack(savedInstanceState);
        listView.setOnItemClickListener(this);
        return rootView;
    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
        // Taps on non-folders do nothing; opening a folder is left to the hosting activity and is
        // skipped if the fragment is detached or in another activity.
        HTItem item = (HTItem) adapterView.getItemAtPosition(position);
        if (item instanceof HTFolder) {
            Activity activity = getActivity();
            if ((activity != null) && (activity instanceof UploadFolderPicker)) {
                ((UploadFolderPicker) activity).requestOpenFolder((HTFolder) item);
            }
        }
    }

    @Override
    protected WorkspacePickerContentsAdapter createAdapter(final HTFolder folderToView) {
        return new WorkspacePickerContentsAdapter(getActivity(), folderToView) {

            @Override
            public boolean isEnabled(final int position) {
                // ListView dispatches no clicks to disabled rows, so this check is what restricts
                // navigation to writable folders.
                final Object item = getItem(position);

                if (!(item instanceof HTFolder)) {
                    return false;
                }

                final HTFolder folder = (HTFolder) item;
                return folder.getPermissions().canWrite;
            }

        };
    }

}
