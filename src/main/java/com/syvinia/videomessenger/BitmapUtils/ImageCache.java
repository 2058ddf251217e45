package com.syvinia.videomessenger.BitmapUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;

/**
 * Bitmap cache: a memory cache sized as a share of the app's memory, over a disk cache of
 * compressed bitmaps in its own directory under the app's cache dir. One cache per directory is
 * kept in a retained headless fragment, so it survives configuration changes and is shared by
 * the fragments of an activity.
 */
public class ImageCache {
    private final LruCache<String, Bitmap> mMemoryCache;
    private final File mDiskCacheDir;

    private ImageCache(ImageCacheParams params) {
        mMemoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024; // KB
            }
        };
        mDiskCacheDir = params.diskCacheDir;
        mDiskCacheDir.mkdirs();
    }

    /**
     * Returns the cache for the params' directory, kept in a retained fragment of the given
     * fragment manager (created on first use).
     */
    public static ImageCache getInstance(FragmentManager fragmentManager, ImageCacheParams params) {
        String tag = ImageCache.class.getName() + ":" + params.diskCacheDir.getName();
        RetainFragment retainFragment = (RetainFragment) fragmentManager.findFragmentByTag(tag);
        if (retainFragment == null) {
            retainFragment = new RetainFragment();
            fragmentManager.beginTransaction().add(retainFragment, tag).commitAllowingStateLoss();
        }
        if (retainFragment.imageCache == null) {
            retainFragment.imageCache = new ImageCache(params);
        }
        return retainFragment.imageCache;
    }

    public void addBitmapToCache(String key, Bitmap bitmap) {
        mMemoryCache.put(key, bitmap);
        OutputStream out = null;
        try {
            out = new FileOutputStream(diskFile(key));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try { if (out != null) out.close(); } catch (IOException e) { }
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    /**
     * Reads a bitmap from the disk cache (not on the main thread) and keeps it in memory; null when
     * none is stored.
     */
    public Bitmap getBitmapFromDiskCache(String key) {
        File file = diskFile(key);
        Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
        if (bitmap != null) {
            mMemoryCache.put(key, bitmap);
        }
        return bitmap;
    }

    private File diskFile(String key) {
        try {
            return new File(mDiskCacheDir, URLEncoder.encode(key, "UTF-8"));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static class ImageCacheParams {
        File diskCacheDir;
        int memCacheSize = 5 * 1024; // KB

        public ImageCacheParams(Context context, String uniqueName) {
            diskCacheDir = new File(context.getCacheDir(), uniqueName);
        }

        /** Sets the memory cache size to the given share of the app's memory. */
        public void setMemCacheSizePercent(float percent) {
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }

    /** Headless fragment, retained across configuration changes, that holds one cache. */
    public static class RetainFragment extends Fragment {
        ImageCache imageCache;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }
    }
}
