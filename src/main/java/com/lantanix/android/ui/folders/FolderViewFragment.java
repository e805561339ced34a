/*
 * Shows one remote folder's children as a pull-to-refresh list or grid, with tap-to-open, a
 * multi-select contextual action mode and analytics events for menu actions. A loader
 * (FolderContentsLoader) supplies the folder; each finished load replaces the adapter while
 * keeping scroll and checked state. FolderViewTypeController holds both views and shows only the
 * chosen one, and every adapter is built through the current type's factory from the latest folder
 * field. Pull-to-refresh runs a FolderContentsOperation whose callbacks only end the refresh
 * animation. The host activity must implement ActionHandler, and the action-mode code also casts
 * it to FoldersActivity.
 */
package com.lantanix.android.ui.folders;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lantanix.android.Common;
import com.lantanix.android.HTApplication;
import com.lantanix.android.NetworkStateHolder;
import com.lantanix.android.R;
import com.lantanix.android.analytics.AnalyticsManager;
import com.lantanix.android.model.HTFile;
import com.lantanix.android.model.HTFolder;
import com.lantanix.android.model.HTItem;
import com.lantanix.android.model.HTUploadingFile;
import com.lantanix.android.operation.FolderContentsOperation;
import com.lantanix.android.ui.BottomActionBar;
import com.lantanix.android.ui.HTItemsArrayAdapter;
import com.lantanix.android.ui.MenuMutator;
import com.lantanix.android.ui.upload.UploadProgressIndicator;
import com.lantanix.android.util.HTItemIcons;
import com.lantanix.android.util.HTServerException;
import com.lantanix.android.util.Log;
import com.lantanix.android.util.Util;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Fragment that owns the folder view and receives loader callbacks for the folder's contents. It
 * also supplies the menu mask for single-folder options.
 */
public class FolderViewFragment extends Fragment implements LoaderManager.LoaderCallbacks<HTFolder>,
        MenuMutator.RequestMask {
    /**
     * Bundle key for the folder id; onSaveInstanceState writes it and onCreateView reads it back
     * when no folder was set.
     */
    public static final String KEY_PARENT_FOLDER_ID = "parentid";
    public static final String KEY_PARENT_FOLDER_NAME = "folderName";
    /**
     * Bundle key for backStackId, saved and restored with a -1 fallback.
     */
    public static final String KEY_BACKSTACK_ID = "bsid";
    

    private static final String TAG = FolderViewFragment.class.getSimpleName();
    
    /**
     * Created in each onResume and unregistered in onPause, so a listener is registered only while
     * the fragment is resumed.
     */
    NetworkStateHolder.NetworkStateListener disableFilesListener;
    
    /**
     * Holds the list and grid views and tells which one is currently visible; created in
     * onCreateView, so view-dependent methods need it to have run.
     */
    private FolderViewTypeController<PullToRefreshAdapterViewBase<? extends AbsListView>> mFolderViewTypeController;

    /**
     * Interface for the activity to respond to folder actions
     */
    public interface ActionHandler {
        void requestOpenFile(HTFile file);

        void requestOpenFolder(HTFolder folder);

        void requestCloseFolder(FolderViewFragment folderViewFragment);
    }

    /**
     * Loader id used by both initLoader in onResume and restartLoader in reloadFolder, so both
     * address the same loader.
     */
    public static final int THIS_LOADER = 0;
    public static final int THUMBNAIL_LOADER_ID = 1;

    private View loadingIndicator;
    /**
     * Current folder: set by setHTFolder before the view is created, rebuilt from the bundle
     * otherwise, and replaced by each non-null load result. Adapter factories read this field at
     * creation time.
     */
    private HTFolder folder;

    private ActionHandler actionHandler;
    private ListActionHandler listActionHandler;
    /**
     * -1 when no back stack id has been assigned; it round-trips through the saved state bundle.
     */
    private int backStackId = -1;
    /**
     * Only set when the activity supports a bottom action bar; null means menus are inflated the
     * normal way.
     */
    private BottomActionBar.HasBottomActionBar bottomBarHandler;
    private boolean attached;
    /**
     * True only while onLoadFinished restores list state, so checked-state callbacks during that
     * restore send no selection analytics.
     */
    private boolean isRestoringState;
    
    /**
     * Builds the view hierarchy, making sure a folder exists first so the adapter factories have
     * something to read.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.i(TAG, "OnCreateView()");
        
        // A folder given through setHTFolder wins over saved state; without either, the folder id
        // falls back to 0 and the name to null.
        if (folder == null) {
            long folderId = 0;
            String folderName = null;
            if (savedInstanceState != null)  {
                folderId = savedInstanceState.getLong(KEY_PARENT_FOLDER_ID);
                folderName = savedInstanceState.getString(KEY_PARENT_FOLDER_NAME);
            }

            folder = new HTFolder(folderId);
            folder.setName(folderName);
        }

        View rootView = inflater.inflate(R.layout.fragment_folder_view_pull_to_refresh, container,
                false);
        loadingIndicator = rootView.findViewById(R.id.loading_progress_indicator);

        // Get ListView object from xml
        PullToRefreshListView listView = (PullToRefreshListView) rootView
                .findViewById(R.id.listView);

        PullToRefreshGridView gridView = (PullToRefreshGridView) rootView.findViewById(R.id.gridView);

        // The controller must be set up before initListView and initGridView, because both ask it
        // for the current type's adapter factory.
        initFolderViewTypeController(rootView, listView, gridView);

        initListView(listView);

        initGridView(gridView);

        Log.i(TAG, "folder=" + folder);

        setHasOptionsMenu(true);
        
        // The back stack id is restored here, after the views are built; a bundle without the key
        // gives -1.
        if (savedInstanceState != null) {
            backStackId = savedInstanceState.getInt(KEY_BACKSTACK_ID, -1);
        }

        return rootView;
    }

    /**
     * Registers the list and grid views, each with its own empty-folder message and adapter
     * factory, then shows the type stored by Common. addViewType hides each view, so only the
     * selected one ends up visible.
     */
    private void initFolderViewTypeController(View rootView,
            PullToRefreshListView listView, PullToRefreshGridView gridView) {
        mFolderViewTypeController = new FolderViewTypeController<PullToRefreshAdapterViewBase<? extends AbsListView>>();

        mFolderViewTypeController.addViewType(
                Common.FolderViewType.List,
                listView,
                rootView.findViewById(R.id.empty_dir_message_for_list),
                new FolderViewTypeController.IFolderContentAdapterFactory() {
                    @Override
                    public HTItemsArrayAdapter createAdapter() {
                        // The anonymous factory reads the fragment's folder field when called, so
                        // an adapter made after a load sees the updated folder.
                        return new FolderContentsListAdapter(folder);
                    }
        });

        mFolderViewTypeController.addViewType(
                Common.FolderViewType.Grid,
                gridView,
                rootView.findViewById(R.id.empty_dir_message_for_grid),
                new FolderViewTypeController.IFolderContentAdapterFactory() {
                    @Override
                    public HTItemsArrayAdapter createAdapter() {
                        return new FolderContentGridAdapter(folder);
                    }
        });

        mFolderViewTypeController.setCurrentViewType(Common.getFolderViewType(getActivity()));
    }

    /**
     * Configures the list for modal multi-select, where checking an item starts the action mode,
     * and wires clicks, long clicks and checked-state changes to one ListActionHandler.
     */
    private void initListView(PullToRefreshListView listView) {
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        // The adapter comes from the factory of whichever view type is current at this moment.
        listView.setAdapter(createFolderContentAdapter());

        // Assign for multi-selection
        listActionHandler = new ListActionHandler();
        listView.setMultiChoiceModeListener(listActionHandler);
        listView.setOnItemClickListener(listActionHandler);
        listView.setOnItemLongClickListener(listActionHandler);

        listView.setOnRefreshListener(pullToRefreshListenerForList);
    }
    
    /**
     * Creates a fresh adapter for the current view type; each call builds a new adapter over the
     * folder field's children.
     */
    private HTItemsArrayAdapter createFolderContentAdapter() {
        return mFolderViewTypeController.getFolderContentAdapterFactoryForCurrentViewType().createAdapter();
    }

    /**
     * Sets up the grid so it fits as many columns as the item width dimension allows, stretching
     * them to fill the row, with the same modal selection wiring as the list.
     */
    private void initGridView(PullToRefreshGridView gridViewPullToRefresh) {
        GridView gridView = gridViewPullToRefresh.getRefreshableView();
        gridView.setNumColumns(GridView.AUTO_FIT);
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridView.setColumnWidth(Math.round(getResources().getDimension(R.dimen.folder_grid_view_item_width)));

        gridViewPullToRefresh.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        gridViewPullToRefresh.setAdapter(createFolderContentAdapter());

        // The grid gets its own handler instance; the listActionHandler field keeps this second
        // one.
        listActionHandler = new ListActionHandler();
        gridViewPullToRefresh.setMultiChoiceModeListener(listActionHandler);
        gridViewPullToRefresh.setOnItemClickListener(listActionHandler);
        gridViewPullToRefresh.setOnItemLongClickListener(listActionHandler);

        gridViewPullToRefresh.setOnRefreshListener(pullToRefreshListenerForGrid);
        // Lets the user keep scrolling the grid while a refresh is running.
        gridViewPullToRefresh.setScrollingWhileRefreshingEnabled(true);
    }

    /**
     * Holds the activity-created bundle only until onResume passes it to initLoader and clears it.
     */
    private Bundle savedInstanceState;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the activity does not implement ActionHandler.
        actionHandler = (ActionHandler) activity;
        if (activity instanceof BottomActionBar.HasBottomActionBar) {
            bottomBarHandler = (BottomActionBar.HasBottomActionBar) activity;
        }
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.i(TAG, "OnActivityCreated()");
        // Stored rather than used directly because the loader is started in onResume.
        this.savedInstanceState = savedInstanceState;
    }

    @Override
    public void onPause() {
        super.onPause();
        attached = false;
        // Pairs with the registration in onResume, so network callbacks stop while the fragment is
        // paused.
        NetworkStateHolder.unregisterListener(disableFilesListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        attached = true;
        onFragmentPause = false;
        // initLoader reuses an existing loader with this id, so a resume after a pause does not
        // reload unless the loader itself delivers again.
        getLoaderManager().initLoader(THIS_LOADER, savedInstanceState, this);
        savedInstanceState = null;
        
        // When connectivity changes, the visible adapter is told its data changed, so rows are
        // rebuilt and isEnabled and row alpha reflect the new network state.
        disableFilesListener = new NetworkStateHolder.NetworkStateListener() {
            @Override
            public void onNetworkConnectionChanged(boolean isConnected) {
                BaseAdapter adapter;
                PullToRefreshAdapterViewBase<? extends AbsListView> pullToRefreshAdapterViewBase =
                        mFolderViewTypeController.getCurrentView();

                if (pullToRefreshAdapterViewBase != null) {
                    Adapter currentAdapter = pullToRefreshAdapterViewBase.getAdapter();
                    // The pull-to-refresh view may return a wrapping adapter; in that case the
                    // underlying BaseAdapter is unwrapped before notifying.
                    if (currentAdapter instanceof BaseAdapter) {
                        adapter = (BaseAdapter) currentAdapter;
                    } else {
                        adapter = (BaseAdapter)((WrapperListAdapter) currentAdapter).getWrappedAdapter();
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        };
        NetworkStateHolder.registerListener(disableFilesListener);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The folder is saved as its id and name only; onCreateView rebuilds a bare HTFolder from
        // them and the loader fills in the contents.
        super.onSaveInstanceState(outState);
        if (folder != null) {
            outState.putLong(KEY_PARENT_FOLDER_ID, folder.getFolderId());
            outState.putString(KEY_PARENT_FOLDER_NAME, folder.getName());
        }
        outState.putInt(KEY_BACKSTACK_ID, backStackId);
    }
    
    @Override
    public void onStop() {
        // Marks the fragment stopped so onDestroyActionMode skips unchecking items and refreshing
        // the menu. It also restarts the load-attempt count logged in onLoadFinished.
        onFragmentPause = true;
        loaderCounter = 0;
        super.onStop();
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // With a bottom bar, menu items are inflated through the activity's bar instead of the
        // standard options menu.
        if (bottomBarHandler != null) {
            bottomBarHandler.inflateOptionsMenu(menu, R.menu.menu_folders);
            bottomBarHandler.inflateOptionsMenu(menu, R.menu.menu_files_folders);
        } else {
            inflater.inflate(R.menu.menu_folders, menu);
            inflater.inflate(R.menu.menu_files_folders, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        trackEvent(item, false);
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.folder_view_type_switch:
                // The view type comes from what Common has stored, not from the menu item; the
                // newly shown view then gets a fresh adapter so it reflects the current folder.
                Common.FolderViewType folderViewType = Common.getFolderViewType(getActivity());

                mFolderViewTypeController.setCurrentViewType(folderViewType);

                PullToRefreshAdapterViewBase<? extends AbsListView> absListView =
                        mFolderViewTypeController.getCurrentView();
                absListView.setAdapter(createFolderContentAdapter());

                isHandled = true;
                break;

            default:
                isHandled = ContextActions.handleActionItemClick(getActivity(), item, folder);
        }
        return isHandled;
    }

    @Override
    public void requestMask(MenuMutator mutator) {
        ContextActions.mutateForSingleFolderOptions(mutator, folder);
    }

    /**
     * Must be called before onCreateView for the given folder to be used instead of saved state.
     */
    public void setHTFolder(HTFolder folder) {
        this.folder = folder;
    }

    public HTFolder getFolder() {
        return folder;
    }

    public void setBackStackId(int bsid) {
        backStackId = bsid;
    }

    public int getBackStackId() {
        return backStackId;
    }

    /**
     * Fetches the folder's contents in the background for pull-to-refresh. On success and on
     * failure alike, the refresh indicator of the currently visible view is cleared after 300 ms;
     * the fetched folder is not applied to the adapter here.
     */
    private void startFolderContentOperation() {
        new FolderContentsOperation(folder.getFolderId(), new FolderContentsOperation.FetchCB() {

                // Posted instead of run directly, so onRefreshComplete runs on the view's UI
                // thread; it checks the current view again because the view type may have changed
                // in the meantime.
                Runnable refreshCompleteOnUI = new Runnable() {
                        @Override
                        public void run() {
                            PullToRefreshAdapterViewBase<? extends AbsListView> absListView;
                            absListView= mFolderViewTypeController.getCurrentView();
                            if (absListView != null) {
                                absListView.onRefreshComplete();
                            }
                        }
                };

                @Override
                    public void onSuccess(HTFolder updatedFolder) {
                        PullToRefreshAdapterViewBase<? extends AbsListView> absListView;
                        absListView = mFolderViewTypeController.getCurrentView();
                        if (absListView != null) {
                            absListView.postDelayed(refreshCompleteOnUI, 300);
                        }
                    }

                    @Override
                    public void onFailure(HTServerException ex) {
                        PullToRefreshAdapterViewBase<? extends AbsListView> absListView;
                        absListView = mFolderViewTypeController.getCurrentView();
                        if (absListView != null) {
                            absListView.postDelayed(refreshCompleteOnUI, 300);
                        }
                    }
            }).start();
    }


    /**
     * Both listeners do the same thing; they differ only in the view type parameter the
     * pull-to-refresh library expects.
     */
    PullToRefreshBase.OnRefreshListener<ListView> pullToRefreshListenerForList = new PullToRefreshBase.OnRefreshListener<ListView>() {
        @Override
        public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            // Do work to refresh the list here.
            startFolderContentOperation();
        }
    };

    PullToRefreshBase.OnRefreshListener<GridView> pullToRefreshListenerForGrid = new PullToRefreshBase.OnRefreshListener<GridView>() {
        @Override
        public void onRefresh(PullToRefreshBase<GridView> refreshView) {
            // Do work to refresh the list here.
            startFolderContentOperation();
        }
    };

    /**
     * Row adapter for folder contents: fills name, type icon and metadata subtitle, shows upload
     * progress for the file being uploaded, and greys out rows that cannot be opened.
     */
    public class FolderContentsListAdapter extends HTItemsArrayAdapter {
        private String folderSubtitleStringFormat;
        private String fileSubtitleStringFormat;
        private Locale locale;
        private SimpleDateFormat modifiedDateFormat;

        public FolderContentsListAdapter(HTFolder parent) {
            // The item list comes from getItems, so a null folder or null children gives an empty
            // immutable list rather than a crash.
            super(HTApplication.getAppContext(), 0, FolderViewFragment.getItems(parent));
            folderSubtitleStringFormat = getResources().getString(
                    R.string.folders_subtitle_text_format);
            fileSubtitleStringFormat = getResources().getString(R.string.files_subtitle_text_format);
            // The format strings, locale and date format are read once per adapter, and every row
            // reuses them.
            locale = getResources().getConfiguration().locale;
            modifiedDateFormat = new SimpleDateFormat(getResources().getString(
                    R.string.date_time_condensed_format), locale);
        }

        /**
         * Reuses recycled rows through an ItemHolder stored in the view's tag, so the child views
         * are looked up only once per inflated row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HTItem item = getItem(position);
            ItemHolder itemHolder;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                // Inflated without a parent; subclasses choose the layout through
                // getEntryLayoutId.
                convertView = inflater.inflate(getEntryLayoutId(), null);

                itemHolder = new ItemHolder();
                itemHolder.iconView = (ImageView) convertView.findViewById(R.id.thumb_icon);
                itemHolder.imageThumbnail = (ImageView) convertView.findViewById(R.id.image_thumb);
                itemHolder.nameText = (TextView) convertView.findViewById(R.id.name_text);
                itemHolder.subtitleText = (TextView) convertView.findViewById(R.id.subtitle_text);
                itemHolder.cancelButton = (ImageView) convertView.findViewById(R.id.cancel_button);
                itemHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress);

                convertView.setTag(itemHolder);

            } else {
                itemHolder = (ItemHolder) convertView.getTag();
            }

            doSetupIcon(item, itemHolder);

            // Setup the name text
            doSetupName(item, itemHolder);

            // Setup the subtitle
            hideUploadView(convertView, item);
            if (item instanceof HTUploadingFile) {
                showUploadView(convertView, (HTUploadingFile) item);
            }

            // Disabled rows (files while offline) are drawn at 55% opacity; enabled rows are fully
            // opaque.
            convertView.setAlpha(isEnabled(position) ? 1.0f : 0.55f);

            return convertView;
        }

        /**
         * Caches one row's child views; the grid layout must use the same ids, since both adapters
         * fill this holder the same way.
         */
        protected class ItemHolder {
            ImageView iconView;
            ImageView imageThumbnail;
            TextView nameText;
            TextView subtitleText;
            ImageView cancelButton;
            ProgressBar progressBar;
        }

        protected int getEntryLayoutId() {
            return R.layout.folder_view_row;
        }

        protected void doSetupName(HTItem item, ItemHolder itemHolder) {
            itemHolder.nameText.setText(item.getName());
        }

        protected void doSetupIcon(HTItem item, ItemHolder itemHolder) {
        	itemHolder.iconView.setImageResource(HTItemIcons.getIconResource(item));
        }

        /**
         * Returning false makes the list view call isEnabled for each position.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * Folders are always enabled; any other item is enabled only while NetworkStateHolder
         * reports a connection. For example, offline a folder row stays tappable and a file row
         * does not.
         */
        @Override
        public boolean isEnabled(int pos) {
            HTItem item = getItem(pos);
            return (item instanceof HTFolder || NetworkStateHolder.hasNetworkConnection());
        }

        /**
         * Every uploading file gets an uploading subtitle; only the one whose id matches the
         * current upload id swaps the subtitle for a progress bar and cancel button. An
         * UploadProgressIndicator is then bound to those two views.
         */
        private void showUploadView(View convertView, HTUploadingFile uploadingFile) {
            ItemHolder itemHolder = (ItemHolder) convertView.getTag();

            convertView.setFocusable(true);
            itemHolder.subtitleText.setText(R.string.uploading_dots);
            if (UploadProgressIndicator.CURRENT_UPLOAD_FILE_ID.equals(uploadingFile
                    .getUniqueIdString())) {
                itemHolder.progressBar.setVisibility(View.VISIBLE);
                itemHolder.cancelButton.setVisibility(View.VISIBLE);
                itemHolder.subtitleText.setVisibility(View.GONE);
                new UploadProgressIndicator(uploadingFile, itemHolder.progressBar,
                        itemHolder.cancelButton);
            }
        }

        /**
         * Restores the default row state (not focusable, subtitle visible with metadata, no
         * progress bar or cancel button); getView calls it for every row.
         */
        private void hideUploadView(final View convertView, final HTItem item) {
            ItemHolder itemHolder = (ItemHolder) convertView.getTag();

            convertView.setFocusable(false);
            itemHolder.subtitleText.setVisibility(View.VISIBLE);
            doSetupMetadata(item, itemHolder);
            itemHolder.cancelButton.setVisibility(View.GONE);
            itemHolder.progressBar.setVisibility(View.GONE);
        }

        /**
         * Files and folders use different subtitle formats; any other item type gets an empty
         * subtitle.
         */
        protected void doSetupMetadata(HTItem item, ItemHolder itemHolder) {
            String subtitleText = "";
            if (item instanceof HTFile) {
                subtitleText = Util.getFileMetadataFormattedString(item, fileSubtitleStringFormat,
                        modifiedDateFormat);
            } else if (item instanceof HTFolder) {
                subtitleText = Util.getFolderMetadataFormattedString(item,
                        folderSubtitleStringFormat, modifiedDateFormat);
            }
            itemHolder.subtitleText.setText(subtitleText);
        }
    }

    /**
     * Grid version of the row adapter: same binding logic with a grid entry layout.
     */
    class FolderContentGridAdapter extends FolderContentsListAdapter {
        public FolderContentGridAdapter(HTFolder parent) {
            super(parent);
        }

        @Override
        protected int getEntryLayoutId() {
            return R.layout.folder_view_grid_entry;
        }

        @Override
        protected void doSetupIcon(HTItem item, ItemHolder itemHolder) {
            itemHolder.iconView.setImageResource(HTItemIcons.getIconResource(item));
        }

        @Override
        protected void doSetupMetadata(HTItem item, ItemHolder itemHolder) {
            super.doSetupMetadata(item, itemHolder);
        }
    }

    /**
     * The loader is built from the fragment's current folder, so the folder field must be set
     * before the loader starts.
     */
    @Override
    public Loader<HTFolder> onCreateLoader(int id, Bundle args) {
        Log.i(TAG, "OnCreateLoader()");
        
        return new FolderContentsLoader(this.getActivity(), folder);
    }

    /**
     * Counts delivered loads for logging only; onStop resets it to 0.
     */
    private int loaderCounter;
    
    /**
     * Applies a load result. A null result for a folder other than id 0 makes the activity close
     * this fragment; a null result for id 0 is ignored. A non-null result replaces the folder and
     * rebuilds the adapter while keeping the list state.
     */
    @Override
    public void onLoadFinished(Loader<HTFolder> loader, HTFolder updatedFolder) {
        Log.i(TAG, "OnLoadFinished() -> Attempt: " + loaderCounter);
        loaderCounter++;
        loadingIndicator.setVisibility(View.GONE);

        if (updatedFolder == null) {
            if (folder.getFolderId() != 0) {
                Log.i(TAG, "updatedFolder is null");
                // Asynchronously close the folder
                Handler mainThreadHandler = new Handler();
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        actionHandler.requestCloseFolder(FolderViewFragment.this);
                    }
                });
            }
        } else {
            folder = updatedFolder;

            PullToRefreshAdapterViewBase<? extends AbsListView> absListView =
                    mFolderViewTypeController.getCurrentView();

            // The view's state is captured before the adapter is replaced, so scroll position and
            // checked items can be put back afterwards.
            final Parcelable stateBeforeClear = absListView.onSaveInstanceState();
            absListView.setAdapter(createFolderContentAdapter());
            // Empty views are attached only after data arrives, so the empty-folder message does
            // not appear while the first load is still running.
            mFolderViewTypeController.setEmptyViews();

            // Restoring state can re-check items and fire onItemCheckedStateChanged; the flag
            // keeps those re-checks from counting as user selections in analytics.
            isRestoringState = true;
            absListView.onRestoreInstanceState(stateBeforeClear);
            absListView.restorePersistedState();
            absListView.dropPersistedState();
            isRestoringState = false;

            // If the folder did not exist we could be called before initialized
            FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager != null) {
                fragmentManager.invalidateOptionsMenu();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<HTFolder> loader) {

    }

    public void closeFragment() {
        getActivity().getFragmentManager().popBackStack();
    }

    /**
     * Forces a new load; savedInstanceState has already been cleared by onResume, so no arguments
     * are passed in practice.
     */
    public void reloadFolder() {
        getLoaderManager().restartLoader(THIS_LOADER, savedInstanceState, this);
    }

    /**
     * Drives selection for a list or grid: tracks selected items, runs the contextual action mode
     * and turns taps into opening an item or toggling its check.
     */
    private class ListActionHandler implements AbsListView.MultiChoiceModeListener,
            AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
        ActionMode actionMode;
        /**
         * Turned off while the handler itself unchecks everything, so those callbacks do not
         * change selected.
         */
        private boolean checkStateListenerEnabled = true;

        private String selectedCountFormat;

        /**
         * Selected items in the order they were checked; contains guards against adding the same
         * item twice.
         */
        private List<HTItem> selected;

        public ListActionHandler() {
            selectedCountFormat = getString(R.string.selection_count_format);
            selected = new LinkedList<HTItem>();
        }

        /**
         * Keeps selected in sync with the view's checked state and updates the action mode title
         * with the count. The item is looked up through the current view's adapter, so the
         * position must belong to that view.
         */
        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
                boolean checked) {
            if (checkStateListenerEnabled) {
                Log.i(TAG, "onItemCheckedStateChanged!! pos=" + position + "; id=" + id
                        + "; checked=" + checked);
                PullToRefreshAdapterViewBase<? extends AbsListView> adapterView =
                        mFolderViewTypeController.getCurrentView();
                Adapter adapter = adapterView.getAdapter();
                HTItem currentItem = (HTItem) adapter.getItem(position);

                if (checked) {
                    if (!selected.contains(currentItem)) {
                        if (currentItem instanceof HTFile) {
                            Log.d(TAG, "Tracking FolderView event: folderview/selection/file");
                            sendSelectedEvent("folderview/selection/file");
                        } else if (currentItem instanceof HTFolder) {
                            Log.d(TAG, "Tracking FolderView event: folderview/selection/folder");
                            sendSelectedEvent("folderview/selection/folder");
                        }
                        selected.add(currentItem);
                    }
                } else {
                    selected.remove(currentItem);
                }

                Log.i(TAG, "onItemCheckedStateChanged!! Selected size: " + selected.size());
                // For example, with a format like "%d selected" and three checked rows, the title
                // reads "3 selected". invalidate then triggers onPrepareActionMode so the menu
                // fits the new selection.
                mode.setTitle(String.format(selectedCountFormat, selected.size()));
                mode.invalidate(); // Update menu
            }
        }

        private void sendSelectedEvent(String event) {
            if (!isRestoringState) {
                AnalyticsManager.getInstance().trackEvent(event);
            }
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            Log.i(TAG, "onCreateActionMode");
            actionMode = mode;

            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_files, menu);
            inflater.inflate(R.menu.menu_folders, menu);
            inflater.inflate(R.menu.menu_files_folders, menu);

            ((FoldersActivity) getActivity()).hideBottomBar();

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            Log.i(TAG, "onPrepareActionMode()");
            MenuMutator mutator = new MenuMutator(menu, MenuMutator.MUTATE_TYPE.HIDE);
            ContextActions.mutateForSelectedChildren(mutator, folder, selected);
            mutator.mutateMenu();
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            Log.i(TAG, "onActionItemClicked() ");
            boolean result = ContextActions.handleActionItemClick(getActivity(), item, selected);
            trackEvent(item, true);
            mode.finish(); // Done with our action
            return result;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            Log.i(TAG, "onDestroyActionMode()");
            
            ((FoldersActivity) getActivity()).showBottomBar();
            
            PullToRefreshAdapterViewBase<? extends AbsListView> pullToRefreshAdapterViewBase =
                    mFolderViewTypeController.getCurrentView();

            if (!onFragmentPause) {
                Log.i(TAG, "onDestroyActionMode() listView.setAllItemsUnchecked()");
                // The listener is off during the bulk uncheck, so the per-item callbacks do not
                // edit selected or retitle a mode that is ending.
                enableCheckStateListener(false);
                pullToRefreshAdapterViewBase.setAllItemsUnchecked();
                enableCheckStateListener(true);
                FragmentManager fragmentManager = getFragmentManager();
                fragmentManager.invalidateOptionsMenu();
            }
            pullToRefreshAdapterViewBase.invalidateViews();
            actionMode = null;
            selected.clear();
        }

        private void enableCheckStateListener(boolean enabled) {
            checkStateListenerEnabled = enabled;
        }

        @SuppressWarnings("unused")
        private List<HTItem> getCheckedItems() {
            List<HTItem> out = new LinkedList<HTItem>();
            PullToRefreshAdapterViewBase<? extends AbsListView> pullToRefreshAdapterViewBase =
                    mFolderViewTypeController.getCurrentView();

            SparseBooleanArray checkedPositions = pullToRefreshAdapterViewBase.getCheckedItemPositions();
            Adapter adapter = pullToRefreshAdapterViewBase.getAdapter();

            for (int i = 0; i < adapter.getCount(); ++i) {
                if (checkedPositions.get(i)) {
                    HTItem checkedItem = (HTItem) adapter.getItem(i);
                    if (checkedItem != null) {
                        out.add(checkedItem);
                    }
                }
            }

            return out;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
            if (actionMode == null) {

                execItemClickAction(adapterView, view, pos, id);
            } else {
                AbsListView listView = (AbsListView) adapterView;
                listView.setItemChecked(pos, !listView.isItemChecked(pos)); // Toggle checked state
            }
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long id) {

            AbsListView listView = (AbsListView) adapterView;
            listView.setItemChecked(pos, !listView.isItemChecked(pos)); // Toggle checked state

            return true; // Swallow since we are about to select and start contextual
        }

        /**
         * Files and folders go to the activity's open handlers; other item types are ignored.
         */
        private void execItemClickAction(AdapterView<?> adapterView, View view,
                int pos, long id) {
            HTItem item = (HTItem) adapterView.getItemAtPosition(pos);
            if (item instanceof HTFile) {
                actionHandler.requestOpenFile((HTFile) item);
            } else if (item instanceof HTFolder) {
                actionHandler.requestOpenFolder((HTFolder) item);
            }
        }
    }

    /**
     * Never returns null, so the adapter always gets a list; for a folder with children it returns
     * the folder's own list.
     */
    private static List<HTItem> getItems(HTFolder parent) {
        if (parent == null) {
            return Collections.emptyList(); // NOTE: returning immutable list here
        }
        if (parent.getChildren() == null) {
            return Collections.emptyList();
        }
        return parent.getChildren();
    }

    /**
     * Maps a menu item to an analytics event name, using the selection variant when it comes from
     * the action mode. Move is tracked only from a selection, upload always uses the same event,
     * and items not listed are not tracked.
     */
    private void trackEvent(MenuItem menuItem, boolean isFromSelection) {
        Log.d(TAG, "Tracking FolderView event: " + menuItem.getTitle() + " | From selection: "
                + isFromSelection);

        int itemId = menuItem.getItemId();
        switch (itemId) {
            case R.id.send:
                AnalyticsManager
                        .getInstance()
                        .trackEvent(isFromSelection ? "folderview/selection/send"
                                : "folderview/send");
                break;
            case R.id.move:
                if (isFromSelection) {
                    AnalyticsManager.getInstance().trackEvent("folderview/selection/move");
                }
                break;
            case R.id.rename:
                AnalyticsManager.getInstance().trackEvent(
                        isFromSelection ? "folderview/selection/rename"
                                : "folderview/rename");
                break;
            case R.id.delete:
                AnalyticsManager.getInstance().trackEvent(
                        isFromSelection ? "folderview/selection/delete"
                                : "folderview/delete");
                break;
            case R.id.new_folder:
                AnalyticsManager.getInstance().trackEvent(
                        isFromSelection ? "folderview/selection/newfolder"
                                : "folderview/newfolder");
                break;
            case R.id.upload:
                AnalyticsManager.getInstance().trackEvent("folderview/upload");
                break;
            case R.id.share:
                AnalyticsManager.getInstance()
                        .trackEvent(isFromSelection ? "folderview/selection/share"
                                : "folderview/share");
                break;
        }
    }

    /**
     * True from onStop until the next onResume; onDestroyActionMode reads it.
     */
    private boolean onFragmentPause = false;

    /**
     * Keeps one view, one empty-folder view and one adapter factory for each FolderViewType, with
     * exactly one view visible. setCurrentViewType must be called before getCurrentView or the
     * factory getter.
     */
    static class FolderViewTypeController<T extends PullToRefreshAdapterViewBase> {
        interface IFolderContentAdapterFactory {
            HTItemsArrayAdapter createAdapter();
        }

        class ViewTypeData {
            T view;
            IFolderContentAdapterFactory adapterFactory;
            View emptyFolderView;
        }

        private Map<Common.FolderViewType,FolderViewTypeController<T>.ViewTypeData> mViews;
        private ViewTypeData mCurrentViewData;

        FolderViewTypeController() {
            mViews = new HashMap<Common.FolderViewType, FolderViewTypeController<T>.ViewTypeData>();
        }

        /**
         * A type added again replaces its earlier entry; every added view starts hidden.
         */
        void addViewType(Common.FolderViewType folderViewType, T view, View emptyFolderView,
                IFolderContentAdapterFactory adapterFactory) {
            ViewTypeData viewTypeData = new ViewTypeData();
            viewTypeData.view = view;
            viewTypeData.adapterFactory = adapterFactory;
            viewTypeData.emptyFolderView = emptyFolderView;
            mViews.put(folderViewType, viewTypeData);
            view.setVisibility(View.GONE);
        }

        /**
         * Hides the previous view and shows the one for the given type; the type must have been
         * added first, or the lookup returns null and showing it fails.
         */
        void setCurrentViewType(Common.FolderViewType folderViewType) {
            if (mCurrentViewData != null) {
                mCurrentViewData.view.setVisibility(View.GONE);
            }
            mCurrentViewData = mViews.get(folderViewType);
            mCurrentViewData.view.setVisibility(View.VISIBLE);
        }

        T getCurrentView() {
            return mCurrentViewData.view;
        }

        IFolderContentAdapterFactory getFolderContentAdapterFactoryForCurrentViewType() {
            return mCurrentViewData.adapterFactory;
        }

        /**
         * Attaches each view's own empty-folder message, for every registered type, not just the
         * visible one.
         */
        void setEmptyViews() {
            for (ViewTypeData viewTypeData : mViews.values()) {
                viewTypeData.view.setEmptyView(viewTypeData.emptyFolderView);
            }
        }
    }
}
