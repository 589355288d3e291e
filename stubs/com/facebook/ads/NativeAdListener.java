/* Stand-in for the Facebook Audience Network: events of a native ad. */
package com.facebook.ads;

public interface NativeAdListener {

    void onAdClicked(Ad ad);

    void onMediaDownloaded(Ad ad);

    void onLoggingImpression(Ad ad);

    void onAdLoaded(Ad ad);

    void onError(Ad ad, AdError adError);
}
