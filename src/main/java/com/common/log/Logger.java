/*
 * Routes every log call to android.util.Log through a few methods: the error aliases e,
 * logException and the three-argument log all end in error, while d and the two-argument log end
 * in debug, so a change to error or debug changes every alias with it.
 */
package com.common.log;

import android.util.Log;

/**
 * The app's one logger, over android.util.Log. Errors are always written; debug lines only while
 * enabled is set.
 */
public final class Logger {
    public static boolean enabled = false;

    private Logger() {
    }

    public static void error(String tag, String where, Exception e) {
        Log.e(tag, where, e);
    }

    public static void e(String tag, String where, Exception e) {
        error(tag, where, e);
    }

    public static void logException(String tag, String where, Exception e) {
        error(tag, where, e);
    }

    public static void log(String tag, String where, Exception e) {
        error(tag, where, e);
    }

    public static void log(String tag, String message) {
        debug(tag, message);
    }

    public static void d(String tag, String message) {
        debug(tag, message);
    }

    public static void debug(String tag, String message) {
        if (enabled) {
            Log.d(tag, message);
        }
    }

    /**
     * Unlike debug, info ignores enabled and always writes.
     */
    public static void info(String tag, String message) {
        Log.i(tag, message);
    }
}
