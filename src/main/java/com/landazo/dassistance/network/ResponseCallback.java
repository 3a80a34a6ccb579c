/*
 * Receives progress updates, a JSON result or an error, and a finish notice from a request.
 */
package com.landazo.dassistance.network;

import org.json.JSONObject;

public interface ResponseCallback {
    void onFinish();
    void onProgress(int progress);
    void onSuccess(JSONObject json);
    void onError(Throwable e);
}
