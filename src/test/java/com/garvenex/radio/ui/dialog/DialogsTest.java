/*
 * Tests the dialogs on a bare Robolectric activity. The sleep timer dialog writes its choice to
 * AlarmPrefs and schedules the alarm, or cancels it on zero. The update, visual, login and
 * language dialogs pass their button clicks to listeners that append names to calls. Each test
 * checks the whole sequence at the end, so a missing, extra or out-of-order callback fails.
 */
package com.garvenex.radio.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garvenex.radio.R;
import com.garvenex.radio.TestSupport;
import com.garvenex.radio.alarm.AlarmPrefs;
import com.garvenex.radio.config.ConfigRepository;
import com.garvenex.radio.model.UpdateInfo;
import com.garvenex.radio.receiver.AlarmReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private Activity activity;
    /**
     * Records listener callbacks in the order they fire.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Reset so AlarmPrefs and the config start from their defaults in every test.
        TestSupport.resetSingletons();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    private ShadowAlarmManager.ScheduledAlarm alarm() {
        // The alarm the shadow AlarmManager will fire next, or null when none is scheduled.
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
    }

    @Test
    public void sleepTimerPresetAndSeekBarSetTheAlarmAndZeroCancelsIt() {
        SleepTimerDialog dialog = new SleepTimerDialog(activity);
        dialog.show();
        click(dialog, R.id.app__dialog_alarm_30m);
        // A preset closes the dialog as soon as it is chosen.
        assertFalse(dialog.isShowing());
        assertEquals(30 * 60 * 1000, AlarmPrefs.getInstance(activity).getAlarm());
        ShadowAlarmManager.ScheduledAlarm alarm = alarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        // The 5,000 ms tolerance absorbs the time between scheduling and this check.
        assertEquals(30 * 60 * 1000, alarm.triggerAtTime - System.currentTimeMillis(), 5000);
        // The alarm's pending intent targets AlarmReceiver.
        assertEquals(AlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        dialog = new SleepTimerDialog(activity);
        SeekBar seekBar = dialog.findViewById(R.id.app__alarm_seek_bar);
        // A new dialog starts its seek bar at the stored 30 minutes.
        assertEquals(30, seekBar.getProgress());
        seekBar.setProgress(45);
        // The label follows the seek bar in minutes.
        assertEquals("Stop playing after 45 minutes",
                ((TextView) dialog.findViewById(R.id.app__alarm_step_after)).getText().toString());
        // Checking close app is stored alongside the alarm when OK is pressed.
        dialog.findViewById(R.id.zlr__alarm_close_app).performClick();
        click(dialog, R.id.zlr__alarm_ok);
        assertEquals(45 * 60 * 1000, AlarmPrefs.getInstance(activity).getAlarm());
        assertTrue(AlarmPrefs.getInstance(activity).isCloseApp());
        assertEquals(45 * 60 * 1000, alarm().triggerAtTime - System.currentTimeMillis(), 5000);

        dialog = new SleepTimerDialog(activity);
        ((SeekBar) dialog.findViewById(R.id.app__alarm_seek_bar)).setProgress(0);
        // Zero stores 0 and cancels the scheduled alarm, so alarm() returns null.
        click(dialog, R.id.zlr__alarm_ok);
        assertEquals(0, AlarmPrefs.getInstance(activity).getAlarm());
        assertNull(alarm());
    }

    @Test
    public void updateDialogButtonsReachTheListener() throws Exception {
        // The update info comes from the config served by the local test server.
        TestSupport.server();
        UpdateInfo update = ConfigRepository.getInstance(activity).getConfig();
        UpdateDialog.UpdateListener listener = new UpdateDialog.UpdateListener() {
            @Override
            public void onCancel() {
                calls.add("cancel");
            }

            @Override
            public void onAgree() {
                calls.add("agree");
            }

            @Override
            public void onClose() {
                calls.add("close");
            }
        };
        UpdateDialog dialog = new UpdateDialog(activity);
        dialog.setUpdate(update);
        dialog.setListener(listener);
        dialog.show();
        assertEquals("Version 1.1 is available. Update now?",
                ((TextView) dialog.findViewById(R.id.app__update_message)).getText().toString());
        // The close button is hidden unless the update is forced.
        assertEquals(View.GONE, dialog.findViewById(R.id.app__update_close).getVisibility());
        click(dialog, R.id.app__update_cancel);
        assertFalse(dialog.isShowing());

        dialog.show();
        click(dialog, R.id.app__update_agree);
        // Agree opens the app's store page.
        assertEquals(Uri.parse("market://details?id=com.garvenex.radio"),
                shadowOf(activity).getNextStartedActivity().getData());

        // The same UpdateInfo is changed and the dialog shown again, which makes it show close and
        // hide cancel.
        update.force = true;
        dialog.show();
        assertEquals(View.GONE, dialog.findViewById(R.id.app__update_cancel).getVisibility());
        click(dialog, R.id.app__update_close);
        assertEquals(Arrays.asList("cancel", "agree", "close"), calls);
    }

    @Test
    public void visualLoginAndLanguageButtonsReachTheirListeners() {
        VisualDialog visual = new VisualDialog(activity);
        visual.setListener(new VisualDialog.Listener() {
            @Override
            public void onLineSelected() {
                calls.add("line");
            }

            @Override
            public void onCircleSelected() {
                calls.add("circle");
            }

            @Override
            public void onNoneSelected() {
                calls.add("none");
            }
        });
        // Every choice, dismiss included, closes the dialog; dismiss adds no call.
        for (int id : new int[]{R.id.app__visual_line, R.id.app__visual_circle, R.id.app__visual_none, R.id.app__visual_dismiss}) {
            visual.show();
            click(visual, id);
            assertFalse(visual.isShowing());
        }

        LoginDialog login = new LoginDialog(activity);
        login.setListener(new LoginDialog.LoginListener() {
            @Override
            public void onFacebookLogin() {
                calls.add("facebook");
            }

            @Override
            public void onGoogleLogin() {
                calls.add("google");
            }
        });
        login.show();
        // Both login buttons are clicked on the same showing dialog without checking whether it
        // closed.
        click(login, R.id.app__login_facebook);
        click(login, R.id.app__login_google);

        LanguageDialog language = new LanguageDialog(activity);
        language.setListener(new LanguageDialog.LanguageListener() {
            @Override
            public void onDefaultSelected() {
                calls.add("default");
            }

            @Override
            public void onOtherSelected() {
                calls.add("other");
            }

            @Override
            public void onNoLanguages() {
                calls.add("no languages");
            }
        });
        language.show();
        click(language, R.id.app__language_default);
        assertFalse(language.isShowing());
        // Other is clicked after the dialog has closed and is still recorded; onNoLanguages never
        // fires here.
        click(language, R.id.app__language_other);
        assertEquals(Arrays.asList("line", "circle", "none", "facebook", "google", "default", "other"), calls);
    }
}
