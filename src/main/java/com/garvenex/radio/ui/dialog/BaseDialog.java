/*
 * Base for the app's dialogs: it drops the title bar on construction and gives subclasses
 * resizeWindow to size the window against the screen once their content is set.
 */
package com.garvenex.radio.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import com.common.log.Logger;

public class BaseDialog extends Dialog {

    private static final String TAG = BaseDialog.class.getSimpleName();

    public BaseDialog(Context context) {
        super(context);
        try {
            // Runs in the superclass constructor, so it comes before each subclass's
            // setContentView, as a window feature request requires.
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e) {
            Logger.error(TAG, "BaseDialog", e);
        }
    }

    protected void resizeWindow() {
        try {
            Window window = this.getWindow();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            window.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // Transparent window background, so only the layout's own background is drawn.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            // Copying the current attributes keeps everything but width and height unchanged.
            layoutParams.copyFrom(this.getWindow().getAttributes());
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            // Landscape takes 70% of the screen width, portrait 90%: 1920x1080 gives 1344 px,
            // 1080x1920 gives 972 px; height wraps the content.
            if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
                layoutParams.width = (int) (displayMetrics.widthPixels * 0.7);
            } else {
                layoutParams.width = (int) (displayMetrics.widthPixels * 0.9);
            }
            window.setAttributes(layoutParams);
        } catch (Exception e) {
            Logger.error(TAG, "resizeWindow", e);
        }
    }
}
