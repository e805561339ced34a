// Stand-in for com.handmark.pulltorefresh.library.PullToRefreshGridView (PullToRefresh library;
// the served apklib lacks the members the app calls): pull-to-refresh around the app's
// ItemsStatePersistGridView.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import com.lantanix.android.ui.ItemsStatePersistGridView;

public class PullToRefreshGridView extends PullToRefreshAdapterViewBase<GridView> {

    public PullToRefreshGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected GridView createRefreshableView(Context context, AttributeSet attrs) {
        return new ItemsStatePersistGridView(context, attrs);
    }
}
