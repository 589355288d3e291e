/*
 * Keeps one UpdateInfo in app-private shared preferences as a JSON string, paired with an absolute
 * expiry time in milliseconds. setConfig writes both keys in one synchronous commit and sets the
 * expiry eight hours ahead. getConfig returns a parsed object only while that expiry is still in
 * the future. A single instance per process comes from getInstance and is bound to the context of
 * its first caller.
 */
package com.garvenex.radio.config;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import com.common.log.Logger;
import com.garvenex.radio.model.UpdateInfo;

public class ConfigCache {

    //data members
    private SharedPreferences prefs = null;

    //Singleton interface
    private static ConfigCache instance = null;

    //TAG
    private static final String TAG = ConfigCache.class.getSimpleName();

    //Constructor
    private ConfigCache(Context context) {
        prefs = context.getSharedPreferences("CONFIG_DB", Context.MODE_PRIVATE);
    }

    public static ConfigCache getInstance(Context context) {
        // The instance is created lazily on first use, and the context passed by later callers is
        // ignored.
        if (instance == null)
            instance = new ConfigCache(context);
        return instance;
    }

    // ****************************************************************************
    // public interfaces
    // ****************************************************************************
    public UpdateInfo getConfig() {
        UpdateInfo config = null;

        try {
            // The default of 0 stands in for a missing entry, and it is never later than now, so a
            // never-written cache reads as expired.
            long timestamp = prefs.getLong("CONFIG_EXPIRE_DB", 0);
            long now = System.currentTimeMillis();
            // Expired entries are not removed here; they stay stored until the next setConfig
            // overwrites both keys.
            if (timestamp > now) {
                String json = prefs.getString("CONFIG_OBJECT_DB", null);
                if (json != null) {
                    JSONObject joConfig = new JSONObject(json);
                    config = UpdateInfo.fromJson(joConfig);
                }
            }
        } catch (Exception e) {
            // A malformed stored string is logged and treated the same as a miss, returning null.
            Logger.error(TAG, "getConfig", e);
        }

        return config;
    }

    public boolean setConfig(UpdateInfo config) {
        try {
            // 8 × (60 × 60 × 1000) = 28,800,000 ms, so an entry saved at time T is readable until
            // T + 8 h. The L suffix keeps the arithmetic in long.
            long expire = System.currentTimeMillis() + 8 * (60 * 60 * 1000L);
            // commit writes synchronously and returns its success flag. A null config throws
            // inside toJson, is caught below, and yields false.
            return prefs.edit()
                    .putString("CONFIG_OBJECT_DB", config.toJson().toString())
                    .putLong("CONFIG_EXPIRE_DB", expire)
                    .commit();
        } catch (Exception e) {
            Logger.error(TAG, "setConfig", e);
        }

        return false;
    }
}
