// Stand-in for com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase (PullToRefresh
// library; the served apklib lacks the members the app calls): a PullToRefreshBase around an
// AbsListView that passes the app's list calls to it. The refreshable view must implement the
// app's ItemsStatePersistAbsListView.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.AbsSavedState;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.lantanix.android.ui.ItemsStatePersistAbsListView;

public abstract class PullToRefreshAdapterViewBase<T extends AbsListView> extends PullToRefreshBase<T> {

    public PullToRefreshAdapterViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean isReadyForPull() {
        T view = getRefreshableView();
        ListAdapter adapter = view.getAdapter();
        if (adapter == null || adapter.isEmpty() || view.getChildCount() == 0) {
            return true;
        }
        return view.getFirstVisiblePosition() == 0
                && view.getChildAt(0).getTop() >= view.getPaddingTop();
    }

    public ListAdapter getAdapter() {
        return getRefreshableView().getAdapter();
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    public void setChoiceMode(int choiceMode) {
        getRefreshableView().setChoiceMode(choiceMode);
    }

    public void setMultiChoiceModeListener(AbsListView.MultiChoiceModeListener listener) {
        getRefreshableView().setMultiChoiceModeListener(listener);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        getRefreshableView().setOnItemClickListener(listener);
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        getRefreshableView().setOnItemLongClickListener(listener);
    }

    public SparseBooleanArray getCheckedItemPositions() {
        return getRefreshableView().getCheckedItemPositions();
    }

    public void invalidateViews() {
        getRefreshableView().invalidateViews();
    }

    public void smoothScrollToPosition(int position) {
        getRefreshableView().smoothScrollToPosition(position);
    }

    /**
     * Moves the empty view into this layout beside the refreshable view, so it is shown in the
     * list's place and hidden with this layout.
     */
    public void setEmptyView(View emptyView) {
        if (emptyView.getParent() != this) {
            if (emptyView.getParent() instanceof ViewGroup) {
                ((ViewGroup) emptyView.getParent()).removeView(emptyView);
            }
            addView(emptyView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        }
        getRefreshableView().setEmptyView(emptyView);
    }

    public void setAllItemsUnchecked() {
        ((ItemsStatePersistAbsListView) getRefreshableView()).setAllItemsUnchecked();
    }

    public void restorePersistedState() {
        ((ItemsStatePersistAbsListView) getRefreshableView()).restorePersistedState();
    }

    public void dropPersistedState() {
        ((ItemsStatePersistAbsListView) getRefreshableView()).dropPersistedState();
    }

    /**
     * Returns the refreshable view's state; the framework also saves this layout's state this way.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        super.onSaveInstanceState();
        return getRefreshableView().onSaveInstanceState();
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(AbsSavedState.EMPTY_STATE);
        getRefreshableView().onRestoreInstanceState(state);
    }
}
