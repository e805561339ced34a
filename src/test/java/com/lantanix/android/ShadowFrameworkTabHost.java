package com.lantanix.android;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets the framework's own TabHost run under Robolectric (named in robolectric.properties). The
 * default ShadowTabHost keeps its tabs in a list of its own and looks for the tab widget only in the
 * activity's window, which a fragment's view is not part of yet while it sets up its tabs.
 */
@Implements(TabHost.class)
public class ShadowFrameworkTabHost extends ShadowViewGroup {
    /** The framework's own TabSpec, which the default ShadowTabSpec keeps its indicator from. */
    @Implements(TabHost.TabSpec.class)
    public static class ShadowFrameworkTabSpec {
    }
}
