/*
 * Reports whether the device runs Honeycomb or later, which the loaders use to pick how their
 * async tasks run.
 */
package com.ads.util;

import android.os.Build;

/**
 * Class used to check current Build version.
 */
public class SdkVersion {
    public static boolean isHoneycombOrLater() {
        // Stays false when the version check throws.
        boolean result = false;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                result = true;
            }
        } catch (Exception e) {
        }

        return result;
    }
}
