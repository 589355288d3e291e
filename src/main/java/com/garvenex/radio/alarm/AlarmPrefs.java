/*
 * Stores one alarm time and a close-app flag in a private shared-preferences file named "ALARM",
 * behind a single instance built from the first context given to getInstance. getAlarm and
 * isCloseApp return 0 and false when nothing was saved or reading fails.
 */
package com.garvenex.radio.alarm;

import android.content.Context;
import android.content.SharedPreferences;

import com.common.log.Logger;

public class AlarmPrefs {
    private final static String TAG = AlarmPrefs.class.getSimpleName();
    private static AlarmPrefs instance = null;

    private SharedPreferences prefs = null;

    private AlarmPrefs(Context context) {
        prefs = context.getSharedPreferences("ALARM", Context.MODE_PRIVATE);
    }

    public static AlarmPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new AlarmPrefs(context);
        }

        return instance;
    }

    public long getAlarm() {
        try {
            return prefs.getLong("ALARM", 0);
        } catch (Exception e) {
            Logger.error(TAG, "getAlarm", e);
        }

        return 0;
    }

    public void setAlarm(long alarm, boolean isCloseApp) {
        try {
            // Each value gets its own editor and synchronous commit, so the alarm is written
            // before the flag.
            prefs.edit().putLong("ALARM", alarm).commit();
            prefs.edit().putBoolean("CLOSE_APP", isCloseApp).commit();
        } catch (Exception e) {
            Logger.error(TAG, "setAlarm", e);
        }
    }

    public boolean isCloseApp() {
        try {
            return prefs.getBoolean("CLOSE_APP", false);
        } catch (Exception e) {
            Logger.error(TAG, "isCloseApp", e);
        }

        return false;
    }
}
