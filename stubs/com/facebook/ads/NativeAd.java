/* Stand-in for the Facebook Audience Network native ad: no network; loadAd reports a plain text ad on the main thread,
   or an error when the placement id starts with "fail"; a click on a registered view is logged (tag "NativeAd") and
   reported to the listener. */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import java.util.List;

public class NativeAd implements Ad {

    private final String placementId;
    private NativeAdListener listener;
    private boolean loaded = false;
    private boolean destroyed = false;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(NativeAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (destroyed || listener == null) {
                    return;
                }
                if (placementId != null && placementId.startsWith("fail")) {
                    listener.onError(NativeAd.this, new AdError("No fill for " + placementId));
                } else {
                    loaded = true;
                    listener.onAdLoaded(NativeAd.this);
                }
            }
        });
    }

    /**
     * These getters return fixed text built from the placement id, whereas the Audience Network
     * SDK returns the served ad's own text.
     */
    public String getAdHeadline() {
        return loaded ? "Ad for " + placementId : null;
    }

    public String getAdSocialContext() {
        return loaded ? "Sponsored" : null;
    }

    public String getAdBodyText() {
        return loaded ? "An advertisement for placement " + placementId : null;
    }

    public String getAdCallToAction() {
        return loaded ? "Learn more" : null;
    }

    /**
     * The SDK fills mediaView and adIconView with the ad's content; this stub ignores view,
     * mediaView and adIconView and only wires clicks.
     */
    public void registerViewForInteraction(View view, MediaView mediaView, AdIconView adIconView, List<View> clickableViews) {
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("NativeAd", "clicked " + placementId);
                if (listener != null) {
                    listener.onAdClicked(NativeAd.this);
                }
            }
        };
        for (View clickable : clickableViews) {
            clickable.setOnClickListener(click);
        }
    }

    @Override
    public void destroy() {
        destroyed = true;
        loaded = false;
        listener = null;
    }
}
