package com.lantanix.android.ui.image;

/**
 * Receives the result of an image request that was still loading when it was made. Called on the
 * loader's thread.
 */
public interface IImageLoadCallback {
    void onImageData(String uri, ImageData data);
}
