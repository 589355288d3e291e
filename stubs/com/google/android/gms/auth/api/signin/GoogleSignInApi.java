/* Stand-in for Google sign-in: builds the intent for the (outside) sign-in activity and reads its answer
   (extras "id", "name", "photo"); remembers the signed-in account until signOut; no network. */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleSignInApi {

    public static final String ACTION_SIGN_IN = "com.google.stub.SIGN_IN";

    private GoogleSignInAccount lastSignedInAccount;

    /**
     * Ignores the client; Play services takes the sign-in options from the client.
     */
    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || !data.hasExtra("id")) {
            return new GoogleSignInResult(null);
        }
        Object photo = data.getExtras().get("photo");
        Uri photoUrl = null;
        if (photo instanceof Uri) {
            photoUrl = (Uri) photo;
        } else if (photo != null) {
            photoUrl = Uri.parse(photo.toString());
        }
        lastSignedInAccount = new GoogleSignInAccount(data.getStringExtra("id"), data.getStringExtra("name"), photoUrl);
        return new GoogleSignInResult(lastSignedInAccount);
    }

    public void signOut(GoogleApiClient client) {
        lastSignedInAccount = null;
    }

    /** The account of the last successful sign-in, null after signOut. */
    public GoogleSignInAccount getLastSignedInAccount() {
        return lastSignedInAccount;
    }
}
