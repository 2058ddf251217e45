package com.syvinia.videomessenger.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * One JSON POST per call; close() releases the last connection.
 */
public class HttpRequest {

    private HttpURLConnection connection;

    /**
     * Returns the response body. A status other than 2xx throws an IOException.
     */
    public String sendJSONPost(String url, JSONObject data) throws IOException {
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("User-Agent", "Ravid Android Client " + SystemHelper.getProductVersion());
        connection.setRequestProperty("X-client-version", SystemHelper.getProductVersion());
        OutputStream out = connection.getOutputStream();
        try {
            out.write(data.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
        InputStream in = connection.getInputStream();
        try {
            return IOUtils.toString(in, "UTF-8");
        } finally {
            in.close();
        }
    }

    public void close() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }
}
