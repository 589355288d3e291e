/*
 * Persists the whole Settings object as one JSON string under the key "SETTING" in a private
 * SharedPreferences file also named "SETTING", parsing it back on read.
 */
package com.garvenex.radio.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.common.log.Logger;
import com.garvenex.radio.model.Settings;

import org.json.JSONObject;

public class SettingStore {
    private static final String TAG = SettingStore.class.getSimpleName();

    /**
     * Built from the Context of the first getInstance call; later Contexts are ignored.
     */
    private static SettingStore instance = null;
    private SharedPreferences prefs = null;

    private SettingStore(Context context) {
        prefs = context.getSharedPreferences("SETTING", Context.MODE_PRIVATE);
    }

    public static SettingStore getInstance(Context context) {
        if (instance == null) {
            instance = new SettingStore(context);
        }
        return instance;
    }

    public Settings getSetting() {
        try {
            String settingsStr = prefs.getString("SETTING",null);
            // Null is returned both when nothing was saved and when the text fails to parse, so
            // callers cannot tell the two apart.
            if (settingsStr != null) {
                JSONObject settingsJson = new JSONObject(settingsStr);
                return Settings.fromJson(settingsJson);
            }
        }
        catch (Exception e) {
            Logger.error(TAG,"getSetting",e);
        }
        return null;
    }

    public boolean saveSetting(Settings setting) {
        try {
            // commit() writes synchronously on the calling thread; if toJson() throws, the error
            // is logged and nothing is written.
            prefs.edit().putString("SETTING", setting.toJson().toString()).commit();
        }
        catch (Exception e) {
            Logger.error(TAG,"saveSetting",e);
        }
        return false;
    }
}
