/*
 * Shows a list of tracker events for one direction (sent or received) as a pull-to-refresh list,
 * and is shared by concrete subclasses that supply the list view and handle loaded results. The
 * host activity is taken as the HandleTileResponse that tiles report user actions to. Once the
 * activity exists, a TrackerEventLoader is started under LOADER_ID. Pulling the list starts a
 * server refresh, and the spinner is stopped when it succeeds or fails. The list's scroll state is
 * carried across recreation through the saved-instance bundle and reapplied the next time an
 * adapter is set.
 */
package com.lantanix.android.ui.tracker;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lantanix.android.model.SRTBatch;
import com.lantanix.android.model.SRTReceivedBatch;
import com.lantanix.android.model.TrackerEvent;
import com.lantanix.android.operation.RefreshSRTBatchPageOperation;
import com.lantanix.android.util.HTServerException;

import java.util.List;

public abstract class TrackerSentReceivedFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<List<TrackerEvent>> {

    protected static final int LOADER_ID = 1;
    /**
     * Bundle key under which the list view's own saved state (scroll position and similar) is
     * stored and read back.
     */
    private static final String KEY_LIST_VIEW_STATE = "tracker_list_view_state";

    /**
     * Fixed per subclass through the constructor; it picks both the loader's events and the batch
     * type refreshed on pull.
     */
    private final TrackerEvent.Direction direction;

    protected HandleTileResponse responseHandler;
    protected PullToRefreshListView listView;
    private TrackerEventLoader loader;
    /**
     * Pending list state to apply on the next setListAdapter call, or null when none is waiting.
     */
    private Parcelable listViewState;

    protected TrackerSentReceivedFragment(TrackerEvent.Direction direction) {
        this.direction = direction;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement HandleTileResponse, or this cast throws
        // ClassCastException during attach.
        responseHandler = (HandleTileResponse) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses an existing loader with this id after a configuration change, so
        // onCreateLoader runs only when none exists yet.
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    /**
     * Must be called before setListAdapter, getListAdapter, smoothScrollToTop or a loader reset,
     * because those use listView without a null check.
     */
    protected void setListView(PullToRefreshListView listView, Bundle savedInstanceState) {
        this.listView = listView;
        this.listView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

                    @Override
                    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                        // The batch type to refresh is derived from this fragment's direction, so
                        // a sent list refreshes sent batches and a received list received ones.
                        new RefreshSRTBatchPageOperation(SRTBatch.BatchType.fromDirection(direction),
                                new RefreshSRTBatchPageOperation.RefreshCB() {

                                    Runnable refreshCompleteOnUI = new Runnable() {

                                        @Override
                                        public void run() {
                                            if (TrackerSentReceivedFragment.this != null
                                                    && TrackerSentReceivedFragment.this.listView != null) {
                                                TrackerSentReceivedFragment.this.listView
                                                        .onRefreshComplete();
                                            }
                                        }
                                    };

                                    @Override
                                    public void onSuccess() {
                                        // Success and failure both post the same runnable, so the
                                        // refresh indicator stops either way; if the fragment is
                                        // no longer attached, getActivity() is null and nothing is
                                        // posted.
                                        if (getActivity() != null) {
                                            getActivity().runOnUiThread(refreshCompleteOnUI);
                                        }
                                    }

                                    @Override
                                    public void onFailure(HTServerException ex) {
                                        if (getActivity() != null) {
                                            getActivity().runOnUiThread(refreshCompleteOnUI);
                                        }
                                    }
                                }).start();
                    }
                });

        // Only keeps the restored state here; it is applied in setListAdapter, after an adapter
        // exists to scroll within.
        if (savedInstanceState != null) {
            this.listViewState = savedInstanceState.getParcelable(KEY_LIST_VIEW_STATE);
        }
    }

    /* ************************************************************************ */
    /* List Adapter */
    /* ************************************************************************ */

    protected void setListAdapter(@SuppressWarnings("rawtypes") ArrayAdapter adapter) {
        // With no saved state pending, the current scroll state is captured first so that
        // replacing the adapter does not jump the list back to the top.
        if (listViewState == null) {
            listViewState = this.listView.onSaveInstanceState();
        }

        this.listView.setAdapter(adapter);
        // Restoring after setAdapter reapplies either the bundle state or the state just captured;
        // clearing it afterwards makes a bundle state apply only once.
        this.listView.onRestoreInstanceState(listViewState);
        listViewState = null;
    }

    protected TrackerEventAdapter getListAdapter() {
        return (TrackerEventAdapter) this.listView.getAdapter();
    }

    /* ************************************************************************ */
    /* Save Instance State */
    /* ************************************************************************ */

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (this.listView != null) {
            outState.putParcelable(KEY_LIST_VIEW_STATE, this.listView.onSaveInstanceState());
        }
    }

    @Override
    public void onStop() {
        if (this.listView != null) {
        }

        super.onStop();
    }

    /* ************************************************************************ */
    /* Callbacks */
    /* ************************************************************************ */

    @Override
    public Loader<List<TrackerEvent>> onCreateLoader(int id, Bundle args) {
        // Any id other than LOADER_ID yields null.
        Loader<List<TrackerEvent>> loader = null;
        if (id == LOADER_ID) {
            this.loader = new TrackerEventLoader(getActivity(), direction);
            loader = this.loader;
        }
        return loader;
    }

    @Override
    public void onLoaderReset(Loader<List<TrackerEvent>> loader) {
        // The list may return a WrapperListAdapter rather than the adapter that was set, as
        // ListView does when it has header or footer views, so the real ArrayAdapter is unwrapped
        // before clearing.
        ListAdapter superAdapter = this.listView.getAdapter();

        if (superAdapter != null) {
            @SuppressWarnings("rawtypes")
            ArrayAdapter adapter = null;
            if (superAdapter instanceof TrackerEventAdapter) {
                adapter = (ArrayAdapter) superAdapter;
            } else if (superAdapter instanceof WrapperListAdapter) {
                WrapperListAdapter wla = (WrapperListAdapter) superAdapter;
                adapter = (ArrayAdapter) wla.getWrappedAdapter();
            } else {
                // An adapter of any other type is left untouched.
                return;
            }

            if (adapter != null) {
                // Clearing empties the rows so the list holds no events from the loader that is
                // being reset.
                adapter.clear();
            }
        }
    }

    /* ************************************************************************ */
    /* Helpers */
    /* ************************************************************************ */

    public void smoothScrollToTop() {
        this.listView.smoothScrollToPosition(0);
    }

    /* ************************************************************************ */
    /* HandleTileResponse */
    /* ************************************************************************ */

    public interface HandleTileResponse {

        /**
         * Callbacks through which tile views hand user actions (view, save, expand, password
         * results, alerts) to the host activity.
         */
        void saveFile(SRTReceivedBatch batch);

        void viewFile(SRTBatch batch);

        void requestViewReceivedFile(SRTReceivedBatch batch);

        void requestSaveFile(SRTReceivedBatch batch);

        void requestExpandTile(String shortenedTitle, SRTBatch batch);

        void expandTile(SRTReceivedBatch batch);

        void passwordRejected(String batchId);

        /**
         * Takes string resource ids for the alert's title, message and positive button, plus a
         * name identifying the positive button's action.
         */
        void displayAlert(int titleResId, int msgResId, int positiveButtonResId,
                String positiveButtonActionName);
    }
}
