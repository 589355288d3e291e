/*
 * Maps a category record with an id, a name and a total to and from org.json objects and arrays.
 * Missing string fields come back as "" and a missing total comes back as 0. Errors are logged
 * rather than thrown. Array conversion applies the single-object methods element by element and
 * keeps whatever succeeded before a failure.
 */
package com.garvenex.radio.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.common.log.Logger;

public class Category {

    //properties
    public  String id = null;
    public  String name = null;
    public  int    total = 0;

    //TAG
    private static final String TAG = Category.class.getSimpleName();

    // ****************************************************************************
    // serialize and deserialize functions
    // ****************************************************************************
    public static Category fromJson(JSONObject jo) {
        // A null jo throws inside the try, so the method logs it and returns null instead of
        // propagating.
        Category cu = null;

        try {
            String id   = jo.optString("id");
            String name = jo.optString("name");
            // The explicit default makes an absent "total" read as 0; an element such as
            // {"id":"5"} becomes id "5", name "" and total 0.
            int total  = jo.optInt("total", 0);

            cu = new Category();
            cu.id   = id;
            cu.name = name;
            cu.total = total;
        } catch (Exception e) {
            Logger.error(TAG, "deserialize", e);
        }

        return cu;
    }

    /**
     * A null array gives null, while an empty array gives an empty list.
     */
    public static ArrayList<Category> fromJsonArray(JSONArray items) {
        if (items == null)
            return null;

        //deserialize Category from Json
        ArrayList<Category> categories = new ArrayList<Category>();
        try {
            for (int i = 0; i < items.length(); i++) {
                // getJSONObject throws on a non-object element, which ends the loop; the list then
                // holds only the elements parsed before it.
                JSONObject jo = items.getJSONObject(i);
                Category category = Category.fromJson(jo);
                if (category != null)
                    categories.add(category);
            }
        } catch (Exception e) {
            Logger.error(TAG, "deserialize", e);
        }

        return categories;
    }

    /**
     * A null list gives null. A null element throws inside the loop, and the array is returned
     * holding the elements converted before it.
     */
    public static JSONArray toJsonArray(ArrayList<Category> categories) {
        if (categories == null)
            return null;

        JSONArray items = new JSONArray();
        try {
            for (int i = 0; i < categories.size(); i++) {
                JSONObject jo = categories.get(i).toJson();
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
            // With org.json, putting a null value removes the key, so a null id or name is left
            // out of the output instead of written as JSON null.
            jo.put("id", id);
            jo.put("name", name);
            jo.put("total", total);
        } catch (Exception e) {
            Logger.error(TAG, "serialize", e);
        }

        return jo;
    }
}
