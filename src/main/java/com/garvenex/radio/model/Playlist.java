/*
 * Maps a playlist, with its identity, owner details, version counters, limit and a nested list of
 * channels, to and from a JSON object. The channels sit under the "channel" key and are converted
 * with Channel's array methods, so a missing array stays null instead of becoming empty. Errors
 * are logged and give null on parsing or a partial object on writing.
 */
package com.garvenex.radio.model;

import java.util.ArrayList;

import org.json.JSONObject;

import com.common.log.Logger;

public class Playlist {

    //properties
    public  String id = null;
    public  String name = null;
    public  String avatar = null;
    public  String social = null;
    public  long version = 0;
    public  long modified = 0;
    public  int  limit = 0;
    public  ArrayList<Channel> channels = null;

    //TAG
    private static final String TAG = Playlist.class.getSimpleName();

    // ****************************************************************************
    // serialize and deserialize functions
    // ****************************************************************************
    public static Playlist fromJson(JSONObject jo) {
        Playlist pl = null;

        try {
            // Unlike the other fields, id uses an explicit null default, so a playlist without
            // "id" keeps a null id rather than "".
            String id = jo.optString("id", null);
            String name = jo.optString("name");
            String avatar = jo.optString("avatar");
            String social = jo.optString("social");
            long version = jo.optLong("version", 0);
            long modified = jo.optLong("modified", 0);
            int  limit = jo.optInt("limit", 0);
            // A missing "channel" key passes null to fromJsonArray and leaves channels null;
            // callers must check for null as well as for emptiness.
            ArrayList<Channel> channels = Channel.fromJsonArray(jo.optJSONArray("channel"));

            pl = new Playlist();
            pl.id = id;
            pl.name = name;
            pl.avatar = avatar;
            pl.social = social;
            pl.version = version;
            pl.modified = modified;
            pl.limit = limit;
            pl.channels = channels;
        } catch (Exception e) {
            Logger.error(TAG, "deserialize", e);
        }

        return pl;
    }

    public JSONObject toJson() {
        JSONObject jo = new JSONObject();

        try {
            // A null id, or null channels, is removed by put, so both keys are missing from the
            // JSON; reparsing gives id null and channels null again.
            jo.put("id", id);
            jo.put("name", name);
            jo.put("avatar", avatar);
            jo.put("social", social);
            jo.put("version", version);
            jo.put("modified", modified);
            jo.put("limit", limit);
            jo.put("channel", Channel.toJsonArray(channels));
        } catch (Exception e) {
            Logger.error(TAG, "serialize", e);
        }

        return jo;
    }
}
