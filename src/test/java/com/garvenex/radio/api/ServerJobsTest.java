/*
 * Runs each data repository of the app against the stub radio server that TestSupport starts once
 * for the whole run, and checks the parsed rows, the requests the server logged, and what each
 * repository answers when the server cannot be reached. Before each test the radio.server property
 * is pointed at the stub and every singleton and memory cache is reset, so each repository is
 * built anew. Some tests point the property at a dead port, so the teardown points it back at the
 * stub. The helpers ids and last read rows by reflection and search the server's request log from
 * newest to oldest.
 */
package com.garvenex.radio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.garvenex.radio.TestSupport;
import com.garvenex.radio.c.channel.ChannelRepository;
import com.garvenex.radio.c.genre.GenreRepository;
import com.garvenex.radio.c.locale.LocalizeRepository;
import com.garvenex.radio.config.ConfigRepository;
import com.garvenex.radio.country.CountryRepository;
import com.garvenex.radio.model.Category;
import com.garvenex.radio.model.Channel;
import com.garvenex.radio.model.CodeName;
import com.garvenex.radio.model.Country;
import com.garvenex.radio.model.Presenter;
import com.garvenex.radio.model.Tag;
import com.garvenex.radio.model.UpdateInfo;
import com.garvenex.radio.search.SearchRepository;
import com.garvenex.radio.state.StateRepository;
import com.garvenex.radio.user.UserManager;
import com.garvenex.stub.RadioServer;
import com.util.crypto.HashUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** The data jobs against the stub server, through the repositories as the app calls them. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private RadioServer server;
    /**
     * This is the channelcache repository of paged channel lists, not the c.channel repository of
     * favourites used below; the two share a simple name, hence the qualified type.
     */
    private com.garvenex.radio.channelcache.ChannelRepository lists;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        // Must come after server() has set the property and before any getInstance, so every
        // repository the test touches is made fresh against the stub.
        TestSupport.resetSingletons();
        // Taken after the reset; an instance fetched before it would be the previous test's
        // object.
        lists = com.garvenex.radio.channelcache.ChannelRepository.getInstance(context);
    }

    @After
    public void tearDown() {
        // The server lives for the whole run, so hosts marked down by a test are cleared here
        // (setDown with no hosts), and server() sets radio.server back after serverDown changed
        // it.
        server.setDown();
        TestSupport.server();
    }

    /** Points the app at a port nobody answers on. */
    private static void serverDown() throws Exception {
        // Binds an ephemeral port only to learn a free number; the socket closes at the end of the
        // try, so nothing listens there and connections are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("radio.server", "http://127.0.0.1:" + closed.getLocalPort());
        }
    }

    /** The id field of each row (channels, countries, genres, states). */
    private static List<String> ids(List<?> rows) throws Exception {
        List<String> ids = new ArrayList<>();
        for (Object row : rows) {
            // getField finds public fields only, so a row type without a public id field throws
            // and fails the test.
            ids.add((String) row.getClass().getField("id").get(row));
        }
        return ids;
    }

    /** The last request the server received with this method parameter or path (and this id, if not null). */
    private RadioServer.Received last(String method, String id) {
        List<RadioServer.Received> received = server.received();
        // Walks backwards so the newest match wins: after two getGenre calls the second one is
        // returned.
        for (int i = received.size() - 1; i >= 0; i--) {
            RadioServer.Received request = received.get(i);
            // A request matches on its method parameter or on its path, which lets the same helper
            // find both signed API calls and plain URLs such as /json.
            if ((method.equals(request.params.get("method")) || method.equals(request.path))
                    && (id == null || id.equals(request.params.get("id")))) {
                return request;
            }
        }
        return null;
    }

    @Test
    public void genres() throws Exception {
        List<Category> genres = GenreRepository.getInstance(context).getGenres();
        assertEquals(Arrays.asList("pop", "rock", "jazz", "news", "talk", "classical"), ids(genres));
        assertEquals("Pop", genres.get(0).name);
        // Eighteen matches the 18 channels getGenre("pop", 0) returns in pagedChannelLists.
        assertEquals(18, genres.get(0).total);
    }

    @Test
    public void countries() throws Exception {
        List<Country> countries = CountryRepository.getInstance(context).getCountries();
        assertEquals(5, countries.size());
        assertEquals("US", countries.get(0).code);
        assertEquals("United Kingdom", countries.get(1).name);
        assertEquals(45, countries.get(0).total);
        assertTrue(countries.get(0).state);
        assertFalse(countries.get(1).state);
        // The flag cover is built on the configured server base URL, not on a fixed host.
        assertEquals(server.baseUrl() + "/static/flag/us.png", countries.get(0).cover);
    }

    @Test
    public void statesOfACountry() throws Exception {
        List<Tag> states = StateRepository.getInstance(context).getStates("US");
        assertEquals(Arrays.asList("CA", "NY", "TX", "FL"), ids(states));
        assertEquals(12, states.get(0).total);
        // A country without states gives null, not an empty list.
        assertNull(StateRepository.getInstance(context).getStates("GB"));
    }

    @Test
    public void pagedChannelLists() throws Exception {
        List<Channel> top = lists.getTop(0);
        assertEquals(20, top.size());
        assertEquals("c1", top.get(0).id);
        assertEquals(20, lists.getTop(1).size());
        // Ordering holds across the page boundary: the last of page 0 has at least as many likes
        // as the first of page 1.
        assertTrue(top.get(19).liked >= lists.getTop(1).get(0).liked);

        List<Channel> country = new ArrayList<>(lists.getCountry("US", 0));
        country.addAll(lists.getCountry("US", 1));
        // Forty distinct ids from two pages of 20 show the pages do not overlap.
        assertEquals(40, new HashSet<>(ids(country)).size());
        for (Channel channel : country) {
            assertEquals("US", channel.country);
        }

        List<Channel> state = lists.getState("US", "CA", 0);
        // Twelve matches the CA total in statesOfACountry; a later page is null rather than empty,
        // as for pop below.
        assertEquals(12, state.size());
        assertEquals("California", state.get(11).state);
        assertNull(lists.getState("US", "CA", 1));

        List<Channel> genre = lists.getGenre("pop", 0);
        assertEquals(18, genre.size());
        assertEquals("Pop", genre.get(17).category);
        assertNull(lists.getGenre("pop", 1));
    }

    @Test
    public void searchByKeywordAndTopKeywords() throws Exception {
        List<Channel> found = SearchRepository.getInstance().getChannelFromSearch("jazz");
        assertEquals(9, found.size());
        for (Channel channel : found) {
            // Matching is case-insensitive on the channel name; the name is the assertion message
            // so a failing row is identified.
            assertTrue(channel.name, channel.name.toLowerCase().contains("jazz"));
        }
        assertNull(SearchRepository.getInstance().getChannelFromSearch("no such station"));
        assertEquals(Arrays.asList("jazz", "rock", "news", "golden gate", "talk"),
                SearchRepository.getInstance().getTopSearchKeyword("US"));
    }

    @Test
    public void firstRunCountryFallsOverToTheNextService() throws Exception {
        CodeName first = LocalizeRepository.getInstance(context).getLocalize();
        assertEquals("US", first.code);
        assertEquals("United States", first.name);

        // Clears the preferences named LOCALIZE so the second call must look the country up again.
        context.getSharedPreferences("LOCALIZE", Context.MODE_PRIVATE).edit().clear().commit();
        // With three lookup services down only the last one answers, and it gives the region as
        // the name, hence California instead of United States.
        server.setDown("ip-api.com", "ip.pycox.com", "ip.nf");
        CodeName last = LocalizeRepository.getInstance(context).getLocalize();
        // only ipinfo.io answers, with the region as the name
        assertEquals("US", last.code);
        assertEquals("California", last.name);
        // The path /json is matched by last, and the recorded host shows which service answered.
        assertEquals("ipinfo.io", last("/json", null).host);
    }

    @Test
    public void updateInfo() {
        UpdateInfo info = ConfigRepository.getInstance(context).getConfig();
        assertEquals("1.1", info.version);
        assertFalse(info.force);
        assertEquals("market://details?id=com.garvenex.radio", info.url);
    }

    @Test
    public void accountLoadAddAndRemove() throws Exception {
        List<Channel> top = lists.getTop(0);
        ChannelRepository favourites = ChannelRepository.getInstance(context);
        UserManager users = UserManager.getInstance(context);
        Presenter me = new Presenter();
        // The server keeps accounts for the whole run, so a nanoTime suffix keeps each test's
        // account new.
        me.id = "user-" + System.nanoTime();
        me.name = "Test User";
        assertTrue(users.login(me));
        favourites.putChannel(top.get(0), false);

        // the first load creates the account and sends it the local favourites
        assertEquals(Arrays.asList(top.get(0).id), ids(users.loadUser(false).channels));
        users.addUserChannel(top.get(1).id);
        users.removeUserChannel(top.get(0).id);
        favourites.clearAll();
        favourites.putChannel(top.get(2), false);

        List<String> expected = Arrays.asList(top.get(1).id, top.get(2).id);
        // The account now holds top 1 and the device holds top 2; a sync (true) merges both and,
        // below, writes the merged set back to the local favourites.
        assertEquals(expected, ids(users.loadUser(true).channels));
        assertEquals(new HashSet<>(expected), new HashSet<>(ids(favourites.getAllChannels())));

        // signed in again on a device with no favourites, the account's come back
        users.logout();
        users.login(me);
        favourites.clearAll();
        // With local favourites cleared, a plain load restores the account's channels on the
        // device.
        assertEquals(expected, ids(users.loadUser(false).channels));
        assertEquals(new HashSet<>(expected), new HashSet<>(ids(favourites.getAllChannels())));
        // a sync that cannot reach the server keeps the saved profile
        serverDown();
        // Offline, the sync still answers the last saved profile instead of null.
        assertEquals(expected, ids(users.loadUser(true).channels));
    }

    @Test
    public void favouritesAreKeptAndMirroredToTheAccount() throws Exception {
        List<Channel> top = lists.getTop(0);
        ChannelRepository favourites = ChannelRepository.getInstance(context);
        Presenter me = new Presenter();
        me.id = "fan-" + System.nanoTime();
        UserManager.getInstance(context).login(me);
        UserManager.getInstance(context).loadUser(false);

        favourites.putChannel(top.get(0), true);
        favourites.putChannel(top.get(1), false);
        // Adding a favourite marks the repository dirty; clearDirty below resets it so the removal
        // can be seen to set it again.
        assertTrue(favourites.isDirty());
        assertEquals(top.get(0).name, favourites.getChannel(top.get(0).id).name);
        assertEquals(Arrays.asList(top.get(0).id, top.get(1).id), ids(favourites.getAllChannels()));
        // Mirroring to the account runs in the background, so the test waits for the server to log
        // it; waitFor also idles the main looper.
        TestSupport.waitFor(() -> last("addUserChannel", me.id) != null);
        // Only top 0 was added with true, and it is the one the account request carries.
        assertEquals(top.get(0).id, last("addUserChannel", me.id).params.get("channels"));

        favourites.clearDirty();
        favourites.removeChannel(top.get(0), true);
        assertTrue(favourites.isDirty());
        assertNull(favourites.getChannel(top.get(0).id));
        TestSupport.waitFor(() -> last("removeUserChannel", me.id) != null);
        assertEquals(top.get(0).id, last("removeUserChannel", me.id).params.get("channels"));
    }

    @Test
    public void requestsAreSignedAsTheServerReceivesThem() throws Exception {
        GenreRepository.getInstance(context).getGenres();
        ConfigRepository.getInstance(context).getConfig();
        for (String method : new String[]{"getGenre", "getConfig"}) {
            RadioServer.Received request = last(method, null);
            // A TreeMap orders the keys, so the string rebuilt below follows key order without the
            // signature itself.
            Map<String, String> params = new TreeMap<>(request.params);
            String signature = params.remove("signature");
            assertEquals("android", params.get("platform"));
            assertEquals("YOUR_APP_KEY", params.get("appkey"));
            assertEquals("1", params.get("version"));
            // The timestamp is in milliseconds and must lie within a minute of now.
            assertTrue(Math.abs(System.currentTimeMillis() - Long.parseLong(params.get("timestamp"))) < 60000);
            StringBuilder signed = new StringBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                // Pairs are joined as key=value with no separator, e.g. a=1 and b=2 give a=1b=2,
                // which is then hashed.
                signed.append(param.getKey()).append('=').append(param.getValue());
            }
            assertEquals(HashUtil.hash(signed.toString()), signature);
            String token = request.headers.getFirst("Token");
            assertEquals(12, token.length());
            int at = signature.indexOf(token);
            // The 12-character Token header must occur in the signature starting at an offset from
            // 0 to 9.
            assertTrue(token, at >= 0 && at <= 9);
        }
        // The recorded host is the API's name, not the stub's address, even though the stub
        // answered.
        assertEquals("api.radio-service.example", last("getGenre", null).host);
        assertEquals(context.getPackageName(), last("getConfig", null).params.get("package"));

        // a request without parameters (playlists) goes out unsigned, to a URL already on the server
        assertNotNull(ApiClient.getInstance().request(server.baseUrl() + "/playlist/c2.pls", null, 2));
        RadioServer.Received playlist = last("/playlist/c2.pls", null);
        // A request with no parameters carries no signature fields at all and an empty Token
        // header.
        assertTrue(playlist.params.isEmpty());
        assertEquals("", playlist.headers.getFirst("Token"));
    }

    @Test
    public void aSecondReadComesFromMemoryThenDiskWithoutTheServer() throws Exception {
        List<?> genres = GenreRepository.getInstance(context).getGenres();
        List<?> countries = CountryRepository.getInstance(context).getCountries();
        List<?> states = StateRepository.getInstance(context).getStates("US");
        List<?> channels = lists.getCountry("US", 1);
        List<String> keywords = SearchRepository.getInstance().getTopSearchKeyword("US");
        String version = ConfigRepository.getInstance(context).getConfig().version;
        serverDown();

        // assertSame proves the very same list objects return from memory, since the server is now
        // unreachable.
        assertSame(genres, GenreRepository.getInstance(context).getGenres());
        assertSame(countries, CountryRepository.getInstance(context).getCountries());
        assertSame(states, StateRepository.getInstance(context).getStates("US"));
        assertSame(channels, lists.getCountry("US", 1));
        assertSame(keywords, SearchRepository.getInstance().getTopSearchKeyword("US"));

        // With memory emptied and the server still down, equal ids can only come from the disk
        // copies.
        TestSupport.clearMemoryCaches();
        assertEquals(ids(genres), ids(GenreRepository.getInstance(context).getGenres()));
        assertEquals(ids(countries), ids(CountryRepository.getInstance(context).getCountries()));
        assertEquals(ids(states), ids(StateRepository.getInstance(context).getStates("US")));
        assertEquals(ids(channels), ids(lists.getCountry("US", 1)));
        assertEquals(version, ConfigRepository.getInstance(context).getConfig().version);
    }

    @Test
    public void withTheServerDownEachRepositoryAnswersNull() throws Exception {
        serverDown();
        // Nothing was read earlier in this test, so no cache can answer and every repository gives
        // null instead of throwing.
        assertNull(GenreRepository.getInstance(context).getGenres());
        assertNull(CountryRepository.getInstance(context).getCountries());
        assertNull(StateRepository.getInstance(context).getStates("US"));
        assertNull(lists.getTop(0));
        assertNull(lists.getCountry("US", 0));
        assertNull(lists.getState("US", "CA", 0));
        assertNull(lists.getGenre("pop", 0));
        assertNull(SearchRepository.getInstance().getChannelFromSearch("jazz"));
        assertNull(SearchRepository.getInstance().getTopSearchKeyword("US"));
        assertNull(LocalizeRepository.getInstance(context).getLocalize());
        assertNull(ConfigRepository.getInstance(context).getConfig());
        Presenter me = new Presenter();
        me.id = "offline-" + System.nanoTime();
        UserManager.getInstance(context).login(me);
        assertNull(UserManager.getInstance(context).loadUser(false));
    }
}
