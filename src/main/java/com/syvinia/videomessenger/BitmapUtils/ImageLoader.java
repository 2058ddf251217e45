/*
 * loadImage first drops any request still pending for the same view, then serves from the memory
 * cache or shows the loading image and starts a BitmapTask. The task waits while
 * setPauseWork(true) is in force, runs processBitmap (which subclasses override) on a background
 * thread and stores the result in the ImageCache if one was added. In onPostExecute it sets the
 * bitmap only if it is still the view's entry in mTasks. mTasks is a plain HashMap written in
 * loadImage and in onPostExecute on the main thread, so loadImage must be called on the main
 * thread too.
 */
package com.syvinia.videomessenger.BitmapUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads images into ImageViews off the main thread: the loading image shows until the bitmap,
 * from the cache or decoded (by default from a file path, sampled down to the image size), is
 * ready. A view asked for a new image drops its earlier request.
 */
public class ImageLoader {
    protected final Context mContext;
    protected final int mImageSize;
    private ImageCache mImageCache;
    private int mLoadingImage;
    /**
     * Guarded by mPauseWorkLock; read by every waiting task in doInBackground.
     */
    private boolean mPauseWork = false;
    private final Object mPauseWorkLock = new Object();
    /**
     * Each view's newest pending task; an entry goes away when it is replaced, cancelled or
     * finished, so a view appears at most once.
     */
    private final Map<ImageView, BitmapTask> mTasks = new HashMap<ImageView, BitmapTask>();

    public ImageLoader(Context context, int imageSize) {
        mContext = context;
        mImageSize = imageSize;
    }

    public void setLoadingImage(int resId) {
        mLoadingImage = resId;
    }

    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
        mImageCache = ImageCache.getInstance(fragmentManager, cacheParams);
    }

    /** Holds back pending loads (e.g. while a list flings) until called again with false. */
    public void setPauseWork(boolean pauseWork) {
        synchronized (mPauseWorkLock) {
            mPauseWork = pauseWork;
            if (!mPauseWork) {
                // Wakes every task blocked in doInBackground so it rechecks mPauseWork; setting
                // true needs no wake-up.
                mPauseWorkLock.notifyAll();
            }
        }
    }

    public void loadImage(Object data, ImageView imageView) {
        // Both the cache key and the same-request check use String.valueOf(data), so data with
        // equal string forms share one cached bitmap; null data gives the key "null".
        String key = String.valueOf(data);
        BitmapTask previous = mTasks.get(imageView);
        if (previous != null) {
            // The pending task will set this same image, so starting another would decode it
            // twice.
            if (previous.key.equals(key)) return; // already loading this image
            // cancel(true) interrupts a task waiting on the pause lock, and a cancelled AsyncTask
            // never reaches onPostExecute, so the old image cannot land on a reused view.
            previous.cancel(true);
            mTasks.remove(imageView);
        }
        // Without addImageCache every call decodes anew.
        Bitmap bitmap = mImageCache != null ? mImageCache.getBitmapFromMemCache(key) : null;
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        // The loading image replaces whatever the view showed before, such as a recycled row's
        // earlier bitmap, until the task finishes.
        imageView.setImageResource(mLoadingImage);
        BitmapTask task = new BitmapTask(data, key, imageView);
        mTasks.put(imageView, task);
        task.execute();
    }

    /** Decodes the image for the given data; runs on a background thread. Null when there is none. */
    protected Bitmap processBitmap(Object data) {
        String path = String.valueOf(data);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass reads only outWidth and outHeight; no pixels are allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // Doubles the sample size while both halved dimensions still reach mImageSize. Example:
        // 2000x1500 with mImageSize 300 goes to 2 (1000x750), then 4 (500x375), then stops because
        // 250 < 300, so the decode is 500x375. The second decode returns null for an unreadable
        // path.
        while (options.outWidth / (options.inSampleSize * 2) >= mImageSize
                && options.outHeight / (options.inSampleSize * 2) >= mImageSize) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    private class BitmapTask extends AsyncTask<Void, Void, Bitmap> {
        final Object data;
        final String key;
        final ImageView imageView;

        BitmapTask(Object data, String key, ImageView imageView) {
            this.data = data;
            this.key = key;
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            synchronized (mPauseWorkLock) {
                // isCancelled is checked as well, so a cancelled task does not stay blocked while
                // work is paused.
                while (mPauseWork && !isCancelled()) {
                    try {
                        mPauseWorkLock.wait();
                    } catch (InterruptedException e) {
                        return null;
                    }
                }
            }
            // Cancelled while paused or right after: the decode is skipped.
            if (isCancelled()) return null;
            Bitmap bitmap = processBitmap(data);
            // LruCache synchronizes its own put and get, so the worker can insert directly; a
            // superseded task still caches its bitmap for later requests.
            if (bitmap != null && mImageCache != null) {
                mImageCache.addBitmapToCache(key, bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A newer loadImage replaced or removed this task, so its result must not overwrite
            // the view.
            if (mTasks.get(imageView) != this) return;
            mTasks.remove(imageView);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
