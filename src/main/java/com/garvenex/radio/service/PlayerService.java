/*
 * Plays internet radio channels through a Vitamio MediaPlayer inside an Android service, and
 * mirrors the play state in an ongoing foreground notification with previous, play/pause, next,
 * favourite and close buttons. Clients bind through LocalBinder or use the static instance,
 * register PlayerCallback listeners under an owner key, then call playChannel with a list and an
 * index; playNext and playPrevious move that shared index. playCurrentChannel resolves the
 * channel's stream string on a background task, which may download pls or m3u playlists, and then
 * hands the first URL to the player for asynchronous preparation. onPrepared starts playback,
 * tells listeners, draws the notification, and the started event begins a repeating metadata
 * fetch. Notification buttons come back as service intents that onStartCommand dispatches by
 * action, and the fields currentChannel, channelIndex, channels, currentStreamUrl and paused are
 * shared by all of these paths.
 */
package com.garvenex.radio.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.garvenex.radio.R;
import com.garvenex.radio.api.ApiClient;
import com.garvenex.radio.c.channel.ChannelRepository;
import com.garvenex.radio.model.Channel;
import com.garvenex.radio.preference.PlayerPreferences;
import com.garvenex.radio.recent.RecentChannelManager;
import com.garvenex.radio.ui.activity.MainActivity;
import com.stream.metadata.StreamMetadataReader;
import com.common.log.Logger;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.Vitamio;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Single foreground playback service; clients either bind through LocalBinder or start it with one
 * of the com.garvenex.action.* intents that the notification buttons send.
 */
public class PlayerService extends Service implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener {

    private static final String TAG = "PlayerService";

    /**
     * Set in onCreate and cleared in onDestroy.
     */
    private static PlayerService instance = null;

    /**
     * Returns null before onCreate has run and after onDestroy, so callers must check the result
     * before using it.
     */
    public static PlayerService getInstance() {
        return instance;
    }

    /**
     * Keyed by owner string, so registering again with the same owner replaces that owner's
     * callback. Every event loops over this map, and callbacks must not register or unregister
     * while being notified, since HashMap iteration fails fast on modification.
     */
    private HashMap<String, PlayerCallback> listeners = null;

    private MediaPlayer mediaPlayer = null;

    /**
     * Holds the very list passed to playChannel, not a copy; channelIndex indexes into it.
     */
    private ArrayList<Channel> channels = null;

    /**
     * The channel being opened, played or shown. showNotification, pausePlayback, resumePlayback
     * and onPrepared read its fields without a null check, so playChannel, playNext or
     * playPrevious must have set it first.
     */
    private Channel currentChannel = null;

    /**
     * playNext and playPrevious check bounds before moving it, so they keep it within 0..size-1.
     * playChannel stores whatever it is given; an out-of-range value makes List.get throw, which
     * is logged.
     */
    private int channelIndex = 0;

    /**
     * The first resolved URL given to the player; refreshMetadata opens this same URL to read
     * artist and title.
     */
    private String currentStreamUrl = null;

    private final IBinder binder = new LocalBinder();

    /**
     * True only after pausePlayback paused a player that was playing. resumePlayback uses it to
     * choose between restarting the prepared player and reopening the channel. A stop or a new
     * prepare clears it.
     */
    private boolean paused = false;

    /**
     * All three are created lazily by refreshMetadata; metadataTask keeps the latest fetch so that
     * a newer call can cancel it.
     */
    private Handler handler = null;
    private Runnable metadataRefresher = null;
    private AsyncTask<Void, Void, Void> metadataTask = null;

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        // The Vitamio check is made before the first MediaPlayer is created.
        Vitamio.isInitialized(this);

        listeners = new HashMap<String, PlayerCallback>();
        // The service registers itself for all five player callbacks, so prepare, completion,
        // error, info and buffering events all arrive in this class.
        mediaPlayer = new MediaPlayer(this);

        mediaPlayer.setAudioAmplify(5.0F);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The pending one-minute refresh is removed before the player is released, so the loop
        // does not run against a released player.
        if (handler != null && metadataRefresher != null) {
            handler.removeCallbacks(metadataRefresher);
        }
        mediaPlayer.release();
        instance = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing or empty action does nothing. START_STICKY asks the system to
        // recreate the service if its process is killed.
        if (intent == null) {
            return START_STICKY;
        }
        try {
            String action = intent.getAction();
            if (action == null) {
                return START_STICKY;
            }
            if (action.isEmpty()) {
                return START_STICKY;
            }
            // These action strings are the ones showNotification attaches to its buttons.
            if (action.equals("com.garvenex.action.FAV")) {

                toggleFavorite();

            } else if (action.equals("com.garvenex.action.PREV")) {

                playPrevious();

            } else if (action.equals("com.garvenex.action.PLAY")) {

                // PLAY acts as a toggle. A playing stream is paused; otherwise the current channel
                // is resolved and opened again through playCurrentChannel, even after a pause,
                // instead of being resumed.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    pausePlayback();
                } else if (!isPlaying()) {
                    playCurrentChannel();
                }

            } else if (action.equals("com.garvenex.action.NEXT")) {

                playNext();

            } else if (intent.getAction().equals("com.garvenex.action.CLOSE")) {
                // CLOSE stops the player, sends STOPPED to listeners and removes the foreground
                // notification.
                stopPlayback();
                stopForeground(true);
            }
        } catch (Exception e) {
            // Any exception from an action is logged, and the service still returns START_STICKY.
            Logger.error(TAG, "onStartCommand", e);
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The binder hands back the service object itself, so only clients in the same process can
        // use it.
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind is not called when clients bind again later.
        return false;
    }

    public class LocalBinder extends Binder {
        public PlayerService getService() {
            return PlayerService.this;
        }
    }

    /**
     * Creates a transparent ARGB bitmap of the same size, paints an opaque circle centred at
     * (width/2, height/2) with radius width/2, then draws the source with SRC_IN so that only
     * pixels under the circle survive. For a 100x60 cover the circle has centre (50,30) and radius
     * 50, so the left and right sides are rounded while the top and bottom are cut flat by the
     * bitmap edges. Returns null if the output bitmap cannot be created.
     */
    private Bitmap buildRoundedBitmap(Bitmap bitmap) {

        Bitmap output = null;

        try {
            output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            paint.setAntiAlias(true);
            // The canvas starts fully transparent, so everything outside the circle stays
            // transparent after SRC_IN.
            canvas.drawARGB(0, 0, 0, 0);
            // Only the alpha of this mask colour matters, since SRC_IN keeps source pixels where
            // the destination is opaque.
            paint.setColor(0xff424242);
            canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);
        } catch (Exception e) {
            Logger.error(TAG, "buildRoundedBitmap", e);
        }

        return output;
    }

    /**
     * Rebuilds both views on every call and calls startForeground with the same id, so each call
     * replaces the one notification and keeps the service in the foreground. All PendingIntents
     * use request code 0 and no flags; they stay distinct because their actions differ.
     */
    private void showNotification(final Bitmap bitmapCover, final boolean isPlaying, boolean isFavourite) {

        RemoteViews mRemoteViewCollapse = new RemoteViews(getPackageName(), R.layout.app__layout_notify_collapse);
        RemoteViews mRemoteViewExpand = new RemoteViews(getPackageName(), R.layout.app__layout_notify_expand);

        Intent intentMain = new Intent(this, MainActivity.class);
        intentMain.setAction("com.garvenex.action.MAIN");
        intentMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Tapping the notification body opens MainActivity in a fresh task that clears any
        // existing one.
        PendingIntent pIntentMain = PendingIntent.getActivity(this, 0, intentMain, 0);

        Intent prevIntent = new Intent(this, PlayerService.class);
        prevIntent.setAction("com.garvenex.action.PREV");
        PendingIntent pIntentPrev = PendingIntent.getService(this, 0, prevIntent, 0);

        Intent favIntent = new Intent(this, PlayerService.class);
        favIntent.setAction("com.garvenex.action.FAV");
        PendingIntent pIntentFav = PendingIntent.getService(this, 0, favIntent, 0);

        Intent playIntent = new Intent(this, PlayerService.class);
        playIntent.setAction("com.garvenex.action.PLAY");
        PendingIntent pIntentPlay = PendingIntent.getService(this, 0, playIntent, 0);

        Intent nextIntent = new Intent(this, PlayerService.class);
        nextIntent.setAction("com.garvenex.action.NEXT");
        PendingIntent pIntentNext = PendingIntent.getService(this, 0, nextIntent, 0);

        Intent closeIntent = new Intent(this, PlayerService.class);
        closeIntent.setAction("com.garvenex.action.CLOSE");
        PendingIntent pIntentClose = PendingIntent.getService(this, 0, closeIntent, 0);

        // The favourite button exists only in the expanded layout; every other button is wired in
        // both layouts.
        mRemoteViewExpand.setOnClickPendingIntent(R.id.status_bar_fav, pIntentFav);

        mRemoteViewCollapse.setOnClickPendingIntent(R.id.status_bar_play, pIntentPlay);
        mRemoteViewExpand.setOnClickPendingIntent(R.id.status_bar_play, pIntentPlay);

        mRemoteViewCollapse.setOnClickPendingIntent(R.id.status_bar_next, pIntentNext);
        mRemoteViewExpand.setOnClickPendingIntent(R.id.status_bar_next, pIntentNext);

        mRemoteViewCollapse.setOnClickPendingIntent(R.id.status_bar_prev, pIntentPrev);
        mRemoteViewExpand.setOnClickPendingIntent(R.id.status_bar_prev, pIntentPrev);

        mRemoteViewCollapse.setOnClickPendingIntent(R.id.status_bar_collapse, pIntentClose);
        mRemoteViewExpand.setOnClickPendingIntent(R.id.status_bar_collapse, pIntentClose);

        if (isFavourite) {
            mRemoteViewExpand.setImageViewResource(R.id.status_bar_fav, R.drawable.zlr__ic_favourite_white_fill);
        } else {
            mRemoteViewExpand.setImageViewResource(R.id.status_bar_fav, R.drawable.zlr__ic_drawer_favourite);
        }

        // With a null cover, the icon views keep whatever image the layouts define.
        if (bitmapCover != null) {
            mRemoteViewCollapse.setImageViewBitmap(R.id.status_bar_icon, bitmapCover);
            mRemoteViewExpand.setImageViewBitmap(R.id.status_bar_icon, bitmapCover);
        }

        // The play button shows a pause icon while playing and a play icon otherwise; in both
        // cases it sends PLAY, which onStartCommand toggles.
        if (isPlaying) {
            mRemoteViewCollapse.setImageViewResource(R.id.status_bar_play, R.drawable.zlr__ic_control_pause);
            mRemoteViewExpand.setImageViewResource(R.id.status_bar_play, R.drawable.zlr__ic_control_pause);
        } else {
            mRemoteViewCollapse.setImageViewResource(R.id.status_bar_play, R.drawable.zlr__ic_control_play);
            mRemoteViewExpand.setImageViewResource(R.id.status_bar_play, R.drawable.zlr__ic_control_play);
        }

        mRemoteViewCollapse.setTextViewText(R.id.status_bar_track_name, currentChannel.name);
        mRemoteViewExpand.setTextViewText(R.id.status_bar_track_name, currentChannel.name);

        // The description falls back to the country when the category is null or empty.
        String channelDesc = currentChannel.category;

        if (channelDesc == null || channelDesc.equals("")) {
            channelDesc = currentChannel.country;
        }

        mRemoteViewCollapse.setTextViewText(R.id.status_bar_track_desc, channelDesc);
        mRemoteViewExpand.setTextViewText(R.id.status_bar_track_desc, channelDesc);

        // The custom views, flags, small icon and tap intent are set directly on the built
        // Notification's fields.
        Notification notification = new Notification.Builder(this).setOngoing(true).build();

        notification.contentView = mRemoteViewCollapse;
        notification.bigContentView = mRemoteViewExpand;
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        notification.icon = R.drawable.app__ic_logo_small;
        notification.contentIntent = pIntentMain;

        startForeground(101, notification);
    }

    /**
     * The notification is always shown at once without a cover. If the channel has a cover URL,
     * Picasso loads it asynchronously, and on success the notification is drawn again with the
     * rounded cover. If loading fails, the cover-less notification stays. The later redraw uses
     * the isPlaying and isFavourite values captured at call time.
     */
    private void updateNotification(final boolean isPlaying, final boolean isFavourite) {
        if (currentChannel.cover == null || currentChannel.cover.length() == 0) {
            showNotification(null, isPlaying, isFavourite);
            return;
        }
        // Show the notification right away, then again with the cover once it has loaded
        showNotification(null, isPlaying, isFavourite);
        Picasso.with(this).load(currentChannel.cover).into(new Target() {

            @Override
            public void onBitmapFailed(Drawable drawable) {
            }

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                try {
                    Bitmap roundedBitmap = buildRoundedBitmap(bitmap);
                    if (roundedBitmap != null) {
                        showNotification(roundedBitmap, isPlaying, isFavourite);
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "onBitmapLoaded", e);
                }
            }

            @Override
            public void onPrepareLoad(Drawable drawable) {
            }
        });
    }

    private ArrayList<String> fetchStreamUrls(String url) {

        ArrayList<String> streamUrls = new ArrayList<String>();
        String playlist = ApiClient.getInstance().request(url, null, 2);

        for (String str : playlist.split("\n")) {
            String streamLink = extractUrl(str);
            if (streamLink != null && streamLink.length() != 0) {
                streamUrls.add(streamLink);
                Logger.debug(TAG, "STREAM: " + streamLink);
            }
        }
        // An empty result is logged with the playlist URL and still returned, as an empty list.
        if (streamUrls == null || streamUrls.size() == 0) {
            Logger.debug(TAG, "STREAM EMPTY of " + url);
        }

        return streamUrls;
    }

    /**
     * Returns null for null input, "" when the line has no "http", and otherwise the text from the
     * first "http" to the end. The caller drops both null and "".
     */
    private String extractUrl(String streamLine) {
        if (streamLine == null) {
            return null;
        }
        // Trimming also strips a trailing carriage return from playlists with CRLF line endings.
        streamLine = streamLine.trim();
        if (streamLine.indexOf("http") >= 0) {
            return streamLine.substring(streamLine.indexOf("http"));
        } else {
            return "";
        }
    }

    /**
     * Captures currentChannel before starting. onPreExecute runs on the main thread first and
     * resets the player. doInBackground builds an ordered list of candidate URLs. onPostExecute
     * plays the first one only if no newer request has changed currentChannel. Tasks run on the
     * thread pool, so several can overlap, and the identity check drops stale results.
     */
    private void playCurrentChannel() {

        try {
            final Channel channel = currentChannel;
            new AsyncTask<Void, Void, ArrayList<String>>() {

                @Override
                protected ArrayList<String> doInBackground(Void... voids) {
                    ArrayList<String> list = new ArrayList<String>();
                    try {
                        // Playlist files (pls, m3u but not m3u8) are resolved to the stream URLs they list
                        if (currentChannel.stream.contains(";")) {
                            String[] streams = currentChannel.stream.split(";");
                            if (streams == null || streams.length == 0) {
                                return list;
                            }
                            for (String stream : streams) {
                                if (stream.contains("pls") || (stream.contains("m3u") && !stream.contains("m3u8"))) {
                                    ArrayList<String> streamUrls = fetchStreamUrls(stream);
                                    // A playlist that yields nothing is skipped, so later entries
                                    // can still supply a URL.
                                    if (streamUrls == null || streamUrls.isEmpty()) {
                                        continue;
                                    }
                                    list.addAll(streamUrls);
                                } else {
                                    list.add(stream);
                                }
                            }
                        } else {
                            // A single playlist that yields nothing returns an empty list, which
                            // onPostExecute reports as PLAYER_ERROR.
                            if (currentChannel.stream.contains("pls") || (currentChannel.stream.contains("m3u") && !currentChannel.stream.contains("m3u8"))) {
                                ArrayList<String> streamUrls = fetchStreamUrls(currentChannel.stream);
                                if (streamUrls == null || streamUrls.isEmpty()) {
                                    return list;
                                }
                                list.addAll(streamUrls);
                            } else {
                                list.add(currentChannel.stream);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return list;
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    try {
                        // Reset returns the player to its idle state, so setDataSource in
                        // onPostExecute is accepted, and it also stops any stream that is playing
                        // now.
                        mediaPlayer.reset();
                        notifyListeners(PlayerEvent.PLAYER_OPENING, currentChannel);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                protected void onPostExecute(ArrayList<String> streamList) {
                    super.onPostExecute(streamList);
                    try {
                        // A later request has replaced this channel; that request plays instead.
                        if (channel != currentChannel) {
                            return;
                        }
                        if (streamList != null && !streamList.isEmpty()) {
                            // Only the first URL is used; playback itself starts later in
                            // onPrepared.
                            mediaPlayer.setDataSource(streamList.get(0));
                            mediaPlayer.prepareAsync();

                            // paused is cleared and the chosen URL recorded, so resumePlayback and
                            // refreshMetadata act on the new stream.
                            paused = false;

                            currentStreamUrl = streamList.get(0);
                        } else {
                            notifyListeners(PlayerEvent.PLAYER_ERROR, currentChannel);
                        }

                        // The channel goes into the recent list whenever this request is still
                        // current, whether or not a URL was found.
                        RecentChannelManager.getInstance(PlayerService.this).saveChannel(currentChannel);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } catch (Exception e) {
            Logger.error(TAG, "playCurrentChannel", e);
        }
    }

    /**
     * Dispatched by three methods: notifyListeners handles most events, notifyError handles only
     * PLAYER_ERROR with a code, and notifyMetaChanged handles only PLAYER_INFO.
     */
    private static enum PlayerEvent {
        PLAYER_OPENING,
        PLAYER_STARTED,
        PLAYER_INFO,
        PLAYER_PAUSED,
        PLAYER_STOPPED,
        PLAYER_ERROR,
        PLAYER_NEXT_LIMIT_REACH,
        PLAYER_PREV_LIMIT_REACH
    }

    /**
     * The list and index are stored before they are checked, so they are replaced even when the
     * call fails. An empty or null list reports error -1, a null entry reports -2, and an index
     * out of range is only logged. The last-channel preference is saved here only, before the
     * stream is resolved.
     */
    public void playChannel(int channelIndex, ArrayList<Channel> channels) {

        try {
            this.channels = channels;
            this.channelIndex = channelIndex;

            if (this.channels == null || this.channels.isEmpty()) {
                notifyError(PlayerEvent.PLAYER_ERROR, -1);
                return;
            }
            currentChannel = this.channels.get(this.channelIndex);
            if (currentChannel == null) {
                notifyError(PlayerEvent.PLAYER_ERROR, -2);
                return;
            }
            PlayerPreferences.getInstance(getApplicationContext()).setLastChannel(currentChannel);
            playCurrentChannel();
        } catch (Exception e) {
            Logger.error(TAG, "playChannel", e);
        }
    }

    /**
     * Codes sent here are -1 for a missing or empty list, -2 for a null list entry and -3 from
     * onInfo; any other event is ignored.
     */
    public void notifyError(PlayerEvent event, int code) {
        switch (event) {
            case PLAYER_ERROR: {
                for (final Map.Entry<String, PlayerCallback> entry : listeners.entrySet()) {
                    entry.getValue().onPlayerErrorCode(code);
                }
                break;
            }
        }
    }

    /**
     * Each event maps to one PlayerCallback method; PLAYER_INFO is ignored here, and the limit
     * events pass no channel.
     */
    public void notifyListeners(PlayerEvent event, Channel c) {
        switch (event) {
            case PLAYER_OPENING: {
                for (final Map.Entry<String, PlayerCallback> entry : listeners.entrySet()) {
                    entry.getValue().onChannelChanged(c);
                }
                break;
            }
            case PLAYER_STARTED: {
                for (final Map.Entry<String, PlayerCallback> entry : listeners.entrySet()) {
                    entry.getValue().onPlayBegin(c);
                }
                // After listeners hear of the start, the metadata loop begins; besides its own
                // runnable, this is the only caller of refreshMetadata.
                refreshMetadata();
                break;
            }
            case PLAYER_PAUSED: {
                for (final Map.Entry<String, PlayerCallback> entry : listeners.entrySet()) {
                    entry.getValue().onPlayPause(c);
                }
                break;
            }
            case PLAYER_STOPPED: {
                for (final Map.Entry<String, PlayerCallback> entry : listeners.entrySet()) {
                    entry.getValue().onPlayStop(c);
                }
                break;
            }
            case PLAYER_ERROR: {
                for (final Map.Entry<String, PlayerCallback> entry : listeners.entrySet()) {
                    entry.getValue().onPlayError(c);
                }
                break;
            }
            case PLAYER_NEXT_LIMIT_REACH: {
                for (final Map.Entry<String, PlayerCallback> entry : listeners.entrySet()) {
                    entry.getValue().onNextLimitReached();
                }
                break;
            }
            case PLAYER_PREV_LIMIT_REACH: {
                for (final Map.Entry<String, PlayerCallback> entry : listeners.entrySet()) {
                    entry.getValue().onPrevLimitReached();
                }
                break;
            }
        }
    }

    /**
     * artist and title may be null when no stream URL was set or reading the metadata failed.
     */
    public void notifyMetaChanged(PlayerEvent event, Channel c, String artist, String title) {
        switch (event) {
            case PLAYER_INFO: {
                for (final Map.Entry<String, PlayerCallback> entry : listeners.entrySet()) {
                    entry.getValue().onChannelMetaChanged(c, artist, title);
                }
                break;
            }
        }
    }

    public void unregisterPlayerListener(String key) {
        try {
            if (listeners != null) {
                listeners.remove(key);
            }
        } catch (Exception e) {
            Logger.error(TAG, "unregisterPlayerListener", e);
        }
    }

    /**
     * Recreates the map if it is missing; putting under an existing owner key replaces that
     * owner's callback.
     */
    public void registerPlayerListener(String owner, PlayerCallback listener) {
        try {
            if (listeners == null) {
                listeners = new HashMap<String, PlayerCallback>();
            }
            listeners.put(owner, listener);
        } catch (Exception e) {
            Logger.error(TAG, "registerPlayerListener", e);
        }
    }

    /**
     * Callers that use the player directly bypass the paused flag, the notification and listener
     * events.
     */
    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public Channel getCurrentChannel() {
        return currentChannel;
    }

    /**
     * Returns false when the player is null or its isPlaying call throws.
     */
    public boolean isPlaying() {
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                return true;
            }
        } catch (Exception e) {
            Logger.error(TAG, "isPlaying", e);
        }
        return false;
    }

    /**
     * Because paused ends up false, a later resumePlayback reopens the channel rather than
     * restarting the player.
     */
    public void stopPlayback() {
        try {
            mediaPlayer.stop();
            paused = false;
            if (handler != null && metadataRefresher != null) {
                handler.removeCallbacks(metadataRefresher);
            }
            stopForeground(true);
            notifyListeners(PlayerEvent.PLAYER_STOPPED, currentChannel);
        } catch (Exception e) {
            Logger.error(TAG, "stopPlayback", e);
        }
    }

    /**
     * The channel counts as a favourite when the repository finds it by id. A playing stream is
     * paused and paused is set. Otherwise, for example while the stream is still preparing, the
     * player is stopped and listeners get STOPPED. In both cases the notification shows the play
     * icon.
     */
    public void pausePlayback() {
        try {
            boolean currentChannelFav = true;
            Channel existsFavChannel = ChannelRepository.getInstance(this).getChannel(currentChannel.id);
            if (existsFavChannel == null) {
                currentChannelFav = false;
            }
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                // The metadata runnable is not removed here. Its next run fetches once more and
                // then does not reschedule, because the player is no longer playing.
                paused = true;
                updateNotification(false, currentChannelFav);
                notifyListeners(PlayerEvent.PLAYER_PAUSED, currentChannel);
            } else if (!mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                paused = false;
                updateNotification(false, currentChannelFav);
                notifyListeners(PlayerEvent.PLAYER_STOPPED, currentChannel);
            }
        } catch (Exception e) {
            Logger.error(TAG, "pausePlayback", e);
        }
    }

    public void resumePlayback() {
        try {
            boolean currentChannelFav = true;
            Channel existsFavChannel = ChannelRepository.getInstance(this).getChannel(currentChannel.id);
            if (existsFavChannel == null) {
                currentChannelFav = false;
            }
            // Does nothing while playing. After a pause the prepared player is restarted, and in
            // any other state the channel is resolved again.
            if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                if (paused) {
                    mediaPlayer.start();
                    paused = false;
                    updateNotification(true, currentChannelFav);
                    // STARTED calls refreshMetadata, which starts the one-minute loop again.
                    notifyListeners(PlayerEvent.PLAYER_STARTED, currentChannel);
                } else {
                    playCurrentChannel();
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "resumePlayback", e);
        }
    }

    /**
     * There is no wrap-around. With 3 channels at index 2, 2+1 >= 3, so listeners get
     * NEXT_LIMIT_REACH, and the index and playback stay unchanged. The last-channel preference is
     * not updated on this path.
     */
    public Object playNext() {
        try {
            if (channels == null || channels.isEmpty()) {
                notifyError(PlayerEvent.PLAYER_ERROR, -1);
                return currentChannel;
            }
            if ((channelIndex + 1) >= channels.size()) {
                notifyListeners(PlayerEvent.PLAYER_NEXT_LIMIT_REACH, null);
                return currentChannel;
            }
            channelIndex++;
            currentChannel = channels.get(channelIndex);
            // The index has already moved here, so a null entry leaves both channelIndex and
            // currentChannel pointing at it.
            if (currentChannel == null) {
                notifyError(PlayerEvent.PLAYER_ERROR, -2);
                return currentChannel;
            }
            playCurrentChannel();
        } catch (Exception e) {
            Logger.error(TAG, "playNext", e);
        }
        return currentChannel;
    }

    /**
     * Takes the channel from the list by the current index and adds it to or removes it from the
     * repository. The notification is then redrawn with the current play state.
     */
    public void toggleFavorite() {
        try {
            if (channels == null) {
                return;
            }
            if (channels.isEmpty()) {
                return;
            }
            // currentChannel is read again from the list at channelIndex, so the channel toggled
            // is always the one at the current index.
            currentChannel = channels.get(channelIndex);
            if (currentChannel == null) {
                return;
            }
            // Presence in the repository decides the toggle: a missing channel is added and
            // becomes a favourite, and an existing one is removed.
            Channel channel = ChannelRepository.getInstance(this).getChannel(currentChannel.id);
            boolean favourite = true;
            if (channel == null) {
                ChannelRepository.getInstance(this).putChannel(currentChannel, true);
            } else {
                ChannelRepository.getInstance(this).removeChannel(currentChannel, true);
                favourite = false;
            }
            // The notification is redrawn with the live play state and the new favourite flag.
            updateNotification(isPlaying(), favourite);
        } catch (Exception e) {
            Logger.error(TAG, "toggleFavorite", e);
        }
    }

    public Object playPrevious() {
        try {
            if (channels == null || channels.isEmpty()) {
                notifyError(PlayerEvent.PLAYER_ERROR, -1);
                return currentChannel;
            }
            // At index 0 listeners get PREV_LIMIT_REACH, and the index and playback stay
            // unchanged.
            if ((channelIndex - 1) < 0) {
                notifyListeners(PlayerEvent.PLAYER_PREV_LIMIT_REACH, null);
                return currentChannel;
            }
            channelIndex--;
            currentChannel = channels.get(channelIndex);
            if (currentChannel == null) {
                notifyError(PlayerEvent.PLAYER_ERROR, -2);
                return currentChannel;
            }
            playCurrentChannel();
        } catch (Exception e) {
            Logger.error(TAG, "playPrevious", e);
        }
        return currentChannel;
    }

    /**
     * Fetches the artist and title once, then, while the player plays, reschedules itself every
     * 60000 ms (one minute) on the handler. stopPlayback and onDestroy remove the callback; the next
     * start schedules it again.
     */
    public void refreshMetadata() {
        try {
            // cancel(true) interrupts the previous fetch, and a cancelled AsyncTask skips
            // onPostExecute, so only the newest fetch reports metadata.
            if (metadataTask != null && !metadataTask.isCancelled()) {
                metadataTask.cancel(true);
            }
            metadataTask = new AsyncTask<Void, Void, Void>() {

                // Written by the background step and read in onPostExecute on the main thread.
                private String artist = null;
                private String title = null;

                @Override
                protected Void doInBackground(Void... voids) {
                    StreamMetadataReader metadataReader = null;
                    try {
                        if (currentStreamUrl != null && currentStreamUrl.length() != 0) {
                            // A new reader opens a connection to the stream on every fetch, and
                            // the finally block closes it.
                            metadataReader = new StreamMetadataReader();

                            metadataReader.open(new URL(currentStreamUrl));

                            artist = metadataReader.getArtist();
                            title = metadataReader.getTitle();

                            String metadata = "METADATA: ";

                            metadata += "\ngetArtist: " + metadataReader.getArtist();
                            metadata += "\ngetTitle: " + metadataReader.getTitle();

                            Logger.info(TAG, metadata);

                        }
                    } catch (Exception e) {
                        Logger.error(TAG, "parseStreamMetadata", e);
                    } finally {
                        if (metadataReader != null) {
                            metadataReader.close();
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    try {
                        notifyMetaChanged(PlayerEvent.PLAYER_INFO, currentChannel, artist, title);
                    } catch (Exception e) {
                        Logger.error(TAG, "parseStreamMetadata", e);
                    }
                }
            };
            metadataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // Refresh the stream metadata again in one minute
            if (handler != null && metadataRefresher != null) {
                // Removing any pending run before posting keeps at most one refresh queued when
                // both a new start and the runnable call in.
                handler.removeCallbacks(metadataRefresher);
            }
            if (handler == null) {
                // new Handler() binds to the looper of the thread that first calls
                // refreshMetadata.
                handler = new Handler();
            }
            if (metadataRefresher == null) {
                // The runnable is created once and reused, so removeCallbacks can find the pending
                // one.
                metadataRefresher = new Runnable() {
                    @Override
                    public void run() {
                        refreshMetadata();
                    }
                };
            }
            // Reschedules only while playing, so a paused or stopped player ends the loop after
            // the current fetch.
            if (isPlaying()) {
                handler.postDelayed(metadataRefresher, 60000);
            }
        } catch (Exception e) {
            Logger.error(TAG, "", e);
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, final int percent) {
        // The buffering percentage is passed unchanged to every listener along with the player.
        for (final Map.Entry<String, PlayerCallback> entry : listeners.entrySet()) {
            entry.getValue().onBufferingUpdate(mp, percent);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Completion is reported as STOPPED, and the player does not move on to the next channel.
        notifyListeners(PlayerEvent.PLAYER_STOPPED, currentChannel);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        notifyListeners(PlayerEvent.PLAYER_ERROR, currentChannel);
        // Returning true marks the error as handled, which under the MediaPlayer listener contract
        // keeps onCompletion from being called.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // All other info codes are ignored, and true is returned for every code.
        switch (what) {
            // Info code 1001 is reported to listeners as error -3
            case 1001: {
                notifyError(PlayerEvent.PLAYER_ERROR, -3);
                break;
            }
            // Info code 704 re-initialises the player's audio track
            case 704: {
                final long audiotrack = mediaPlayer.audioTrackInit();
                mediaPlayer.audioInitedOk(audiotrack);
                break;
            }
        }
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Starts the prepared stream, then sends STARTED, which begins the metadata loop. The
        // notification with a pause icon is posted here after a channel opens, unless
        // toggleFavorite or pausePlayback posted it earlier.
        mediaPlayer.start();

        notifyListeners(PlayerEvent.PLAYER_STARTED, currentChannel);

        boolean currentChannelFav = true;
        Channel existsFavChannel = ChannelRepository.getInstance(this).getChannel(currentChannel.id);
        if (existsFavChannel == null) {
            currentChannelFav = false;
        }
        updateNotification(true, currentChannelFav);
    }
}
