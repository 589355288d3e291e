/*
 * Holds process-wide ad settings in static fields: the context passed to initSdk, a list of test
 * device IDs, and a fixed table of which ad formats each network supports, which isSupported
 * queries. The logging helpers print only when isDebug returns true, which it never does, so
 * logErrorAlways is the only one that writes to the log.
 */
package com.ads;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class AdManager {

    private static final String TAG = AdManager.class.getSimpleName();

    private static ArrayList<String> testDevices = new ArrayList<>();

    /**
     * Returns the stored list itself, so changes a caller makes to it show up here.
     */
    public static ArrayList<String> getTestDevices() {
        return testDevices;
    }

    private static ArrayList<String> networkList = new ArrayList<>();
    public static Context context;

    public static void initSdk(Context cx) {
        try {
            context = cx;
        } catch (Exception e) {
            logException(TAG, "initSdk", e);
        }
    }

    public static void addTestDevice(String deviceID) {
        try {
            if (testDevices == null) testDevices = new ArrayList<>();
            testDevices.add(deviceID);
        } catch (Exception e) {
            logException(TAG, "addTestDevice", e);
        }
    }

    // Debug logging is switched off.
    public static boolean isDebug() {
        return false;
    }

    public static void logError(String tag, String msg) {
        if (isDebug()) {
            Log.e(tag, msg);
        }

    }

    public static void logErrorAlways(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void logDebug(String tag, String msg) {
        if (isDebug()) {
            Log.d(tag, msg);
        }

    }

    public static void logException(String tag, String where, Exception e) {
        if (isDebug()) {
            Log.e(tag, where, e);
        }

    }


    static HashMap<String, String> networkSupport = new HashMap<>();

    static {
        // Formats are joined by semicolons and matched by substring in isSupported.
        networkSupport.put("google", "interstitial;rewarded_video");
        networkSupport.put("facebook", "interstitial;native");
    }

    /**
     * Example: ("google", "rewarded_video") finds a match and returns true, while an unknown
     * network, or a null type whose contains call throws and is caught, returns false.
     */
    public static boolean isSupported(String networkName, String type) {
        try {
            String networkType = networkSupport.get(networkName);
            if (networkType != null && networkType.contains(type)) return true;
        } catch (Exception e) {
            logException(TAG, "isSupported", e);
        }
        return false;
    }
}
