/*
 * Carries update information, a version string, a force flag and a url, and converts it to and
 * from a flat JSON object. ConfigRepository builds it from the API reply, and ConfigCache stores
 * and rereads it. Missing strings parse to "" and a missing force flag to false.
 */
package com.garvenex.radio.model;

import org.json.JSONObject;

import com.common.log.Logger;

public class UpdateInfo {

    //properties
    public String version;
    public boolean force;
    public String url;

    //TAG
    private static final String TAG = UpdateInfo.class.getSimpleName();

    // ****************************************************************************
    // serialize and deserialize functions
    // ****************************************************************************
    public static UpdateInfo fromJson(JSONObject jo) {
        UpdateInfo ui = null;

        try {
            String version = jo.optString("version");
            // An absent or unreadable "force" value yields false, so an update is never forced by
            // default.
            boolean force = jo.optBoolean("force");
            String url = jo.optString("url");

            ui = new UpdateInfo();
            ui.version = version;
            ui.force = force;
            ui.url = url;
        } catch (Exception e) {
            Logger.error(TAG, "deserializeFromApi", e);
        }

        return ui;
    }

    public JSONObject toJson() {
        JSONObject jo = new JSONObject();

        try {
            // A null version or url is removed by put and later reparses as "".
            jo.put("version", version);
            jo.put("force", force);
            jo.put("url", url);
        } catch (Exception e) {
            Logger.error(TAG, "serialize", e);
        }

        return jo;
    }
}
