/*
 * Tests the main screen's control bar on its own: setUp builds a plain Activity and sets a
 * ControlLayout created in code as its content, and the helpers read the bar's child views by id.
 * The first test drives the setters and checks texts, icons, the disc animation and the message
 * views. The second checks that each of the four clickable areas calls its own listener method.
 */
package com.garvenex.radio.ui.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvenex.radio.R;
import com.garvenex.radio.TestSupport;
import com.garvenex.radio.c.channel.ChannelRepository;
import com.garvenex.radio.model.Channel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The control bar of the main screen, inflated in an activity. */
@RunWith(RobolectricTestRunner.class)
public class ControlLayoutTest {
    private Activity activity;
    private ControlLayout bar;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        TestSupport.server();
        // A plain Activity rather than MainActivity, so only the bar is under test.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        bar = new ControlLayout(activity);
        activity.setContentView(bar);
    }

    private int icon(int id) {
        // The drawable resource the icon was built from, compared with R.drawable ids.
        return shadowOf(((ImageView) bar.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private String text(int id) {
        return ((TextView) bar.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return bar.findViewById(id).getVisibility();
    }

    @Test
    public void showsTheChannelItsStatesAndMessages() {
        // Two repositories are used: this fully qualified channelcache one supplies the stub
        // server's first US channel, while the imported c.channel one holds favourites.
        Channel channel = com.garvenex.radio.channelcache.ChannelRepository.getInstance(activity).getCountry("US", 0).get(0);
        bar.setChannelName(channel.name);
        bar.setChannelDesc(channel.buildSubtitle());
        // Bound with true, the disc gets an animation; with false, as below, it has none.
        bar.bindChannel(channel, true);
        assertEquals("Golden Gate FM", text(R.id.zlr__layout_player_name));
        assertEquals("North America, Pop", text(R.id.zlr__layout_player_desc));
        assertEquals(R.drawable.zlr__ic_drawer_favourite, icon(R.id.zlr__layout_player_favourite));
        assertNotNull(bar.findViewById(R.id.app__control_disc).getAnimation());

        // The info text is trimmed and has inner runs of spaces collapsed before the two parts are
        // joined with " - ": " The Fog Horns " and "Bay Bridge  Morning" give "The Fog Horns - Bay
        // Bridge Morning".
        bar.setChannelInfo(" The Fog Horns ", "Bay Bridge  Morning");
        assertEquals("The Fog Horns - Bay Bridge Morning", text(R.id.zlr__layout_player_desc));
        // A null artist and an empty title leave nothing to show, so the description row is
        // hidden.
        bar.setChannelInfo(null, "");
        assertEquals(View.GONE, visibility(R.id.zlr__layout_player_desc));

        // Once the channel is stored in the favourites repository and bound with false, the filled
        // favourite icon shows and the disc stops.
        ChannelRepository.getInstance(activity).putChannel(channel, false);
        bar.bindChannel(channel, false);
        assertEquals(R.drawable.zlr__ic_favourite_white_fill, icon(R.id.zlr__layout_player_favourite));
        assertNull(bar.findViewById(R.id.app__control_disc).getAnimation());

        bar.showPauseButton();
        assertEquals(R.drawable.zlr__ic_control_pause, icon(R.id.app__control_bar_play_pause));
        bar.showPlayButton();
        assertEquals(R.drawable.zlr__ic_control_play_selector, icon(R.id.app__control_bar_play_pause));

        // Showing the error message does not hide the opening message; each has its own hide call.
        bar.showOpeningMessage();
        bar.showErrorMessage();
        assertEquals(View.VISIBLE, visibility(R.id.zlr__layout_player_opening));
        assertEquals(View.VISIBLE, visibility(R.id.zlr__layout_player_error));
        bar.hideOpeningMessage();
        bar.hideErrorMessage();
        assertEquals(View.GONE, visibility(R.id.zlr__layout_player_opening));
        assertEquals(View.GONE, visibility(R.id.zlr__layout_player_error));
    }

    @Test
    public void itsFourAreasReachTheListener() {
        // Records the callbacks in the order they arrive.
        List<String> calls = new ArrayList<>();
        bar.setControlListener(new ControlLayout.ControlListener() {
            @Override
            public void onPlayPauseClick() {
                calls.add("play/pause");
            }

            @Override
            public void onCloseClick() {
                calls.add("close");
            }

            @Override
            public void onFavouriteClick() {
                calls.add("favourite");
            }

            @Override
            public void onMainClick() {
                calls.add("main");
            }
        });
        // Clicks the four areas in a fixed order; equality with a list of four names shows that
        // each click reached exactly one matching method.
        for (int id : new int[]{R.id.zlr__control_main, R.id.app__control_bar_play_pause,
                R.id.zlr__layout_player_favourite, R.id.app__control_bar_close}) {
            bar.findViewById(id).performClick();
        }
        assertEquals(Arrays.asList("main", "play/pause", "favourite", "close"), calls);
    }
}
