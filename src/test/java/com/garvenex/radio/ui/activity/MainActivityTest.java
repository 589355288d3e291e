/*
 * Drives the splash and main screen under Robolectric the way a user does, with taps, action-bar
 * menu items and filter text, and checks the lists, the player service, the notification and the
 * saved favourites and recents. setUp gives each test fresh singletons, a started PlayerService
 * and a paused choreographer. Waiting is done by until, which moves the main looper's clock 10 ms
 * at a time until a condition holds. fragment finds the latest added fragment of a type, nested
 * ones included, and row and tap lay a RecyclerView out so a row holder exists to click. inOrder
 * holds background tasks and runs them in a chosen order, so tests can check that a load finishing
 * out of order leaves the newer list in place.
 */
package com.garvenex.radio.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvenex.radio.AppGlobals;
import com.garvenex.radio.R;
import com.garvenex.radio.TestSupport;
import com.garvenex.radio.c.channel.ChannelRepository;
import com.garvenex.radio.c.locale.LocalizeRepository;
import com.garvenex.radio.model.Category;
import com.garvenex.radio.model.Channel;
import com.garvenex.radio.model.Country;
import com.garvenex.radio.preference.PlayerPreferences;
import com.garvenex.radio.recent.RecentChannelManager;
import com.garvenex.radio.service.PlayerService;
import com.garvenex.radio.ui.adapter.ChannelAdapter;
import com.garvenex.radio.ui.adapter.GenreAdapter;
import com.garvenex.radio.ui.adapter.StateAdapter;
import com.garvenex.radio.ui.adapter.SearchAdapter;
import com.garvenex.radio.ui.fragment.BookmarkFragment;
import com.garvenex.radio.ui.fragment.CountryListFragment;
import com.garvenex.radio.ui.fragment.ExploreFragment;
import com.garvenex.radio.ui.fragment.GenreFragment;
import com.garvenex.radio.ui.fragment.HomeFragment;
import com.garvenex.radio.ui.fragment.ListingFragment;
import com.garvenex.radio.ui.fragment.LocationListingFragment;
import com.garvenex.radio.ui.fragment.LocalizeFragment;
import com.garvenex.radio.ui.fragment.MainTabsFragment;
import com.garvenex.radio.ui.fragment.RecentFragment;
import com.garvenex.radio.ui.fragment.SearchFragment;
import com.garvenex.radio.ui.fragment.StateListFragment;
import com.garvenex.radio.ui.fragment.StationListFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

/** The start and the main screen, each job driven through the screens as a user does, data from the stub server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * The service started for each test; tests read its playing state and current channel, and one
     * test calls it directly.
     */
    private PlayerService service;

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        // Singletons are reset each time so favourites, preferences and recents written by one
        // test start empty in the next.
        TestSupport.resetSingletons();
        service = TestSupport.startPlayerService();
        // Frames only as the clock moves on: the mini player's disc turns for ever while a
        // channel plays, and unpaused frames would run its 8 s turn on every idle.
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void startShowsVersionAndUpdateDialogThenTabsWithTheServersCountry() throws Exception {
        // The launcher intent goes through SplashActivity, so the version line and update dialog
        // are checked before the main screen opens.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        MainActivity main = startFromSplash(launch);

        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        RecyclerView list = list(fragment(main, LocationListingFragment.class));
        // 20 rows is the first page the home list loads for the server's country.
        until(() -> list.getAdapter().getItemCount() == 20);
        // The country the server gives at start becomes primaryConfig, and the home list loads its
        // stations.
        assertEquals("US", AppGlobals.primaryConfig.code);
        assertEquals("Golden Gate FM", channel(list, 0).name);
        for (int i = 0; i < 20; i++) {
            assertEquals("US", channel(list, i).country);
        }
    }

    @Test
    public void homeStatesWithFilterAndCountryPickerChangeTheListAndFlag() throws Exception {
        MainActivity main = launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        HomeFragment home = fragment(main, HomeFragment.class);
        // The home list must have loaded before the states button is used.
        until(() -> list(fragment(main, LocationListingFragment.class)).getAdapter().getItemCount() == 20);

        home.getView().findViewById(R.id.app__fragment_home_state).performClick();
        StateListFragment stateList = fragment(main, StateListFragment.class);
        RecyclerView states = list(stateList);
        until(() -> states.getAdapter().getItemCount() == 4);
        // the load of a country left before it ends leaves the list to the last one's
        Country gb = Country.fromJson(new JSONObject("{\"code\":\"GB\",\"name\":\"United Kingdom\"}"));
        // Index 0 is the GB load and index 1 the US load; the US load runs first and GB's finishes
        // last, yet the list must keep the four US states.
        inOrder(() -> {
            stateList.setCountry(gb);
            stateList.setCountry(AppGlobals.primaryConfig);
        }, 1, 0);
        assertEquals(View.VISIBLE, states.getVisibility());
        assertEquals(4, states.getAdapter().getItemCount());
        menu(main, R.id.app__action_filter);
        assertFilterEmptiesAndRestores(main, stateList, 4);
        // a reload from the error view of a filter without a match replaces the list
        filterBar(main).setText("zzz");
        until(() -> stateList.getView().findViewById(R.id.app__listing_error).getVisibility() == View.VISIBLE);
        // Tapping the error view reloads; loadsOver waits for that reload so the count of 4 is
        // read after it ends.
        stateList.getView().findViewById(R.id.app__listing_error).performClick();
        until(() -> states.getVisibility() == View.VISIBLE);
        loadsOver();
        assertEquals(4, states.getAdapter().getItemCount());
        // "new" leaves one state, and its 11 stations all have the state New York.
        filterBar(main).setText("new");
        until(() -> states.getAdapter().getItemCount() == 1);
        tap(states, 0);
        RecyclerView stations = list(fragment(main, ListingFragment.class, R.id.app__main_fragment));
        until(() -> stations.getAdapter().getItemCount() == 11);
        for (int i = 0; i < 11; i++) {
            assertEquals("New York", channel(stations, i).state);
        }

        // The picker with "germ" picks the one German match; the home list must switch to 7 DE
        // rows.
        CountryListFragment picker = pickCountry(main, "germ");
        RecyclerView homeList = list(fragment(main, LocationListingFragment.class));
        until(() -> homeList.getAdapter().getItemCount() == 7 && "DE".equals(channel(homeList, 0).country));
        // ids also fails on a repeated id, so 7 distinct rows shows no page of the new country was
        // added twice.
        loadsOver();
        assertEquals(7, ids(homeList).size());
        assertFalse(picker.isAdded());
        assertEquals(View.GONE, home.getView().findViewById(R.id.app__fragment_home_tab).getVisibility());
        assertEquals("DE", LocalizeRepository.getInstance(main).getCountry().code);
        // The expected flag is decoded from primaryConfig's cover URL, now the picked country's,
        // and compared pixel by pixel with the menu icon.
        BitmapDrawable expected = new BitmapDrawable(main.getResources(),
                BitmapFactory.decodeStream(new URL(AppGlobals.primaryConfig.cover).openStream()));
        until(() -> toolbar(main).getMenu().findItem(R.id.app__action_country).getIcon() instanceof BitmapDrawable
                && ((BitmapDrawable) toolbar(main).getMenu().findItem(R.id.app__action_country).getIcon())
                .getBitmap().sameAs(expected.getBitmap()));

        // picked while the Stations tab shows, the list reloads too
        pickCountry(main, "kingdom");
        // The list still holds the DE rows until the reload ends, so the wait is for a GB first
        // row.
        until(() -> homeList.getAdapter().getItemCount() > 0 && "GB".equals(channel(homeList, 0).country));
        loadsOver();
        assertEquals(20, ids(homeList).size());
    }

    @Test
    public void homeListOfACountryWithStatesScrollsOnPastItsEnd() throws Exception {
        MainActivity main = launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        RecyclerView list = list(fragment(main, LocationListingFragment.class));
        until(() -> list.getAdapter().getItemCount() == 20);
        // An array gives the observer a counter it can change; each end of a page load removes the
        // loading row once.
        int[] loadingRowsRemoved = {0};
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int start, int count) {
                loadingRowsRemoved[0]++;
            }
        });
        // pages 2 and 3 (20 and 5 rows), then the empty fourth
        until(() -> {
            list.scrollBy(0, 100000);
            return loadingRowsRemoved[0] == 3;
        });
        // 20 + 20 + 5 rows, with no duplicate id.
        assertEquals(45, ids(list).size());
    }

    @Test
    public void exploreTopPagesCountryScreenGenreAndFilters() throws Exception {
        MainActivity main = launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        ExploreFragment explore = fragment(main, ExploreFragment.class);
        RecyclerView top = list(fragment(main, ListingFragment.class, R.id.app__fragment_explore_container));
        until(() -> top.getAdapter().getItemCount() == 20);
        // Net rows added after the first page: insertions minus removals.
        int[] told = {0};
        top.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                told[0] += count;
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                told[0] -= count;
            }
        });
        // Laying the list out first gives scrollBy a size to scroll in.
        row(top, 0);
        top.scrollBy(0, 100000);
        // channel(top, 39) must be non-null as well as the count being 40 before the page counts
        // as loaded.
        until(() -> top.getAdapter().getItemCount() == 40 && channel(top, 39) != null);
        // The insertions net of removals come to the 20 new rows, so any loading row added was
        // taken out again.
        assertEquals(20, told[0]);
        // The last row is bound to its own channel's name.
        assertEquals(channel(top, 39).name,
                ((TextView) row(top, 39).findViewById(R.id.app__adapter_channel_item_name)).getText().toString());

        explore.getView().findViewById(R.id.app__fragment_explore_countries).performClick();
        CountryListFragment countries = fragment(main, CountryListFragment.class);
        until(() -> list(countries).getAdapter().getItemCount() == 5);
        menu(main, R.id.app__action_filter);
        filterBar(main).setText("united");
        // "united" leaves two of the five countries; the first of them opens as United States.
        until(() -> list(countries).getAdapter().getItemCount() == 2);
        assertFilterEmptiesAndRestores(main, countries, 5);
        tap(list(countries), 0);
        LocalizeFragment country = fragment(main, LocalizeFragment.class);
        assertEquals("United States", ((Toolbar) country.getView().findViewById(R.id.toolbar)).getTitle());
        RecyclerView countryStations = list(fragment(main, ListingFragment.class, R.id.app__fragment_localize_container));
        until(() -> countryStations.getAdapter().getItemCount() == 20 && "US".equals(channel(countryStations, 19).country));
        country.getView().findViewById(R.id.app__fragment_localize_state).performClick();
        // This state list is nested in the country screen's container, not in the home screen.
        StateListFragment countryStateList = fragment(main, StateListFragment.class, R.id.app__fragment_localize_container);
        RecyclerView countryStates = list(countryStateList);
        until(() -> countryStates.getAdapter().getItemCount() == 4);
        assertEquals("California", ((StateAdapter) countryStates.getAdapter()).getItem(0).name);
        // Back closes the country screen; its nested state list goes only later, so that is waited
        // for.
        navigationButton((Toolbar) country.getView().findViewById(R.id.toolbar)).performClick();
        assertFalse(country.isAdded());
        until(() -> !countryStateList.isAdded());

        explore.getView().findViewById(R.id.app__fragment_explore_genres).performClick();
        GenreFragment genres = fragment(main, GenreFragment.class);
        // Six genres; "jaz" leaves Jazz alone, and its list has nine stations, all of category
        // Jazz.
        until(() -> list(genres).getAdapter().getItemCount() == 6);
        menu(main, R.id.app__action_filter);
        assertFilterEmptiesAndRestores(main, genres, 6);
        filterBar(main).setText("jaz");
        until(() -> list(genres).getAdapter().getItemCount() == 1);
        Category jazz = ((GenreAdapter) list(genres).getAdapter()).getItem(0);
        assertEquals("Jazz", jazz.name);
        tap(list(genres), 0);
        RecyclerView jazzStations = list(fragment(main, ListingFragment.class, R.id.app__main_fragment));
        until(() -> jazzStations.getAdapter().getItemCount() == 9);
        for (int i = 0; i < 9; i++) {
            assertEquals("Jazz", channel(jazzStations, i).category);
        }
    }

    @Test
    public void searchShowsTopKeywordsGivesResultsPlaysAndCloses() throws Exception {
        MainActivity main = launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        menu(main, R.id.app__action_search);
        SearchFragment search = fragment(main, SearchFragment.class);
        RecyclerView keywords = (RecyclerView) search.getView().findViewById(R.id.app__search_top_keyword);
        // The five top keywords come in the server's order; index 3 is "golden gate".
        until(() -> keywords.getAdapter().getItemCount() == 5);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            shown.add(((SearchAdapter) keywords.getAdapter()).getItem(i));
        }
        assertEquals(Arrays.asList("jazz", "rock", "news", "golden gate", "talk"), shown);

        // Tapping a keyword runs that search; its single result is then tapped to play c1.
        tap(keywords, 3);
        RecyclerView results = list(search);
        until(() -> results.getVisibility() == View.VISIBLE && results.getAdapter().getItemCount() == 1);
        assertEquals("Golden Gate FM", channel(results, 0).name);
        tap(results, 0);
        until(() -> service.isPlaying());
        assertEquals("c1", service.getCurrentChannel().id);

        // an older search that ends last, or one the caption's close ended, changes no list
        EditText input = (EditText) search.getView().findViewById(R.id.zlr__search_name);
        // The jazz search starts first (index 0) but its task runs last; the list must still show
        // the golden gate result.
        inOrder(() -> {
            search(input, "jazz");
            search(input, "golden gate");
        }, 1, 0);
        assertEquals(1, results.getAdapter().getItemCount());
        assertEquals("Golden Gate FM", channel(results, 0).name);
        // Closing the caption also starts a task, since inOrder requires two held tasks; it runs
        // before the jazz search's, and the keywords stay shown with the results hidden.
        inOrder(() -> {
            search(input, "jazz");
            search.getView().findViewById(R.id.app__search_caption_close).performClick();
        }, 1, 0);
        assertEquals(View.VISIBLE, keywords.getVisibility());
        assertEquals(View.GONE, results.getVisibility());

        // Back from search leaves no fragment on the back stack.
        navigationButton((Toolbar) search.getView().findViewById(R.id.app__search_toolbar)).performClick();
        assertFalse(search.isAdded());
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void tapPlaysAndMiniPlayerPausesFavouritesOpensPlayerAndCloses() throws Exception {
        MainActivity main = launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        RecyclerView list = list(fragment(main, LocationListingFragment.class));
        until(() -> list.getAdapter().getItemCount() == 20);
        // Row 1 is Hudson Jazz, id c2, which the favourite and player checks below use.
        tap(list, 1);
        until(() -> service.isPlaying());
        View control = main.findViewById(R.id.app__main_control);
        assertEquals(View.VISIBLE, control.getVisibility());
        assertEquals("Hudson Jazz", ((TextView) control.findViewById(R.id.zlr__layout_player_name)).getText().toString());

        // Pausing takes effect at once, while playing again needs the looper, hence until.
        control.findViewById(R.id.app__control_bar_play_pause).performClick();
        assertFalse(service.isPlaying());
        control.findViewById(R.id.app__control_bar_play_pause).performClick();
        until(() -> service.isPlaying());

        control.findViewById(R.id.zlr__layout_player_favourite).performClick();
        assertNotNull(ChannelRepository.getInstance(main).getChannel("c2"));

        // Tapping the mini player starts PlayerActivity with the channel as JSON and the playing
        // flag.
        control.findViewById(R.id.zlr__control_main).performClick();
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("c2", new JSONObject(player.getStringExtra("channel")).getString("id"));
        assertTrue(player.getBooleanExtra("isPlaying", false));

        // Close hides the mini player and stops playback.
        control.findViewById(R.id.app__control_bar_close).performClick();
        assertEquals(View.GONE, control.getVisibility());
        assertFalse(service.isPlaying());
    }

    @Test
    public void bookmarkFavouritesReloadAfterRemovalAndRecentShowsPlayedChannel() throws Exception {
        ArrayList<Channel> us = usStations();
        ChannelRepository favourites = ChannelRepository.getInstance(RuntimeEnvironment.getApplication());
        // Two favourites are stored before launch, so the bookmark tab loads them at start.
        favourites.putChannel(us.get(0), false);
        favourites.putChannel(us.get(1), false);
        MainActivity main = launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
        BookmarkFragment bookmark = fragment(main, BookmarkFragment.class);
        RecyclerView saved = list(fragment(main, StationListFragment.class));
        until(() -> saved.getAdapter().getItemCount() == 2);

        Channel removed = channel(saved, 0);
        // Each row's menu button opens a dialog; its remove entry deletes the favourite and the
        // list reloads to one row.
        row(saved, 0).findViewById(R.id.app__adapter_channel_item_menu).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(R.id.app__dialog_menu_remove_favourite).performClick();
        until(() -> saved.getAdapter().getItemCount() == 1);
        Channel kept = channel(saved, 0);
        assertFalse(removed.id.equals(kept.id));

        bookmark.getView().findViewById(R.id.app__fragment_bookmark_recent).performClick();
        RecentFragment recentFragment = fragment(main, RecentFragment.class);
        // Nothing has played yet, so recents shows its error view instead of a list.
        until(() -> recentFragment.getView().findViewById(R.id.app__listing_error).getVisibility() == View.VISIBLE);
        bookmark.getView().findViewById(R.id.app__fragment_bookmark_favourite).performClick();
        tap(list(fragment(main, StationListFragment.class)), 0);
        // Waiting for the recents manager keeps the next tab switch from reading recents before
        // the play is recorded.
        until(() -> service.isPlaying() && RecentChannelManager.getInstance(main).isReady());
        bookmark.getView().findViewById(R.id.app__fragment_bookmark_recent).performClick();
        RecyclerView recent = list(fragment(main, RecentFragment.class));
        until(() -> recent.getVisibility() == View.VISIBLE && recent.getAdapter().getItemCount() == 1);
        // The one recent is the favourite just played.
        assertEquals(kept.id, channel(recent, 0).id);
    }

    @Test
    public void startPlaysTheLastChannelWhenResumingAndAShortcutsChannel() throws Exception {
        ArrayList<Channel> us = usStations();
        PlayerPreferences preferences = PlayerPreferences.getInstance(RuntimeEnvironment.getApplication());
        // With a saved last channel and the resume flag set, starting the main screen plays that
        // channel without a tap.
        preferences.setLastChannel(us.get(2));
        preferences.setResumeLastChannel(true);
        launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        until(() -> service.isPlaying());
        assertEquals(us.get(2).id, service.getCurrentChannel().id);

        Intent shortcut = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class);
        // A shortcut launch carries the channel as JSON under CHANNEL, and the splash passes it on
        // to be played.
        shortcut.putExtra("SOURCE", "SHORTCUT");
        shortcut.putExtra("CHANNEL", us.get(3).toJson().toString());
        startFromSplash(shortcut);
        until(() -> service.isPlaying() && us.get(3).id.equals(service.getCurrentChannel().id));
    }

    @Test
    public void notificationTapOpensANewMainScreenThatFollowsThePlayer() throws Exception {
        // The controller is kept so this first screen can be destroyed later.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        ArrayList<Channel> us = usStations();
        // Playback starts on the service itself, so a foreground notification exists to tap.
        service.playChannel(0, us);
        until(() -> service.isPlaying());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        notification.contentIntent.send();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.garvenex.action.MAIN", intent.getAction());

        // The screen the notification opens must still show tabs and pick up the playing channel
        // in its mini player.
        MainActivity main = launch(intent);
        assertEquals(4, ((TabLayout) main.findViewById(R.id.tabs)).getTabCount());
        View control = main.findViewById(R.id.app__main_control);
        until(() -> control.getVisibility() == View.VISIBLE);
        assertEquals(us.get(0).name, ((TextView) control.findViewById(R.id.zlr__layout_player_name)).getText().toString());

        // With the first screen gone, only the new one can follow the service; clearing started
        // services makes the next one read the button's.
        first.destroy();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // The big view is inflated so its play button can send its service intent, which is handed
        // to onStartCommand as the system would.
        notification.bigContentView.apply(RuntimeEnvironment.getApplication(), null).findViewById(R.id.status_bar_play).performClick();
        service.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 1);
        assertFalse(service.isPlaying());
        ImageView playPause = (ImageView) control.findViewById(R.id.app__control_bar_play_pause);
        // The remaining screen's button has switched to the play icon, so it follows the pause.
        assertEquals(R.drawable.zlr__ic_control_play_selector, shadowOf(playPause.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void recreatedMainScreenShowsItsTabsAndTheBookmarkTabReloadsItsFavourites() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Waiting for the station list makes the saved state include the bookmark tab's fragments.
        fragment(first.get(), StationListFragment.class);
        Bundle state = new Bundle();
        // Save, then tear down; the new activity is set up from that bundle as after a recreate.
        first.saveInstanceState(state).pause().stop().destroy();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup(state).get();
        RecyclerView homeList = list(fragment(main, LocationListingFragment.class));
        until(() -> homeList.isAttachedToWindow() && homeList.getAdapter().getItemCount() == 20);

        // The favourite is added after the recreate, so the bookmark tab must reload to show it.
        ChannelRepository.getInstance(main).putChannel(usStations().get(0), false);
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
        RecyclerView saved = list(fragment(main, StationListFragment.class));
        until(() -> saved.isAttachedToWindow() && saved.getVisibility() == View.VISIBLE && saved.getAdapter().getItemCount() == 1);
    }

    /** Opens the country picker from the action bar and picks the one country the filter leaves. */
    private static CountryListFragment pickCountry(MainActivity main, String filter) throws Exception {
        menu(main, R.id.app__action_country);
        CountryListFragment picker = fragment(main, CountryListFragment.class);
        // The picker lists five countries before any filter.
        until(() -> list(picker).getAdapter().getItemCount() == 5);
        // no match, and a tap on "nothing found" filters again
        EditText search = (EditText) picker.getView().findViewById(R.id.app__filter_view);
        search.setText("zzz");
        View error = picker.getView().findViewById(R.id.app__listing_error);
        until(() -> error.getVisibility() == View.VISIBLE);
        // Tapping "nothing found" filters again with "zzz", so after the loads and 100 ms the
        // error view still shows and the list stays hidden.
        error.performClick();
        loadsOver();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, list(picker).getVisibility());
        search.setText(filter);
        until(() -> list(picker).getAdapter().getItemCount() == 1);
        tap(list(picker), 0);
        return picker;
    }

    /**
     * Holds the background tasks that start does, then runs them one at a time in the order given
     * (indexes in starting order), each one's result shown before the next runs.
     */
    private static void inOrder(Runnable start, int... order) {
        List<Runnable> held = new ArrayList<>();
        // Background tasks go to the held list instead of running.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        try {
            start.run();
        } finally {
            // Restored in finally so a failing start leaves later tests with the normal executor.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        // Every task start began must be named once in order.
        assertEquals(order.length, held.size());
        for (int i : order) {
            held.get(i).run();
            // The 100 ms idle lets each task's posted result reach the screen before the next
            // runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static void search(EditText input, String query) {
        input.setText(query);
        // Sends the keyboard's search action, as pressing search on the keyboard does.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Runs the main looper until no background load is left and what the loads posted has run. */
    private static void loadsOver() throws Exception {
        // The cast relies on AsyncTask's thread pool being a ThreadPoolExecutor, so its active
        // count and queue can be read.
        ThreadPoolExecutor loads = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        until(() -> loads.getActiveCount() == 0 && loads.getQueue().isEmpty());
        // The final idle runs what finished loads posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The ids of the list's rows, each shown once. */
    private static Set<String> ids(RecyclerView list) {
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // add returns false on a repeated id, which fails the assert.
            assertTrue(ids.add(channel(list, i).id));
        }
        return ids;
    }

    /** A filter without a match shows "nothing found"; cleared, the whole list is back. */
    private static void assertFilterEmptiesAndRestores(MainActivity main, Fragment fragment, int all) throws Exception {
        View error = fragment.getView().findViewById(R.id.app__listing_error);
        filterBar(main).setText("zzz");
        // The list must be hidden, not just empty, while the error view shows.
        until(() -> error.getVisibility() == View.VISIBLE && list(fragment).getVisibility() == View.GONE);
        filterBar(main).setText("");
        until(() -> list(fragment).getVisibility() == View.VISIBLE && list(fragment).getAdapter().getItemCount() == all);
        assertEquals(View.GONE, error.getVisibility());
    }

    /** Through the splash: its version line, the update dialog answered with cancel, then the main screen it starts. */
    private static MainActivity startFromSplash(Intent intent) throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        assertEquals("Version 1.0", ((TextView) splash.findViewById(R.id.zlr__app_version)).getText().toString());
        // The update dialog comes after the splash's check, so it is waited for; its message names
        // version 1.1.
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) update.findViewById(R.id.app__update_message)).getText().toString().contains("1.1"));
        update.findViewById(R.id.app__update_cancel).performClick();
        // Cancelling lets the splash start the main screen and finish.
        until(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        return launch(next);
    }

    /** The first page of the server's US stations, through the app's repository. */
    private static ArrayList<Channel> usStations() {
        // This ChannelRepository comes from another package than the one imported for favourites;
        // it fetches page 0 of the US stations.
        return com.garvenex.radio.channelcache.ChannelRepository.getInstance(RuntimeEnvironment.getApplication())
                .getCountry("US", 0);
    }

    private static MainActivity launch(Intent intent) {
        // setup takes the activity through create, start and resume.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Runs the main looper until the condition holds, its clock moving on slowly (the test
     * streams last 10 s).
     */
    private static void until(TestSupport.Condition condition) throws Exception {
        TestSupport.waitFor(() -> {
            // Each check first moves the main looper's clock 10 ms, so timed work such as playback
            // advances a little per try.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            return condition.met();
        });
    }

    /** The added fragment of the type, on the activity's fragment manager or nested (in that container, if given). */
    private static <T extends Fragment> T fragment(MainActivity main, Class<T> type, int... container) throws Exception {
        List<T> found = new ArrayList<>();
        // found fills only on the pass whose condition succeeds, since an empty pass adds nothing,
        // so it holds that pass's matches.
        until(() -> {
            for (Fragment fragment : fragments(main.getSupportFragmentManager())) {
                if (type.isInstance(fragment) && fragment.isAdded() && fragment.getView() != null
                        && (container.length == 0 || fragment.getId() == container[0])) {
                    found.add(type.cast(fragment));
                }
            }
            return !found.isEmpty();
        });
        // The last match is returned, so of two fragments of one type the one found latest in the
        // walk is used.
        return found.get(found.size() - 1);
    }

    /** The manager's fragments and, for each added one, those of its own manager. */
    private static List<Fragment> fragments(FragmentManager manager) {
        List<Fragment> all = new ArrayList<>();
        // The list is copied before the loop, and a null list counts as empty.
        for (Fragment fragment : manager.getFragments() == null ? new ArrayList<Fragment>() : new ArrayList<>(manager.getFragments())) {
            if (fragment != null && fragment.isAdded()) {
                all.add(fragment);
                // Child managers come after their parent, so nested fragments follow their host in
                // the list.
                all.addAll(fragments(fragment.getChildFragmentManager()));
            }
        }
        return all;
    }

    private static RecyclerView list(Fragment fragment) {
        // Every list screen uses this one RecyclerView id.
        return (RecyclerView) fragment.getView().findViewById(R.id.zlr__listing_recycle);
    }

    private static Channel channel(RecyclerView list, int position) {
        // Valid only for lists with a ChannelAdapter; other adapters fail the cast.
        return ((ChannelAdapter) list.getAdapter()).getItem(position);
    }

    private static Toolbar toolbar(MainActivity main) throws Exception {
        return (Toolbar) fragment(main, MainTabsFragment.class).getView().findViewById(R.id.toolbar);
    }

    /** Selects an item of the action bar's menu as a tap on it does. */
    private static void menu(MainActivity main, int id) throws Exception {
        // The menu item may not exist until the toolbar's menu is built, so it is waited for.
        until(() -> toolbar(main).getMenu().findItem(id) != null);
        toolbar(main).getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static EditText filterBar(MainActivity main) {
        return (EditText) main.getSupportActionBar().getCustomView().findViewById(R.id.app__action_filter);
    }

    private static View navigationButton(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        // A toolbar without an ImageButton child has no navigation button to press.
        throw new AssertionError("no navigation button");
    }

    /** The row at the position, laid out. */
    private static View row(RecyclerView list, int position) {
        // scrollToPosition alone does not bind the row; the measure and layout below do.
        list.scrollToPosition(position);
        // A list not yet laid out has width 0, so 720 by 1200 is used instead to get rows at all.
        int width = list.getWidth() > 0 ? list.getWidth() : 720;
        int height = list.getHeight() > 0 ? list.getHeight() : 1200;
        list.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getLeft() + width, list.getTop() + height);
        // After the layout the holder at the position exists, so itemView is not null.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A tap on the row at the position, on the part of it that takes taps. */
    private static void tap(RecyclerView list, int position) {
        View row = row(list, position);
        // Channel and genre rows take taps on their content view; for other rows the whole row is
        // clicked.
        View content = row.findViewById(R.id.app__adapter_channel_content);
        if (content == null) {
            content = row.findViewById(R.id.app__adapter_genre_content);
        }
        (content != null ? content : row).performClick();
        // Idling runs what the click posted, such as opening the next screen.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
