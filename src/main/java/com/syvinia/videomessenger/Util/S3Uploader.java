/*
 * The one-argument overload formats the current time as an HTTP date in GMT and delegates to the
 * other. That overload builds the resource path from the stored bucket and the key, signs it, and
 * sends the bytes in one fixed-length PUT. A status outside 2xx, or a network error, reaches the
 * caller as an exception.
 */
package com.syvinia.videomessenger.Util;

import android.util.Base64;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Puts one part into the bucket named by S3InfoHelper with a signed request (HMAC-SHA1 of the
 * method, content type, date and resource, under the secret key).
 */
public class S3Uploader {

    private static final String CONTENT_TYPE = "application/octet-stream";

    /**
     * Signs with the device clock.
     */
    public void UploadFile(String key, byte[] data) throws Exception {
        // Locale.US keeps day and month names in English, as the Date header needs; the GMT zone
        // matches the literal in the pattern.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        UploadFile(key, data, format.format(new Date()));
    }

    /**
     * Signs with the given date, such as the server's current datetime, for a device clock that
     * is off.
     */
    public void UploadFile(String key, byte[] data, String date) throws Exception {
        // A system property can replace the default endpoint.
        String host = System.getProperty("videomessenger.upload.host", "https://s3.amazonaws.com");
        String resource = "/" + S3InfoHelper.getBucketName() + "/" + key;

        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(S3InfoHelper.getSecretKey().getBytes("UTF-8"), "HmacSHA1"));
        // The blank line is the empty content-checksum slot. The content type and date here must
        // equal the headers sent below, or the signature will not match.
        String stringToSign = "PUT\n\n" + CONTENT_TYPE + "\n" + date + "\n" + resource;
        String signature = Base64.encodeToString(mac.doFinal(stringToSign.getBytes("UTF-8")), Base64.NO_WRAP);

        HttpURLConnection connection = (HttpURLConnection) new URL(host + resource).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestMethod("PUT");
            // Sends the body with a Content-Length of data.length instead of buffering or chunking
            // it.
            connection.setFixedLengthStreamingMode(data.length);
            connection.setRequestProperty("Content-Type", CONTENT_TYPE);
            connection.setRequestProperty("Date", date);
            connection.setRequestProperty("Authorization", "AWS " + S3InfoHelper.getAccessKey() + ":" + signature);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(data);
            } finally {
                out.close();
            }
            int status = connection.getResponseCode();
            RavidLog.d("S3Uploader PUT " + resource + " -> " + status);
            // Integer division keeps the hundreds digit: 200 or 204 give 2 and pass, while 403
            // gives 4 and throws.
            if (status / 100 != 2) {
                throw new IOException("Upload of " + key + " failed with HTTP " + status);
            }
        } finally {
            connection.disconnect();
        }
    }
}
