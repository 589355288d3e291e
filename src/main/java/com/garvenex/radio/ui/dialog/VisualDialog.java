/*
 * Shows a dialog with three choices and a dismiss button, reports the chosen one to a registered
 * listener and then closes. The constructor inflates the layout and wires all four buttons to this
 * one click handler, so setListener can be called any time before a click.
 */
package com.garvenex.radio.ui.dialog;

import android.content.Context;
import android.view.View;

import com.common.log.Logger;
import com.garvenex.radio.R;

public class VisualDialog extends BaseDialog implements View.OnClickListener {
    private static final String TAG = VisualDialog.class.getSimpleName();

    /**
     * At most one of these runs per click, and none for the dismiss button.
     */
    public interface Listener {
        public void onLineSelected();

        public void onCircleSelected();

        public void onNoneSelected();
    }

    private Listener listener = null;

    public VisualDialog(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        try {
            this.setContentView(R.layout.app__dialog_visual);
            findViewById(R.id.app__visual_dismiss).setOnClickListener(this);
            findViewById(R.id.app__visual_line).setOnClickListener(this);
            findViewById(R.id.app__visual_circle).setOnClickListener(this);
            findViewById(R.id.app__visual_none).setOnClickListener(this);

            resizeWindow();
        } catch (Exception ex) {
            Logger.error(TAG, "initView", ex);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        try {
            final int id = view.getId();
            // With no listener set, every click still reaches dismiss below, so the dialog closes
            // without reporting a choice.
            if (listener != null) {
                if (id == R.id.app__visual_dismiss) {
                    // the dismiss button only closes the dialog
                } else if (id == R.id.app__visual_line) {
                    listener.onLineSelected();
                } else if (id == R.id.app__visual_circle) {
                    listener.onCircleSelected();
                } else if (id == R.id.app__visual_none) {
                    listener.onNoneSelected();
                }
            }
            // Runs after every click, whichever button or id, so the dialog never stays open after
            // a selection.
            dismiss();
        } catch (Exception ex) {
            Logger.error(TAG, "onClick", ex);
        }
    }
}
