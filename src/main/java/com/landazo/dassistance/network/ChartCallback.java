package com.landazo.dassistance.network;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * GETs execute's url and parses the answer as a JSONObject. The callback's onStart means the task
 * has finished: it comes first in onPostExecute, before onSuccess or onError, and alone when the
 * task is cancelled. Network failures and answers other than 200 reach onError as IOException.
 */
public class ChartCallback extends AsyncTask<String, Void, Result<JSONObject>> {
    private ResponseCallback callback = null;

    public ChartCallback(ResponseCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Result<JSONObject> doInBackground(String... urls) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection)new URL(urls[0]).openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.setRequestProperty("Accept", "application/json");

            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] bytesBuffer = new byte[1024];
            int read;
            while ((read = is.read(bytesBuffer, 0, bytesBuffer.length)) != -1) {
                baos.write(bytesBuffer, 0, read);
            }
            is.close();
            return new Result<JSONObject>(new JSONObject(new String(baos.toByteArray())));
        } catch (Exception e) {
            return new Result<JSONObject>(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Result<JSONObject> result) {
        callback.onStart();
        if (result.getError() != null) {
            callback.onError(result.getError());
        } else {
            callback.onSuccess(result.getValue());
        }
    }

    @Override
    protected void onCancelled(Result<JSONObject> result) {
        callback.onStart();
    }
}
