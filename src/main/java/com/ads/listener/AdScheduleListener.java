/*
 * No-op callbacks for one scheduled ad: none available, a Google ad unit, or a Facebook placement.
 */
package com.ads.listener;

import com.sdk.model.AdUnitInfo;
import com.sdk.model.PlacementInfo;

public class AdScheduleListener {
    public void onEmpty() {

    }

    public void onGoogleAd(AdUnitInfo item) {

    }

    public void onFacebookAd(PlacementInfo item) {

    }
}
