/*
 * Shows the full-screen player for whatever channel the bound PlayerService is playing, with
 * transport buttons, a favourite toggle, a sleep-timer dialog and a visual area. onCreate looks up
 * the views, sets isReady, binds the service and builds the PlayerCallback; onServiceConnected
 * then registers that callback, asks the service for metadata and fills in the subtitle, favourite
 * icon and cover. After that the service drives the screen: each callback updates the labels and
 * calls stopVisualization or resetVisualization. Those two read the mode stored in VisualizeStore
 * and switch between a rotating disc image and a VisualizerView renderer, with isVisualizing
 * recording whether a renderer is attached.
 */
package com.garvenex.radio.ui.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.common.log.Logger;
import com.pheelicks.utils.TunnelPlayerWorkaround;
import com.pheelicks.visualizer.VisualizerView;
import com.pheelicks.visualizer.renderer.CircleRenderer;
import com.pheelicks.visualizer.renderer.LineRenderer;
import com.squareup.picasso.Picasso;
import com.garvenex.radio.AppGlobals;
import com.garvenex.radio.R;
import com.garvenex.radio.c.channel.ChannelRepository;
import com.garvenex.radio.model.Channel;
import com.garvenex.radio.visualize.VisualizeStore;
import com.garvenex.radio.service.PlayerCallback;
import com.garvenex.radio.service.PlayerService;
import com.garvenex.radio.ui.dialog.SleepTimerDialog;
import com.garvenex.radio.ui.dialog.VisualDialog;

import org.json.JSONObject;

/**
 * Full-screen player for the current channel. It mirrors the PlayerService state through a
 * PlayerCallback and draws one of three visual modes. The service is bound in onCreate and stays
 * bound while the screen is stopped; cleanUp unbinds it once the activity finishes or is destroyed.
 */
public class PlayerActivity extends Activity implements View.OnClickListener {
    /**
     * Set in onCreate and cleared in onDestroy, unless a newer instance has replaced it.
     */
    public static PlayerActivity instance;

    /**
     * Serves both as the log tag and as the key under which playerListener is registered with the
     * service and later unregistered in cleanUp.
     */
    private static final String TAG = "PlayerActivity";

    /**
     * Assigned in onServiceConnected and nulled only in cleanUp, which uses it as the sign that a
     * listener is registered and a binding is held.
     */
    private PlayerService playerService = null;
    private PlayerCallback playerListener = null;
    /**
     * Set only after the listener is registered. onServiceDisconnected clears it but leaves
     * playerService set, so the prev, play/pause and next handlers check both values.
     */
    private boolean isServiceBound = false;

    private TextView nameView = null;
    private TextView descView = null;
    private TextView infoView = null;
    private ImageView playPauseButton = null;
    private ImageView favouriteButton = null;
    private ImageView circleImage = null;

    /**
     * True only while resetVisualization has attached a line or circle renderer. It keeps repeated
     * resets from adding a second renderer, and stopVisualization clears it once it has released
     * the view.
     */
    private boolean isVisualizing = false;
    private VisualizerView visualizerView = null;
    /**
     * Silent player from TunnelPlayerWorkaround, created only when tunnel decode is enabled. It is
     * held until cleanUp releases it; the local variable of the same name in resetVisualization is
     * a different player.
     */
    private MediaPlayer mediaPlayer = null;

    private ChannelRepository favourites = null;

    /**
     * Parsed from the "channel" intent extra in onCreate and used there only to show the first
     * channel name; later updates take the channel from the service callbacks.
     */
    private Channel channel = null;
    /**
     * Copied from the "isPlaying" intent extra. It chooses between the pause and play icons before
     * the service reports any state.
     */
    private boolean startedPlaying = false;
    /**
     * Becomes true in onCreate once the views are looked up. Both visualization methods return at
     * once while it is false.
     */
    private boolean isReady = false;
    private boolean isActive = true;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            try {
                // Only the flag is cleared here. playerService stays set, so cleanUp still
                // unregisters the listener and unbinds.
                isServiceBound = false;

                Logger.debug(TAG, "onServiceDisconnected");
            } catch (Exception e) {
                Logger.error(TAG, "onServiceDisconnected", e);
            }
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            try {
                // The cast holds only for the in-process binder that PlayerService returns from
                // its bind call.
                final PlayerService.LocalBinder binder = (PlayerService.LocalBinder) iBinder;

                playerService = binder.getService();
                // playerListener is already built at this point. The connection callback runs on
                // the main thread, which cannot happen until onCreate, where the listener is
                // assigned after bindService, has returned.
                playerService.registerPlayerListener(TAG, playerListener);
                // Called after registration so that any callbacks it leads to reach
                // playerListener.
                playerService.refreshMetadata();

                // Set after the listener is in place, so the click handlers act on the service
                // only once this screen receives its updates.
                isServiceBound = true;

                // resetVisualization calls into playerService, so it can run only after the field
                // is assigned above.
                resetVisualization();

                final Channel channel = playerService.getCurrentChannel();

                // When the service has no current channel, the subtitle and favourite icon keep
                // their layout defaults. displayChannelImage still runs and shows the default
                // disc.
                if (channel != null) {
                    descView.setText(channel.buildSubtitle());
                    descView.setVisibility(View.VISIBLE);

                    // A null lookup by id means the channel is not a favourite, so the outline
                    // icon is used; otherwise the filled one is used.
                    if (favourites.getChannel(channel.id) == null) {
                        favouriteButton.setImageResource(R.drawable.zlr__ic_favourite_white);
                    } else {
                        favouriteButton.setImageResource(R.drawable.zlr__ic_favourite_white_fill);
                    }
                }

                displayChannelImage(channel);

                Logger.debug(TAG, "onServiceConnected");
            } catch (Exception e) {
                Logger.error(TAG, "onServiceConnected", e);
            }
        }
    };

    /**
     * Persists the mode. Visualization code always reads the mode back from VisualizeStore rather
     * than from a field, so this write must come before stopVisualization and resetVisualization.
     */
    private void setVisualizeMode(int mode) {
        try {
            VisualizeStore.getInstance(this).setVisualize(mode);
        } catch (Exception e) {
            Logger.error(TAG, "setVisualizeMode", e);
        }
    }

    /**
     * A null channel, a null cover or an empty cover string shows the bundled disc. Any other
     * cover is loaded by Picasso, with the disc as placeholder until the load finishes.
     */
    private void displayChannelImage(final Channel channel) {
        try {
            if (circleImage != null) {
                if (channel == null || channel.cover == null || channel.cover.length() == 0) {
                    // Cancelling the pending request keeps an earlier channel's cover, once it
                    // arrives, from replacing the disc that is set next.
                    Picasso.with(this).cancelRequest(circleImage);
                    circleImage.setImageResource(R.drawable.zlr__ic_disc);
                } else {
                    Picasso.with(this).load(channel.cover).placeholder(R.drawable.zlr__ic_disc).into(circleImage);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "displayChannelImage", e);
        }
    }

    /**
     * This runs from onStop when the activity is finishing, and from onDestroy. Each field is nulled
     * after it is released, so the second call skips work that was already done and does not
     * unbind twice.
     */
    private void cleanUp() {
        try {
            if (playerService != null) {
                // The listener is removed before unbinding so that the service holds no callback
                // into this activity afterwards.
                playerService.unregisterPlayerListener(TAG);

                unbindService(serviceConnection);
                // Nulling the field turns the guard off, which is what makes a second call skip
                // the unbind.
                playerService = null;
            }

            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }

            if (visualizerView != null) {
                visualizerView.clearRenderers();
                visualizerView.release();
                visualizerView = null;
            }
        } catch (Exception e) {
            Logger.error(TAG, "cleanUp", e);
        }
    }

    private void initTunnelPlayerWorkaround() {
        try {
            // When tunnel decode is off, mediaPlayer stays null and cleanUp skips it.
            if (TunnelPlayerWorkaround.isTunnelDecodeEnabled(this)) {
                mediaPlayer = TunnelPlayerWorkaround.createSilentMediaPlayer(this);
            }
        } catch (Exception e) {
            Logger.error(TAG, "initTunnelPlayerWorkaround", e);
        }
    }

    /**
     * Puts the visual area into its idle look for the stored mode. Mode 1 shows the disc without
     * rotation; any other mode hides the disc. When a renderer is attached, the visualizer is
     * released and cleared, set to GONE in mode 1 or left VISIBLE otherwise, and only then is
     * isVisualizing cleared.
     */
    private void stopVisualization() {
        try {
            if (!isReady) {
                return;
            }

            final int visual = VisualizeStore.getInstance(this).getVisualize();

            playerService.getMediaPlayer();

            // Mode 1 shows the rotating disc instead of a visualizer
            if (visual == 1) {
                if (circleImage != null) {
                    circleImage.setVisibility(View.VISIBLE);

                    circleImage.clearAnimation();
                }

                // With no renderer attached there is nothing to release, and isVisualizing is
                // already false or the view is missing, so returning early leaves the state
                // consistent.
                if (!isVisualizing || visualizerView == null) {
                    return;
                }

                visualizerView.release();
                visualizerView.clearRenderers();
                visualizerView.setVisibility(View.GONE);
            } else {
                if (circleImage != null) {
                    circleImage.setVisibility(View.GONE);

                    circleImage.clearAnimation();
                }

                if (!isVisualizing || visualizerView == null) {
                    return;
                }

                visualizerView.release();
                visualizerView.clearRenderers();
                visualizerView.setVisibility(View.VISIBLE);
            }

            isVisualizing = false;
        } catch (Exception e) {
            Logger.error(TAG, "stopVisualization", e);
        }
    }

    /**
     * Brings the visual area in line with the stored mode and the service's playing state. Mode 1
     * shows the disc, rotating while playing and still otherwise. Modes 2 and 3 link the
     * visualizer to the service player's audio session and add one renderer. Any other value
     * changes nothing. playerService must be non-null here; every caller runs after
     * onServiceConnected.
     */
    private void resetVisualization() {
        try {
            if (!isReady) {
                return;
            }

            final int visual = VisualizeStore.getInstance(this).getVisualize();
            // This is the service's playback player, whose audio session the visualizer links to,
            // not the silent mediaPlayer field.
            final io.vov.vitamio.MediaPlayer mediaPlayer = playerService.getMediaPlayer();

            // Modes: 1 = rotating disc, 2 = line visualizer, 3 = circle visualizer
            if (visual == 1) {
                // In mode 1 the visualizer is hidden so that only the disc shows.
                if (!isVisualizing && visualizerView != null) {
                    visualizerView.clearRenderers();
                    visualizerView.setVisibility(View.GONE);

                    isVisualizing = false;
                }

                if (circleImage == null) {
                    return;
                }

                circleImage.setVisibility(View.VISIBLE);

                // The rotation follows the service's state at the time of each call, so a later
                // call after a pause stops it.
                if (playerService.isPlaying()) {
                    final Animation anim = AnimationUtils.loadAnimation(this, R.anim.app__rotate_cicle);
                    circleImage.startAnimation(anim);
                } else {
                    circleImage.clearAnimation();
                }
            } else if (visual == 2) {
                // The isVisualizing check makes this idempotent. onBufferingUpdate calls
                // resetVisualization on every update, and the renderer is added only on the first
                // of them.
                if (!isVisualizing && visualizerView != null) {
                    // Without a service player the renderer is still added and shown, but the view
                    // is not linked to an audio session.
                    if (mediaPlayer != null) {
                        visualizerView.link(mediaPlayer.getAudioSessionId());
                    }

                    visualizerView.clearRenderers();
                    visualizerView.setVisibility(View.VISIBLE);

                    isVisualizing = true;

                    addLineRenderer();
                }

                if (circleImage == null) {
                    return;
                }

                circleImage.setVisibility(View.GONE);

                circleImage.clearAnimation();
            } else if (visual == 3) {
                if (!isVisualizing && visualizerView != null) {
                    if (mediaPlayer != null) {
                        visualizerView.link(mediaPlayer.getAudioSessionId());
                    }

                    visualizerView.clearRenderers();
                    visualizerView.setVisibility(View.VISIBLE);

                    isVisualizing = true;

                    addCircleRenderer();
                }

                if (circleImage == null) {
                    return;
                }

                circleImage.setVisibility(View.GONE);

                circleImage.clearAnimation();
            }
        } catch (Exception e) {
            Logger.error(TAG, "resetVisualization", e);
        }
    }

    /**
     * The circle renderer uses one fully opaque, anti-aliased paint with a stroke width of 3.
     */
    private void addCircleRenderer() {
        try {
            final Paint paint = new Paint();
            paint.setStrokeWidth(3f);
            paint.setAntiAlias(true);
            paint.setColor(Color.argb(255, 222, 92, 143));

            final CircleRenderer circleRenderer = new CircleRenderer(paint, true);

            visualizerView.addRenderer(circleRenderer);
        } catch (Exception e) {
            Logger.error(TAG, "addCircleRenderer", e);
        }
    }

    /**
     * The line renderer takes a base paint 1 wide with alpha 88 of 255, and a flash paint 5 wide
     * with alpha 188.
     */
    private void addLineRenderer() {
        try {
            final Paint linePaint = new Paint();
            linePaint.setStrokeWidth(1f);
            linePaint.setAntiAlias(true);
            linePaint.setColor(Color.argb(88, 0, 128, 255));

            final Paint lineFlashPaint = new Paint();
            lineFlashPaint.setStrokeWidth(5f);
            lineFlashPaint.setAntiAlias(true);
            lineFlashPaint.setColor(Color.argb(188, 255, 255, 255));

            final LineRenderer lineRenderer = new LineRenderer(linePaint, lineFlashPaint, true);

            visualizerView.addRenderer(lineRenderer);
        } catch (Exception e) {
            Logger.error(TAG, "addLineRenderer", e);
        }
    }

    @Override
    public void finish() {
        super.finish();

        try {
            // Applied after super.finish so the fly-out animation replaces the default close
            // transition.
            overridePendingTransition(R.anim.app__stay_in, R.anim.app__fly_out);
        } catch (Exception e) {
            Logger.error(TAG, "finish", e);
        }
    }

    @Override
    public void onClick(View view) {
        // Each button branch has its own try, so a failing action shows the error toast and is
        // logged, while the outer catch only logs.
        try {
            final int id = view.getId();

            if (id == R.id.app__player_close) {
                try {
                    // The close is recorded in AppGlobals before finishing, so other code can tell
                    // the user closed the player on purpose.
                    AppGlobals.playerClosed = true;

                    finish();
                } catch (Exception e) {
                    Toast.makeText(this, getString(R.string.app__player_error_occurred), Toast.LENGTH_SHORT).show();

                    Logger.error(TAG, "onClick", e);
                }
            } else if (id == R.id.app__player_alarm) {
                try {
                    new SleepTimerDialog(this).show();
                } catch (Exception e) {
                    Toast.makeText(this, getString(R.string.app__player_error_occurred), Toast.LENGTH_SHORT).show();

                    Logger.error(TAG, "onClick", e);
                }
            } else if (id == R.id.app__player_prev) {
                try {
                    // Before the service connects, or after it disconnects, the tap is ignored
                    // without a toast.
                    if (playerService == null || !isServiceBound) {
                        return;
                    }

                    playerService.playPrevious();
                } catch (Exception e) {
                    Toast.makeText(this, getString(R.string.app__player_error_occurred), Toast.LENGTH_SHORT).show();

                    Logger.error(TAG, "onClick", e);
                }
            } else if (id == R.id.app__player_play_pause) {
                try {
                    if (playerService == null || !isServiceBound) {
                        return;
                    }

                    // Toggles based on what the service reports now. The icon changes later, when
                    // onPlayBegin or onPlayPause arrives.
                    if (playerService.isPlaying()) {
                        playerService.pausePlayback();
                    } else {
                        playerService.resumePlayback();
                    }
                } catch (Exception e) {
                    Toast.makeText(this, getString(R.string.app__player_error_occurred), Toast.LENGTH_SHORT).show();

                    Logger.error(TAG, "onClick", e);
                }
            } else if (id == R.id.app__player_next) {
                try {
                    if (playerService == null || !isServiceBound) {
                        return;
                    }

                    playerService.playNext();
                } catch (Exception e) {
                    Toast.makeText(this, getString(R.string.app__player_error_occurred), Toast.LENGTH_SHORT).show();

                    Logger.error(TAG, "onClick", e);
                }
            } else if (id == R.id.app__player_favourite) {
                try {
                    final Channel channel = playerService.getCurrentChannel();

                    // Toggles the favourite state. The icon and toast follow the new state, and
                    // the channel name fills the format string of the toast.
                    if (favourites.getChannel(channel.id) == null) {
                        favourites.putChannel(channel, true);

                        favouriteButton.setImageResource(R.drawable.zlr__ic_favourite_white_fill);

                        Toast.makeText(this, String.format(getString(R.string.app__channel_add_fav_success), channel.name), Toast.LENGTH_SHORT).show();
                    } else {
                        favourites.removeChannel(channel, true);

                        favouriteButton.setImageResource(R.drawable.zlr__ic_favourite_white);

                        Toast.makeText(this, String.format(getString(R.string.app__channel_remove_fav_success), channel.name), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(this, getString(R.string.app__player_error_occurred), Toast.LENGTH_SHORT).show();

                    Logger.error(TAG, "onClick", e);
                }
            } else if (id == R.id.app__player_menu) {
                // Each choice stores its mode first, then calls stopVisualization and
                // resetVisualization. For example, switching from line (2) to circle (3) stores 3;
                // stop releases the line renderer and clears isVisualizing; reset then sees mode 3
                // with isVisualizing false and attaches a circle renderer. Without the stop, reset
                // would find isVisualizing true and keep the old renderer.
                final VisualDialog dg = new VisualDialog(this);
                dg.setListener(new VisualDialog.Listener() {
                    @Override
                    public void onNoneSelected() {
                        try {
                            setVisualizeMode(1);

                            stopVisualization();
                            resetVisualization();
                        } catch (Exception e) {
                            Logger.error(TAG, "onNoneSelected", e);
                        }
                    }

                    @Override
                    public void onCircleSelected() {
                        try {
                            setVisualizeMode(3);

                            stopVisualization();
                            resetVisualization();
                        } catch (Exception e) {
                            Logger.error(TAG, "onCircleSelected", e);
                        }
                    }

                    @Override
                    public void onLineSelected() {
                        try {
                            setVisualizeMode(2);

                            stopVisualization();
                            resetVisualization();
                        } catch (Exception e) {
                            Logger.error(TAG, "onLineSelected", e);
                        }
                    }
                });
                dg.show();
            }
        } catch (Exception e) {
            Logger.error(TAG, "onClick", e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            instance = this;

            // requestWindowFeature has to come before setContentView, otherwise Android rejects
            // it.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            overridePendingTransition(R.anim.app__fly_in, R.anim.app__stay_in);

            // Only on API 21 and later: the status bar is made transparent and translucent and the
            // screen is kept on. The layout's status-bar spacer is shown only then.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(Color.TRANSPARENT);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }

            setContentView(R.layout.app__activity_player);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                findViewById(R.id.app__player_status_bar).setVisibility(View.VISIBLE);
            }

            favourites = ChannelRepository.getInstance(this);

            nameView = (TextView) this.findViewById(R.id.app__player_name);
            descView = (TextView) this.findViewById(R.id.app__player_desc);
            infoView = (TextView) this.findViewById(R.id.app__player_info);
            infoView.setVisibility(View.INVISIBLE);
            playPauseButton = (ImageView) this.findViewById(R.id.app__player_play_pause);
            playPauseButton.setOnClickListener(this);
            favouriteButton = (ImageView) this.findViewById(R.id.app__player_favourite);
            favouriteButton.setOnClickListener(this);
            visualizerView = (VisualizerView) this.findViewById(R.id.app__player_visualizer);
            circleImage = (ImageView) this.findViewById(R.id.app__player_circle);

            // Set only after every view above is found, so the visualization methods never run
            // against missing views.
            isReady = true;

            initTunnelPlayerWorkaround();

            (this.findViewById(R.id.app__player_prev)).setOnClickListener(this);
            (this.findViewById(R.id.app__player_next)).setOnClickListener(this);
            (this.findViewById(R.id.app__player_menu)).setOnClickListener(this);
            (this.findViewById(R.id.app__player_close)).setOnClickListener(this);
            (this.findViewById(R.id.app__player_alarm)).setOnClickListener(this);

            // The binding is created here and stays until cleanUp unbinds it.
            bindService(new Intent(this, PlayerService.class), serviceConnection, Context.BIND_AUTO_CREATE);

            playerListener = new PlayerCallback() {
                @Override
                public void onChannelChanged(Channel channel) {
                    // A channel change puts the screen in its opening state. The visualizer is
                    // stopped, the name, subtitle, cover and favourite icon switch to the new
                    // channel, the pause icon is shown because playback is starting, and the
                    // opening message appears.
                    super.onChannelChanged(channel);

                    try {
                        stopVisualization();

                        if (circleImage != null) {
                            circleImage.clearAnimation();
                        }

                        descView.setText(channel.buildSubtitle());
                        descView.setVisibility(View.VISIBLE);

                        displayChannelImage(channel);

                        playPauseButton.setImageResource(R.drawable.zlr__ic_control_pause_selector);
                        nameView.setText(channel.name);
                        infoView.setText(R.string.app__player_stream_opening);
                        infoView.setVisibility(View.VISIBLE);

                        if (favourites.getChannel(channel.id) == null) {
                            favouriteButton.setImageResource(R.drawable.zlr__ic_favourite_white);
                        } else {
                            favouriteButton.setImageResource(R.drawable.zlr__ic_favourite_white_fill);
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, "onChannelChanged", e);
                    }
                }

                @Override
                public void onChannelMetaChanged(Channel channel, String artist, String title) {
                    super.onChannelMetaChanged(channel, artist, title);

                    try {
                        // When both artist and title are empty or null, the channel's own subtitle
                        // is shown instead.
                        if ((artist == null || artist.length() == 0) && (title == null || title.length() == 0)) {
                            descView.setText(channel.buildSubtitle());
                        } else {
                            // An artist and title such as " A " and "B" produce "A - B" after
                            // trimming.
                            final StringBuilder builder = new StringBuilder();

                            if (artist != null && artist.length() != 0) {
                                // Each run of two spaces becomes one in a single pass. For
                                // example, "a" followed by four spaces and "b" becomes "a"
                                // followed by two spaces and "b", not one space. Either part alone
                                // is shown without the separator, and both together read "Artist -
                                // Title".
                                builder.append(artist.trim().replace("  ", " "));
                            }

                            if (title != null && title.length() != 0) {
                                // The title gets the same trimming and one-pass double-space
                                // collapsing as the artist.
                                final String format = title.trim().replace("  ", " ");

                                if (builder.length() != 0) {
                                    builder.append(" - ");
                                }

                                builder.append(format);
                            }

                            descView.setText(builder.toString());
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, "onChannelMetaChanged", e);
                    }
                }

                @Override
                public void onPlayerErrorCode(int errorCode) {
                    // The error code itself is not shown. The screen goes to the same error state
                    // as onPlayError, except that the name is not updated.
                    super.onPlayerErrorCode(errorCode);

                    try {
                        stopVisualization();

                        playPauseButton.setImageResource(R.drawable.zlr__ic_control_play_selector);

                        infoView.setText(R.string.app__player_stream_error);
                        infoView.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        Logger.error(TAG, "onPlayerErrorCode", e);
                    }
                }

                @Override
                public void onBufferingUpdate(io.vov.vitamio.MediaPlayer mediaPlayer, int percent) {
                    // Has no super call, unlike the other callbacks.
                    try {
                        Logger.debug(TAG, "onBufferingUpdate");

                        // On SDK 8 or lower the visualizer is never started. Instead mode 1 is
                        // stored, and later calls then show only the disc.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                            resetVisualization();
                        } else {
                            setVisualizeMode(1);
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, "onBufferingUpdate", e);
                    }
                }

                @Override
                public void onPlayBegin(Channel channel) {
                    super.onPlayBegin(channel);

                    try {
                        // Playback has started, so the disc starts rotating in mode 1 or a
                        // renderer is attached in modes 2 and 3. The info line is hidden.
                        resetVisualization();

                        playPauseButton.setImageResource(R.drawable.zlr__ic_control_pause_selector);

                        nameView.setText(channel.name);
                        infoView.setVisibility(View.INVISIBLE);
                    } catch (Exception e) {
                        Logger.error(TAG, "onPlayBegin", e);
                    }
                }

                @Override
                public void onPlayPause(Channel channel) {
                    super.onPlayPause(channel);

                    try {
                        // On pause the visual area goes idle and the play icon returns. The info
                        // line is hidden instead of showing a message.
                        stopVisualization();

                        playPauseButton.setImageResource(R.drawable.zlr__ic_control_play_selector);

                        infoView.setVisibility(View.INVISIBLE);

                        nameView.setText(channel.name);
                    } catch (Exception e) {
                        Logger.error(TAG, "onPlayPause", e);
                    }
                }

                @Override
                public void onPlayStop(Channel channel) {
                    super.onPlayStop(channel);

                    try {
                        // Unlike a pause, a stop leaves the stopped message visible in the info
                        // line.
                        stopVisualization();

                        playPauseButton.setImageResource(R.drawable.zlr__ic_control_play_selector);

                        nameView.setText(channel.name);

                        infoView.setText(R.string.app__player_stream_stopped);
                        infoView.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        Logger.error(TAG, "onPlayStop", e);
                    }
                }

                @Override
                public void onPlayError(Channel channel) {
                    super.onPlayError(channel);

                    try {
                        // Same as onPlayerErrorCode, with the channel name refreshed as well.
                        stopVisualization();

                        playPauseButton.setImageResource(R.drawable.zlr__ic_control_play_selector);

                        infoView.setText(R.string.app__player_stream_error);
                        infoView.setVisibility(View.VISIBLE);

                        nameView.setText(channel.name);
                    } catch (Exception e) {
                        Logger.error(TAG, "onPlayError", e);
                    }
                }
            };

            try {
                final Intent intent = getIntent();

                if (intent != null) {
                    // Both extras are optional. A missing "channel" leaves the field null, a
                    // missing "isPlaying" counts as not playing, and a parse failure is only
                    // logged.
                    final String channelJson = intent.getStringExtra("channel");

                    startedPlaying = intent.getBooleanExtra("isPlaying", false);

                    if (channelJson != null) {
                        final JSONObject obj = new JSONObject(channelJson);

                        if (obj != null) {
                            channel = Channel.fromJson(obj);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, "onCreate", e);
            }

            nameView.setText(channel.name);

            // Until the service reports its state, the icon and info line follow the intent extra.
            if (startedPlaying) {
                playPauseButton.setImageResource(R.drawable.zlr__ic_control_pause_selector);
                infoView.setVisibility(View.INVISIBLE);
            } else {
                playPauseButton.setImageResource(R.drawable.zlr__ic_control_play_selector);
            }
        } catch (Exception e) {
            Logger.error(TAG, "onCreate", e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            // When onStop already ran cleanUp for a finishing activity, the nulled fields make
            // this call release nothing twice.
            cleanUp();
            if (instance == this) {
                instance = null;
            }
        } catch (Exception e) {
            Logger.error(TAG, "onDestroy", e);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        try {
            // Releasing here, and only when finishing, frees the binding, listener and visualizer
            // as soon as the screen is left for good, without waiting for onDestroy.
            if (isFinishing()) {
                cleanUp();
            }
        } catch (Exception e) {
            Logger.error(TAG, "onStop", e);
        }
    }
}
