// Stand-in for com.handmark.pulltorefresh.library.PullToRefreshListView (PullToRefresh library;
// the served apklib lacks the members the app calls): pull-to-refresh around the app's
// ItemsStatePersistListView.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.lantanix.android.ui.ItemsStatePersistListView;

public class PullToRefreshListView extends PullToRefreshAdapterViewBase<ListView> {

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        return new ItemsStatePersistListView(context, attrs);
    }
}
