package com.garvenex.radio.ui.fragment;

import static com.garvenex.radio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.garvenex.radio.R;
import com.garvenex.radio.TestSupport;
import com.garvenex.radio.api.ApiClient;
import com.garvenex.radio.c.channel.ChannelRepository;
import com.garvenex.radio.format.DateFormatter;
import com.garvenex.radio.model.Channel;
import com.garvenex.radio.model.Presenter;
import com.garvenex.radio.ui.activity.MainActivity;
import com.garvenex.radio.user.UserManager;
import com.google.android.gms.auth.api.Auth;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.Arrays;
import java.util.HashSet;

/** The profile tab (4th tab of MainActivity): sign-in, logout, sync, settings, policy, store, feedback. */
@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {
    /**
     * The Robolectric application context, used for strings, preferences and UserManager.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by open(); stays null in a test that never opens the activity, so tearDown then does
     * nothing.
     */
    private ActivityController<MainActivity> controller;
    /**
     * JUnit builds a new instance per test, so this starts null; if open() finds no
     * ProfileFragment the field keeps its earlier value.
     */
    private Fragment profile;

    @Before
    public void setUp() throws Exception {
        // the sign-in stand-ins keep their state in statics; sign out before the singletons are reset
        LoginManager.getInstance().logOut();
        Auth.GoogleSignInApi.signOut(null);
        TestSupport.server();
        TestSupport.resetSingletons();
        TestSupport.startPlayerService();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Only the latest controller is tracked, so a test that opens twice must destroy the
            // first activity itself.
            controller.pause().stop().destroy();
        }
    }

    /** Starts MainActivity and switches to the profile tab. */
    private void open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((ViewPager) controller.get().findViewById(R.id.viewpager)).setCurrentItem(3);
        // Runs the pending page switch so the ProfileFragment exists and has a view before the
        // loop below.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
            profile = fragment instanceof ProfileFragment ? fragment : profile;
        }
    }

    private View view(int id) {
        // Throws NullPointerException when open() was not called or the fragment has no view.
        return profile.getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private int imageOf(int id) {
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    /** Taps Sign in, picks the service in the dialog and answers the sign-in screen it starts. */
    private void signIn(int service, int resultCode, Intent answer) {
        // The order matters: the Sign in row opens the service dialog, the service button starts
        // the sign-in screen for a result, and receiveResult delivers that result to the activity
        // with the request code it was started with. If no activity was started,
        // getNextStartedActivityForResult returns null and the next line throws.
        view(R.id.app__profile_login).performClick();
        ShadowDialog.getLatestDialog().findViewById(service).performClick();
        Intent started = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        shadowOf(controller.get()).receiveResult(started, resultCode, answer);
    }

    /** The stub server's user API, as UserManager calls it. */
    private static JSONObject userApi(String method, String id, String channels) throws Exception {
        Bundle params = new Bundle();
        params.putString("method", method);
        params.putString("id", id);
        params.putString("channels", channels);
        // Uses the same ApiClient singleton the app uses, pointed at the stub server's user URL,
        // and parses the response body as JSON.
        return new JSONObject(ApiClient.getInstance().request("http://api.service.example/user", params, 2));
    }

    private static JSONObject account(String id) throws Exception {
        // A getUser response carries the account under data.user.
        return userApi("getUser", id, null).getJSONObject("data").getJSONObject("user");
    }

    private void assertGuest() {
        // A guest shows the anonymous greeting and has no login stored.
        assertEquals(app.getString(R.string.app__profile_anonymous), text(R.id.greeting));
        assertNull(UserManager.getInstance(app).getLogin());
    }

    private void waitForSync() throws Exception {
        // Sync runs off the test thread, so this polls until the sync label shows the
        // app__time_previous_second text; the server checks that follow run only after that.
        waitFor(() -> app.getString(R.string.app__time_previous_second).equals(text(R.id.app__profile_sync_text)));
    }

    @Test
    public void facebookSignInShowsKeepsAndSyncsTheAccount() throws Exception {
        open();
        // A cancelled result must leave the tab as a guest.
        signIn(R.id.app__login_facebook, Activity.RESULT_CANCELED, null);
        assertGuest();

        signIn(R.id.app__login_facebook, Activity.RESULT_OK, new Intent().putExtra("id", "42").putExtra("name", "Ann"));
        assertEquals("Ann", text(R.id.greeting));
        assertEquals(R.drawable.app__ic_facebook, imageOf(R.id.app__profile_avatar_social));
        // The stored login is built from the result's id: "42" gives the id "f-42" and the Graph
        // picture URL for 42; the Google test gives "g-7" for id "7".
        Presenter login = UserManager.getInstance(app).getLogin();
        assertEquals("f-42", login.id);
        assertEquals("https://graph.facebook.com/42/picture?type=large", login.avatar);
        waitForSync();
        assertEquals("Ann", account("f-42").getString("name"));
    }

    @Test
    public void googleSignInShowsKeepsAndSyncsTheAccount() throws Exception {
        open();
        signIn(R.id.app__login_google, Activity.RESULT_CANCELED, null);
        assertGuest();

        // The photo is served by the stub server, so Picasso can really load it into the avatar.
        String photo = TestSupport.server().baseUrl() + "/static/bob.png";
        signIn(R.id.app__login_google, Activity.RESULT_OK,
                new Intent().putExtra("id", "7").putExtra("name", "Bob").putExtra("photo", photo));
        assertEquals("Bob", text(R.id.greeting));
        assertEquals(R.drawable.app__ic_google, imageOf(R.id.app__profile_avatar_social));
        Presenter login = UserManager.getInstance(app).getLogin();
        assertEquals("g-7", login.id);
        assertEquals(photo, login.avatar);
        // Each poll advances the main looper by 100 ms, half of Picasso's batch delay, until the
        // picture is no longer the zlr__ic_drawer_login placeholder.
        waitFor(() -> {
            // Picasso hands its results over in 200 ms batches
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return imageOf(R.id.profilePicture) != R.drawable.zlr__ic_drawer_login;
        });
        waitForSync();
        assertEquals("Bob", account("g-7").getString("name"));
    }

    @Test
    public void logoutReturnsToGuestAndSignsOutOfBothServices() throws Exception {
        open();
        signIn(R.id.app__login_facebook, Activity.RESULT_OK, new Intent().putExtra("id", "43").putExtra("name", "Cy"));
        // Logout after a Facebook sign-in must also clear the Facebook access token.
        view(R.id.app__profile_logout).performClick();
        assertGuest();
        assertNull(AccessToken.getCurrentAccessToken());

        // The same check after a Google sign-in, which must clear the last Google account and put
        // the placeholder picture back.
        signIn(R.id.app__login_google, Activity.RESULT_OK, new Intent().putExtra("id", "8").putExtra("name", "Di"));
        assertEquals("Di", text(R.id.greeting));
        view(R.id.app__profile_logout).performClick();
        assertGuest();
        assertNull(Auth.GoogleSignInApi.getLastSignedInAccount());
        assertEquals(R.drawable.zlr__ic_drawer_login, imageOf(R.id.profilePicture));
    }

    @Test
    public void syncSendsTheFavouritesAndBringsBackTheAccounts() throws Exception {
        // Sets up the server side first: the account g-9 with channel c2 among its channels.
        account("g-9");
        userApi("addUserChannel", "g-9", "c2");
        Presenter earlier = new Presenter();
        earlier.id = "g-9";
        earlier.name = "Eve";
        earlier.avatar = TestSupport.server().baseUrl() + "/static/eve.png";
        earlier.social = "google";
        // Signing in through UserManager before open() makes the tab start already signed in as
        // Eve.
        UserManager.getInstance(app).login(earlier);
        // A local favourite c1 that the server does not hold yet, so the sync must send it and
        // bring c2 back.
        ChannelRepository.getInstance(app).putChannel(Channel.fromJson(new JSONObject("{\"id\":\"c1\"}")), false);
        open();
        assertEquals("Eve", text(R.id.greeting));

        view(R.id.app__profile_sync).performClick();
        waitForSync();
        JSONArray channels = account("g-9").getJSONArray("channel");
        HashSet<String> ids = new HashSet<>();
        // Channel ids are gathered into a set, so the server's order does not matter for this
        // check.
        for (int i = 0; i < channels.length(); i++) {
            ids.add(channels.getJSONObject(i).getString("id"));
        }
        assertEquals(new HashSet<>(Arrays.asList("c1", "c2")), ids);
        // c2 came back from the account, named as the server names it
        assertEquals(channels.getJSONObject(0).getString("name"), ChannelRepository.getInstance(app).getChannel("c2").name);
        // Exactly c1 and c2 are kept locally after the merge, with no duplicate entries.
        assertEquals(2, ChannelRepository.getInstance(app).getAllChannels().size());
    }

    @Test
    public void syncTimeTakesTheTwelveHourFormOnlyBeforeADayPartWord() {
        // Needs no activity: two days back at 15:30 must read "03:30 afternoon …", while nine days
        // back, with no day-part word, it stays "15:30 …".
        Calendar time = Calendar.getInstance();
        time.add(Calendar.DATE, -2);
        time.set(Calendar.HOUR_OF_DAY, 15);
        time.set(Calendar.MINUTE, 30);
        String twoDaysAgo = DateFormatter.formatDateTime(time.getTimeInMillis());
        assertTrue(twoDaysAgo, twoDaysAgo.startsWith("03:30 afternoon "));
        // Adds to the already-set time, so this is nine days back and still 15:30.
        time.add(Calendar.DATE, -7);
        String nineDaysAgo = DateFormatter.formatDateTime(time.getTimeInMillis());
        assertTrue(nineDaysAgo, nineDaysAgo.startsWith("15:30 "));
    }

    @Test
    public void resumeAndNotificationTogglesAreKeptAcrossARestart() {
        open();
        assertTrue(((ToggleButton) view(R.id.app__profile_resume_toggle)).isChecked());
        assertTrue(((ToggleButton) view(R.id.app__profile_notification_toggle)).isChecked());
        // Both toggles start checked, so one click each turns them off.
        view(R.id.app__profile_resume_toggle).performClick();
        view(R.id.app__profile_notification_toggle).performClick();
        // setUp does not run again, so the second open() sees whatever the first activity stored.
        controller.pause().stop().destroy();

        open();
        assertFalse(((ToggleButton) view(R.id.app__profile_resume_toggle)).isChecked());
        assertFalse(((ToggleButton) view(R.id.app__profile_notification_toggle)).isChecked());
    }

    @Test
    public void policyRowOpensThePolicyPageOverTheTabsAndBackClosesIt() throws Exception {
        open();
        view(R.id.app__profile_policy).performClick();
        // Lets the fragment transaction that shows the policy page commit before the fragment
        // manager is queried.
        shadowOf(Looper.getMainLooper()).idle();
        FragmentManager manager = controller.get().getSupportFragmentManager();
        Fragment policy = manager.findFragmentByTag("PolicyFragment");
        assertSame(policy, manager.findFragmentById(R.id.app__main_fragment));
        WebView page = (WebView) policy.getView().findViewById(R.id.app__policy_content);
        assertEquals("file:///android_asset/policy-en.html", shadowOf(page).getLastLoadedUrl());
        // Opening the asset throws an IOException if policy-en.html is not packaged, so the loaded
        // URL points at a real file.
        controller.get().getAssets().open("policy-en.html").close();
        Toolbar toolbar = (Toolbar) policy.getView().findViewById(R.id.toolbar);
        assertEquals(app.getString(R.string.app__profile_policy), toolbar.getTitle());

        // Clicks every ImageButton child of the toolbar; the back arrow is drawn as one of these.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertFalse(policy.isAdded());
        assertEquals(0, manager.getBackStackEntryCount());
        // After closing, the tabs are back in the main container and nothing is left on the back
        // stack.
        assertTrue(manager.findFragmentById(R.id.app__main_fragment) instanceof MainTabsFragment);
    }

    @Test
    public void rateAndUpdateOpenTheStoreFeedbackAnEmailAndTheVersionShows() {
        open();
        // Rate and Update must both open the store page for this build's own package.
        String store = "market://details?id=" + app.getPackageName();
        view(R.id.app__profile_rating).performClick();
        // getNextStartedActivity takes the started intents in order, so each check reads the
        // intent from the click just before it.
        Intent rate = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(store, rate.getDataString());
        view(R.id.app__profile_update).performClick();
        assertEquals(store, shadowOf(controller.get()).getNextStartedActivity().getDataString());
        view(R.id.zlr__login_give_feedback).performClick();
        Intent mail = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@app.example", mail.getDataString());
        assertEquals("1.0", text(R.id.zlr__home_num_version));
    }

    @Test
    public void languageRowIsHiddenInTheMainPackage() {
        open();
        // The opposite of LanguageTest: in the main package the language row is GONE.
        assertEquals(View.GONE, view(R.id.app__profile_language).getVisibility());
    }
}
