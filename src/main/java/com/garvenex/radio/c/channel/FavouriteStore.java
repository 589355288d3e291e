/*
 * Persists favourite channels in a disk key-value store opened under the name "FAVOURITE", one
 * entry per channel, with channel.id as key and the channel's JSON text as value. Writes serialise
 * with Channel.toJson and reads rebuild with Channel.fromJson, and every method logs and swallows
 * its errors, so bad or missing data shows up as null rather than an exception.
 */
package com.garvenex.radio.c.channel;

import android.content.Context;

import com.common.log.Logger;
import com.garvenex.radio.model.Channel;
import com.garvenex.radio.store.DiskCacheFactory;
import com.garvenex.radio.store.KeyValueStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class FavouriteStore {

    private static final String TAG = FavouriteStore.class.getSimpleName();

    private static FavouriteStore instance = null;

    private KeyValueStore store = null;

    private FavouriteStore(Context context) {
        store = DiskCacheFactory.create("FAVOURITE", context, 1, 100 * 1000);
    }

    public static FavouriteStore getInstance(Context context) {
        if (instance == null) {
            instance = new FavouriteStore(context);
        }
        return instance;
    }

    /**
     * Returns null when store.get gives null or empty text, when the parsed object has no fields,
     * or when parsing throws.
     */
    public Channel getChannel(String key) {
        try {
            String json = store.get(key);
            if (json != null && json.length() != 0) {
                JSONObject object = new JSONObject(json);
                if (object != null && object.length() != 0) {
                    return Channel.fromJson(object);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "getChannel", e);
        }
        return null;
    }

    public void clear() {
        try {
            store.clear();
        } catch (Exception e) {
            Logger.error(TAG, "", e);
        }
    }

    public void putChannel(Channel channel) {
        try {
            JSONObject object = channel.toJson();
            if (object != null) {
                // The id is the key, the same one getChannel and removeChannel use; when toJson
                // returns null nothing is written.
                store.put(channel.id, object.toString());
            }
        } catch (Exception e) {
            Logger.error(TAG, "putChannel", e);
        }
    }

    public ArrayList<Channel> getAllChannels() {
        // Stays null unless the store returns at least one entry, so an empty store gives null
        // while a store whose entries are all unreadable gives an empty list.
        ArrayList<Channel> channels = null;
        try {
            Map<String, String> all = store.getAll();
            if (all != null && !all.isEmpty()) {
                channels = new ArrayList<>();
                Iterator<Map.Entry<String, String>> iterator = all.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> next = iterator.next();
                    if (next != null) {
                        // A broken entry is skipped, the rest are still read
                        try {
                            if (next != null && next.getValue() != null) {
                                JSONObject object = new JSONObject(next.getValue());
                                if (object != null && object.length() != 0) {
                                    // Example: three entries where the second holds text that is
                                    // not JSON give a two-item list in the map's iteration order,
                                    // plus one logged error.
                                    Channel channel = Channel.fromJson(object);
                                    if (channel != null) {
                                        channels.add(channel);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Logger.error(TAG, "getAllChannels", e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // An exception outside the per-entry try, such as from getAll or the iterator, still
            // reaches the return below, so any channels gathered before it are returned.
            Logger.error(TAG, "getAllChannels", e);
        }
        return channels;
    }

    public void removeChannel(Channel channel) {
        try {
            store.remove(channel.id);
        } catch (Exception e) {
            Logger.error(TAG, "removeChannel", e);
        }
    }
}
