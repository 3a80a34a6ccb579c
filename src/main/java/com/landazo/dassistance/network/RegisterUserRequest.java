/*
 * Reuses LogUploadRequest's POST of a JSON body unchanged; it differs from it only in type name.
 */
package com.landazo.dassistance.network;

import org.json.JSONObject;

/**
 * POSTs the user record to the users url; the answer carries the token.
 */
public class RegisterUserRequest extends LogUploadRequest {

    public RegisterUserRequest(JSONObject body, String url) {
        super(body, url);
    }
}
