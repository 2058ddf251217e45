/*
 * Holds decoded bitmaps in an LruCache whose limit and entry sizes are both counted in kilobytes.
 * getInstance finds a RetainFragment by a tag built from this class name and the params'
 * uniqueName, adds one if none exists, and creates the cache on that fragment the first time.
 * Later calls with the same manager and name therefore get the same object. Params only matter on
 * that first call; later calls reuse the existing cache whatever size they carry.
 */
package com.syvinia.videomessenger.BitmapUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;

/**
 * Bitmap memory cache sized as a share of the app's memory, kept by name in a retained headless
 * fragment so that it survives configuration changes.
 */
public class ImageCache {
    private final LruCache<String, Bitmap> mMemoryCache;

    private ImageCache(ImageCacheParams params) {
        // Entries are charged in KB to match memCacheSize. Example: a 100x100 ARGB_8888 bitmap has
        // 400 row bytes, so 400 * 100 / 1024 = 39 KB after integer division; a bitmap under 1 KB
        // counts as 0.
        mMemoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024; // KB
            }
        };
    }

    /**
     * Returns the cache of the params' name, kept in a retained fragment of the given
     * fragment manager (created on first use).
     */
    public static ImageCache getInstance(FragmentManager fragmentManager, ImageCacheParams params) {
        String tag = ImageCache.class.getName() + ":" + params.uniqueName;
        RetainFragment retainFragment = (RetainFragment) fragmentManager.findFragmentByTag(tag);
        if (retainFragment == null) {
            retainFragment = new RetainFragment();
            // The add is committed asynchronously, so the cache is stored on the local fragment
            // reference below rather than looked up again.
            fragmentManager.beginTransaction().add(retainFragment, tag).commitAllowingStateLoss();
        }
        // A retained fragment keeps this field across recreation; only a newly added fragment, or
        // one the system rebuilt from saved state, has none yet.
        if (retainFragment.imageCache == null) {
            retainFragment.imageCache = new ImageCache(params);
        }
        return retainFragment.imageCache;
    }

    public void addBitmapToCache(String key, Bitmap bitmap) {
        mMemoryCache.put(key, bitmap);
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    public static class ImageCacheParams {
        final String uniqueName;
        int memCacheSize = 5 * 1024; // KB

        public ImageCacheParams(Context context, String uniqueName) {
            this.uniqueName = uniqueName;
        }

        /** Sets the memory cache size to the given share of the app's memory. */
        public void setMemCacheSizePercent(float percent) {
            // percent is a fraction, not a whole percentage: 0.25f with a 64 MB maxMemory gives
            // 0.25 * 67108864 / 1024 = 16384 KB.
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }

    /** Headless fragment, retained across configuration changes, that holds one cache. */
    public static class RetainFragment extends Fragment {
        ImageCache imageCache;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retaining the instance keeps its imageCache when the activity is recreated.
            setRetainInstance(true);
        }
    }
}
