package com.lantanix.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * A RadioButton that draws its button drawable in the centre of the view instead of at the
 * start, as used for the icon tabs of TabHost.
 */
public class CenteredDrawableRadioButton extends RadioButton {

    private Drawable buttonDrawable;

    public CenteredDrawableRadioButton(Context context) {
        super(context);
    }

    public CenteredDrawableRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CenteredDrawableRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Also reached through setButtonDrawable(int) and the android:button attribute. The drawable
     * is kept here and the base class gets none, so it reserves no space at the start.
     */
    @Override
    public void setButtonDrawable(Drawable d) {
        buttonDrawable = d;
        super.setButtonDrawable(null);
        refreshDrawableState();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (buttonDrawable != null) {
            buttonDrawable.setState(getDrawableState());
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (buttonDrawable != null) {
            int width = buttonDrawable.getIntrinsicWidth();
            int height = buttonDrawable.getIntrinsicHeight();
            int left = (getWidth() - width) / 2;
            int top = (getHeight() - height) / 2;
            buttonDrawable.setBounds(left, top, left + width, top + height);
            buttonDrawable.draw(canvas);
        }
    }
}
