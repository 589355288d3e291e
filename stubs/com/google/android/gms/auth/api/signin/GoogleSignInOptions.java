/* Stand-in for Google sign-in: what the sign-in asks for (the stand-in always answers id, name and photo). */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {

    public static class Builder {

        public Builder() {
        }

        public Builder requestProfile() {
            return this;
        }

        public Builder requestId() {
            return this;
        }

        /**
         * Built options are empty and the requests above are ignored, unlike Play services.
         */
        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
