/*
 * Shows one folder's contents in a multi-choice list. The fragment is attached to an ActionHandler
 * host, builds its views and a provisional adapter in onCreateView, keeps the saved bundle in
 * onActivityCreated, and starts FolderContentsLoader in onResume. When loading finishes the
 * adapter is replaced while the list state is kept. The selection lives in a
 * WorkspacePickerActionHandler, and the activity reads it through the PickerFragment methods. The
 * folder comes from setHTFolder before the fragment is added, or else from the saved id, or else
 * is root id 0.
 */
package com.lantanix.android.ui.send;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lantanix.android.R;
import com.lantanix.android.model.HTFolder;
import com.lantanix.android.ui.ItemsStatePersistListView;
import com.lantanix.android.ui.PickerActionHandler;
import com.lantanix.android.ui.folders.FolderContentsLoader;
import com.lantanix.android.util.Log;
import com.lantanix.android.util.OnLoadingListener;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class WorkspacePickerFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<HTFolder>, PickerFragment {

    public static final String TAG = WorkspacePickerFragment.class.getSimpleName();

    /**
     * Loader id, unique within this fragment's own loader manager.
     */
    private static final int WORKSPACE_FOLDER_LOADER = 0;

    public static final String KEY_PARENT_FOLDER_ID = "parentid";
    public static final String KEY_BACKSTACK_ID = "bsid";
    private static final String KEY_FILE_ID_LIST = "com.lantanix.android.ui.send.WorkspacePickerFragment.KEY_FILE_ID_LIST";

    protected ActionHandler actionHandler;
    protected WorkspacePickerActionHandler listActionHandler;
    protected ItemsStatePersistListView listView;
    protected View loadingIndicator;

    protected OnLoadingListener loadingListener;

    /**
     * -1 means no back stack id is known.
     */
    private int backStackId = -1;

    protected HTFolder folder;

    /**
     * Held only between onActivityCreated and onResume.
     */
    private Bundle savedInstanceState;
    private Parcelable listViewState;

    public static WorkspacePickerFragment newInstance(Bundle arguments) {
        WorkspacePickerFragment fragment = new WorkspacePickerFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_folder_view, container, false);
        // The views must exist before the list is set up, and the folder must be resolved before
        // the adapter is built from it.
        setUpViews(view);

        retrieveFolderToOpen(savedInstanceState);
        initializeFolderListView();

        restoreBackStack(savedInstanceState);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host does not implement ActionHandler.
        actionHandler = (ActionHandler) activity;
        setUpOnLoadingFinishedListener(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        setUpOnLoadingFinishedListener(null);
    }

    /**
     * The loading listener is optional: it becomes null for a host without OnLoadingListener, and
     * also for null, since casting null succeeds.
     */
    protected void setUpOnLoadingFinishedListener(Activity activity) {
        try {
            loadingListener = (OnLoadingListener)activity;
        }catch (ClassCastException e) {
            loadingListener = null;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Save the savedInstanceState for use in onResume
        this.savedInstanceState = savedInstanceState;

    }

    @Override
    public void onResume() {
        super.onResume();

        // Start loading the folder contents with the state kept in onActivityCreated
        getLoaderManager()
                .initLoader(WORKSPACE_FOLDER_LOADER, savedInstanceState, this);

        // Cleared so a later resume does not pass the old bundle again.
        savedInstanceState=null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (folder != null) {
            // Only the id is saved; retrieveFolderToOpen rebuilds an HTFolder from it.
            outState.putLong(KEY_PARENT_FOLDER_ID, folder.getFolderId());
        }
        outState.putInt(KEY_BACKSTACK_ID, backStackId);
    }

    @Override
    public void onStop() {
        listViewState = listView.onSaveInstanceState();
        super.onStop();
    }

    @Override
    public Loader<HTFolder> onCreateLoader(int id, Bundle args) {
        Log.i(TAG, "OnCreateLoader()");
        if(loadingListener != null){
            loadingListener.onLoadingStarted();
        }

        return new FolderContentsLoader(getActivity(), folder);
    }

    @Override
    public void onLoadFinished(Loader<HTFolder> loader, HTFolder updatedFolder) {
        Log.e("TAG", "onLoadFinished");
        loadingIndicator.setVisibility(View.GONE);
        if(loadingListener != null){
            loadingListener.onLoadingFinished();
        }
        // A null result keeps the current adapter and folder.
        if (updatedFolder != null) {
            // Keep the loaded folder and show its contents
            folder = updatedFolder;
            // setAdapter resets the list, so its state is captured first and restored onto the new
            // adapter afterwards.
            Parcelable state = listView.onSaveInstanceState();

            WorkspacePickerContentsAdapter adapter = createAdapter(folder);
            listView.setAdapter(adapter);

            listView.setEmptyView(getView().findViewById(R.id.empty_dir));
            listView.onRestoreInstanceState(state);
            // The list's persisted state is applied after the adapter swap so it lands on the new
            // rows.
            listView.restorePersistedState();
            listView.dropPersistedState();
        }
    }

    @Override
    public void onLoaderReset(Loader<HTFolder> loader) {
    }

    protected WorkspacePickerContentsAdapter createAdapter(HTFolder htFolder) {
        return new WorkspacePickerContentsAdapter(getActivity(), htFolder);
    }

    /**
     * Sets the folder whose contents this fragment shows.
     *
     * @param folder
     */
    public void setHTFolder(HTFolder folder) {
        this.folder = folder;
    }

    /**
     * Stores the id of the back stack transaction this fragment was added with.
     *
     * @param id
     */
    public void setBackStackId(int id) {
        backStackId = id;
    }

    protected void restoreBackStack(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            backStackId = savedInstanceState.getInt(KEY_BACKSTACK_ID, -1);
        }
    }

    private void initializeFolderListView() {
        // Checks are set by the click handler through setItemChecked; the modal callbacks return
        // false, so no action mode is kept.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        // Until loading finishes, the adapter shows the unloaded folder, which is empty when it
        // has no children.
        listView.setAdapter(createAdapter(folder));

        // A new handler is made whenever the view is rebuilt, so its selection starts empty until
        // onMenuCreated reads the checked rows back.
        listActionHandler = new WorkspacePickerActionHandler(actionHandler);
        // False, so tapping a subfolder clears the selection here.
        listActionHandler.setSaveStateOnFolderChanged(false);
        listView.setOnItemClickListener(listActionHandler);
        listView.setMultiChoiceModeListener(listActionHandler);
    }

    protected void setUpViews(View view) {
        listView = (ItemsStatePersistListView)view.findViewById(R.id.listView);
        loadingIndicator = view.findViewById(R.id.loading_progress_indicator);
    }

    /**
     * If no folder has been set, creates one from the folder id in the saved
     * state, or the root folder (id 0) when there is no saved state.
     *
     * @param savedInstanceState
     */
    protected void retrieveFolderToOpen(Bundle savedInstanceState) {
        if (folder == null) {
            // Without saved state the folder is root id 0; a missing key also reads as 0.
            long folderId = savedInstanceState == null ? 0 : savedInstanceState
                    .getLong(KEY_PARENT_FOLDER_ID);
            folder = new HTFolder(folderId);
        }
    }

    public void closeFragment(){
        // Pops the top back stack entry; the activity then shows the previous folder or finishes
        // when the stack is empty.
        getActivity().getFragmentManager().popBackStack();
    }

    @Override
    public void onMenuCreated() {
        // The set is refreshed from the checked rows before the count is sent, so the approve item
        // reflects those rows.
        listActionHandler.updateSelectedItems(listView);
        listActionHandler.toggleApproveButton();
    }

    @Override
    public String getPickedFileName() {
        return listActionHandler.getSelectedFileName();
    }

    @Override
    @NotNull
    public ArrayList<Long> getPickedFiles(){
        return listActionHandler.getSelectedFileIds();
    }

    public long getFolderID(){
        return folder.getFolderId();
    }

    public String getFolderName(){
        return folder.getName();
    }

    public boolean isFolderSharedByOwner(){
        HTFolder.ShareType shareType = folder.getShareType();
        Log.d(TAG, "isFolderSharedByOwner | shareType: " + shareType.name());
        // True only for OWNED_SHARED.
        return shareType == HTFolder.ShareType.OWNED_SHARED;
    }

    /**
     * Callbacks to be implemented by any class on which this fragment will be
     * shown
     */
    public interface ActionHandler extends PickerActionHandler {
        /**
         * Receives the number of selected file ids after each tap and when the menu is created.
         */
        void notifyCountItem(int countItem);
    }
}
