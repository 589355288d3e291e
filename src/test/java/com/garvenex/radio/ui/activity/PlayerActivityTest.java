/*
 * Exercises the player activity under Robolectric against a running player service, launched by an
 * intent that carries the first US channel as JSON with isPlaying false. Each test starts from
 * reset singletons, the local test server, the service and that activity. Tests then either call
 * the service directly or click the activity's views, and read back texts, drawable resource ids,
 * visibilities, stored choices and scheduled alarms. Playback starts asynchronously, so the
 * helpers idle the main looper after each click and poll with TestSupport.waitFor until the
 * service plays and the status line is hidden.
 */
package com.garvenex.radio.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvenex.radio.AppGlobals;
import com.garvenex.radio.R;
import com.garvenex.radio.TestSupport;
import com.garvenex.radio.alarm.AlarmPrefs;
import com.garvenex.radio.c.channel.ChannelRepository;
import com.garvenex.radio.model.Channel;
import com.garvenex.radio.service.PlayerService;
import com.garvenex.radio.ui.dialog.SleepTimerDialog;
import com.garvenex.radio.visualize.VisualizeStore;
import com.pheelicks.visualizer.VisualizerView;
import com.pheelicks.visualizer.renderer.CircleRenderer;
import com.pheelicks.visualizer.renderer.LineRenderer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The player screen, started by intent as the main screen starts it, over the service. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * Shared by setUp and every test; tests call it directly, as the main screen would, to change
     * what the activity shows.
     */
    private PlayerService service;
    /**
     * The list handed to playChannel, so the indexes the service uses for next and previous refer
     * to these entries.
     */
    private ArrayList<Channel> channels;
    /**
     * Kept so a test can run the activity through pause, stop, restart, start and resume on the
     * same instance.
     */
    private ActivityController<PlayerActivity> controller;
    private PlayerActivity player;

    @Before
    public void setUp() throws Exception {
        // Reset first so repositories, favourites and preferences left by an earlier test do not
        // leak into this one.
        TestSupport.resetSingletons();
        TestSupport.server();
        service = TestSupport.startPlayerService();
        // This is the channel cache repository, not the ChannelRepository imported above, which
        // the favourite test uses; page 0 of the US list supplies the channels.
        channels = com.garvenex.radio.channelcache.ChannelRepository.getInstance(service).getCountry("US", 0);
        // isPlaying false makes the screen open with the play icon, which the first test checks
        // before any playback.
        Intent intent = new Intent(service, PlayerActivity.class)
                .putExtra("channel", channels.get(0).toJson().toString())
                .putExtra("isPlaying", false);
        // setup() drives the activity through create, start and resume, so its views exist when
        // controller.get() returns it.
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        player = controller.get();
        // Drains work posted during startup so the first assertions see the settled views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private int icon(int id) {
        // getCreatedFromResId gives the resource id the drawable was inflated from, so icons
        // compare against R.drawable ids rather than drawable instances.
        return shadowOf(((ImageView) player.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void click(int id) {
        player.findViewById(id).performClick();
        // Idles after the click so any work the handler posts to the main thread has run before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the channel at the index, as the main screen does, until the service reports it started. */
    private void playUntilStarted(int index) throws Exception {
        service.playChannel(index, channels);
        waitUntilStarted();
    }

    private void waitUntilStarted() throws Exception {
        // Both conditions are needed: the service may already report playing before the activity
        // has hidden the status line, and asserting in between would race the UI update.
        TestSupport.waitFor(() -> service.isPlaying()
                && player.findViewById(R.id.app__player_info).getVisibility() == View.INVISIBLE);
    }

    @Test
    public void showsTheChannelTheStatusLinesAndTheStreamsArtistAndTitle() throws Exception {
        // Before playback the name comes from the intent's channel and the icon is play because
        // isPlaying was false.
        assertEquals("Golden Gate FM", text(R.id.app__player_name));
        assertEquals(R.drawable.zlr__ic_control_play_selector, icon(R.id.app__player_play_pause));

        // Deliberately not waited on, so the interim "Opening stream…" status and the genre
        // description can be seen before the stream starts.
        service.playChannel(0, channels);
        assertEquals("Opening stream…", text(R.id.app__player_info));
        assertEquals(View.VISIBLE, player.findViewById(R.id.app__player_info).getVisibility());
        assertEquals("North America, Pop", text(R.id.app__player_desc));
        // Once the stream's metadata arrives from the test server, artist and title replace the
        // region and genre line.
        TestSupport.waitFor(() -> text(R.id.app__player_desc).equals("The Fog Horns - Bay Bridge Morning"));
        waitUntilStarted();
        // A buffering update at 50 after the stream has started must leave the status line hidden.
        service.onBufferingUpdate(service.getMediaPlayer(), 50);
        assertEquals(View.INVISIBLE, player.findViewById(R.id.app__player_info).getVisibility());
        assertEquals(R.drawable.zlr__ic_control_pause_selector, icon(R.id.app__player_play_pause));

        // Index 0 of an empty list gives nothing to play, which the screen reports as an error and
        // with the play icon.
        service.playChannel(0, new ArrayList<>());
        assertEquals("Cannot play this station", text(R.id.app__player_info));
        assertEquals(R.drawable.zlr__ic_control_play_selector, icon(R.id.app__player_play_pause));
        service.stopPlayback();
        assertEquals("Stopped", text(R.id.app__player_info));
        // An error reported by the media player after a stop brings the same error text back.
        service.onError(service.getMediaPlayer(), 1, 0);
        assertEquals("Cannot play this station", text(R.id.app__player_info));
    }

    @Test
    public void playPauseNextAndPreviousReachTheServiceAndTheIconFollows() throws Exception {
        playUntilStarted(0);
        assertEquals(R.drawable.zlr__ic_control_pause_selector, icon(R.id.app__player_play_pause));
        // Each click toggles the service's playback, and the icon follows the new state.
        click(R.id.app__player_play_pause);
        assertFalse(service.isPlaying());
        assertEquals(R.drawable.zlr__ic_control_play_selector, icon(R.id.app__player_play_pause));
        click(R.id.app__player_play_pause);
        assertTrue(service.isPlaying());
        assertEquals(R.drawable.zlr__ic_control_pause_selector, icon(R.id.app__player_play_pause));

        // Next takes the entry after the current one in the list given to playChannel, here index
        // 1, and previous goes back to index 0.
        click(R.id.app__player_next);
        assertEquals(channels.get(1), service.getCurrentChannel());
        waitUntilStarted();
        assertEquals(channels.get(1).name, text(R.id.app__player_name));
        click(R.id.app__player_prev);
        assertEquals(channels.get(0), service.getCurrentChannel());
        waitUntilStarted();
        assertEquals("Golden Gate FM", text(R.id.app__player_name));

        // the user leaves the screen and comes back to the same activity
        controller.pause().stop().restart().start().resume();
        // The button must still reach the service after the same activity instance has gone
        // through the lifecycle.
        click(R.id.app__player_play_pause);
        assertFalse(service.isPlaying());
    }

    @Test
    public void favouriteAddsAndRemovesTheChannel() throws Exception {
        // Only the current channel matters for the favourite button, so the test does not wait for
        // playback.
        service.playChannel(0, channels);
        // The favourites store is the other ChannelRepository; "c1" is the id of the first US
        // channel.
        ChannelRepository favourites = ChannelRepository.getInstance(player);
        click(R.id.app__player_favourite);
        assertNotNull(favourites.getChannel("c1"));
        assertEquals(R.drawable.zlr__ic_favourite_white_fill, icon(R.id.app__player_favourite));
        assertEquals("Golden Gate FM added to favourites", ShadowToast.getTextOfLatestToast());
        click(R.id.app__player_favourite);
        assertNull(favourites.getChannel("c1"));
        assertEquals(R.drawable.zlr__ic_favourite_white, icon(R.id.app__player_favourite));
        assertEquals("Golden Gate FM removed from favourites", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Opens the menu's visual chooser and taps the choice in the latest dialog.
     */
    private void chooseVisual(int choice) {
        click(R.id.app__player_menu);
        ShadowDialog.getLatestDialog().findViewById(choice).performClick();
    }

    @SuppressWarnings("unchecked")
    private Object renderer() throws Exception {
        // The renderers are read from VisualizerView's private field by reflection.
        Field renderers = VisualizerView.class.getDeclaredField("renderers");
        renderers.setAccessible(true);
        List<Object> list = (List<Object>) renderers.get(player.findViewById(R.id.app__player_visualizer));
        // Exactly one renderer must be present, so each choice replaces the previous renderer
        // instead of adding to it.
        assertEquals(1, list.size());
        return list.get(0);
    }

    @Test
    public void visualChooserSwitchesRenderersAndTheDiscAndKeepsTheChoice() throws Exception {
        View disc = player.findViewById(R.id.app__player_circle);
        View visualizer = player.findViewById(R.id.app__player_visualizer);
        playUntilStarted(0);

        chooseVisual(R.id.app__visual_circle);
        // The stored codes, as asserted here: 3 for circle, 2 for line and 1 for none.
        assertEquals(3, VisualizeStore.getInstance(player).getVisualize());
        assertTrue(renderer() instanceof CircleRenderer);
        assertEquals(View.VISIBLE, visualizer.getVisibility());
        assertEquals(View.GONE, disc.getVisibility());

        chooseVisual(R.id.app__visual_line);
        assertEquals(2, VisualizeStore.getInstance(player).getVisualize());
        assertTrue(renderer() instanceof LineRenderer);

        chooseVisual(R.id.app__visual_none);
        assertEquals(1, VisualizeStore.getInstance(player).getVisualize());
        assertEquals(View.GONE, visualizer.getVisibility());
        assertEquals(View.VISIBLE, disc.getVisibility());
        // With no visualizer the disc shows and is animated while playing; pausing clears its
        // animation.
        assertNotNull(disc.getAnimation());
        click(R.id.app__player_play_pause);
        assertNull(disc.getAnimation());
    }

    @Test
    public void sleepTimerButtonOpensTheDialogWhoseChoiceSetsTheAlarm() {
        click(R.id.app__player_alarm);
        SleepTimerDialog dialog = (SleepTimerDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.app__dialog_alarm_1h).performClick();
        // The one-hour preset stores 60 × 60 × 1000 = 3,600,000 ms and schedules an alarm.
        assertEquals(60 * 60 * 1000, AlarmPrefs.getInstance(player).getAlarm());
        assertNotNull(shadowOf((AlarmManager) player.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    @Test
    public void closeFinishesTheScreen() {
        // Cleared first so the assertion proves the close button set the global flag, whatever an
        // earlier test left in it.
        AppGlobals.playerClosed = false;
        click(R.id.app__player_close);
        assertTrue(AppGlobals.playerClosed);
        assertTrue(player.isFinishing());
    }
}
