/*
 * Callback interface for code reacting when the soft keyboard appears.
 */
package com.lantanix.android.ui.send;

public interface SoftKeyboardListener {
    public void onSoftKeyboardShown();
}
