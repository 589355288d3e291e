/* Replacement for the pheelicks tunnel-player workaround: reports tunnel decoding as off, so no silent player is needed. */
package com.pheelicks.utils;

import android.content.Context;
import android.media.MediaPlayer;

public class TunnelPlayerWorkaround {

    public static boolean isTunnelDecodeEnabled(Context context) {
        return false;
    }

    /** Only called when tunnel decoding is on, which this replacement never reports. */
    public static MediaPlayer createSilentMediaPlayer(Context context) {
        return null;
    }
}
