/*
 * Maps a country record, with id, code, name, cover image, total and a state flag, to and from
 * org.json objects and arrays. CountryRepository and CountryLocalStore use it to decode API
 * replies and to write and reread the disk cache. Absent strings parse to "", total to 0 and state
 * to false. Errors are logged, not thrown.
 */
package com.garvenex.radio.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.common.log.Logger;

public class Country {

    //properties
    public  String id = null;
    public  String code = null;
    public  String name = null;
    public  String cover = null;
    public  int    total = 0;
    public  boolean state = false;

    //TAG
    private static final String TAG = Country.class.getSimpleName();

    // ****************************************************************************
    // serialize and deserialize functions
    // ****************************************************************************
    public static Country fromJson(JSONObject jo) {
        Country cu = null;

        try {
            String id = jo.optString("id");
            String code = jo.optString("code");
            String name = jo.optString("name");
            String cover = jo.optString("cover");
            // The explicit default of 0 covers a missing "total"; {"code":"FR"} becomes code "FR"
            // with total 0 and state false.
            int    total = jo.optInt("total", 0);
            // optBoolean without a default returns false for an absent key or a value it cannot
            // read as a boolean.
            boolean state   = jo.optBoolean("state");

            cu = new Country();
            cu.id = id;
            cu.code = code;
            cu.name = name;
            cu.cover = cover;
            cu.total = total;
            cu.state = state;
        } catch (Exception e) {
            Logger.error(TAG, "deserialize", e);
        }

        return cu;
    }

    /**
     * A null array gives null and an empty one gives an empty list. Elements that are not objects
     * stop the loop, and the countries parsed so far are kept.
     */
    public static ArrayList<Country> fromJsonArray(JSONArray items) {
        if (items == null)
            return null;

        //deserialize Country from Json
        ArrayList<Country> countries = new ArrayList<Country>();
        try {
            for (int i = 0; i < items.length(); i++) {
                JSONObject jo = items.getJSONObject(i);
                Country country = Country.fromJson(jo);
                if (country != null)
                    countries.add(country);
            }
        } catch (Exception e) {
            Logger.error(TAG, "deserialize", e);
        }

        return countries;
    }

    /**
     * A null list gives null, which CountryLocalStore uses to skip writing. A null element throws
     * and leaves a partial array.
     */
    public static JSONArray toJsonArray(ArrayList<Country> countries) {
        if (countries == null)
            return null;

        JSONArray items = new JSONArray();
        try {
            for (int i = 0; i < countries.size(); i++) {
                JSONObject jo = countries.get(i).toJson();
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
            // Null string fields are removed by put rather than stored. After a round trip through
            // the disk store they therefore come back as "".
            jo.put("id", id);
            jo.put("code", code);
            jo.put("name", name);
            jo.put("cover", cover);
            jo.put("total", total);
            jo.put("state", state);
        } catch (Exception e) {
            Logger.error(TAG, "serialize", e);
        }

        return jo;
    }
}
