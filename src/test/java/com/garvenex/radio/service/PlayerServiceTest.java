/*
 * Drives PlayerService through the host that TestSupport.startPlayerService provides, with a Heard
 * listener recording each callback as a short string, and checks the order of those callbacks, the
 * player's data source and state, the foreground notification's views, the recent list and the
 * saved last channel. Each test resets singletons, points the app at the stub server, captures
 * each MediaPlayer shadow as it is created, and takes the first three US channels from the server.
 * Streams are resolved off the main thread and their results posted to the main looper, so tests
 * wait with TestSupport.waitFor, which idles that looper, rather than asserting right after a
 * call.
 */
package com.garvenex.radio.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvenex.radio.R;
import com.garvenex.radio.TestSupport;
import com.garvenex.radio.alarm.AlarmPrefs;
import com.garvenex.radio.channelcache.ChannelRepository;
import com.garvenex.radio.model.Channel;
import com.garvenex.radio.preference.PlayerPreferences;
import com.garvenex.radio.recent.RecentChannelManager;
import com.garvenex.radio.ui.activity.MainActivity;
import com.garvenex.radio.ui.dialog.SleepTimerDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Heard heard = new Heard();
    /**
     * Replaced by the create listener each time a MediaPlayer is made, so it always refers to the
     * newest one.
     */
    private ShadowMediaPlayer player;
    private PlayerService service;
    /** US channels c1 (direct stream), c2 (.pls), c3 (.m3u), as the server lists them. */
    private ArrayList<Channel> channels;

    /** Records what the listeners hear. */
    static class Heard extends PlayerCallback {
        final List<String> events = new ArrayList<>();
        /**
         * Holds only the latest metadata callback, formatted as "id: artist / title".
         */
        String meta;

        @Override public void onChannelChanged(Channel c) { events.add("open " + c.id); }
        @Override public void onPlayBegin(Channel c) { events.add("begin " + c.id); }
        @Override public void onPlayPause(Channel c) { events.add("pause " + c.id); }
        @Override public void onPlayStop(Channel c) { events.add("stop " + c.id); }
        @Override public void onPlayError(Channel c) { events.add("error " + c.id); }
        @Override public void onPlayerErrorCode(int code) { events.add("code " + code); }
        @Override public void onNextLimitReached() { events.add("next limit"); }
        @Override public void onPrevLimitReached() { events.add("prev limit"); }
        @Override public void onChannelMetaChanged(Channel c, String artist, String title) {
            meta = c.id + ": " + artist + " / " + title;
        }
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        TestSupport.server();
        // Set before the service starts, so no player the service creates is missed.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        service = TestSupport.startPlayerService();
        service.registerPlayerListener("test", heard);
        // Copied into a new ArrayList so a test can set elements without writing through the
        // subList into the repository's cached page.
        channels = new ArrayList<>(ChannelRepository.getInstance(app).getCountry("US", 0).subList(0, 3));
    }

    private void play(int index) throws Exception {
        service.playChannel(index, channels);
        awaitBegin(channels.get(index));
    }

    private void awaitBegin(Channel channel) throws Exception {
        // The start index is taken first, so an earlier "begin" for the same channel cannot
        // satisfy the wait; after a pause and resume of c1, only the new begin counts.
        int from = heard.events.size();
        TestSupport.waitFor(() -> heard.events.subList(from, heard.events.size()).contains("begin " + channel.id));
    }

    /** Taps a button of the expanded notification and hands the service the intent it starts. */
    private void tap(int id) {
        // Cleared so that getNextStartedService returns the intent of this click and not one left
        // from an earlier tap.
        shadowOf(app).clearStartedServices();
        notificationView().findViewById(id).performClick();
        Intent intent = shadowOf(app).getNextStartedService();
        service.onStartCommand(intent, 0, 1);
    }

    private View notificationView() {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Applying the RemoteViews inflates real views from the last foreground notification, so
        // its texts and icons can be read.
        return notification.bigContentView.apply(app, null);
    }

    private int imageOf(View view, int id) {
        // The drawable's source resource id is what is compared against R.drawable values.
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playsAChannelOfAListResolvingItsStream() throws Exception {
        String base = TestSupport.server().baseUrl();
        for (int i = 0; i < 3; i++) {
            play(i);
            // Direct, .pls and .m3u channels all end at the same /stream/<id> URL on the server.
            assertEquals(DataSource.toDataSource(base + "/stream/" + channels.get(i).id), player.getDataSource());
        }
        assertTrue(service.isPlaying());
        assertEquals(Arrays.asList("open c1", "begin c1", "open c2", "begin c2", "open c3", "begin c3"), heard.events);
        View view = notificationView();
        // The notification shows the last channel played, c3.
        assertEquals("Lone Star Rock", ((TextView) view.findViewById(R.id.status_bar_track_name)).getText().toString());
        assertEquals("Rock", ((TextView) view.findViewById(R.id.status_bar_track_desc)).getText().toString());
        List<String> recent = new ArrayList<>();
        for (Channel channel : RecentChannelManager.getInstance(app).getChannels()) {
            recent.add(channel.id);
        }
        assertEquals(Arrays.asList("c1", "c2", "c3"), recent);
        assertEquals("c3", PlayerPreferences.getInstance(app).getLastChannel().id);
    }

    @Test
    public void pausesResumesStopsAndStepsWithinTheList() throws Exception {
        play(0);
        // At the first index, previous only reports "prev limit"; c1 keeps playing and no open
        // follows.
        service.playPrevious();
        service.pausePlayback();
        assertFalse(service.isPlaying());
        // Resuming after a pause gives "begin" without "open": the channel is not resolved again.
        service.resumePlayback();
        assertTrue(service.isPlaying());
        service.stopPlayback();
        assertFalse(service.isPlaying());
        // Stopping also takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        service.playNext();
        awaitBegin(channels.get(1));
        service.playNext();
        awaitBegin(channels.get(2));
        // At the last index next reports "next limit" and the current channel stays c3.
        service.playNext();
        assertEquals("c3", service.getCurrentChannel().id);
        assertEquals(Arrays.asList("open c1", "begin c1", "prev limit", "pause c1", "begin c1", "stop c1",
                "open c2", "begin c2", "open c3", "begin c3", "next limit"), heard.events);
    }

    @Test
    public void resumeAfterAStopResolvesTheChannelAgain() throws Exception {
        play(0);
        service.stopPlayback();
        // Pausing an already stopped service reports a second stop, and resuming then opens and
        // resolves c1 again.
        service.pausePlayback();
        service.resumePlayback();
        awaitBegin(channels.get(0));
        assertEquals(Arrays.asList("open c1", "begin c1", "stop c1", "stop c1", "open c1", "begin c1"), heard.events);
    }

    @Test
    public void aSecondRequestWhileTheFirstResolvesStartsOnlyTheSecondChannel() throws Exception {
        service.playChannel(0, channels);
        // c1's stream needs no playlist: its result soon waits on the main looper, c2's comes later
        Thread.sleep(500);
        service.playNext();
        DataSource c2 = DataSource.toDataSource(TestSupport.server().baseUrl() + "/stream/c2");
        // Idling now delivers both results; c1's stale one must be dropped, so no "begin c1"
        // appears and the player ends on c2's stream.
        TestSupport.waitFor(() -> c2.equals(player.getDataSource()) && heard.events.contains("begin c2"));
        assertEquals(Arrays.asList("open c1", "open c2", "begin c2"), heard.events);
    }

    @Test
    public void stopEndsTheMetadataRefreshAndDestroyReleasesThePlayer() throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        play(0);
        service.stopPlayback();
        looper.idle();
        // Duration.ZERO here means nothing is left scheduled on the main looper, so stopping
        // cancelled the repeated metadata refresh.
        assertEquals(Duration.ZERO, looper.getNextScheduledTaskTime());
        // the player screen asks for the tags when it binds: once, no refresh while stopped
        heard.meta = null;
        service.refreshMetadata();
        TestSupport.waitFor(() -> heard.meta != null);
        assertEquals(Duration.ZERO, looper.getNextScheduledTaskTime());
        service.resumePlayback();
        awaitBegin(channels.get(0));
        // Destroying releases the player, whose shadow reaches END, and clears the service's
        // static instance.
        service.onDestroy();
        looper.idle();
        assertEquals(Duration.ZERO, looper.getNextScheduledTaskTime());
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertNull(PlayerService.getInstance());
    }

    @Test
    public void nowPlayingFromTheStreamReachesTheListeners() throws Exception {
        play(0);
        TestSupport.waitFor(() -> heard.meta != null);
        assertEquals("c1: The Fog Horns / Bay Bridge Morning", heard.meta);
    }

    @Test
    public void notificationCommandsControlPlayback() throws Exception {
        play(0);
        tap(R.id.status_bar_next);
        awaitBegin(channels.get(1));
        tap(R.id.status_bar_prev);
        awaitBegin(channels.get(0));
        tap(R.id.status_bar_play);
        assertFalse(service.isPlaying());
        // While paused the play button shows the play icon; after resuming it shows the pause icon
        // again.
        assertEquals(R.drawable.zlr__ic_control_play, imageOf(notificationView(), R.id.status_bar_play));
        tap(R.id.status_bar_play);
        // Unlike resumePlayback after a pause, the notification's play button after a pause opens
        // and resolves c1 again, as the expected events show.
        awaitBegin(channels.get(0));
        tap(R.id.status_bar_fav);
        // The fav button saves the channel in the favourites repository, not in the channel list
        // cache.
        assertNotNull(com.garvenex.radio.c.channel.ChannelRepository.getInstance(app).getChannel("c1"));
        View view = notificationView();
        assertEquals(R.drawable.zlr__ic_favourite_white_fill, imageOf(view, R.id.status_bar_fav));
        assertEquals(R.drawable.zlr__ic_control_pause, imageOf(view, R.id.status_bar_play));
        tap(R.id.status_bar_collapse);
        assertFalse(service.isPlaying());
        assertTrue(shadowOf(service).isForegroundStopped());
        // Collapse stops playback and leaves the foreground but does not stop the service itself.
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertEquals(Arrays.asList("open c1", "begin c1", "open c2", "begin c2", "open c1", "begin c1",
                "pause c1", "open c1", "begin c1", "stop c1"), heard.events);
    }

    @Test
    public void sleepTimerStopsPlaybackAndClosesTheApp() throws Exception {
        // A live activity is needed so the close-app option has something to finish.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        play(0);
        SleepTimerDialog dialog = new SleepTimerDialog(activity);
        dialog.show();
        // Close-app is ticked first; picking 15 minutes then saves the choice and schedules the
        // alarm.
        dialog.findViewById(R.id.zlr__alarm_close_app).performClick();
        dialog.findViewById(R.id.app__dialog_alarm_15m).performClick();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertTrue(AlarmPrefs.getInstance(app).isCloseApp());
        // Fires the alarm's PendingIntent directly instead of advancing the clock by 15 minutes.
        alarm.operation.send();
        TestSupport.waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertFalse(service.isPlaying());
        assertTrue(heard.events.contains("stop c1"));
        assertTrue(activity.isFinishing());
        // Once fired, the stored alarm time goes back to 0.
        assertEquals(0L, AlarmPrefs.getInstance(app).getAlarm());
    }

    @Test
    public void streamsThatCannotPlayReportErrors() throws Exception {
        // a playlist the server does not have resolves to no stream
        Channel lost = Channel.fromJson(channels.get(1).toJson());
        lost.stream = TestSupport.server().baseUrl() + "/playlist/none.pls";
        channels.set(1, lost);
        service.playChannel(1, channels);
        // A missing playlist yields no stream, so "error c2" follows "open c2" with no "begin".
        TestSupport.waitFor(() -> heard.events.contains("error c2"));
        // a stream the server answers with 404 fails in the player, then info 1001
        ArrayList<Channel> broken = new ArrayList<>();
        for (Channel channel : ChannelRepository.getInstance(app).getCountry("US", 0)) {
            // c5 is served with a 404, so the media info provider schedules an error 1 ms into
            // playback.
            if (channel.id.equals("c5")) broken.add(channel);
        }
        service.playChannel(0, broken);
        TestSupport.waitFor(() -> heard.events.contains("begin c5"));
        // Advancing the clock by 100 ms lets that scheduled error fire after the player has begun.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        player.invokeInfoListener(1001, 0);
        // Playing from an empty list starts nothing: no open or begin follows in the expected
        // events.
        service.playChannel(0, new ArrayList<Channel>());
        assertEquals(Arrays.asList("open c2", "error c2", "open c5", "begin c5", "error c5", "code -3", "code -1"),
                heard.events);
    }
}
