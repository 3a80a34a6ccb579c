// Stand-in for Google Play services auth: the Google sign-in API; no sign-in screen exists here, the account comes back in the result Intent.
// The sign-in Intent has the action "com.google.android.gms.auth.SIGN_IN", resolves to no screen, and carries
// the boolean extras "requestEmail" and "requestProfile" from the client's GoogleSignInOptions.
// The result Intent handed to onActivityResult carries the account as String extras:
//   "id" (required for success), "displayName", "givenName", "familyName", "email", "photoUrl".
// A null Intent or one without "id" (e.g. RESULT_CANCELED) gives a result whose isSuccess() is false.
package com.google.android.gms.auth.api;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Auth {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.SIGN_IN";

    private Auth() {
    }

    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API");

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi() {
        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            GoogleSignInOptions options = client.getApiOptions(GOOGLE_SIGN_IN_API);
            if (options == null) {
                throw new IllegalStateException("GoogleApiClient is not configured to use Auth.GOOGLE_SIGN_IN_API");
            }
            return new Intent(ACTION_SIGN_IN).setPackage(client.getContext().getPackageName())
                    .putExtra("requestEmail", options.isEmailRequested())
                    .putExtra("requestProfile", options.isProfileRequested());
        }

        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            if (data == null || data.getStringExtra("id") == null) {
                return new GoogleSignInResult(null);
            }
            String photoUrl = data.getStringExtra("photoUrl");
            return new GoogleSignInResult(new GoogleSignInAccount(data.getStringExtra("id"),
                    data.getStringExtra("displayName"), data.getStringExtra("givenName"),
                    data.getStringExtra("familyName"), data.getStringExtra("email"),
                    photoUrl != null ? Uri.parse(photoUrl) : null));
        }
    };
}
