/*
 * A ListView that keeps per-item state through view state saving and through explicit persist and
 * restore calls. It hands all of that work to an AbsListViewItemsStateHolder. The same delegation
 * is shared with ItemsStatePersistGridView. Each constructor creates the holder, so it exists
 * before any save or restore callback.
 */
package com.lantanix.android.ui;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The reason of creating this class is:
 * 1. Avoiding to copy/paste methods, which correspond to ItemsStatePersistAbsListView interface
 * 2. Providing state persistence for ListView
 * @see ItemsStatePersistAbsListView for more details
 */
public class ItemsStatePersistListView extends ListView implements ItemsStatePersistAbsListView {

    private static final String TAG = ItemsStatePersistListView.class.getSimpleName();

    private AbsListViewItemsStateHolder mItemsState;

    public ItemsStatePersistListView(Context context) {
        super(context);
        mItemsState = new AbsListViewItemsStateHolder();
    }

    public ItemsStatePersistListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mItemsState = new AbsListViewItemsStateHolder();
    }

    public ItemsStatePersistListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mItemsState = new AbsListViewItemsStateHolder();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // The base view's state is saved first and then passed to the holder, which returns the
        // object actually handed back to the framework.
        Parcelable savedState = super.onSaveInstanceState();
        savedState = mItemsState.onSaveInstanceState(this, savedState);
        return savedState;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The base view gets whatever the holder's getSuperState extracts from the combined
        // object. The holder then reads the full object, so base restoration happens first.
        super.onRestoreInstanceState(mItemsState.getSuperState(state));
        mItemsState.onRestoreInstanceState(this, state);
    }

    @Override
    public void persistState() {
        mItemsState.persistState();
    }

    @Override
    public void restorePersistedState() {
        // The view itself is passed so the holder can act on this list's current items and check
        // states.
        mItemsState.restorePersistedState(this);
    }

    @Override
    public void setAllItemsUnchecked() {
        // Only positions that are currently checked are changed. Positions run from 0 to the
        // adapter count at call time.
        for (int i = 0; i < getCount(); i++) {
            if (isItemChecked(i)) {
                setItemChecked(i, false);
            }
        }
    }

    @Override
    public void dropPersistedState() {
        mItemsState.dropPersistedState();
    }

    @Override
    public boolean isStatePersisted() {
        return mItemsState.isStatePersisted();
    }

}
