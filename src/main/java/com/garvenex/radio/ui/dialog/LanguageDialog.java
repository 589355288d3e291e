/*
 * Shows two language rows taken from MainApplication.currentLanguages, puts a check mark on the
 * row matching the chosen language, and reports a tap to a LanguageListener after closing.
 * Everything is filled once in the constructor, so the list and the chosen language are read when
 * the dialog is built, and setListener can only be called afterwards.
 */
package com.garvenex.radio.ui.dialog;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.common.log.Logger;
import com.garvenex.radio.MainApplication;
import com.garvenex.radio.R;

public class LanguageDialog extends BaseDialog implements View.OnClickListener {

    private static final String TAG = LanguageDialog.class.getSimpleName();
    private LanguageListener listener = null;

    public LanguageDialog(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        try {
            setContentView(R.layout.app__dialog_language);
            setCancelable(true);

            findViewById(R.id.app__language_default).setOnClickListener(this);
            findViewById(R.id.app__language_other).setOnClickListener(this);

            // each entry: {name, code, icon resource}
            Object[][] languages = MainApplication.currentLanguages;
            // A null or empty list leaves both rows unfilled; the window is still resized below.
            if (languages == null || languages.length == 0) {
                if (listener != null) {
                    listener.onNoLanguages();
                }
            } else {

                ((ImageView) findViewById(R.id.app__language_default_icon)).setImageResource((Integer) languages[0][2]);
                ((TextView) findViewById(R.id.app__language_default_name)).setText((String) languages[0][0]);

                ((ImageView) findViewById(R.id.app__language_other_icon)).setImageResource((Integer) languages[1][2]);
                ((TextView) findViewById(R.id.app__language_other_name)).setText((String) languages[1][0]);

                Object[] chosenLanguage = MainApplication.getChosenLanguage();

                // With no chosen language, neither check mark is changed and both keep the
                // layout's visibility.
                if (chosenLanguage != null && chosenLanguage.length != 0) {
                    String language = (String) chosenLanguage[1];
                    // Codes are compared at index 1; any chosen code other than the first entry's,
                    // even one missing from the list, checks the other row.
                    if (language.equals(languages[0][1])) {
                        findViewById(R.id.app__language_default_checked).setVisibility(View.VISIBLE);
                        findViewById(R.id.app__language_other_checked).setVisibility(View.INVISIBLE);
                    } else {
                        findViewById(R.id.app__language_default_checked).setVisibility(View.INVISIBLE);
                        findViewById(R.id.app__language_other_checked).setVisibility(View.VISIBLE);
                    }
                }
            }
            resizeWindow();
        } catch (Exception e) {
            Logger.error(TAG, "initView", e);
        }
    }

    public void setListener(LanguageListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        try {
            int id = v.getId();
            if (id == R.id.app__language_default) {
                // Dismissed before the callback, so the listener runs with the dialog already
                // closed; taps on any other view do nothing.
                dismiss();
                if (listener != null) {
                    listener.onDefaultSelected();
                }
            } else if (id == R.id.app__language_other) {
                dismiss();
                if (listener != null) {
                    listener.onOtherSelected();
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "onClick", e);
        }
    }

    /**
     * One callback per row, plus one for the empty-list case.
     */
    public interface LanguageListener {

        void onDefaultSelected();

        void onOtherSelected();

        void onNoLanguages();
    }
}
