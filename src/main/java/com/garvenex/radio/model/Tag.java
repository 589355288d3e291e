/*
 * Maps a tag record with an id, a name and a total to and from org.json objects and arrays. Absent
 * strings parse to "" and total to 0. Array methods convert element by element, keep partial
 * results after a failure and log errors rather than throw.
 */
package com.garvenex.radio.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.common.log.Logger;

public class Tag {

    //properties
    public  String id = null;
    public  String name = null;
    public  int    total = 0;

    //TAG
    private static final String TAG = Tag.class.getSimpleName();

    // ****************************************************************************
    // serialize and deserialize functions
    // ****************************************************************************
    public static Tag fromJson(JSONObject jo) {
        Tag cu = null;

        try {
            String id   = jo.optString("id");
            String name = jo.optString("name");
            // The default of 0 applies when "total" is absent; {"name":"jazz"} becomes id "", name
            // "jazz" and total 0.
            int total  = jo.optInt("total", 0);

            cu = new Tag();
            cu.id   = id;
            cu.name = name;
            cu.total = total;
        } catch (Exception e) {
            Logger.error(TAG, "deserialize", e);
        }

        return cu;
    }

    /**
     * A null array gives null and an empty array gives an empty list. A non-object element stops
     * the loop, and the tags read before it are kept.
     */
    public static ArrayList<Tag> fromJsonArray(JSONArray items) {
        if (items == null)
            return null;

        //deserialize Tag from Json
        ArrayList<Tag> tags = new ArrayList<Tag>();
        try {
            for (int i = 0; i < items.length(); i++) {
                JSONObject jo = items.getJSONObject(i);
                Tag tag = Tag.fromJson(jo);
                if (tag != null)
                    tags.add(tag);
            }
        } catch (Exception e) {
            Logger.error(TAG, "deserialize", e);
        }

        return tags;
    }

    /**
     * A null list gives null; a null element throws, and the array holds the tags converted before
     * it.
     */
    public static JSONArray toJsonArray(ArrayList<Tag> tags) {
        if (tags == null)
            return null;

        JSONArray items = new JSONArray();
        try {
            for (int i = 0; i < tags.size(); i++) {
                JSONObject jo = tags.get(i).toJson();
                if (jo != null)
                    items.put(jo);
            }
        } catch (Exception e) {
            Logger.error(TAG, "serialize", e);
        }

        return items;
    }

    public JSONObject toJson() {
        JSONObject jo = new JSONObject();

        try {
            // put drops keys whose value is null, so an unset id or name is omitted from the
            // object.
            jo.put("id", id);
            jo.put("name", name);
            jo.put("total", total);
        } catch (Exception e) {
            Logger.error(TAG, "serialize", e);
        }

        return jo;
    }
}
