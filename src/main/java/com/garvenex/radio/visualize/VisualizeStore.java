/*
 * Stores one integer visualization setting in its own private preferences file, returning 2 when
 * nothing was saved or the read fails.
 */
package com.garvenex.radio.visualize;

import android.content.Context;
import android.content.SharedPreferences;

import com.common.log.Logger;

public class VisualizeStore {

    private static final String TAG = VisualizeStore.class.getSimpleName();

    private SharedPreferences preferences = null;
    private static VisualizeStore instance = null;

    private VisualizeStore(Context context) {
        preferences = context.getSharedPreferences("VISUALIZE", Context.MODE_PRIVATE);
    }

    /**
     * Created lazily without locking; the first caller's context opens the file.
     */
    public static VisualizeStore getInstance(Context context) {
        if (instance == null) {
            instance = new VisualizeStore(context);
        }
        return instance;
    }

    public int getVisualize() {
        try {
            return preferences.getInt("VISUALIZE", 2);
        } catch (Exception e) {
            Logger.error(TAG, "getVisualize", e);
        }
        return 2;
    }

    public void setVisualize(int visualize) {
        try {
            // commit writes synchronously; its success result is dropped, and failures are only
            // logged.
            preferences.edit().putInt("VISUALIZE", visualize).commit();
        } catch (Exception e) {
            Logger.error(TAG, "setVisualize", e);
        }
    }


}
