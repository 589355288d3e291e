package com.sdk.ads.loader;

/**
 * Callback when ads load successful or failed
 */
public class AdLoaderListener {

    /*########################################################################################################**
    **###########################################  Begin Class Implementation  ###############################**
    **########################################################################################################*/
    /**
     * Raise when success to load ads
     */
    public void onAdLoaded() {
    }

    /**
     * Raise when failed to load ads
     */
    public void onAdFailed() {
    }
}
