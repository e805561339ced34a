package com.lantanix.android.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.FileDescriptor;

/**
 * Loads images off the main thread into an ImageView. Subclasses say how an image is loaded;
 * results are kept in the activity's retained BitmapCache, keyed by what was loaded.
 */
public abstract class ImageLoader {

    private final BitmapCache cache;

    public ImageLoader(Activity activity) {
        cache = BitmapCache.getCache(activity.getFragmentManager());
    }

    /**
     * Runs on a background thread. Returns null when the image cannot be loaded.
     */
    public abstract Bitmap loadSampledImage(Object what);

    public void loadImageAsync(final Object what, final ImageView imageView) {
        Bitmap cached = cache.get(what);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                return loadSampledImage(what);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null) {
                    cache.put(what, bitmap);
                    imageView.setImageBitmap(bitmap);
                }
            }
        }.execute();
    }

    /**
     * Decodes the image scaled down by a power of two, as little as keeps it at least the
     * requested size.
     */
    public static Bitmap decodeSampledBitmapFromFileDescriptor(FileDescriptor descriptor, int reqWidth,
            int reqHeight, Bitmap.Config config) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The decoder restores the descriptor's position, so it can be read twice.
        BitmapFactory.decodeFileDescriptor(descriptor, null, options);

        int inSampleSize = 1;
        int halfHeight = options.outHeight / 2;
        int halfWidth = options.outWidth / 2;
        while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
            inSampleSize *= 2;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        options.inPreferredConfig = config;
        return BitmapFactory.decodeFileDescriptor(descriptor, null, options);
    }
}
