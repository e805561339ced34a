/*
 * Lists the contents of one folder inside SaveToFolderPickerActivity and turns a tap on a folder
 * into a request to the activity to open it. Its adapter enables only rows that are folders with
 * write permission, so files and read-only folders take no clicks. View creation runs the
 * inherited setup, folder retrieval and back stack restoration before attaching the click
 * listener.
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
 * {@link android.app.Fragment} displaying contents of {@link com.lantanix.android.model.HTFolder}, used with
 * {@link SaveToFolderPickerActivity}.
 */
public class SaveToFolderPickerFragment extends WorkspacePickerFragment implements AdapterView.OnItemClickListener {

    /**
     * Creates new instance of {@link SaveToFolderPickerFragment}.
     * @param args Arguments to be set to a new fragment.
     * @return Instance of fragment with the arguments set.
     */
    public static SaveToFolderPickerFragment newInstance(Bundle args) {
        // The activity passes null arguments and sets the folder afterwards with setHTFolder.
        SaveToFolderPickerFragment fragment = new SaveToFolderPickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.save_to_folder_picker_view, container, false);
        // The inherited setup steps run first; the click listener is attached last, on the parent
        // class's listView field.
        setUpViews(rootView);
        retrieveFolderToOpen(savedInstanceState);
        restoreBackStack(savedInstanceState);
        initListview();
        return rootView;
    }

    private void initListview() {
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
        // Non-folder items are ignored; opening a folder is left to the activity, which owns the
        // fragment transactions, and is skipped if the fragment is detached or hosted by another
        // activity.
        HTItem item = (HTItem) adapterView.getItemAtPosition(position);
        if(item instanceof HTFolder) {
            Activity activity = getActivity();
            if((activity != null) && (activity instanceof SaveToFolderPickerActivity)) {
                ((SaveToFolderPickerActivity) activity).requestOpenFolder((HTFolder) item);
            }
        }
    }

    @Override
    protected WorkspacePickerContentsAdapter createAdapter(final HTFolder folderToView) {
        return new WorkspacePickerContentsAdapter(getActivity(), folderToView) {
                @Override
                public boolean isEnabled(final int position) {
                    // ListView dispatches no clicks to disabled rows, so this check is what limits
                    // navigation to writable folders.
                    final Object item = getItem(position);

                    if(!(item instanceof HTFolder)) {
                        return false;
                    }

                    final HTFolder folder = (HTFolder) item;
                    return folder.getPermissions().canWrite;
                }
            };
    }
}
