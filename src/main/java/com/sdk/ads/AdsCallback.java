package com.sdk.ads;

/**
 * Callback when request ads
 */
public class AdsCallback {

    /*########################################################################################################**
    **############################################  Instance Methods  ########################################**
    **########################################################################################################*/
    /**
     * Callback when loaded ads
     */
    public void onAdsLoaded() {
    }

    /**
     * Callback when there's error
     *
     * @param code  Error code
     * @param message   Error message
     */
    public void onAdsError(final int code, final String message) {
    }
}
