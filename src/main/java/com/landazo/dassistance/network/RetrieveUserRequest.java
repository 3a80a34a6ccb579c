package com.landazo.dassistance.network;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GETs the user record at baseUrl + registerId. Returns the response as JSON, or null when the
 * server does not answer 200.
 */
public class RetrieveUserRequest implements Callable<JSONObject> {
    private static final String TAG = RetrieveUserRequest.class.getSimpleName();

    private String url = null;

    public RetrieveUserRequest(String registerId, String baseUrl) {
        this.url = baseUrl + registerId;
    }

    @Override
    public JSONObject call() throws IOException, JSONException {
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        HttpURLConnection conn = null;
        String response = null;

        try {
            conn = (HttpURLConnection)new URL(this.url).openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.setRequestProperty("Accept", "application/json");
            conn.setDoInput(true);

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
                baos = new ByteArrayOutputStream();
                byte[] bytesBuffer = new byte[1024];
                int read;
                while ((read = is.read(bytesBuffer, 0, bytesBuffer.length)) != -1) {
                    baos.write(bytesBuffer, 0, read);
                }
                response = new String(baos.toByteArray());
            }
        }
        finally {
            if (is != null) {
                is.close();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        Log.i(TAG, "response : " + response);
        JSONObject ret = null;
        if (response != null) {
            ret = new JSONObject(response);
        }
        else {
            Log.e(TAG, "response == null");
        }

        return ret;
    }
}
