/*
 * Shows one folder's contents as candidate destinations and reports that folder's id as the picked
 * folder. FolderContentsLoader fills the folder, and onLoadFinished rebuilds the adapter while
 * keeping the scroll position. In onCreateView, arguments from the activity supply exclusions, the
 * shared-folder rule and the parent id. The approve button is disabled while the shown folder is
 * that parent. Folder id, list scroll state and back stack id survive recreation through the saved
 * state.
 */
package com.lantanix.android.ui.folders.picker;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.lantanix.android.R;
import com.lantanix.android.model.HTFolder;
import com.lantanix.android.ui.PickerActionHandler;
import com.lantanix.android.ui.folders.FolderContentsLoader;
import com.lantanix.android.ui.send.PickerFragment;
import com.lantanix.android.util.Log;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class MovePickerFragment extends Fragment implements LoaderManager.LoaderCallbacks<HTFolder>, PickerFragment {

    private static final String KEY_FILE_ID_LIST = "com.lantanix.android.ui.send.WorkspacePickerFragment.KEY_FILE_ID_LIST";

    public static final String KEY_BACKSTACK_ID = "bsid";

    public static final String KEY_PARENT_FOLDER_ID = "parentid";

    public final static String TAG = MovePickerFragment.class.getSimpleName();

    private static final int WORKSPACE_FOLDER_LOADER = 0;

    private HTFolder folder;

    private ListView listView;

    private MovePickerActionHandler listActionHandler;

    private ActionHandler actionHandler;

    private Parcelable listViewState;

    private View loadingIndicator;

    private long[] targetFolderIds;

    private long targetParentFolderId;

    /**
     * Remains -1 until the activity assigns the id from its commit or a saved state restores it.
     */
    private int backStackId = -1;

    private boolean isAnySharedFolderMoving;

    public interface ActionHandler extends PickerActionHandler {

        /**
         * Toggle approve button state
         *
         * @param enabled if {@code true} button will be enabled, otherwise disabled
         */
        void toggleApproveButton(boolean enabled);

    }

    public static MovePickerFragment newInstance(Bundle i_args) {
        MovePickerFragment fragment = new MovePickerFragment();
        fragment.setArguments(i_args);
        return fragment;
    }

    /**
     * onAttach runs before onCreateView, so the first toggle uses this false default until
     * onCreateView computes the real value.
     */
    private boolean enableAcceptButton = false;

    @Override
    public View onCreateView(LayoutInflater i_inflater, ViewGroup i_container,
            Bundle i_savedInstanceState) {
        View theView = i_inflater.inflate(R.layout.fragment_folder_view, i_container, false);
        // Defaults to -1 when the argument is missing; the parent id is only compared against,
        // never opened.
        targetParentFolderId = getArguments().getLong(MovePickerActivity.EXTRA_PARENT_FOLDER_ID,
                -1);
        targetFolderIds = getArguments().getLongArray(MovePickerActivity.EXTRA_TARGET_FOLDER_IDS);
        isAnySharedFolderMoving = getArguments().getBoolean(
                MovePickerActivity.EXTRA_IS_MOVING_SHARED_FOLDER,
                false);
        setUpViews(theView);
        // Must precede the next line, which reads folder.
        retrieveFolderToOpen(i_savedInstanceState);
        // For example, with parent 42, showing folder 42 disables approval (same location), while
        // opening child 57 enables it.
        enableAcceptButton = folder.getFolderId() != targetParentFolderId;
        if (actionHandler != null) {
            actionHandler.toggleApproveButton(enableAcceptButton);
        }
        initializeFolderListView();
        restoreFolderListViewState(i_savedInstanceState);
        restoreBackStack(i_savedInstanceState);
        return theView;
    }

    @Override
    public void onAttach(Activity i_activity) {
        super.onAttach(i_activity);
        // The host activity must implement ActionHandler, otherwise the cast throws
        // ClassCastException.
        actionHandler = (ActionHandler) i_activity;
        actionHandler.toggleApproveButton(enableAcceptButton);
    }

    @Override
    public void onActivityCreated(Bundle i_savedInstanceState) {
        super.onActivityCreated(i_savedInstanceState);
        // The fragment's own LoaderManager reuses an existing loader with this id after a
        // configuration change instead of starting a new load.
        getLoaderManager().initLoader(WORKSPACE_FOLDER_LOADER, null, this);
    }

    @Override
    public void onSaveInstanceState(Bundle i_toSave) {
        saveFolderState(i_toSave);
        saveFolderListViewState(i_toSave);
        saveBackStack(i_toSave);
        super.onSaveInstanceState(i_toSave);
    }

    @Override
    public void onStop() {
        // Keeps the scroll state in memory so a detached fragment that is reattached from the back
        // stack can restore it when its view is rebuilt.
        saveFolderListViewState();
        super.onStop();
    }

    @Override
    public Loader<HTFolder> onCreateLoader(int i_loaderId, Bundle args) {
        Log.i(TAG, "OnCreateLoader()");
        // The loader starts from the current folder, which may still be a placeholder holding only
        // an id.
        return new FolderContentsLoader(getActivity(), folder);
    }

    @Override
    public void onLoadFinished(Loader<HTFolder> i_loader, HTFolder i_folderReturned) {
        // The indicator is hidden even on a null result, in which case the previous adapter stays.
        loadingIndicator.setVisibility(View.GONE);
        if (i_folderReturned != null) {
            folder = i_folderReturned;
            // Scroll state is captured before setAdapter and restored after it, so replacing the
            // adapter does not jump back to the top.
            Parcelable folderListViewState = listView.onSaveInstanceState();
            listView.setAdapter(createMovePickerContentsAdapter());
            listView.setEmptyView(getView().findViewById(R.id.empty_dir));
            listView.onRestoreInstanceState(folderListViewState);
        }
    }

    @Override
    public void onLoaderReset(Loader<HTFolder> i_loader) {
    }

    public void setHTFolder(HTFolder i_folder) {
        folder = i_folder;
    }

    public void setBackStackId(int i_id) {
        backStackId = i_id;
    }

    private void restoreBackStack(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            backStackId = savedInstanceState.getInt(KEY_BACKSTACK_ID, -1);
        }
    }

    private void restoreFolderListViewState(Bundle i_savedInstanceState) {
        // The in-memory state from onStop takes precedence over the bundle copy.
        if (listViewState != null) {
            // We don't keep track of each folder's scroll state on the back stack,
            // so just remember the last one we had. Here we set it as the scroll
            // state for the currently visible HTFolder (which is top of the stack).
            listView.onRestoreInstanceState(listViewState);
        } else if (i_savedInstanceState != null) {
            // Same key that saveFolderListViewState(Bundle) writes.
            Parcelable listViewState = i_savedInstanceState.getParcelable("listViewState");
            if (listViewState != null) {
                listView.onRestoreInstanceState(listViewState);
            }
        }
    }

    private void initializeFolderListView() {
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setAdapter(createMovePickerContentsAdapter());
        // One handler serves both plain item clicks and multi-choice mode, and it receives the
        // activity's action handler.
        listActionHandler = new MovePickerActionHandler(actionHandler);
        listView.setOnItemClickListener(listActionHandler);
        listView.setMultiChoiceModeListener(listActionHandler);
    }

    private MovePickerContentsAdapter createMovePickerContentsAdapter() {
        // Only writable folders are selectable, and the moved folders are blacklisted.
        MovePickerContentsAdapter theAdapter = new MovePickerContentsAdapter(getActivity(), folder,
                true, targetFolderIds);

        // When a shared folder is being moved, both non-owned folders and owned shared folders are
        // disabled as destinations.
        if (isAnySharedFolderMoving) {
            theAdapter.setNonOwnedFoldersEnabled(false);
            theAdapter.setOwnedSharedFoldersEnabled(false);
        }

        // Files are never valid destinations.
        theAdapter.setFilesEnabled(false);
        return theAdapter;
    }

    private void setUpViews(View view) {
        listView = (ListView) view.findViewById(R.id.listView);
        loadingIndicator = view.findViewById(R.id.loading_progress_indicator);
    }

    private void retrieveFolderToOpen(Bundle savedInstanceState) {

        if (folder == null) {
            // Falls back to id 0 on a fresh start; otherwise uses the id written by
            // saveFolderState.
            long idToOpen = (savedInstanceState == null) ? 0 : savedInstanceState
                    .getLong(KEY_PARENT_FOLDER_ID);

            // Placeholder holding only an id; the loader fills in its contents.
            folder = new HTFolder(idToOpen);
            // TODO: should we store last opened folder here?
        }
    }

    private void saveFolderListViewState() {
        this.listViewState = listView.onSaveInstanceState();
    }

    private void saveBackStack(Bundle outState) {
        outState.putInt(KEY_BACKSTACK_ID, backStackId);
    }

    private void saveFolderListViewState(Bundle i_savedInstanceState) {
        // listView is null if onSaveInstanceState runs before onCreateView.
        if (listView != null) {
            i_savedInstanceState.putParcelable("listViewState", listView.onSaveInstanceState());
        }
    }

    private void saveFolderState(Bundle i_instanceState) {
        if (folder != null) {
            i_instanceState.putLong(KEY_PARENT_FOLDER_ID, folder.getFolderId());
        }
    }

    public void closeFragment() {
        this.getActivity().getFragmentManager().popBackStack();
    }

    @Override
    public void onMenuCreated() {

    }

    @Override
    public String getPickedFileName() {
        throw new UnsupportedOperationException("getPickedFileName() is not supported");
    }

    @NotNull
    @Override
    public ArrayList<Long> getPickedFiles() {
        return null;
    }

    public long getPickedFolder() {
        // Read by the activity both for the result and as the parent for a new folder.
        return folder.getFolderId();
    }
}
