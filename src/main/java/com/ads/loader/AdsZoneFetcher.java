/*
 * Fetches a zone's ad listing as raw text through a GET request with no parameters to a fixed
 * endpoint with the zone appended. A null or empty body, or any exception (which is logged),
 * yields null. Callers therefore only need a null check.
 */
package com.ads.loader;

import android.content.Context;
import android.os.Bundle;

import com.ads.AdManager;

public class AdsZoneFetcher {
    private static final String TAG = AdsZoneFetcher.class.getSimpleName();

    private static AdsZoneFetcher instance = null;
    private Context context = null;

    private AdsZoneFetcher() {
        // The context is read once, when the single instance is first built.
        context = AdManager.context;
    }

    public static AdsZoneFetcher getInstance() {
        if (instance == null) {
            instance = new AdsZoneFetcher();
        }
        return instance;
    }

    public String fetchAds(String zone) {
        try {
            String url = "https://static.example/ads/zone/" + zone;
            Bundle params = new Bundle();

            // 2 = GET
            String result = HttpRequestSender.getInstance().send(url, params, 2);
            if (result == null) {
                return null;
            }
            // An empty body is treated the same as no body.
            if (result.length() == 0) {
                return null;
            }

            return result;
        } catch (Exception e) {
            AdManager.logException(TAG, "fetchAds", e);
        }

        return null;
    }
}
