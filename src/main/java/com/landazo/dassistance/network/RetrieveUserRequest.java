/*
 * Builds a body-less GET whose URL is the base URL with the register id appended, adding no
 * separator.
 */
package com.landazo.dassistance.network;

/**
 * GETs the user record at baseUrl + registerId; see JsonRequest.
 */
public class RetrieveUserRequest extends JsonRequest {

    public RetrieveUserRequest(String registerId, String baseUrl) {
        super("GET", null, baseUrl + registerId);
    }
}
