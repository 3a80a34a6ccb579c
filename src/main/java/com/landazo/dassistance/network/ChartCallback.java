/*
 * Runs a JSON GET off the UI thread and delivers the outcome to a ResponseCallback on the UI
 * thread, wrapping either the parsed object or the exception in a Result; FirmwareDownloadTask
 * extends it and reuses the same delivery.
 */
package com.landazo.dassistance.network;

import android.os.AsyncTask;

import java.io.IOException;

import org.json.JSONObject;

/**
 * GETs execute's url and parses the answer as a JSONObject. The callback's onFinish means the task
 * has finished: it comes first in onPostExecute, before onSuccess or onError, and alone when the
 * task is cancelled. Network failures and answers other than 200 reach onError as IOException.
 * The Integer progress is published only by FirmwareDownloadTask.
 */
public class ChartCallback extends AsyncTask<String, Integer, Result<JSONObject>> {
    /**
     * Must be non-null: both onPostExecute and onCancelled call it without a check.
     */
    protected ResponseCallback callback = null;

    public ChartCallback(ResponseCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Result<JSONObject> doInBackground(String... urls) {
        try {
            // JsonRequest returns null for any status other than 200, and this check turns that
            // null into an IOException so it reaches onError instead of passing a null to
            // onSuccess.
            JSONObject json = new JsonRequest("GET", null, urls[0]).call();
            if (json == null) {
                throw new IOException("no answer from " + urls[0]);
            }
            return new Result<JSONObject>(json);
        } catch (Exception e) {
            return new Result<JSONObject>(e);
        }
    }

    @Override
    protected void onPostExecute(Result<JSONObject> result) {
        callback.onFinish();
        if (result.getError() != null) {
            callback.onError(result.getError());
        } else {
            callback.onSuccess(result.getValue());
        }
    }

    @Override
    protected void onCancelled(Result<JSONObject> result) {
        // The result is ignored, so a cancelled task never calls onSuccess or onError.
        callback.onFinish();
    }
}
