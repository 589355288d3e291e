/*
 * Shows a cancelable dialog with two login buttons and hands the tapped one to a LoginListener
 * after closing itself. The buttons are wired in the constructor, and the listener can be set at
 * any time before a tap.
 */
package com.garvenex.radio.ui.dialog;

import android.content.Context;
import android.view.View;

import com.common.log.Logger;
import com.garvenex.radio.R;

public class LoginDialog extends BaseDialog implements View.OnClickListener {

    private static final String TAG = LoginDialog.class.getSimpleName();
    private LoginListener listener = null;

    public LoginDialog(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        try {
            setContentView(R.layout.app__dialog_login);
            setCancelable(true);

            findViewById(R.id.app__login_facebook).setOnClickListener(this);
            findViewById(R.id.app__login_google).setOnClickListener(this);

            resizeWindow();
        } catch (Exception e) {
            Logger.error(TAG, "initView", e);
        }
    }

    public void setListener(LoginListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        try {
            int id = v.getId();
            if (id == R.id.app__login_facebook) {
                // The dialog closes even when no listener is set; taps on any other view are
                // ignored.
                this.dismiss();
                if (listener != null) {
                    listener.onFacebookLogin();
                }
            } else if (id == R.id.app__login_google) {
                this.dismiss();
                if (listener != null) {
                    listener.onGoogleLogin();
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "onClick", e);
        }
    }

    /**
     * As an interface, both callbacks must be implemented by the caller.
     */
    public interface LoginListener {

        void onFacebookLogin();

        void onGoogleLogin();
    }
}
