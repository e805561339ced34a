package com.lantanix.android.util;

/**
 * Notified when loading of content starts and finishes.
 */
public interface OnLoadingListener {

    void onLoadingStarted();

    void onLoadingFinished();
}
