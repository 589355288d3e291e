/*
 * Loads one Facebook Audience Network native ad for a placement and turns it into a NativeAdViews.
 * loadAd registers test devices, creates the NativeAd and starts the asynchronous load. The
 * listener's onAdLoaded then copies the text fields, creates the media, icon and AdChoices views,
 * and registers a small clickable layout for interaction. Results go to the inherited
 * AdLoaderListener, which should be set before the load finishes. clickAd has an effect only after
 * a successful load, because it clicks that registered layout.
 */
package com.sdk.ads.loader.facebook;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.AdSettings;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.ads.AdManager;
import com.sdk.ads.NativeAdViews;
import com.sdk.ads.loader.AdLoader;
import com.sdk.model.PlacementInfo;

import java.util.ArrayList;

/**
 * Inherits the loaded flag, the data object and the listener from AdLoader; this class fills them
 * in.
 */
public class FacebookNativeLoader extends AdLoader {

    /*########################################################################################################**
    **####################################################  Tags  ############################################**
    **########################################################################################################*/
    private static final String TAG = FacebookNativeLoader.class.getSimpleName();

    /*########################################################################################################**
    **############################################  Internal Data Members  ###################################**
    **########################################################################################################*/
    /**
     * Store facebook native ads
     */
    private NativeAd nativeAd = null;

    /**
     * Display click events
     */
    private LinearLayout clickView = null;

    /**
     * Facebook native ads data
     */
    private PlacementInfo   placement = null;

    /*########################################################################################################**
    **#########################################  Constructor / Destructor #####################################**
    **########################################################################################################*/
    /**
     * Constructor
     *
     * @param context   Application context
     * @param placement Ads placement id and format
     */
    public FacebookNativeLoader(Context context, PlacementInfo placement) {

        try {
            this.context = context;
            this.placement = placement;
        } catch (final Exception ex) {
            AdManager.logException(TAG, "BBAdsFacebookNative", ex);
        }
    }

    /*########################################################################################################**
    **############################################  Instance Methods  ########################################**
    **########################################################################################################*/
    @Override
    public void clickAd() {

        try {
            // clickView is created only in a successful onAdLoaded, so before that this method
            // does nothing.
            if (this.clickView != null) {
                this.clickView.performClick();
            }
        } catch (final Exception ex) {
            AdManager.logException(TAG, "clickAd", ex);
        }
    }

    /**
     * Load ads from partner to screen
     */
    public void loadAd() {

        try {
            // Get test devices
            ArrayList<String> tests = AdManager.getTestDevices();
            // Each test device id is added to AdSettings before the ad is created. A null or empty
            // list skips this step.
            if ((tests != null) && (tests.size() != 0)) {
                for (String test : tests) {
                    AdSettings.addTestDevice(test);
                }
            }

            // If placement is null, the exception is caught and logged below, and neither listener
            // method is called.
            this.nativeAd = new NativeAd(this.context, this.placement.placementId);
            this.nativeAd.setAdListener(new NativeAdListener() {

                @Override public void onAdClicked(final Ad ad) {
                }
                @Override public void onMediaDownloaded(final Ad ad) {
                }
                @Override public void onLoggingImpression(final Ad ad) {
                }

                @Override
                public void onAdLoaded(final Ad ad) {
                    try {
                        // Check callback function and ads
                        if ((ad == null) || (ad != FacebookNativeLoader.this.nativeAd)) {
                            if (FacebookNativeLoader.this.listener != null) {
                                FacebookNativeLoader.this.listener.onAdFailed();
                            }
                            return;
                        }

                        // A new data object is made on each success, so data already handed out is
                        // not changed.
                        FacebookNativeLoader.this.adData = new NativeAdViews();
                        FacebookNativeLoader.this.adData.title = FacebookNativeLoader.this.nativeAd.getAdHeadline();
                        FacebookNativeLoader.this.adData.socialContext = FacebookNativeLoader.this.nativeAd.getAdSocialContext();
                        FacebookNativeLoader.this.adData.body = FacebookNativeLoader.this.nativeAd.getAdBodyText();
                        FacebookNativeLoader.this.adData.action = FacebookNativeLoader.this.nativeAd.getAdCallToAction();
                        // The cover image, icon image and video URL stay null; the imagery is
                        // shown through the views created below.
                        FacebookNativeLoader.this.adData.coverImage = null;
                        FacebookNativeLoader.this.adData.iconImage = null;
                        FacebookNativeLoader.this.adData.videoUrl = null;

                        // Create media view
                        MediaView media = new MediaView(FacebookNativeLoader.this.context);

                        // Create icon view
                        AdIconView icon = new AdIconView(FacebookNativeLoader.this.context);

                        // Add views to data
                        FacebookNativeLoader.this.adData.coverView = media;
                        FacebookNativeLoader.this.adData.logoView = icon;
                        FacebookNativeLoader.this.adData.networkView = new AdChoicesView(FacebookNativeLoader.this.context, FacebookNativeLoader.this.nativeAd, true);

                        // Create click view to fire click event
                        ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(1, 1);
                        // This layout must be clickable for performClick in clickAd to act as a
                        // click on the ad.
                        FacebookNativeLoader.this.clickView = new LinearLayout(FacebookNativeLoader.this.context);
                        FacebookNativeLoader.this.clickView.setClickable(true);
                        FacebookNativeLoader.this.clickView.setLayoutParams(param);

                        // Register view for interaction
                        ArrayList<View> objs = new ArrayList<>();
                        objs.add(FacebookNativeLoader.this.clickView);
                        // clickView is registered as both the ad container and the only clickable
                        // view, together with the media and icon views, so the ad SDK handles
                        // clicks on it.
                        FacebookNativeLoader.this.nativeAd.registerViewForInteraction(FacebookNativeLoader.this.clickView, media, icon, objs);

                        // The flag is set only after every step above succeeds. An exception
                        // earlier leaves it false and calls neither listener method.
                        FacebookNativeLoader.this.loaded = true;
                        if (FacebookNativeLoader.this.listener != null) {
                            FacebookNativeLoader.this.listener.onAdLoaded();
                        }
                    } catch (final Exception ex) {
                    }
                }

                @Override
                public void onError(final Ad ad, final AdError adError) {
                    try {
                        // The listener hears of the failure before the failed ad is destroyed.
                        if (FacebookNativeLoader.this.listener != null) {
                            FacebookNativeLoader.this.listener.onAdFailed();
                        }
                        if (ad != null) {
                            ad.destroy();
                        }

                        // The log text comes from the AdError that the ad SDK passed in.
                        AdManager.logError(TAG, "onError: " + adError.getErrorMessage());
                    } catch (final Exception ex) {
                    }
                }
            });

            // Returns at once; the result arrives later in onAdLoaded or onError above.
            this.nativeAd.loadAd();
        } catch (final Exception ex) {
            AdManager.logException(TAG, "loadAd", ex);
        }
    }
}
