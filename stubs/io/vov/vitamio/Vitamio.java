/* Replacement for the Vitamio library setup: android.media.MediaPlayer needs no native libraries. */
package io.vov.vitamio;

import android.content.Context;

public class Vitamio {

    /**
     * Always true in this stub; Vitamio checks its native libraries.
     */
    public static boolean isInitialized(Context context) {
        return true;
    }
}
