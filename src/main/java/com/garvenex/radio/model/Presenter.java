/*
 * Maps a presenter's id, name, avatar and social fields to and from a flat JSON object. Absent
 * keys parse to "", a null input is logged and gives null, and null fields are left out when
 * serializing.
 */
package com.garvenex.radio.model;

import org.json.JSONObject;

import com.common.log.Logger;

public class Presenter {

    //properties
    public  String id = null;
    public  String name = null;
    public  String avatar = null;
    public  String social = null;

    //TAG
    private static final String TAG = Presenter.class.getSimpleName();

    // ****************************************************************************
    // serialize and deserialize functions
    // ****************************************************************************
    public static Presenter fromJson(JSONObject jo) {
        Presenter pr = null;

        try {
            // optString without a default yields "" for a missing key, so a parsed presenter has
            // non-null strings.
            String id   = jo.optString("id");
            String name = jo.optString("name");
            String avatar   = jo.optString("avatar");
            String social   = jo.optString("social");

            pr = new Presenter();
            pr.id   = id;
            pr.name = name;
            pr.avatar = avatar;
            pr.social = social;
        } catch (Exception e) {
            Logger.error(TAG, "deserialize", e);
        }

        return pr;
    }

    public JSONObject toJson() {
        JSONObject jo = new JSONObject();

        try {
            // put removes keys whose value is null, so only fields that are set appear in the
            // output.
            jo.put("id", id);
            jo.put("name", name);
            jo.put("avatar", avatar);
            jo.put("social", social);
        } catch (Exception e) {
            Logger.error(TAG, "serialize", e);
        }

        return jo;
    }
}
