/* Stand-in for the Facebook login SDK: reads the login activity's result (extras "id", "name") and reports it. */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;

/**
 * Unlike the Facebook SDK, this stub reads the login only from the result's "id" and "name" extras
 * and builds the token from the id alone.
 */
public class LoginCallbackManager implements CallbackManager {

    FacebookCallback<LoginResult> callback;

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LoginManager.REQUEST_CODE) {
            return false;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            if (callback != null) {
                callback.onCancel();
            }
            return true;
        }
        String id = data == null ? null : data.getStringExtra("id");
        String name = data == null ? null : data.getStringExtra("name");
        if (resultCode != Activity.RESULT_OK || TextUtils.isEmpty(id)) {
            if (callback != null) {
                callback.onError(new FacebookException("Login failed"));
            }
            return true;
        }
        AccessToken token = new AccessToken(id);
        AccessToken.setCurrentAccessToken(token);
        Profile.setCurrentProfile(new Profile(id, name));
        if (callback != null) {
            callback.onSuccess(new LoginResult(token));
        }
        return true;
    }
}
