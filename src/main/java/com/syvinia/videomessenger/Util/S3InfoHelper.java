/*
 * Three getters and setters over one private preferences file. Every call opens the file by name,
 * and each setter commits before returning. S3Uploader reads all three values when it signs and
 * addresses an upload.
 */
package com.syvinia.videomessenger.Util;

import android.content.Context;
import android.content.SharedPreferences;

import com.syvinia.videomessenger.RavidApplication;

/**
 * The upload bucket and its keys, as the server handed them out, kept in one private
 * SharedPreferences file.
 */
public class S3InfoHelper {

    /**
     * A file of its own, apart from the startup info file that other helpers use.
     */
    private static final String S3_INFO_SP = "S3_INFO_SP";
    private static final String ACCESS_KEY = "ACCESS_KEY";
    private static final String SECRET_KEY = "SECRET_KEY";
    private static final String BUCKET_NAME = "BUCKET_NAME";

    private static SharedPreferences prefs() {
        return RavidApplication.getContext().getSharedPreferences(S3_INFO_SP, Context.MODE_PRIVATE);
    }

    private static void put(String key, String value) {
        prefs().edit().putString(key, value).commit();
    }

    public static String getAccessKey() {
        // Each getter gives empty text for a value that was never stored.
        return prefs().getString(ACCESS_KEY, "");
    }

    public static void setAccessKey(String accessKey) {
        put(ACCESS_KEY, accessKey);
    }

    public static String getSecretKey() {
        return prefs().getString(SECRET_KEY, "");
    }

    public static void setSecretKey(String secretKey) {
        put(SECRET_KEY, secretKey);
    }

    public static String getBucketName() {
        return prefs().getString(BUCKET_NAME, "");
    }

    public static void setBucketName(String bucketName) {
        put(BUCKET_NAME, bucketName);
    }
}
