/*
 * Lets the user set a sleep timer, either from preset buttons or from a seek bar counted in
 * minutes, with an option to close the app. A choice is saved to AlarmPrefs and scheduled as a
 * one-shot AlarmManager broadcast to AlarmReceiver, while zero cancels the pending broadcast. On
 * opening, the saved time left is shown in whole minutes on both the text and the seek bar, and
 * the close-app box is restored.
 */
package com.garvenex.radio.ui.dialog;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.common.log.Logger;
import com.garvenex.radio.R;
import com.garvenex.radio.alarm.AlarmPrefs;
import com.garvenex.radio.receiver.AlarmReceiver;

import java.util.Calendar;

public class SleepTimerDialog extends BaseDialog implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private static final String TAG = SleepTimerDialog.class.getSimpleName();
    private TextView timeText = null;
    private SeekBar seekBar = null;
    private CheckBox closeAppCheckBox = null;
    private AlarmManager alarmManager = null;
    private AlarmPrefs sleepPrefs = null;

    public SleepTimerDialog(Context context) {
        super(context);
        initView();
    }

    /**
     * time is in milliseconds from now; the preference is saved before scheduling, so it is stored
     * even if the alarm call then fails.
     */
    private void setSleepAfter(long time) {
        try {
            sleepPrefs.setAlarm(time, closeAppCheckBox.isChecked());
            if (time > 0) {
                Calendar calendar = Calendar.getInstance();
                // Example: 15 minutes is 900000 ms, so the alarm fires 900000 ms after the current
                // wall-clock time.
                calendar.setTimeInMillis(System.currentTimeMillis() + time);

                Intent intent = new Intent(getContext(), AlarmReceiver.class);
                // The same request code and an identical intent here and in the cancel branch
                // resolve to the same PendingIntent, so setting replaces any earlier timer and
                // cancel finds it.
                PendingIntent sender = PendingIntent.getBroadcast(getContext(), 999, intent, 0);
                // RTC counts wall-clock time and does not wake the device; the broadcast is
                // delivered once the device is awake.
                alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), sender);
            } else {
                Intent intent = new Intent(getContext(), AlarmReceiver.class);
                PendingIntent sender = PendingIntent.getBroadcast(getContext(), 999, intent, 0);
                if (sender != null) {
                    alarmManager.cancel(sender);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "setSleepAfter", e);
        }
    }

    private void initView() {
        try {
            setContentView(R.layout.app__dialog_alarm);
            // init
            alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
            // time text
            timeText = (TextView) findViewById(R.id.app__alarm_step_after);
            // seek bar
            seekBar = (SeekBar) findViewById(R.id.app__alarm_seek_bar);
            seekBar.setOnSeekBarChangeListener(this);
            // check box
            closeAppCheckBox = (CheckBox) findViewById(R.id.zlr__alarm_close_app);
            // listener
            findViewById(R.id.app__dialog_alarm_15m).setOnClickListener(this);
            findViewById(R.id.app__dialog_alarm_30m).setOnClickListener(this);
            findViewById(R.id.app__dialog_alarm_1h).setOnClickListener(this);
            findViewById(R.id.app__dialog_alarm_2h).setOnClickListener(this);
            findViewById(R.id.app__dialog_alarm_3h).setOnClickListener(this);
            // ok
            findViewById(R.id.zlr__alarm_ok).setOnClickListener(this);

            // load data
            sleepPrefs = AlarmPrefs.getInstance(getContext());
            // Treated below as milliseconds left, with 0 meaning no timer is set.
            long alarmTimeLeft = sleepPrefs.getAlarm();
            boolean closeApp = sleepPrefs.isCloseApp();
            if (alarmTimeLeft == 0) {
                String textPlay = getContext().getString(R.string.app__alarm_sleep).replace("#time", String.valueOf(alarmTimeLeft));
                timeText.setText(textPlay);
                seekBar.setProgress((int) alarmTimeLeft);
                closeAppCheckBox.setChecked(closeApp);
            } else {
                // Example: 90000 ms left gives 1 minute; 30000 ms gives 0, which is raised to 1 so
                // a running timer never shows as 0.
                long minute = alarmTimeLeft / 60 / 1000;
                if (minute == 0) {
                    minute = 1;
                }
                String textPlay = getContext().getString(R.string.app__alarm_sleep).replace("#time", String.valueOf(minute));
                timeText.setText(textPlay);
                // When the value changes, setProgress also calls onProgressChanged, which writes
                // the same text again.
                seekBar.setProgress((int) minute);
                closeAppCheckBox.setChecked(closeApp);
            }
            // resize
            resizeWindow();
        } catch (Exception e) {
            Logger.error(TAG, "initView", e);
        }
    }

    @Override
    public void onClick(View v) {
        try {
            int id = v.getId();
            // Presets are in milliseconds: 2 hours is 7200000 and 3 hours 10800000, both well
            // within int range.
            if (id == R.id.app__dialog_alarm_15m) {
                setSleepAfter(15 * 60 * 1000);
            } else if (id == R.id.app__dialog_alarm_30m) {
                setSleepAfter(30 * 60 * 1000);
            } else if (id == R.id.app__dialog_alarm_1h) {
                setSleepAfter(60 * 60 * 1000);
            } else if (id == R.id.app__dialog_alarm_2h) {
                setSleepAfter(2 * 60 * 60 * 1000);
            } else if (id == R.id.app__dialog_alarm_3h) {
                setSleepAfter(3 * 60 * 60 * 1000);
            } else if (id == R.id.zlr__alarm_ok) {
                // Progress counts minutes, so 45 becomes 2700000 ms, while 0 cancels any pending
                // timer.
                setSleepAfter(seekBar.getProgress() * 60 * 1000);
            } else return;
            this.dismiss();
        } catch (Exception e) {
            Logger.error(TAG, "onClick", e);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        try {
            // set text
            String str = getContext().getString(R.string.app__alarm_sleep).replace("#time", String.valueOf(progress));
            timeText.setText(str);
        } catch (Exception e) {
            Logger.error(TAG, "onProgressChanged", e);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // do nothing
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // do nothing
    }

}
