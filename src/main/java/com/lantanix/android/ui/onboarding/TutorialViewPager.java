/*
 * Adds to the pager a left swipe made past the last page and reports it to a listener. It records
 * where a drag began, and on release at the last page it compares the start position with the end
 * position. Every event still goes to the normal pager handling afterwards.
 */
package com.lantanix.android.ui.onboarding;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class TutorialViewPager extends ViewPager {

    /**
     * How many pixels left of the press point a release must land to count as a swipe out; for
     * example, a press at 500 and a release at 350 gives a delta of 150, which fires.
     */
    private final int minDelta = 100;

    private float mStartDragX;
    private OnSwipeOutListener mListener;

    public TutorialViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSwipeOutListener(OnSwipeOutListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With no listener set, no drag tracking is done.
        if (mListener != null) {
            int action = ev.getAction();
            float x = ev.getX();
            switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mStartDragX = x;
                break;

            case MotionEvent.ACTION_UP:
                final int currentItem = getCurrentItem();
                final int countItem = getAdapter().getCount();
                if (currentItem == countItem - 1) {
                    float delta = mStartDragX - x;
                    // Only a leftward drag counts, because a rightward drag gives a negative
                    // delta.
                    if (delta > minDelta) {
                        mListener.onSwipeOutAtEnd();
                        // The start point is reset after the listener fires.
                        mStartDragX = 0;
                    }
                }
                break;
            default:
                break;
            }
        }

        return super.onTouchEvent(ev);
    }

    public interface OnSwipeOutListener {
        public void onSwipeOutAtEnd();
    }
}
