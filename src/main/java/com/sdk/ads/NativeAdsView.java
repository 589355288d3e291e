/*
 * Shows a native ad. The base provider's schedule hands over a Facebook placement through
 * onAdsDataReceived, and this class then builds a FacebookNativeLoader, attaches its own
 * loadCallback and starts the load. On success it keeps the loader's NativeAdViews, resets the
 * retry budget and calls AdsCallback.onAdsLoaded. An empty response, an invalid placement or a
 * failed load all go through reloadAds, and error -2 is reported only when no retry is left. A
 * view given to setAdView forwards its clicks to the current loader's clickAd.
 */
package com.sdk.ads;

import android.content.Context;
import android.view.View;

import com.ads.AdManager;
import com.sdk.ads.base.AdsProvider;
import com.sdk.ads.loader.AdLoader;
import com.sdk.ads.loader.AdLoaderListener;
import com.sdk.ads.loader.facebook.FacebookNativeLoader;
import com.sdk.model.PlacementInfo;

/**
 * Provide ability to display native ads
 */
public class NativeAdsView extends AdsProvider {

    /*########################################################################################################**
    **####################################################  Tags  ############################################**
    **########################################################################################################*/
    private static final String TAG = NativeAdsView.class.getSimpleName();

    /*########################################################################################################**
    **############################################  Internal Data Members  ###################################**
    **########################################################################################################*/
    /**
     * Internal ads loader
     */
    private AdLoader adsLoader = null;

    /**
     * Store the ads data
     */
    private NativeAdViews   adData = null;

    /**
     * Our view perform as ads view
     */
    public View             adView = null;

    /**
     * Internal listener
     */
    private AdLoaderListener loadCallback = null;

    /**
     * Click listener
     */
    private View.OnClickListener    clickListener = null;

    /*########################################################################################################**
    **#########################################  Constructor / Destructor #####################################**
    **########################################################################################################*/
    /**
     * Constructor
     *
     * @param context   Context
     */
    public NativeAdsView(final Context context) {
        super(context);

        // This runs in the constructor body, after the "= null" field initializers, so the
        // listeners it creates are not reset; setAdView and onAdsDataReceived rely on them being
        // set.
        this.setupAdsData();
    }

    /*########################################################################################################**
    **############################################  Instance Methods  ########################################**
    **########################################################################################################*/
    /**
     * Set new ads view when bind data into ads view (title, description, icon...)
     *
     * @param view  Context view
     */
    public void setAdView(final View view) {

        try {
            // A null view clears the stored view and attaches no click listener.
            this.adView = view;
            if (this.adView != null) {
                this.adView.setOnClickListener(this.clickListener);
            }
        } catch (final Exception ex) {
        }
    }

    /*########################################################################################################**
    **#############################################  Base Methods  ############################################**
    **########################################################################################################*/
    @Override
    protected void onAdsDataReceived(PlacementInfo placement) {

        try {
            AdManager.logDebug(TAG, "onAdsFacebook");
            // A missing placement or an empty placementId is treated as a failed request, so no
            // Facebook loader is built.
            if ((placement == null) || (placement.placementId == null) || (placement.placementId.length() == 0)) {
                AdManager.logDebug(TAG, "onAdsFacebook ads is null");

                // Reload ads one more time if failed
                if (!this.reloadAds()) {
                    // This error is reached only when reloadAds returns false. With the retry
                    // count at its start value of 5, the first five failures each start a new
                    // load, and the sixth reports -2.
                    if (this.callback != null) {
                        this.callback.onAdsError(-2, ErrorMessages.getErrorMessage(-2));
                    }
                }
                // Return here so that no loader is created from an invalid placement.
                return;
            }

            // Create new loader
            FacebookNativeLoader loader = new FacebookNativeLoader(super.context, placement);
            // The listener is set before loadAd, so the loader's success or failure reaches
            // loadCallback.
            loader.setListener(this.loadCallback);
            loader.loadAd();

            // Store new ads loader
            this.adsLoader = loader;
        } catch (final Exception ex) {
            AdManager.logException(TAG, "onAdsFacebook", ex);
        }
    }

    @Override
    public boolean isAdsLoaded() {

        try {
            if (this.adsLoader != null) {
                // The status is read from the current loader on each call. Without a loader it is
                // false, and if an exception is thrown the previous value is kept.
                this.loaded = this.adsLoader.isLoaded();
            } else {
                this.loaded = false;
            }
        } catch (final Exception ex) {
            AdManager.logException(TAG, "isAdsLoaded", ex);
        }

        return this.loaded;
    }

    public NativeAdViews    getAdData() {
        // This stays null until a loader reports success; after that it holds the data from the
        // most recent successful load.
        return this.adData;
    }

    @Override
    protected void onAdsEmpty() {

        try {
            AdManager.logDebug(TAG, "onAdsEmpty");

            // Reload ads one more time if failed
            if (!this.reloadAds()) {
                // The empty response uses the same retry budget as the other failure paths,
                // because all of them call reloadAds on the shared counter.
                if (this.callback != null) {
                    this.callback.onAdsError(-2, ErrorMessages.getErrorMessage(-2));
                }
            }
        } catch (final Exception ex) {
            AdManager.logException(TAG, "onAdsEmpty", ex);
        }
    }

    @Override
    protected void setupAdsData() {

        try {

            // Connects the loader's two outcomes to the retry logic and to the public AdsCallback.
            this.loadCallback = new AdLoaderListener() {

                @Override
                public void onAdFailed() {
                    super.onAdFailed();

                    try {
                        AdManager.logDebug(TAG, "onFailed");

                        // Reload ads one more time if failed
                        if (!NativeAdsView.this.reloadAds()) {
                            if (NativeAdsView.this.callback != null) {
                                NativeAdsView.this.callback.onAdsError(-2, ErrorMessages.getErrorMessage(-2));
                            }
                        }
                    } catch (final Exception ex) {
                        AdManager.logException(TAG, "onFailed", ex);
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();

                    try {
                        AdManager.logDebug(TAG, "onLoaded");

                        // A success restores the full budget of 5, so the next run of failures
                        // gets all of its retries again.
                        NativeAdsView.this.resetRetryCount();
                        // The views and texts are taken from the loader that has just loaded.
                        NativeAdsView.this.adData = NativeAdsView.this.adsLoader.getAdData();

                        if (NativeAdsView.this.adsLoader == null) {
                            if (NativeAdsView.this.callback != null) {
                                NativeAdsView.this.callback.onAdsError(-2, ErrorMessages.getErrorMessage(-2));
                            }
                        } else {
                            // loaded is set before the callback runs, so isAdsLoaded is true
                            // inside onAdsLoaded.
                            NativeAdsView.this.loaded = true;
                            if (NativeAdsView.this.callback != null) {
                                NativeAdsView.this.callback.onAdsLoaded();
                            }
                        }
                    } catch (final Exception ex) {
                        AdManager.logException(TAG, "onLoaded", ex);
                    }
                }
            };

            // Forward clicks on the ad view to the loader
            this.clickListener = new View.OnClickListener() {

                @Override
                public void onClick(final View view) {

                    try {
                        // The click is passed on to the loader, which clicks the view it
                        // registered with the ad network. Nothing happens until a load has
                        // succeeded.
                        NativeAdsView.this.adsLoader.clickAd();
                    } catch (final Exception ex) {
                    }
                }
            };
        } catch (final Exception ex) {
            AdManager.logException(TAG, "setupAdsData", ex);
        }
    }

    @Override
    protected String getAdType() {
        // The base provider passes this type to NativeAdsLoader when it loads or schedules a
        // request.
        return "native";
    }
}
