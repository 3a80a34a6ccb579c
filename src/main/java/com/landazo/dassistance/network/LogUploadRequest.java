/*
 * Sends a JSON body to a URL with the POST method by passing both straight to JsonRequest.
 */
package com.landazo.dassistance.network;

import org.json.JSONObject;

/**
 * POSTs the JSON body to the url; see JsonRequest.
 */
public class LogUploadRequest extends JsonRequest {

    public LogUploadRequest(JSONObject body, String url) {
        super("POST", body, url);
    }
}
