/*
 * Each sendJSONPost closes the client of the previous call and opens a fresh AndroidHttpClient. It
 * posts the JSON body through ApiClient and reads the whole answer as UTF-8 text. The client stays
 * open until the next send or close().
 */
package com.syvinia.videomessenger.Util;

import android.net.http.AndroidHttpClient;

import com.syvinia.videomessenger.WebServices.ApiClient;

import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * One JSON POST per call through ApiClient's request path, so the 401 and 426 answers are handled
 * as for every other API call; close() releases the last client.
 */
public class HttpRequest {

    /**
     * Holds only the client of the latest send; it is null before any send and after close().
     */
    private AndroidHttpClient httpClient;

    /**
     * Returns the response body; no answer (no network, a bad version, a kicked user) throws.
     */
    public String sendJSONPost(String url, JSONObject data) throws IOException {
        close();
        httpClient = AndroidHttpClient.newInstance("Ravid Android;" + SystemHelper.getProductVersion());
        HttpStreamResponse response = new ApiClient().streamJSONPost(httpClient, url, data.toString(), "application/json");
        if (response == null || response.inputStream == null) {
            throw new IOException("No answer from " + url);
        }
        try {
            return IOUtils.toString(response.inputStream, "UTF-8");
        } finally {
            // The stream is closed even when reading it fails.
            response.inputStream.close();
        }
    }

    public void close() {
        if (httpClient != null) {
            httpClient.close();
            httpClient = null;
        }
    }
}
