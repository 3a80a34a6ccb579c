// Stand-in for the Facebook Android SDK 4.x: a Graph request for "/me", answered from the profile its access token carries.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /** Answers on the main thread, as the real request does after its network call. */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphResponse response = executeAndWait();
                if (callback != null) {
                    callback.onCompleted(response.getJSONObject(), response);
                }
            }
        });
    }

    /** The requested "fields" that the token's profile has. */
    public GraphResponse executeAndWait() {
        if (accessToken == null || accessToken.getProfile() == null) {
            return new GraphResponse(null, new FacebookRequestError(
                    "An active access token must be used to query information about the current user."));
        }
        JSONObject profile = accessToken.getProfile();
        JSONObject result = new JSONObject();
        try {
            // With no "fields" parameter, this stub answers with an empty object, while the Graph
            // API's /me answers with default fields such as id and name.
            for (String field : parameters.getString("fields", "").split(",")) {
                field = field.trim();
                Object value = profile.opt(field);
                if (value != null) {
                    result.put(field, value);
                }
            }
        } catch (JSONException e) {
            return new GraphResponse(null, new FacebookRequestError(e.getMessage()));
        }
        return new GraphResponse(result, null);
    }
}
