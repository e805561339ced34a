/*
 * A RadioGroup used as a tab bar: each added tab is a radio button inflated from a layout, kept by
 * id and given an equal weighted share of the bar. The group installs its own checked-change
 * listener, blocks outside ones, and passes each change to the registered IOnTabChangeListeners
 * with a notify flag. setTabSelected lets a caller check a tab with notify false, after which the
 * flag goes back to true. Listeners live in a copy-on-write set, so adding one twice has no effect
 * and dispatch iterates over a snapshot.
 */
package com.lantanix.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.RadioGroup;

import com.lantanix.android.R;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Implements a simple context-switching UI element
 * 
 */
public class TabHost extends RadioGroup {
    private final CopyOnWriteArraySet<IOnTabChangeListener> mTabChangeListeners = new CopyOnWriteArraySet<IOnTabChangeListener>();
    private SparseArray<CenteredDrawableRadioButton> mTabs = new SparseArray<CenteredDrawableRadioButton>();
    /**
     * Value handed to listeners for the next checked change; it is reset to true after every
     * dispatch and at the end of setTabSelected.
     */
    private boolean notify = true;

    
    /**
     * Constructor
     * 
     * @param context
     *            the android context
     */
    public TabHost(Context context) {
        super(context);
        // Goes through super because this class overrides the setter as a no-op.
        super.setOnCheckedChangeListener(radioGroupCheckedChangeListener);
    }

    /**
     * Constructor
     * 
     * @param context
     *            the android context
     * @param attrs
     *            the xml attributes defining this tabhost
     */
    public TabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnCheckedChangeListener(radioGroupCheckedChangeListener);
    }

    public void addTab(int tabId, int iconDrawable) {
        CenteredDrawableRadioButton tab = (CenteredDrawableRadioButton) inflate(getContext(),
                R.layout.send_composer_tabbed_advanced_controls_horizontal_tab, null);
        tab.setLayoutParams(createLayoutParams());
        tab.setId(tabId);
        tab.setButtonDrawable(iconDrawable);
        addView(tab);

        mTabs.put(tabId, tab);
        // The first tab added is checked, which fires the internal listener, so listeners see the
        // initial tab with notify true.
        if (mTabs.size() == 1) {
            tab.setChecked(true);
        }
    }

    /**
     * Size 0 with weight 1 on the main axis makes tabs share it equally, and -1 (MATCH_PARENT)
     * fills the cross axis; for a horizontal bar this gives width 0, height -1.
     */
    private RadioGroup.LayoutParams createLayoutParams() {
        int width = 0;
        int height = 0;
        float weight = 1;
        if (getOrientation() == RadioGroup.HORIZONTAL)
            height = -1;
        else
            width = -1;
        return new RadioGroup.LayoutParams(width, height, weight);
    }

    public void setTabSelected(int tabId, boolean notify) {
        this.notify = notify;
        // SparseArray.get returns null for an id never passed to addTab, so an unknown id throws
        // NullPointerException here.
        mTabs.get(tabId).setChecked(true);
        // No change fires when the tab is already checked, so restore the default here too.
        this.notify = true;
    }

    public void setIconDrawable(int tabId, int iconDrawable) {
        mTabs.get(tabId).setButtonDrawable(iconDrawable);
    }

    private RadioGroup.OnCheckedChangeListener radioGroupCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int viewId) {
            for (IOnTabChangeListener listener : mTabChangeListeners) {
                // viewId is the id of the newly checked button, or -1 when RadioGroup clears the
                // check.
                listener.onTabChanged(TabHost.this, viewId, notify);
            }
            notify = true;
        }
    };

    public static interface IOnTabChangeListener {
        public void onTabChanged(TabHost tabHost, int last, boolean tabHostSelection);
    }

    public void addOnTabChangeListener(IOnTabChangeListener listener) {
        mTabChangeListeners.add(listener);
    }
    
    /**
     * No-op so the internal dispatching listener cannot be replaced; register through
     * addOnTabChangeListener instead.
     */
    @Override
    public void setOnCheckedChangeListener(
            android.widget.RadioGroup.OnCheckedChangeListener listener) {
        // do not allow others to set this
    }
}
