/* Stand-in for the Facebook login SDK: hands the login activity's result to the registered callback. */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {

        public static CallbackManager create() {
            return new com.facebook.login.LoginCallbackManager();
        }
    }
}
