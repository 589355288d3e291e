/*
 * Checks the native ad chain from AdsManager through a local test server: preload fetches the zone
 * of row 20 and loads its placement, and each test reads the result through getNativeAd, the
 * server's received requests and, for errors, an AdsCallback. Each key ends in the current time,
 * so the zone path and any cached queue are new for that test, and the waits are needed because
 * loading runs off the test thread.
 */
package com.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.FrameLayout;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdIconView;
import com.facebook.ads.MediaView;
import com.garvenex.radio.TestSupport;
import com.garvenex.radio.ads.AdsManager;
import com.garvenex.stub.RadioServer;
import com.sdk.ads.AdsCallback;
import com.sdk.ads.NativeAdViews;
import com.sdk.ads.NativeAdsView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The native ad of row 20, from AdsManager down the SDK chain to the Audience Network stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private RadioServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        TestSupport.resetSingletons();
    }

    /** Preloads a list's ads as its adapter does (key KIND-ms, AdsManager's positions) and answers row 20's ad. */
    private NativeAdsView preload(String key) {
        AdsManager.getInstance().preloadAds(context, key, AdsManager.getInstance().getPositions());
        return AdsManager.getInstance().getNativeAd(key, 20);
    }

    /** How many times the zone of row 20 of the list was fetched from the server. */
    private int zoneFetches(String key) {
        int fetches = 0;
        for (RadioServer.Received request : server.received()) {
            // Counts only requests to the zone host and path for this key's row 20, so other
            // fetches made by the app do not add to it.
            if (request.host.equals("static.example") && request.path.equals("/ads/zone/" + key + "-20")) {
                fetches++;
            }
        }
        return fetches;
    }

    @Test
    public void preloadLoadsTheAdOfRow20() throws Exception {
        String key = "CHANNEL-" + System.currentTimeMillis();
        NativeAdsView ad = preload(key);
        TestSupport.waitFor(ad::isAdsLoaded);
        NativeAdViews data = AdsManager.getInstance().getNativeAd(key, 20).getAdData();
        assertEquals("Ad for PLACEMENT_CHANNEL_1", data.title);
        assertEquals("An advertisement for placement PLACEMENT_CHANNEL_1", data.body);
        assertEquals("Learn more", data.action);
        assertTrue(data.coverView instanceof MediaView);
        assertTrue(data.logoView instanceof AdIconView);
        assertTrue(data.networkView instanceof AdChoicesView);
        assertEquals(1, zoneFetches(key));
        // Row 19 gets no ad view, so getNativeAd answers null for it.
        assertNull(AdsManager.getInstance().getNativeAd(key, 19));
    }

    @Test
    public void anUnknownZoneOrAFailedLoadReachesTheCallback() throws Exception {
        List<Integer> errors = new ArrayList<>();
        AdsCallback callback = new AdsCallback() {
            @Override
            public void onAdsError(int code, String message) {
                errors.add(code);
            }
        };
        String unknown = "RADIO-" + System.currentTimeMillis();
        NativeAdsView none = preload(unknown);
        // The callback is set after preload returns, and the test still expects the unknown zone's
        // error to arrive through it.
        none.setCallback(callback);
        TestSupport.waitFor(() -> errors.size() == 1);
        assertEquals(1, zoneFetches(unknown));

        // the stand-in fails placements named fail...: the first load and five retries, then the error
        String failing = "FAIL-" + System.currentTimeMillis();
        NativeAdsView failed = preload(failing);
        failed.setCallback(callback);
        TestSupport.waitFor(() -> errors.size() == 2);
        assertEquals(6, zoneFetches(failing));
        // Both failures report the same code, -2, whether the zone is unknown or the retries ran
        // out.
        assertEquals(Arrays.asList(-2, -2), errors);
        // Neither view reports a loaded ad after its error.
        assertFalse(none.isAdsLoaded());
        assertFalse(failed.isAdsLoaded());
    }

    @Test
    public void aSecondPreloadIsServedFromTheCacheAndAnEmptiedQueueFetchedAgain() throws Exception {
        String key = "GENRE-" + System.currentTimeMillis();
        NativeAdsView ad = preload(key);
        // The first load shows the queue's first placement, GENRE_1.
        TestSupport.waitFor(() -> ad.isAdsLoaded() && "Ad for PLACEMENT_GENRE_1".equals(ad.getAdData().title));

        // A second preload for the same key answers the same view, which moves on to the next
        // cached placement, GENRE_2, without a new zone fetch.
        assertSame(ad, preload(key));
        TestSupport.waitFor(() -> ad.isAdsLoaded() && "Ad for PLACEMENT_GENRE_2".equals(ad.getAdData().title));
        assertEquals(1, zoneFetches(key));

        // The third preload finds the queue used up, so the zone is fetched again and the view
        // starts over at GENRE_1.
        preload(key);
        TestSupport.waitFor(() -> ad.isAdsLoaded() && "Ad for PLACEMENT_GENRE_1".equals(ad.getAdData().title));
        assertEquals(2, zoneFetches(key));
    }

    @Test
    public void aClickOnTheAdContainerReachesTheAd() throws Exception {
        NativeAdsView ad = preload("COUNTRY-" + System.currentTimeMillis());
        TestSupport.waitFor(ad::isAdsLoaded);
        FrameLayout container = new FrameLayout(context);
        // setAdView attaches the loaded ad to the container, so a click on the container is
        // handled by the ad.
        ad.setAdView(container);
        container.performClick();
        // The ad logs its click under the NativeAd tag with its placement name, and the first such
        // line is the one checked.
        assertEquals("clicked PLACEMENT_COUNTRY_1", ShadowLog.getLogsForTag("NativeAd").get(0).msg);
    }
}
