// Stand-in for the Facebook Android SDK 4.x: Facebook login; no login screen exists here, the account comes back in the result Intent.
// The login Intent has the action "com.facebook.LOGIN", resolves to no screen, is started for result with request
// code 0xface (64206), and carries the asked permissions as the String list extra "permissions".
// The result Intent handed to onActivityResult (then to CallbackManager.onActivityResult) carries String extras:
//   "id" (required for success), "first_name", "last_name", "email", "picture_url", "access_token";
//   "error" (a message) makes the login fail with onError.
// RESULT_CANCELED, a null Intent or one with neither "id" nor "error" gives onCancel.
// On success the token, carrying the profile for GraphRequest.newMeRequest, becomes AccessToken.getCurrentAccessToken().
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    public static final int REQUEST_CODE = 0xface;

    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // Publish permissions are passed on unchecked here, whereas the SDK throws a
        // FacebookException for them.
        Intent intent = new Intent(ACTION_LOGIN).setPackage(activity.getPackageName())
                .putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE, new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                String id = data != null ? data.getStringExtra("id") : null;
                String error = data != null ? data.getStringExtra("error") : null;
                if (resultCode != Activity.RESULT_OK || (id == null && error == null)) {
                    callback.onCancel();
                } else if (error != null) {
                    callback.onError(new FacebookException(error));
                } else {
                    try {
                        AccessToken token = new AccessToken(data.getStringExtra("access_token"), id, profile(data));
                        AccessToken.setCurrentAccessToken(token);
                        callback.onSuccess(new LoginResult(token));
                    } catch (JSONException e) {
                        callback.onError(new FacebookException(e.getMessage()));
                    }
                }
                return true;
            }
        });
    }

    /** The Graph form of the profile: id, first_name, last_name, email and picture.data.url, each only when handed back. */
    private static JSONObject profile(Intent data) throws JSONException {
        JSONObject profile = new JSONObject();
        for (String key : new String[]{"id", "first_name", "last_name", "email"}) {
            if (data.getStringExtra(key) != null) {
                profile.put(key, data.getStringExtra(key));
            }
        }
        if (data.getStringExtra("picture_url") != null) {
            profile.put("picture", new JSONObject().put("data", new JSONObject().put("url", data.getStringExtra("picture_url"))));
        }
        return profile;
    }
}
