/*
 * Parses a Facebook placement (placement_id and format) from a server JSON object. The method
 * returns null unless both values are non-empty. NativeAdsView takes the result and builds a
 * FacebookNativeLoader from its placementId.
 */
package com.sdk.model;

import org.json.JSONObject;

import com.ads.AdManager;

/**
 * Both fields are public and are set only by deserialize.
 */
public class PlacementInfo {

    /*########################################################################################################**
    **########################################################################################################**
    **####################################################  Tags  ############################################**
    **########################################################################################################**
    **########################################################################################################*/
    /**
     * Log tag
     */
    private static final String TAG = PlacementInfo.class.getSimpleName();

    /*########################################################################################################**
    **########################################################################################################**
    **############################################  Internal Data Members  ###################################**
    **########################################################################################################**
    **########################################################################################################*/
    /**
     * Facebook placement id
     */
    public String placementId = null;

    /**
     * Ads format
     */
    public String format = null;

    /*########################################################################################################**
    **########################################################################################################**
    **############################################  Static Methods  ##########################################**
    **########################################################################################################**
    **########################################################################################################*/
    /**
     * Read from server response to fill data
     *
     * @param obj   Server data
     * @return Ads unit
     */
    public static PlacementInfo deserialize(final JSONObject obj) {

        // null is returned when either value is missing or empty, or when parsing throws.
        PlacementInfo info = null;

        try {
            // A missing key gives an empty string from optString, not null, so the length checks
            // decide.
            String placementId = obj.optString("placement_id");
            String format = obj.optString("format");

            // Check data
            if ((placementId == null) || (placementId.length() == 0) || (format == null) || (format.length() == 0)) {
                // For example, {"placement_id":"p"} with no format returns null here.
                return info;
            }

            // An instance exists only when both strings are non-empty.
            info = new PlacementInfo();
            info.placementId = placementId;
            info.format = format;
        } catch (final Exception ex) {
            // A null JSONObject throws here and ends with a null result.
            AdManager.logException(TAG, "deserialize", ex);
        }

        return info;
    }
}
