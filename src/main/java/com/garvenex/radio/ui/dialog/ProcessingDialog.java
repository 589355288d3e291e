/*
 * Shows a fixed progress layout at the resized width; it sets no cancel policy or listeners, so it
 * keeps Dialog's default cancel behaviour and nothing in it closes it on its own.
 */
package com.garvenex.radio.ui.dialog;

import android.content.Context;

import com.common.log.Logger;
import com.garvenex.radio.R;

public class ProcessingDialog extends BaseDialog {

    private static final String TAG = ProcessingDialog.class.getSimpleName();

    public ProcessingDialog(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        try {
            setContentView(R.layout.app__dialog_processing);

            resizeWindow();
        } catch (Exception e) {
            Logger.error(TAG, "initView", e);
        }
    }
}
