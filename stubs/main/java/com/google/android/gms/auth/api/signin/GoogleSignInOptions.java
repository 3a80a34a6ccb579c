// Stand-in for Google Play services auth: what a Google sign-in asks for.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new Builder().requestProfile().build();

    private final boolean profile;
    private final boolean email;

    private GoogleSignInOptions(boolean profile, boolean email) {
        this.profile = profile;
        this.email = email;
    }

    public boolean isProfileRequested() {
        return profile;
    }

    public boolean isEmailRequested() {
        return email;
    }

    public static final class Builder {
        private boolean profile;
        private boolean email;

        /**
         * Private in this stub, so options start from DEFAULT_SIGN_IN via the copy constructor;
         * Play services also offers a public empty builder.
         */
        private Builder() {
        }

        public Builder(GoogleSignInOptions options) {
            profile = options.profile;
            email = options.email;
        }

        /** The account id is always handed back here. */
        public Builder requestId() {
            return this;
        }

        public Builder requestProfile() {
            profile = true;
            return this;
        }

        public Builder requestEmail() {
            email = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(profile, email);
        }
    }
}
