/*
 * Binds the main screen to PlayerService: onCreate adds the tab fragment and binds the service,
 * and once the connection arrives the screen registers its player listener under its own key,
 * rebuilds the bar from the service's current channel and then starts any launch channel. Service
 * events reach the bar through playerListener, while bar clicks come back through the
 * ControlListener methods and act on the bound service, doing nothing with it while unbound.
 * onDestroy undoes the listener, the binding and the static instance.
 */
package com.garvenex.radio.ui.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.common.log.Logger;
import com.garvenex.radio.R;
import com.garvenex.radio.c.channel.ChannelRepository;
import com.garvenex.radio.model.Channel;
import com.garvenex.radio.preference.PlayerPreferences;
import com.garvenex.radio.service.PlayerCallback;
import com.garvenex.radio.service.PlayerService;
import com.garvenex.radio.ui.fragment.MainTabsFragment;
import com.garvenex.radio.ui.fragment.SearchFragment;
import com.garvenex.radio.ui.layout.ControlLayout;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The main screen: the tabs in app__main_fragment, search over them, and the mini player bar
 * bound to PlayerService.
 */
public class MainActivity extends AppCompatActivity implements ControlLayout.ControlListener {
    private static final String TAG = "MainActivity";
    public static MainActivity instance;
    /** Each screen's own listener key, so a screen destroyed after a newer one removes only its own. */
    private final String listenerKey = TAG + "@" + System.identityHashCode(this);

    private PlayerService playerService;
    private ControlLayout controlLayout;

    /**
     * Each callback only redraws the bar; the error path chains onPlayError to onPlayerErrorCode
     * to onPlayStop to onPlayPause, so an error ends with the play button, a still disc, no
     * opening message and the error message shown.
     */
    private final PlayerCallback playerListener = new PlayerCallback() {
        @Override
        public void onChannelChanged(Channel channel) {
            showChannel(channel);
            // The opening message and pause button stand until onPlayBegin hides the message and
            // starts the disc turning.
            controlLayout.showOpeningMessage();
            controlLayout.showPauseButton();
        }

        @Override
        public void onPlayBegin(Channel channel) {
            controlLayout.hideOpeningMessage();
            controlLayout.showPauseButton();
            controlLayout.setDiscRotate(true);
        }

        @Override
        public void onPlayPause(Channel channel) {
            controlLayout.showPlayButton();
            controlLayout.setDiscRotate(false);
        }

        @Override
        public void onPlayStop(Channel channel) {
            onPlayPause(channel);
            controlLayout.hideOpeningMessage();
        }

        @Override
        public void onPlayError(Channel channel) {
            onPlayerErrorCode(0);
        }

        @Override
        public void onPlayerErrorCode(int errorCode) {
            // A null channel is passed, which onPlayStop and onPlayPause never read.
            onPlayStop(null);
            controlLayout.showErrorMessage();
        }

        @Override
        public void onChannelMetaChanged(Channel channel, String artist, String title) {
            controlLayout.setChannelInfo(artist, title);
        }
    };

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            try {
                playerService = ((PlayerService.LocalBinder) binder).getService();
                playerService.registerPlayerListener(listenerKey, playerListener);
                // When the service already holds a channel, as when the screen is recreated while
                // the service runs, the bar is rebuilt from it: playing gets the full play-begin
                // state, paused only the play button.
                if (playerService.getCurrentChannel() != null) {
                    showChannel(playerService.getCurrentChannel());
                    if (playerService.isPlaying()) {
                        playerListener.onPlayBegin(playerService.getCurrentChannel());
                    } else {
                        controlLayout.showPlayButton();
                    }
                }
                playLaunchChannel();
            } catch (Exception e) {
                Logger.error(TAG, "onServiceConnected", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With the field null, every click handler skips the service and playChannel drops its
            // request.
            playerService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.app__activity_main);
        controlLayout = (ControlLayout) findViewById(R.id.app__main_control);
        controlLayout.setControlListener(this);
        // On recreation the fragment manager restores the tabs itself, so adding them again would
        // stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.app__main_fragment, new MainTabsFragment())
                    .commit();
        }
        // BIND_AUTO_CREATE starts the service if it is not running; the connection callback comes
        // later, so playerService is null until then.
        bindService(new Intent(this, PlayerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * A launcher shortcut plays its channel; otherwise, with resume-last-channel on and nothing
     * playing, the last channel plays.
     */
    private void playLaunchChannel() throws Exception {
        Intent intent = getIntent();
        Channel channel = null;
        if ("SHORTCUT".equals(intent.getStringExtra("SOURCE")) && intent.getStringExtra("CHANNEL") != null) {
            channel = Channel.fromJson(new JSONObject(intent.getStringExtra("CHANNEL")));
            // Removing SOURCE stops a later reconnection of the service from playing the shortcut
            // channel again.
            intent.removeExtra("SOURCE");
        } else if (!playerService.isPlaying() && playerService.getCurrentChannel() == null
                && PlayerPreferences.getInstance(this).isResumeLastChannel()) {
            channel = PlayerPreferences.getInstance(this).getLastChannel();
        }
        if (channel != null) {
            ArrayList<Channel> channels = new ArrayList<>();
            channels.add(channel);
            playChannel(0, channels);
        }
    }

    /**
     * Plays a copy of the list, so the fragment may go on changing its own; a loading row (null)
     * at the end is left out.
     */
    public void playChannel(int position, ArrayList<Channel> channels) {
        ArrayList<Channel> list = new ArrayList<>(channels);
        // Example: [A, B, null] becomes [A, B]; nulls are trimmed from the end only, and position
        // is passed unchanged.
        while (!list.isEmpty() && list.get(list.size() - 1) == null) {
            list.remove(list.size() - 1);
        }
        if (playerService != null) {
            playerService.playChannel(position, list);
        }
    }

    private void showChannel(Channel channel) {
        controlLayout.setVisibility(View.VISIBLE);
        // Hiding the error here means that switching channel clears the message left by a failed
        // one.
        controlLayout.hideErrorMessage();
        controlLayout.setChannelName(channel.name);
        controlLayout.setChannelDesc(channel.buildSubtitle());
        controlLayout.bindChannel(channel, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.app__menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.app__action_search) {
            // Search is added over the tabs with a back-stack entry, so Back removes it and shows
            // the tabs again.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.app__main_fragment, new SearchFragment())
                    .addToBackStack(null)
                    .commit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMainClick() {
        Channel channel = playerService == null ? null : playerService.getCurrentChannel();
        if (channel != null) {
            Intent intent = new Intent(this, PlayerActivity.class);
            // The channel travels as JSON text, along with whether it is playing.
            intent.putExtra("channel", channel.toJson().toString());
            intent.putExtra("isPlaying", playerService.isPlaying());
            startActivity(intent);
        }
    }

    @Override
    public void onPlayPauseClick() {
        if (playerService != null && playerService.getCurrentChannel() != null) {
            if (playerService.isPlaying()) {
                playerService.pausePlayback();
            } else {
                playerService.resumePlayback();
            }
        }
    }

    @Override
    public void onFavouriteClick() {
        Channel channel = playerService == null ? null : playerService.getCurrentChannel();
        if (channel != null) {
            ChannelRepository favourites = ChannelRepository.getInstance(this);
            // Presence in the repository by id decides the toggle; the button then shows the
            // opposite action.
            if (favourites.getChannel(channel.id) == null) {
                favourites.putChannel(channel, true);
                controlLayout.showUnFavouriteButton();
            } else {
                favourites.removeChannel(channel, true);
                controlLayout.showFavouriteButton();
            }
        }
    }

    @Override
    public void onCloseClick() {
        if (playerService != null) {
            playerService.stopPlayback();
        }
        // The bar hides even when the service is unbound.
        controlLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        if (playerService != null) {
            playerService.unregisterPlayerListener(listenerKey);
        }
        // Unbinding is unconditional because the bind in onCreate always ran, even if the
        // connection never arrived.
        unbindService(serviceConnection);
        // A newer MainActivity may already have replaced instance, so it is cleared only while it
        // still refers to this one.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
