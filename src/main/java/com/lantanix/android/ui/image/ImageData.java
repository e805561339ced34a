package com.lantanix.android.ui.image;

import android.graphics.Bitmap;

/**
 * The state of a requested image, with its bitmap once it is AVAILABLE.
 */
public class ImageData {

    public enum State {
        LOADING, AVAILABLE, NOT_AVAILABLE
    }

    private final State state;
    private final Bitmap bitmap;

    public ImageData(State state, Bitmap bitmap) {
        this.state = state;
        this.bitmap = bitmap;
    }

    public State getState() {
        return state;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
