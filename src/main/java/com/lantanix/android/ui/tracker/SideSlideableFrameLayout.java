package com.lantanix.android.ui.tracker;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Implementation for a FrameLayout which provides functionality for stating the current position
 * as a fraction of the screen width.
 */
public class SideSlideableFrameLayout extends FrameLayout {
    /**
     * Attached logctag for SideSlideableFrameLayout.
     */
    @SuppressWarnings("unused")
    private static final String TAG = SideSlideableFrameLayout.class.getSimpleName();

    /**
     * Screen width provided through {@link android.util.DisplayMetrics} and
     * that is used to calculate the relative position of this View.
     */
    private int viewWidth = -1;

    /**
     * Default constructor.
     * @param context Context where this view is associated with.
     * @param attrs AttributeSet for this view.
     */
    public SideSlideableFrameLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Uses the full screen width from system metrics at construction time, not this view's
        // measured width, and it is never updated afterwards.
        this.viewWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    /**
     * @return The horizontal position as a fraction of the screen width. 0 means no horizontal
     * offset, where as 1 means that it is shifted a full screen width towards the right side.
     */
    public float getXFraction() {
        // Example: with a 1080-pixel screen and x = 540 this returns 0.5. The getter and setter
        // pair lets an ObjectAnimator animate a property named xFraction.
        return getX() / viewWidth;

    }

    /**
     * Set the new position of this view to the value calculated by multiplying the fraction with
     * the screen width.
     * @param xFraction Value to calculate value with.
     */
    public void setXFraction(final float xFraction) {
        // Example: 1080 * -1.0 = -1080 moves the view one screen width to the left.
        this.setX(viewWidth * xFraction);
    }
}
