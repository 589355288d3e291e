/*
 * Persists two JSON values in the private SharedPreferences file "LOCALIZE": a Country under the
 * key "COUNTRY" and the resolved CodeName under the key "LOCALIZE". Setters serialise with toJson
 * and write with commit, and getters parse back with fromJson and give null when the key is
 * absent, empty or unparseable.
 */
package com.garvenex.radio.c.locale;

import android.content.Context;
import android.content.SharedPreferences;

import com.common.log.Logger;
import com.garvenex.radio.model.CodeName;
import com.garvenex.radio.model.Country;

import org.json.JSONObject;

class LocalizeStore {

    private static final String TAG = LocalizeStore.class.getSimpleName();

    private static LocalizeStore instance = null;

    private SharedPreferences preferences = null;

    private LocalizeStore(Context context) {
        preferences = context.getSharedPreferences("LOCALIZE", Context.MODE_PRIVATE);
    }

    /**
     * The first Context passed is used to open the preferences; later arguments are ignored.
     */
    public static LocalizeStore getInstance(Context context) {
        if (instance == null) {
            instance = new LocalizeStore(context);
        }
        return instance;
    }

    public Country getCountry() {
        try {
            String value = preferences.getString("COUNTRY", null);
            if (value != null && value.length() != 0) {
                return Country.fromJson(new JSONObject(value));
            }
        } catch (Exception e) {
            Logger.error(TAG, "getCountry", e);
        }
        return null;
    }

    public void setCountry(Country country) {
        try {
            // A null country throws here and is only logged, so nothing is written and the old
            // value stays.
            String value = country.toJson().toString();
            // commit writes synchronously, blocking the calling thread until the write finishes.
            preferences.edit().putString("COUNTRY", value).commit();
        } catch (Exception e) {
            Logger.error(TAG, "setCountry", e);
        }
    }

    public void setLocalize(CodeName codeName) {
        try {
            String value = codeName.toJson().toString();
            preferences.edit().putString("LOCALIZE", value).commit();
        } catch (Exception e) {
            Logger.error(TAG, "setLocalize", e);
        }
    }

    public CodeName getLocalize() {
        try {
            String value = preferences.getString("LOCALIZE", null);
            if (value != null && value.length() != 0) {
                return CodeName.fromJson(new JSONObject(value));
            }
        } catch (Exception e) {
            Logger.error(TAG, "getLocalize", e);
        }
        return null;
    }
}
