/*
 * Represents a radio channel, with its stream details, counters and location and category labels,
 * and converts it to and from org.json objects and arrays. Deserialization fills every string with
 * "" and every number with 0 when a key is absent, so a parsed channel never has null fields. The
 * build methods turn those fields into display strings and skip empty parts. Errors are logged
 * rather than thrown.
 */
package com.garvenex.radio.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.common.log.Logger;

public class Channel {

    //properties
    public  String id = null;
    public  String name = null;
    public  String cover = null;
    public  String stream = null;
    public  String format = null;
    public  int    bitrate = 0;
    public  int    liked = 0;
    public  int    shared = 0;
    public  String city = null;
    public  String state = null;
    public  String country = null;
    public  String lang = null;
    public  String category = null;
    public  String channel = null;
    public  String zone = null;

    //TAG
    private static final String TAG = Channel.class.getSimpleName();

    // ****************************************************************************
    // serialize and deserialize functions
    // ****************************************************************************
    public static Channel fromJson(JSONObject jo) {
        // A null jo throws inside the try and results in null; missing keys never cause a failure.
        Channel cu = null;

        try {
            String id = jo.optString("id");
            String name = jo.optString("name");
            String cover = jo.optString("cover");
            String stream = jo.optString("stream");
            String format = jo.optString("format");
            // The counters use optInt with no default, so an absent or non-numeric value reads as
            // 0.
            int    bitrate = jo.optInt("bitrate");
            int    liked = jo.optInt("liked");
            int    shared = jo.optInt("shared");
            String city = jo.optString("city");
            String state = jo.optString("state");
            String country = jo.optString("country");
            String lang = jo.optString("lang");
            String category = jo.optString("category");
            String channel = jo.optString("channel");
            String zone = jo.optString("zone");

            cu = new Channel();
            cu.id = id;
            cu.name = name;
            cu.cover = cover;
            cu.stream = stream;
            cu.format = format;
            cu.bitrate = bitrate;
            cu.liked = liked;
            cu.shared = shared;
            cu.city = city;
            cu.state = state;
            cu.country = country;
            cu.lang = lang;
            cu.category = category;
            cu.channel = channel;
            cu.zone = zone;
        } catch (Exception e) {
            Logger.error(TAG, "deserialize", e);
        }

        return cu;
    }

    /**
     * A null array gives null and an empty array gives an empty list; a non-object element stops
     * the loop and keeps the channels parsed so far.
     */
    public static ArrayList<Channel> fromJsonArray(JSONArray items) {
        if (items == null)
            return null;

        //deserialize Channel from Json
        ArrayList<Channel> channels = new ArrayList<Channel>();
        try {
            for (int i = 0; i < items.length(); i++) {
                JSONObject jo = items.getJSONObject(i);
                Channel ch = Channel.fromJson(jo);
                if (ch != null)
                    channels.add(ch);
            }
        } catch (Exception e) {
            Logger.error(TAG, "deserialize", e);
        }

        return channels;
    }

    /**
     * A null list gives null; a null element throws, and the array is returned with the channels
     * converted up to that point.
     */
    public static JSONArray toJsonArray(ArrayList<Channel> channels) {
        if (channels == null)
            return null;

        JSONArray items = new JSONArray();
        try {
            for (int i = 0; i < channels.size(); i++) {
                JSONObject jo = channels.get(i).toJson();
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
            // String fields that are null, which happens only on channels built in code rather
            // than parsed, are removed by put and do not appear in the output.
            jo.put("id", id);
            jo.put("name", name);
            jo.put("cover", cover);
            jo.put("stream", stream);
            jo.put("format", format);
            jo.put("bitrate", bitrate);
            jo.put("liked", liked);
            jo.put("shared", shared);
            jo.put("city", city);
            jo.put("state", state);
            jo.put("country", country);
            jo.put("lang", lang);
            jo.put("category", category);
            jo.put("channel", channel);
            jo.put("zone", zone);
        } catch (Exception e) {
            Logger.error(TAG, "serialize", e);
        }

        return jo;
    }

    // ****************************************************************************
    // helper routines
    // ****************************************************************************
    public String buildSubtitle() {
        try {
            StringBuilder sb = new StringBuilder();
            String[] items = {
                    this.zone,
                    this.category
            };

            for (String item : items) {
                if (item != null && item.length() != 0) {
                    // The separator is added only once something is already written, so no leading
                    // or doubled comma appears when the first part is empty.
                    if (sb.length() != 0)
                        sb.append(", ");
                    sb.append(item);
                }
            }

            return sb.toString();
        } catch (Exception e) {
            Logger.error(TAG, "buildSubtitle", e);
        }

        return null;
    }

    /**
     * Joins lang, city and state in that order with ", " and skips blanks. For example, "English",
     * "" and "Ohio" gives "English, Ohio". All blank gives "" rather than null.
     */
    public String buildLocation() {
        try {
            StringBuilder sb = new StringBuilder();

            String[] items = {
                    this.lang,
                    this.city,
                    this.state
            };

            for (String item : items) {
                if (item != null && item.length() != 0) {
                    if (sb.length() != 0)
                        sb.append(", ");
                    sb.append(item);
                }
            }

            return sb.toString();
        } catch (Exception e) {
            Logger.error(TAG, "buildLocation", e);
        }

        return null;
    }

    /**
     * Formats the bitrate with a kbps suffix, so 128 gives "128kbps". A bitrate of 0, which is
     * also what a missing JSON field parses to, gives null, and callers must handle that.
     */
    public String buildBitrate() {
        try {
            if (this.bitrate != 0)
                return String.valueOf(this.bitrate) + "kbps";
        } catch (Exception e) {
            Logger.error(TAG, "buildBitrate", e);
        }

        return null;
    }
}
