/*
 * Presents an update offer built from an UpdateInfo and reports the user's answer to an
 * UpdateListener. setUpdate must come before show(), which fills the message and picks the
 * buttons, with a forced update showing close instead of cancel. The dialog is not cancelable, so
 * Back and outside taps do not close it.
 */
package com.garvenex.radio.ui.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.common.log.Logger;
import com.garvenex.radio.MainApplication;
import com.garvenex.radio.R;
import com.garvenex.radio.format.KeyboardUtils;
import com.garvenex.radio.model.UpdateInfo;

public class UpdateDialog extends BaseDialog implements View.OnClickListener {

    private static final String TAG = UpdateDialog.class.getSimpleName();
    private UpdateInfo update = null;
    private UpdateListener listener = null;

    public UpdateDialog(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        try {
            setContentView(R.layout.app__dialog_update);
            setCancelable(false);

            findViewById(R.id.app__update_cancel).setOnClickListener(this);
            findViewById(R.id.app__update_close).setOnClickListener(this);
            findViewById(R.id.app__update_agree).setOnClickListener(this);


            resizeWindow();
        } catch (Exception e) {
            Logger.error(TAG, "", e);
        }
    }

    public void setUpdate(UpdateInfo update) {
        this.update = update;
    }

    public void setListener(UpdateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        try {
            int id = v.getId();
            if (id == R.id.app__update_cancel) {
                dismiss();
                if (listener != null) {
                    listener.onCancel();
                }
            } else if (id == R.id.app__update_close) {
                // Close and agree both call stopAll(true) on the application before notifying the
                // listener; agree also passes the update info to KeyboardUtils.openUpdate.
                dismiss();
                MainApplication.instance.stopAll(true);
                if (listener != null) {
                    listener.onClose();
                }
            } else if (id == R.id.app__update_agree) {
                dismiss();
                MainApplication.instance.stopAll(true);
                KeyboardUtils.openUpdate(getContext(), update);
                if (listener != null) {
                    listener.onAgree();
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "onClick", e);
        }
    }

    @Override
    public void show() {
        try {
            // The message and buttons are set only when update, its url and its version are all
            // non-null; otherwise the layout is shown as it is.
            if (update != null && update.url != null && update.version != null) {
                String message = getContext().getString(R.string.app__update_optional);
                if (update.force) {
                    findViewById(R.id.app__update_cancel).setVisibility(View.GONE);
                    findViewById(R.id.app__update_close).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.app__update_close).setVisibility(View.GONE);
                    findViewById(R.id.app__update_cancel).setVisibility(View.VISIBLE);
                }
                // The version is put into the localized message through String.format.
                message = String.format(message, update.version);
                TextView txtMessage = (TextView) findViewById(R.id.app__update_message);
                txtMessage.setText(message);
            }
            super.show();
        } catch (Exception e) {
            Logger.error(TAG, "show", e);
        }
    }

    /**
     * Empty methods rather than an interface, so callers override only the answers they care
     * about, as SplashActivity does with onCancel.
     */
    public static class UpdateListener {

        public void onCancel() {

        }

        public void onAgree() {

        }

        public void onClose() {

        }
    }
}
