package com.lantanix.android.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.lantanix.android.ui.send.SoftKeyboardListener;

/**
 * Layout that watches the global layout of its window and tells its listener when the soft
 * keyboard appears. The keyboard counts as shown while it hides more than a quarter of the root
 * view.
 */
public class SoftKeyboardVisibilityDetector extends LinearLayout implements ViewTreeObserver.OnGlobalLayoutListener {

    private SoftKeyboardListener mSoftKeyboardListener;
    private boolean mSoftKeyboardShown;

    public SoftKeyboardVisibilityDetector(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSoftKeyboardListener(SoftKeyboardListener listener) {
        mSoftKeyboardListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getRootView().getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        getRootView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void onGlobalLayout() {
        View root = getRootView();
        Rect visibleFrame = new Rect();
        root.getWindowVisibleDisplayFrame(visibleFrame);
        int hiddenHeight = root.getHeight() - visibleFrame.bottom;
        boolean shown = hiddenHeight > root.getHeight() / 4;
        // Reported only on the change from hidden to shown.
        if (shown && !mSoftKeyboardShown && mSoftKeyboardListener != null) {
            mSoftKeyboardListener.onSoftKeyboardShown();
        }
        mSoftKeyboardShown = shown;
    }
}
