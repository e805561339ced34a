package com.lantanix.android.ui.image;

import android.graphics.Bitmap;
import android.util.LruCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images by uri on a fixed pool of threads, trying the added loaders in order, and keeps
 * the bitmaps in a memory cache limited in kilobytes. Uris no loader could answer are remembered
 * as not available.
 */
public class ImageProviderWithDefaultCache {

    /**
     * Loads the bitmap for a uri on a pool thread, or returns null when it has none.
     */
    public interface BitmapLoader {
        Bitmap loadBitmap(String uri);
    }

    private final ExecutorService executor;
    private final LruCache<String, Bitmap> cache;
    private final Set<String> notAvailable = new HashSet<String>();
    // Callbacks of the uris being loaded; a uri is loading while it has an entry here.
    private final Map<String, List<IImageLoadCallback>> pending = new HashMap<String, List<IImageLoadCallback>>();
    private final List<BitmapLoader> loaders = new ArrayList<BitmapLoader>();

    public ImageProviderWithDefaultCache(int threadsCount, int cacheSizeLimitKb) {
        executor = Executors.newFixedThreadPool(threadsCount);
        cache = new LruCache<String, Bitmap>(cacheSizeLimitKb) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return (int) ((value.getRowBytes() * (long) value.getHeight() + 1023) / 1024);
            }
        };
    }

    public void addBitmapLoader(BitmapLoader loader) {
        loaders.add(loader);
    }

    /**
     * Answers at once from the cache. Otherwise returns LOADING and the callback later gets the
     * result, unless it is unrequested first.
     */
    public synchronized ImageData requestImage(final String uri, IImageLoadCallback callback) {
        Bitmap bitmap = cache.get(uri);
        if (bitmap != null) {
            return new ImageData(ImageData.State.AVAILABLE, bitmap);
        }
        if (notAvailable.contains(uri)) {
            return new ImageData(ImageData.State.NOT_AVAILABLE, null);
        }
        List<IImageLoadCallback> callbacks = pending.get(uri);
        if (callbacks == null) {
            callbacks = new ArrayList<IImageLoadCallback>();
            pending.put(uri, callbacks);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    load(uri);
                }
            });
        }
        callbacks.add(callback);
        return new ImageData(ImageData.State.LOADING, null);
    }

    public synchronized void unrequestImage(String uri, IImageLoadCallback callback) {
        List<IImageLoadCallback> callbacks = pending.get(uri);
        if (callbacks != null) {
            callbacks.remove(callback);
        }
    }

    public synchronized void clearCache() {
        cache.evictAll();
        notAvailable.clear();
    }

    /**
     * Stops the pool threads; no image is loaded after this.
     */
    public void close() {
        executor.shutdownNow();
    }

    private void load(String uri) {
        Bitmap bitmap = null;
        for (BitmapLoader loader : loaders) {
            try {
                bitmap = loader.loadBitmap(uri);
            } catch (RuntimeException e) {
                bitmap = null;
            }
            if (bitmap != null) {
                break;
            }
        }
        ImageData data;
        List<IImageLoadCallback> callbacks;
        synchronized (this) {
            if (bitmap != null) {
                cache.put(uri, bitmap);
                data = new ImageData(ImageData.State.AVAILABLE, bitmap);
            } else {
                notAvailable.add(uri);
                data = new ImageData(ImageData.State.NOT_AVAILABLE, null);
            }
            callbacks = pending.remove(uri);
        }
        for (IImageLoadCallback callback : callbacks) {
            callback.onImageData(uri, data);
        }
    }
}
