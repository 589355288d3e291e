/*
 * Handles the alarm broadcast. It reads whether the app should close, clears the stored alarm, and
 * stops playback on the player service if an instance exists. When closing is requested, it also
 * stops that service and finishes the player and main screens that are open.
 */
package com.garvenex.radio.receiver;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.garvenex.radio.alarm.AlarmPrefs;
import com.garvenex.radio.service.PlayerService;
import com.garvenex.radio.ui.activity.MainActivity;
import com.garvenex.radio.ui.activity.PlayerActivity;

public class AlarmReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmPrefs alarmPrefs = AlarmPrefs.getInstance(context);
        // The close flag is read before setAlarm runs, and later steps use this local copy.
        boolean closeApp = alarmPrefs.isCloseApp();
        alarmPrefs.setAlarm(0L, false);

        PlayerService playerService = PlayerService.getInstance();
        // getInstance may return null. In that case there is no playback to stop, and only the
        // open screens are finished.
        if (playerService != null) {
            playerService.stopPlayback();

            if (closeApp) {
                playerService.stopSelf();
            }
        }

        if (closeApp) {
            if (PlayerActivity.instance != null) {
                PlayerActivity.instance.finish();
            }

            if (MainActivity.instance != null) {
                MainActivity.instance.finish();
            }
        }
    }

}
