/*
 * Wraps Android system services and intents in static helpers that each screen calls with its own
 * Context or Activity: the input method manager for the keyboard, the package manager for the
 * version name, the connectivity manager for the network state, and view or send-to intents for
 * the store, mail and update pages. The page openers all go through open, which logs a missing
 * handler and may retry once with a fallback address.
 */
package com.garvenex.radio.format;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.common.log.Logger;
import com.garvenex.radio.model.UpdateInfo;

/**
 * Small device helpers the screens share: the soft keyboard, the app's version, the network state
 * and the store, mail and update pages.
 */
public final class KeyboardUtils {
    private static final String TAG = "KeyboardUtils";

    private KeyboardUtils() {
    }

    /** Debug-only setup; nothing is needed beyond the logger being enabled. */
    public static void init(Context context) {
        Logger.debug(TAG, "init " + context.getPackageName());
    }

    public static String getVersionName(Context context) {
        try {
            // Answers an empty string, not null, when the package lookup fails.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(TAG, "getVersionName", e);
            return "";
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view == null) {
            // With nothing focused, the decor view still gives a window token, so the keyboard can
            // be hidden from the window as a whole.
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(Activity activity, EditText editText) {
        if (activity == null || editText == null) {
            return;
        }
        editText.requestFocus();
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void openAppStore(Context context) {
        String packageName = context.getPackageName();
        // The market scheme is tried first; if no app handles it, open retries with the web page
        // for the same package.
        open(context, "market://details?id=" + packageName,
                "https://play.google.com/store/apps/details?id=" + packageName);
    }

    public static void sendFeedback(Activity activity, String email) {
        open(activity, "mailto:" + email, null);
    }

    public static void openUpdate(Context context, UpdateInfo update) {
        // A missing update or an empty address sends the user to the store page instead.
        if (update == null || update.url == null || update.url.isEmpty()) {
            openAppStore(context);
        } else {
            open(context, update.url, null);
        }
    }

    /** Views the address, or the fallback when no app takes the first one. */
    private static void open(Context context, String address, String fallback) {
        Uri uri = Uri.parse(address);
        // Mail addresses need ACTION_SENDTO, and everything else is viewed; the new-task flag lets
        // a non-activity context start the intent.
        Intent intent = new Intent(address.startsWith("mailto:") ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.error(TAG, "open", e);
            if (fallback != null) {
                // The retry passes a null fallback, so at most one second attempt is made and a
                // second failure is only logged.
                open(context, fallback, null);
            }
        }
    }
}
