/*
 * Loads participant thumbnails into ImageViews through a cached provider with one worker thread, a
 * 512 KB cache limit and an address-book thumbnail loader. requestImage reuses the callback kept
 * on an AsyncDrawable already in the view, cancels that earlier request, then shows the bitmap at
 * once, leaves an AsyncDrawable placeholder while loading, or falls back to the default contact
 * picture. Load results are posted to the given Handler and applied only if the callback's uri
 * still matches the latest request for that view.
 */
package com.lantanix.android.ui.share;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageView;

import com.lantanix.android.R;
import com.lantanix.android.ui.image.AddressBookThumbnailLoader;
import com.lantanix.android.ui.image.IImageLoadCallback;
import com.lantanix.android.ui.image.ImageData;
import com.lantanix.android.ui.image.ImageProviderWithDefaultCache;

public class ShareParticipantImageProvider extends ImageProviderWithDefaultCache {
    private static final int THREADS_COUNT = 1;
    private static final int CACHE_SIZE_LIMIT_KB = 512;
    private final Handler mHandler;

    public ShareParticipantImageProvider(Context context, Handler handler) {
        super(THREADS_COUNT, CACHE_SIZE_LIMIT_KB);
        mHandler = handler;
        addBitmapLoader(new AddressBookThumbnailLoader(context));
    }

    /**
     * A view reused for another email cancels the old load first, so only the latest uri can set
     * its image.
     */
    public void requestImage(String uri, ImageView imageView) {
        AsyncDrawable d = null;
        final Drawable temp = imageView.getDrawable();
        AsyncDrawableImageLoadCallback callback = null;
        if (temp instanceof AsyncDrawable) {
            d = (AsyncDrawable) temp;
            callback = d.callback;

            if (callback != null) {
                if (callback.uri != null) {
                    // cancel previous request
                    unrequestImage(callback.uri, callback);
                    // Clearing the uri also makes any result already posted for the old request
                    // fail the uri check.
                    callback.uri = null;
                }
            }
        }

        if (callback == null) {
            callback = new AsyncDrawableImageLoadCallback(mHandler);
        }

        callback.uri = uri;
        callback.imageView = imageView;

        ImageData data = requestImage(uri, callback);
        switch (data.getState()) {
            case AVAILABLE:

                imageView.setImageBitmap(data.getBitmap());
                break;
            case LOADING:
                if (d == null) {
                    d = new AsyncDrawable();
                }
                // Storing the callback on the drawable is how the next call for this view finds
                // and reuses it.
                d.callback = callback;
                imageView.setImageDrawable(d);
                break;
            default:
                // Any state other than available or loading shows the default contact picture.
                imageView.setImageResource(R.drawable.ic_contact_picture);
                break;
        }
    }

    private static class AsyncDrawableImageLoadCallback implements IImageLoadCallback {
        private Handler handler;
        private String uri;
        private ImageView imageView;

        public AsyncDrawableImageLoadCallback(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void onImageData(final String uri, final ImageData data) {
            // Results are posted to the Handler because the ImageView may only be changed on the
            // thread that owns it.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Drops the result when the view has since been asked for another uri or the
                    // request was cancelled.
                    if (uri.equals(AsyncDrawableImageLoadCallback.this.uri)) {
                        switch (data.getState()) {
                            case AVAILABLE:
                                imageView.setImageBitmap(data.getBitmap());
                                break;
                            default:
                                imageView.setImageResource(R.drawable.ic_contact_picture);
                                break;
                        }
                    }
                }
            });

        }
    }

    /**
     * Placeholder drawable whose only job is to carry the view's pending callback between
     * requests.
     */
    private static class AsyncDrawable extends BitmapDrawable {
        AsyncDrawableImageLoadCallback callback;
    }
}
