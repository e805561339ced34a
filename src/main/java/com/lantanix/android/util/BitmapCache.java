/*
 * Keeps one bitmap LruCache per FragmentManager by storing it in a retained fragment without a
 * view, so the cache outlives activity recreation. getCache finds or adds that fragment under a
 * fixed tag, then returns the cache it holds, creating one on first use. Capacity and entry sizes
 * are both counted in kilobytes, matching sizeOf.
 */
package com.lantanix.android.util;

import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.LruCache;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BitmapCache extends LruCache<Object, Bitmap> {

    private static final String TAG = BitmapCache.class.getSimpleName();
    private static final float MEMORY_CACHE_SIZE_PERCENT = 0.2f;    // Use 20% of memory
    
    private BitmapCache(int cacheSize) {
        super(cacheSize);
    }
    
    @NotNull
    public static BitmapCache getCache(@NotNull FragmentManager fm) {

        RetainFragment rf = findOrCreateRetainFragment(fm);
        BitmapCache cacheInstance = (BitmapCache) rf.getObject();
        if (cacheInstance == null) {
            // Default capacity: for example a 64 MB heap gives 0.2 * 67108864 / 1024 = 13107.2,
            // rounded to 13107 KB.
            int maxMemory = calculateSize();
            cacheInstance = new BitmapCache(maxMemory);
            rf.setObject(cacheInstance);
        }
        return cacheInstance;
    }

    @NotNull
    public static BitmapCache getCache(@NotNull FragmentManager fm, int cacheSize) {

        RetainFragment rf = findOrCreateRetainFragment(fm);
        BitmapCache cacheInstance = (BitmapCache) rf.getObject();
        if (cacheInstance == null) {
            cacheInstance = new BitmapCache(cacheSize);
            rf.setObject(cacheInstance);
        }
        return cacheInstance;
    }
    
    // Size in kilobytes
    private static int calculateSize() {
        return Math.round(MEMORY_CACHE_SIZE_PERCENT * Runtime.getRuntime().maxMemory() / 1024.0f);
    }

    /**
     * Sizes round up to whole kilobytes. A 16x16 ARGB_8888 bitmap (64 * 16 = 1024 bytes) counts
     * as 1, and a 10x10 one (400 bytes) also counts as 1.
     */
    @Override
    protected int sizeOf(Object key, Bitmap value) {
        // The cache size will be measured in kilobytes rather than
        // number of items.
        return (int) ((value.getRowBytes() * (long) value.getHeight() + 1023) / 1024);
    }

    @NotNull
    public static RetainFragment findOrCreateRetainFragment(@NotNull FragmentManager fm) {
        RetainFragment retainFragment = (RetainFragment) fm.findFragmentByTag(TAG);
        if (retainFragment == null) {
            retainFragment = new RetainFragment();
            // commitAllowingStateLoss lets the add go through even after the activity has saved
            // its state.
            fm.beginTransaction().add(retainFragment, TAG).commitAllowingStateLoss();
        }
        return retainFragment;
    }

    public static class RetainFragment extends Fragment 
    {
        
        private Object mObject;
        
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retaining the instance keeps mObject, and so the cache, across configuration
            // changes.
            setRetainInstance(true);
        }

        public void setObject(@NotNull Object object) {
            this.mObject = object;
        }

        @Nullable
        public Object getObject() {
            return mObject;
        }
    }
    

}
