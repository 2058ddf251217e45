/*
 * A static, process-wide map from asset path to Typeface, filled on the first request for each
 * path.
 */
package com.syvinia.videomessenger.Util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

/**
 * Loads each asset font once; later calls get the cached Typeface.
 */
public class Typefaces {

    private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

    public static Typeface get(Context context, String assetPath) {
        // Locking around both the check and the put keeps two threads from each creating the same
        // font.
        synchronized (cache) {
            if (!cache.containsKey(assetPath)) {
                try {
                    cache.put(assetPath, Typeface.createFromAsset(context.getAssets(), assetPath));
                } catch (Exception e) {
                    RavidLog.e("Could not get typeface '" + assetPath + "'", e);
                    // A failed load is not cached, so the next call tries again.
                    return null;
                }
            }
            return cache.get(assetPath);
        }
    }
}
