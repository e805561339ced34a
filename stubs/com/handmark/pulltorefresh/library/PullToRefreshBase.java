// Stand-in for com.handmark.pulltorefresh.library.PullToRefreshBase (PullToRefresh library; the
// served apklib lacks the members the app calls): a vertical layout holding a header bar and the
// refreshable view. Dragging down while the view is at its top shows the bar filling up; releasing
// past the threshold starts refreshing and calls the OnRefreshListener.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    private final ProgressBar mHeader;
    private final T mRefreshableView;
    private final int mTouchSlop;
    private final int mThreshold;
    private OnRefreshListener<T> mOnRefreshListener;
    private boolean mScrollingWhileRefreshingEnabled;
    private boolean mRefreshing;
    private boolean mPulling;
    private float mDownY;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mThreshold = Math.round(64 * getResources().getDisplayMetrics().density);

        mHeader = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mHeader.setMax(mThreshold);
        mHeader.setVisibility(GONE);
        addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mRefreshableView = createRefreshableView(context, attrs);
        // The view must not share this layout's id from attrs; its state is saved through this layout.
        mRefreshableView.setId(NO_ID);
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /**
     * True when the refreshable view is scrolled to its top, so a downward drag means a pull.
     */
    protected abstract boolean isReadyForPull();

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
    }

    public final void setScrollingWhileRefreshingEnabled(boolean enabled) {
        mScrollingWhileRefreshingEnabled = enabled;
    }

    public final void onRefreshComplete() {
        // Refreshing stops at once and the bar is simply hidden, whereas the library scrolls its
        // header back out of view with an animation.
        mRefreshing = false;
        mHeader.setIndeterminate(false);
        mHeader.setVisibility(GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mRefreshing && !mScrollingWhileRefreshingEnabled) {
            return true;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownY = ev.getY();
            mPulling = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            checkPullStart(ev);
        }
        return mPulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mRefreshing && !mScrollingWhileRefreshingEnabled) {
            return true;
        }
        float distance = ev.getY() - mDownY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mPulling = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                checkPullStart(ev);
                if (mPulling) {
                    mHeader.setVisibility(VISIBLE);
                    // The drag is shown as a horizontal progress bar that fills by raw pixels and
                    // is full at 64 dp. The library's PullToRefreshBase instead scrolls a header
                    // with an arrow and a label into view as the user pulls.
                    mHeader.setProgress((int) distance);
                }
                return mPulling;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!mPulling) {
                    return false;
                }
                mPulling = false;
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && distance >= mThreshold) {
                    mRefreshing = true;
                    mHeader.setIndeterminate(true);
                    if (mOnRefreshListener != null) {
                        mOnRefreshListener.onRefresh(this);
                    }
                } else {
                    mHeader.setVisibility(GONE);
                }
                return true;
        }
        return false;
    }

    private void checkPullStart(MotionEvent ev) {
        if (!mPulling && !mRefreshing && ev.getY() - mDownY > mTouchSlop && isReadyForPull()) {
            mPulling = true;
        }
    }
}
