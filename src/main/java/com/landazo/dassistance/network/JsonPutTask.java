/*
 * Sends a JSON object with an HTTP PUT and parses the reply as JSON, as a Callable that can be
 * submitted to an executor. The constructor joins the base URL and suffix. call writes the body,
 * reads the reply only on status 200, closes every stream in finally, and then returns a
 * JSONObject or null.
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

public class JsonPutTask implements Callable {
    private static final String TAG = JsonPutTask.class.getSimpleName();

    private JSONObject body = null;
    private String url = null;

    public JsonPutTask(JSONObject body, String urlSuffix, String baseUrl) {
        this.body = body;
        // The suffix is appended directly, so any separating slash must come from one of the two
        // parts.
        this.url = baseUrl + urlSuffix;
    }

    @Override
    public Object call() throws IOException, JSONException {
        InputStream is = null;
        OutputStream os = null;
        ByteArrayOutputStream baos = null;
        HttpURLConnection conn = null;
        String response = null;

        try{
            conn = (HttpURLConnection)new URL(this.url).openConnection();
            // Both the connect and the read wait up to 30 seconds before failing with an
            // IOException.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("PUT");
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            conn.setDoOutput(true);
            conn.setDoInput(true);

            os = conn.getOutputStream();
            // The body is encoded with the platform default charset. A null body throws
            // NullPointerException here, which is logged and rethrown.
            os.write(body.toString().getBytes());
            os.flush();

            // Any other status, such as 201 or 204, leaves response null, so call returns null
            // instead of throwing.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
                baos = new ByteArrayOutputStream();
                byte[] bytesBuffer = new byte[1024];
                int read;
                // Copies the reply in 1024-byte chunks until read returns -1 at end of stream.
                while ((read = is.read(bytesBuffer, 0, bytesBuffer.length)) != -1) {
                    baos.write(bytesBuffer, 0, read);
                }
                response = new String(baos.toByteArray());
            }
        }
        catch (IOException | NullPointerException e) {
            e.printStackTrace();
            throw e;
        }
        finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        Log.i(TAG, "response : " + response);
        JSONObject ret = null;
        if (response != null) {
            // Parsing happens after the connection is closed, because the text is already fully
            // buffered. Text that is not valid JSON throws JSONException to the caller.
            ret = new JSONObject(response);
        }
        else {
            Log.e(TAG, "response == null");
        }

        return ret;
    }
}
