/*
 * Tests the list adapters for channels, countries, genres, states and search keywords. Each
 * adapter is hosted in a fresh RecyclerView with a LinearLayoutManager inside a bare activity, and
 * rows are bound by scrolling to them. The tests read row texts, the initials drawn by
 * TextDrawable, reported tap positions, menu actions, the native ad block at row 20 and late cover
 * images. newList must come before show and row, because both work on the list field that newList
 * replaces. taps collects the positions every item click listener reports during one test, so its
 * final order covers all the adapters used.
 */
package com.garvenex.radio.ui.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.ads.AdIconView;
import com.facebook.ads.MediaView;
import com.garvenex.radio.R;
import com.garvenex.radio.TestSupport;
import com.garvenex.radio.ads.AdsManager;
import com.garvenex.radio.c.genre.GenreRepository;
import com.garvenex.radio.channelcache.ChannelRepository;
import com.garvenex.radio.country.CountryRepository;
import com.garvenex.radio.model.Channel;
import com.garvenex.radio.model.Country;
import com.garvenex.radio.search.SearchRepository;
import com.garvenex.radio.state.StateRepository;
import com.garvenex.radio.ui.activity.SplashActivity;
import com.sdk.ads.NativeAdViews;
import com.sdk.ads.NativeAdsView;
import com.text.drawable.TextDrawable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The list rows as the list screens build them: a RecyclerView with a LinearLayoutManager. */
@RunWith(RobolectricTestRunner.class)
public class ListRowsTest {
    private Activity activity;
    /**
     * Replaced by each newList call; show and row always use the latest one.
     */
    private RecyclerView list;
    /**
     * Shared by every adapter's listener in a test, so one assertion at the end checks the
     * positions in the order they were tapped.
     */
    private final List<Integer> taps = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        TestSupport.server();
        // A plain activity is enough as a host; the adapters only need a context and the list.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private RecyclerView newList() {
        list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // Attaching the list as content gives it a size and layout, without which no rows would be
        // bound.
        activity.setContentView(list);
        return list;
    }

    /**
     * Generic so the caller keeps the concrete adapter type for setting listeners.
     */
    private <T extends RecyclerView.Adapter> T show(T adapter) {
        list.setAdapter(adapter);
        idle();
        return adapter;
    }

    private View row(int position) {
        // Scrolls and idles so the row is laid out; findViewHolderForAdapterPosition returns null
        // for a position that is not laid out, so a row that never appears fails here.
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The text a TextDrawable draws. */
    private static String initials(View row, int id) throws Exception {
        Drawable drawable = ((ImageView) row.findViewById(id)).getDrawable();
        // TextDrawable's text is read from its private field by reflection.
        Field text = TextDrawable.class.getDeclaredField("text");
        text.setAccessible(true);
        return (String) text.get(drawable);
    }

    /**
     * Concatenates the pages in order; two pages are used where the list needs a row 20.
     */
    private ArrayList<Channel> usChannels(int pages) {
        ArrayList<Channel> channels = new ArrayList<>();
        for (int page = 0; page < pages; page++) {
            channels.addAll(ChannelRepository.getInstance(activity).getCountry("US", page));
        }
        return channels;
    }

    @Test
    public void channelRowShowsTheChannelReportsTapsAndAsksForMoreOnceUntilReset() throws Exception {
        ArrayList<Channel> channels = usChannels(1);
        Channel first = channels.get(0);
        // An empty cover makes the avatar fall back to initials built from the name, "GGF" for
        // Golden Gate FM.
        first.cover = "";
        newList();
        ChannelAdapter adapter = new ChannelAdapter(activity, channels, list);
        // Counted in an array because the lambda can only capture an effectively final local.
        int[] asked = {0};
        adapter.setLoadMoreListener(() -> asked[0]++);
        adapter.setItemClickListener(taps::add);
        show(adapter);

        View row = row(0);
        assertEquals("Golden Gate FM", text(row, R.id.app__adapter_channel_item_name));
        assertEquals("North America, Pop", text(row, R.id.app__adapter_channel_item_desc));
        assertEquals("English, San Francisco, California", text(row, R.id.app__adapter_channel_item_desc2));
        assertEquals("128kbps", text(row, R.id.app__adapter_channel_item_desc3));
        assertEquals("GGF", initials(row, R.id.app__adapter_channel_item_avatar));

        // Taps go on the content view, and the listener receives the adapter position, here 3.
        row(3).findViewById(R.id.app__adapter_channel_content).performClick();
        assertEquals(3, (int) taps.get(0));

        assertEquals(0, asked[0]);
        // Reaching row 19 asks for more once; scrolling back to 12 and down again must not ask
        // again while a load is pending.
        row(19);
        row(12);
        row(19);
        assertEquals(1, asked[0]);
        // resetLoading re-arms the request, so the next visit to row 19 asks a second time.
        adapter.resetLoading();
        row(10);
        row(19);
        assertEquals(2, asked[0]);
    }

    @Test
    public void channelMenuAddsAndRemovesTheFavouriteAndAddsAShortcut() throws Exception {
        newList();
        ArrayList<Channel> channels = usChannels(1);
        show(new ChannelAdapter(activity, channels, list));
        // The favourites store, a different class from the channel cache repository imported at
        // the top.
        com.garvenex.radio.c.channel.ChannelRepository favourites =
                com.garvenex.radio.c.channel.ChannelRepository.getInstance(activity);

        menuChoice(R.id.app__dialog_menu_add_favourite);
        assertNotNull(favourites.getChannel("c1"));
        assertEquals("Golden Gate FM added to favourites", ShadowToast.getTextOfLatestToast());

        menuChoice(R.id.app__dialog_menu_remove_favourite);
        assertNull(favourites.getChannel("c1"));
        assertEquals("Golden Gate FM removed from favourites", ShadowToast.getTextOfLatestToast());

        menuChoice(R.id.app__dialog_menu_add_shortcut);
        // The shortcut is requested by broadcast, so the last broadcast sent is the install
        // request.
        List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
        Intent install = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        assertEquals("Golden Gate FM", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent launch = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("SHORTCUT", launch.getStringExtra("SOURCE"));
        // The launch intent carries the channel as JSON, and its id must be the tapped channel's.
        assertEquals("c1", new JSONObject(launch.getStringExtra("CHANNEL")).getString("id"));
        assertEquals("Shortcut added to the home screen", ShadowToast.getTextOfLatestToast());
    }

    /** Opens the first row's menu and taps the choice, which must be the one shown. */
    private void menuChoice(int choice) {
        row(0).findViewById(R.id.app__adapter_channel_item_menu).performClick();
        View button = ShadowDialog.getLatestDialog().findViewById(choice);
        // The choice must be visible, which checks that the menu offers add or remove to match the
        // channel's current favourite state.
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        idle();
    }

    @Test
    public void countryGenreStateAndKeywordRowsShowTheirItemAndReportTaps() throws Exception {
        newList();
        CountryAdapter countries = show(new CountryAdapter(activity, CountryRepository.getInstance(activity).getCountries(), list));
        countries.setOnItemClickListener(taps::add);
        View row = row(0);
        // Country, genre and state rows share the same layout ids.
        assertEquals("United States", text(row, R.id.zlr__adapter_genre_item_name));
        assertEquals("45", text(row, R.id.zlr__adapter_genre_item_total));
        // Row 1 is tapped, so this adapter reports 1.
        row(1).findViewById(R.id.app__adapter_genre_content).performClick();

        newList();
        GenreAdapter genres = show(new GenreAdapter(activity, GenreRepository.getInstance(activity).getGenres(), list));
        genres.setOnItemClickListener(taps::add);
        row = row(1);
        assertEquals("Rock", text(row, R.id.zlr__adapter_genre_item_name));
        assertEquals("17", text(row, R.id.zlr__adapter_genre_item_total));
        assertEquals("Roc", initials(row, R.id.zlr__adapter_genre_item_cover));
        row.findViewById(R.id.app__adapter_genre_content).performClick();

        newList();
        StateAdapter states = show(new StateAdapter(activity, StateRepository.getInstance(activity).getStates("US"), list));
        states.setOnItemClickListener(taps::add);
        row = row(1);
        assertEquals("New York", text(row, R.id.zlr__adapter_genre_item_name));
        assertEquals("11", text(row, R.id.zlr__adapter_genre_item_total));
        assertEquals("NY", initials(row, R.id.zlr__adapter_genre_item_cover));
        row(3).findViewById(R.id.app__adapter_genre_content).performClick();

        newList();
        SearchAdapter keywords = show(new SearchAdapter(activity, SearchRepository.getInstance().getTopSearchKeyword("US"), list));
        keywords.setOnItemClickListener(taps::add);
        row = row(3);
        assertEquals("golden gate", text(row, R.id.app__adapter_search_item_name));
        row.performClick();

        // Positions in tap order: country 1, genre 1, state 3, keyword 3.
        assertEquals(Arrays.asList(1, 1, 3, 3), taps);
    }

    @Test
    public void row20ShowsTheLoadedAdAndHidesTheBlockWithoutOne() throws Exception {
        newList();
        ChannelAdapter adapter = show(new ChannelAdapter(activity, usChannels(2), list));
        View ads = row(20).findViewById(R.id.app__adapter_genre_ads);
        // Before the ad has loaded, row 20's ad block is hidden.
        assertEquals(View.GONE, ads.getVisibility());

        // Advances the looper so the ad load can start; the poll then rebinds every row until row
        // 20 shows the ad.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        TestSupport.waitFor(() -> {
            adapter.notifyDataSetChanged();
            return row(20).findViewById(R.id.app__adapter_genre_ads).getVisibility() == View.VISIBLE;
        });
        View row = row(20);
        assertEquals("Ad for PLACEMENT_CHANNEL_1", text(row, R.id.app__adapter_genre_ads_title));
        assertEquals("An advertisement for placement PLACEMENT_CHANNEL_1", text(row, R.id.app__adapter_genre_ads_body));
        assertEquals("Learn more", text(row, R.id.app__adapter_genre_ads_action));
        // Non-zero widths show the title and body were laid out, not just given text.
        assertTrue(row.findViewById(R.id.app__adapter_genre_ads_title).getWidth() > 0);
        assertTrue(row.findViewById(R.id.app__adapter_genre_ads_body).getWidth() > 0);
        // The ad row must not fill the whole list.
        assertTrue(row.getHeight() < list.getHeight());
        // The ad's cover and logo containers hold the ad network's media and icon views.
        assertTrue(((ViewGroup) row.findViewById(R.id.app__adapter_genre_ads_cover)).getChildAt(0) instanceof MediaView);
        assertTrue(((ViewGroup) row.findViewById(R.id.app__adapter_genre_ads_logo)).getChildAt(0) instanceof AdIconView);
        // The row before has no ad, so its block stays hidden.
        assertEquals(View.GONE, row(19).findViewById(R.id.app__adapter_genre_ads).getVisibility());
    }

    @Test
    public void anAdRowBoundAgainAfterANewAdShowsOnlyTheNewAd() throws Exception {
        newList();
        // Each adapter keeps its ad key in a differently named field, which adRowBoundAgain reads
        // by reflection.
        adRowBoundAgain(show(new ChannelAdapter(activity, usChannels(2), list)), "sessionId");
        newList();
        adRowBoundAgain(show(new CountryAdapter(activity, rows21(CountryRepository.getInstance(activity).getCountries()), list)), "cacheKey");
        newList();
        adRowBoundAgain(show(new GenreAdapter(activity, rows21(GenreRepository.getInstance(activity).getGenres()), list)), "cacheKey");
        newList();
        adRowBoundAgain(show(new StateAdapter(activity, rows21(StateRepository.getInstance(activity).getStates("US")), list)), "stateKey");
    }

    /** The items over and over, so that the list has a row 20. */
    private static <T> ArrayList<T> rows21(List<T> items) {
        ArrayList<T> rows = new ArrayList<>();
        // Repeats the whole list until there are at least 21 rows; a list of 9 items would become
        // 27 rows.
        while (rows.size() < 21) {
            rows.addAll(items);
        }
        return rows;
    }

    /** Binds row 20's holder with the adapter's ad, then again, as a recycled row is, once the ad has loaded anew. */
    @SuppressWarnings("unchecked")
    private void adRowBoundAgain(RecyclerView.Adapter adapter, String keyField) throws Exception {
        row(20);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(20);
        Field key = adapter.getClass().getDeclaredField(keyField);
        key.setAccessible(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The ad the adapter uses for row 20, looked up by the adapter's key.
        NativeAdsView ad = AdsManager.getInstance().getNativeAd((String) key.get(adapter), 20);
        TestSupport.waitFor(ad::isAdsLoaded);
        adapter.onBindViewHolder(holder, 20);
        NativeAdViews first = ad.getAdData();
        // Loads a new ad; the wait ends when the ad holds a different data object from the first
        // one.
        ad.loadAds();
        TestSupport.waitFor(() -> ad.getAdData() != first);
        adapter.onBindViewHolder(holder, 20);
        NativeAdViews second = ad.getAdData();
        View[] views = {second.networkView, second.coverView, second.logoView};
        int[] ids = {R.id.app__adapter_genre_ads_network, R.id.app__adapter_genre_ads_cover, R.id.app__adapter_genre_ads_logo};
        for (int i = 0; i < ids.length; i++) {
            ViewGroup container = holder.itemView.findViewById(ids[i]);
            // Each container holds exactly one child, the second ad's view, so binding again
            // replaced the first ad's views instead of adding to them.
            assertEquals(1, container.getChildCount());
            assertSame(views[i], container.getChildAt(0));
        }
    }

    @Test
    public void aRowBoundToAnItemWithoutACoverKeepsItsInitialsWhenTheEarlierCoverArrives() throws Exception {
        // The nanoTime query makes the URL unique, so Picasso has no cached copy and the cover
        // really arrives late.
        String cover = TestSupport.server().baseUrl() + "/static/cover/late.png?" + System.nanoTime();
        ArrayList<Channel> channels = usChannels(1);
        channels.get(0).cover = cover;
        channels.get(1).cover = cover;
        // Item 2 has no cover, so binding it must show initials.
        channels.get(2).cover = "";
        newList();
        coverlessRowKeepsItsInitials(new ChannelAdapter(activity, channels, list), R.id.app__adapter_channel_item_avatar);

        ArrayList<Country> countries = CountryRepository.getInstance(activity).getCountries();
        // A suffix keeps the country covers apart from the channel covers, so they are also not
        // cached.
        countries.get(0).cover = cover + "-country";
        countries.get(1).cover = cover + "-country";
        countries.get(2).cover = "";
        newList();
        coverlessRowKeepsItsInitials(new CountryAdapter(activity, countries, list), R.id.zlr__adapter_genre_item_cover);
    }

    /**
     * Binds a row to item 0 and, while its cover loads, to item 2, which has none, as a recycled row is; item 1 has
     * item 0's cover, and once it shows, item 0's cover has come too, and must have left item 2's initials in place.
     */
    @SuppressWarnings("unchecked")
    private void coverlessRowKeepsItsInitials(RecyclerView.Adapter adapter, int coverId) throws Exception {
        // Holders are created and bound directly, bypassing the RecyclerView, so the test controls
        // the order: item 0, then item 1 on the other holder, then item 2 on the first holder.
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(list, 1);
        RecyclerView.ViewHolder other = adapter.onCreateViewHolder(list, 1);
        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(other, 1);
        adapter.onBindViewHolder(row, 2);
        ImageView image = row.itemView.findViewById(coverId);
        ImageView otherImage = other.itemView.findViewById(coverId);
        // The initials drawable bound for item 2; it must still be the same instance at the end.
        Drawable initials = image.getDrawable();
        assertTrue(initials instanceof TextDrawable);
        TestSupport.waitFor(() -> {
            // Picasso hands its results over in 200 ms batches
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Items 0 and 1 share a cover, so once item 1's image is no longer initials, item 0's
            // load has finished too.
            return !(otherImage.getDrawable() instanceof TextDrawable);
        });
        // The cover for item 0 must not have replaced item 2's initials on the reused row.
        assertSame(initials, image.getDrawable());
    }
}
