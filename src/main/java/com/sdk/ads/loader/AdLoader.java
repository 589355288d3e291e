package com.sdk.ads.loader;

import android.content.Context;

import com.sdk.ads.NativeAdViews;

/**
 * Base class for partner ads loader
 */
public abstract class AdLoader {

    /*########################################################################################################**
    **############################################  Internal Data Members  ###################################**
    **########################################################################################################*/
    /**
     * Application context
     */
    protected Context           context = null;

    /**
     * Status of ads, load successful or not
     */
    protected boolean           loaded = false;

    /**
     * Ads
     */
    protected NativeAdViews          adData = null;

    /**
     * Callback function
     */
    protected AdLoaderListener listener = null;

    /*########################################################################################################**
    **#############################################  Instance Methods  ########################################**
    **########################################################################################################*/
    /**
     * Set new callback function for this class
     *
     * @param listener  New callback function
     */
    public void setListener(final AdLoaderListener listener) {
        // The listener should be set before loading so load results are delivered.
        this.listener = listener;
    }

    /**
     * Return whether ads is loaded or not
     *
     * @return Status of ads
     */
    public boolean isLoaded() {
        // The flag turns true only after a successful load and is never reset here.
        return this.loaded;
    }

    /**
     * Return ads information
     *
     * @return Ads information
     */
    public NativeAdViews getAdData() {
        // Null until the first successful load.
        return this.adData;
    }

    /*########################################################################################################**
    **#############################################  Abstract Methods  ########################################**
    **########################################################################################################*/
    public abstract void clickAd();
}
