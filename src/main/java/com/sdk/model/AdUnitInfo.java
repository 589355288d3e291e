/*
 * Parses one ad unit description (format, app_id and unit_id) from a server JSON object into
 * public fields. This is the type that the base provider's schedule listener passes to
 * onAdsInfoReceived. Parsing is all-or-nothing: the method returns an object only when all three
 * values are non-empty, and returns null otherwise.
 */
package com.sdk.model;

import org.json.JSONObject;

import com.ads.AdManager;

/**
 * Ad data return from server
 */
public class AdUnitInfo {

    /*########################################################################################################**
    **########################################################################################################**
    **####################################################  Tags  ############################################**
    **########################################################################################################**
    **########################################################################################################*/
    /**
     * Log tag
     */
    private static final String TAG = AdUnitInfo.class.getSimpleName();

    /*########################################################################################################**
    **########################################################################################################**
    **############################################  Internal Data Members  ###################################**
    **########################################################################################################**
    **########################################################################################################*/
    /**
     * Ads format
     */
    public String format = null;

    /**
     * Google application id
     */
    public String appId = null;

    /**
     * Google unit ad id
     */
    public String unitId = null;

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
    public static AdUnitInfo deserialize(final JSONObject obj) {

        // null is the result for any rejected or failing input.
        AdUnitInfo info = null;

        try {
            // optString returns an empty string for a missing key and turns non-string values into
            // text, so an absent key is caught by the length checks below.
            String format = obj.optString("format");
            String appId = obj.optString("app_id");
            String unitId = obj.optString("unit_id");

            // Check data
            if ((format == null) || (format.length() == 0) || (appId == null) || (appId.length() == 0) || (unitId == null) || (unitId.length() == 0)) {
                // For example, {"format":"native","app_id":"x"} has no unit_id, so unitId is empty
                // and the method returns null.
                return info;
            }

            // The object is created only after all three values pass, so a returned instance never
            // has an empty field.
            info = new AdUnitInfo();
            info.format = format;
            info.appId = appId;
            info.unitId = unitId;
        } catch (final Exception ex) {
            // Logged with this class's simple name as the tag; the result is null.
            AdManager.logException(TAG, "deserialize", ex);
        }

        // A null JSONObject throws inside the try block and also ends here with null.
        return info;
    }
}
