// Stand-in for the Facebook Android SDK 4.x: an access token with the profile its login handed back; the current one is kept in SharedPreferences.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public final class AccessToken {
    private static final String PREFERENCES = "com.facebook.AccessTokenManager.SharedPreferences";
    private static final String KEY = "com.facebook.AccessTokenManager.CachedAccessToken";

    private final String token;
    private final String userId;
    private final JSONObject profile;

    /**
     * Unlike the SDK's AccessToken, which is built from the token string, application id, user id,
     * permissions, declined permissions, source and dates, this stub's constructor takes only the
     * token, the user id and a profile JSON.
     */
    public AccessToken(String token, String userId, JSONObject profile) {
        this.token = token;
        this.userId = userId;
        this.profile = profile;
    }

    /** The Graph fields of the user (id, first_name, last_name, email, picture) as the login handed them back. */
    JSONObject getProfile() {
        return profile;
    }

    private static SharedPreferences preferences() {
        return FacebookSdk.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static AccessToken getCurrentAccessToken() {
        String saved = preferences().getString(KEY, null);
        if (saved == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(saved);
            return new AccessToken(json.optString("token", null), json.optString("userId", null), json.getJSONObject("profile"));
        } catch (JSONException e) {
            return null;
        }
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        if (accessToken == null) {
            preferences().edit().remove(KEY).apply();
            return;
        }
        try {
            JSONObject json = new JSONObject().put("token", accessToken.token).put("userId", accessToken.userId)
                    .put("profile", accessToken.profile);
            preferences().edit().putString(KEY, json.toString()).apply();
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
    }
}
