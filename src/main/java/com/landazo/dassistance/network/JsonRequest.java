/*
 * Performs one blocking HTTP request with an optional JSON body and parses a 200 response into a
 * JSONObject, returning null for other statuses; it must run off the UI thread, as ChartCallback
 * does from doInBackground.
 */
package com.landazo.dassistance.network;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the JSON body (none when it is null) to the url with the given method. Returns the
 * response as JSON, or null when the server does not answer 200.
 */
public class JsonRequest implements Callable<JSONObject> {
    private static final String TAG = JsonRequest.class.getSimpleName();

    private String method = null;
    private JSONObject body = null;
    private String url = null;

    public JsonRequest(String method, JSONObject body, String url) {
        this.method = method;
        this.body = body;
        this.url = url;
    }

    @Override
    public JSONObject call() throws IOException, JSONException {
        // Opened before the try, so a failure here throws straight to the caller without reaching
        // the finally.
        HttpURLConnection conn = (HttpURLConnection)new URL(this.url).openConnection();
        try {
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            // The method string is passed through as given; GET with a null body sends no request
            // body.
            conn.setRequestMethod(method);
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.setRequestProperty("Accept", "application/json");
            if (body != null) {
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                // The body is encoded with the platform default charset.
                os.write(body.toString().getBytes());
                os.close();
            }

            // A status other than 200 is logged and returns null rather than throwing, so every
            // caller must check for null.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "HTTP " + conn.getResponseCode() + " from " + url);
                return null;
            }
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] bytesBuffer = new byte[1024];
            int read;
            // The whole response is buffered in memory before parsing, so a large body is held in
            // full.
            while ((read = is.read(bytesBuffer, 0, bytesBuffer.length)) != -1) {
                baos.write(bytesBuffer, 0, read);
            }
            is.close();
            Log.i(TAG, "response : " + baos);
            // Throws JSONException when the body is not a single JSON object, for example a
            // top-level array or an empty response.
            return new JSONObject(baos.toString());
        } finally {
            // Runs on every exit, whether the method returns a parsed object, returns null, or
            // throws.
            conn.disconnect();
        }
    }
}
