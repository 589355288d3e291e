/*
 * Persists channel lists as JSON strings in a key-value store, one entry per listing type, its
 * arguments and page. Each put method serializes the list with Channel.toJsonArray and writes it
 * with 86400 as the third argument; each get method rebuilds the same key, parses the stored
 * string and converts it back with Channel.fromJsonArray. Keys follow one format so reads and
 * writes with the same arguments meet: a prefix for the listing type, then the arguments and page
 * joined by underscores. ChannelRepository uses this class as the second tier behind
 * ChannelMemoryCache.
 */
package com.garvenex.radio.channelcache;

import android.content.Context;

import com.common.log.Logger;
import com.garvenex.radio.model.Channel;
import com.garvenex.radio.store.DiskCacheFactory;
import com.garvenex.radio.store.KeyValueStore;

import java.util.ArrayList;

import org.json.JSONArray;

class ChannelDiskCache {
    private final static String TAG = ChannelDiskCache.class.getSimpleName();
    private static ChannelDiskCache instance = null;

    private KeyValueStore diskCache = null;

    private ChannelDiskCache(Context context) {
        diskCache = DiskCacheFactory.create("CHANNEL", context, 1, 10000);
    }

    public static ChannelDiskCache getInstance(Context context) {
        if (instance == null) {
            instance = new ChannelDiskCache(context);
        }

        return instance;
    }

    public ArrayList<Channel> getTop(int page) {
        try {
            // For page 3 the key is "CHANNEL_TOP_3"; putTop builds the identical string, which is
            // how a read finds what was written.
            String key = "CHANNEL_TOP_" + String.valueOf(page);
            String data = diskCache.get(key);

            // A missing entry and an empty string both come back as null, which callers treat as a
            // cache miss.
            if (data == null || data.length() == 0) {
                return null;
            }

            // Stored text that is not a JSON array makes the constructor throw, and the catch
            // returns null as for a miss; an empty array is also reported as null, so an empty
            // list is never returned.
            JSONArray jsonArray = new JSONArray(data);
            if (jsonArray == null || jsonArray.length() == 0) {
                return null;
            }

            return Channel.fromJsonArray(jsonArray);
        } catch (Exception e) {
            Logger.error(TAG, "getTop", e);
        }

        return null;
    }

    public ArrayList<Channel> getGenre(String genre, int page) {
        try {
            // With genre "jazz" and page 2 the key is "CHANNEL_GENRE_jazz_2".
            String key = "CHANNEL_GENRE_" + genre + "_" + String.valueOf(page);
            String data = diskCache.get(key);

            if (data == null || data.length() == 0) {
                return null;
            }

            JSONArray jsonArray = new JSONArray(data);
            if (jsonArray == null || jsonArray.length() == 0) {
                return null;
            }

            return Channel.fromJsonArray(jsonArray);
        } catch (Exception e) {
            Logger.error(TAG, "getGenre", e);
        }

        return null;
    }

    public ArrayList<Channel> getState(String country, String state, int page) {
        try {
            // Country comes before state, so country "US", state "TX" and page 1 give
            // "CHANNEL_STATE_US_TX_1".
            String key = "CHANNEL_STATE_" + country + "_" + state + "_" + String.valueOf(page);
            String data = diskCache.get(key);

            if (data == null || data.length() == 0) {
                return null;
            }

            JSONArray jsonArray = new JSONArray(data);
            if (jsonArray == null || jsonArray.length() == 0) {
                return null;
            }

            return Channel.fromJsonArray(jsonArray);
        } catch (Exception e) {
            Logger.error(TAG, "getState", e);
        }

        return null;
    }

    public void putTop(int page, ArrayList<Channel> channels) {
        try {
            JSONArray jsonArray = Channel.toJsonArray(channels);
            String key = "CHANNEL_TOP_" + String.valueOf(page);

            // When conversion yields null nothing is written, and any earlier entry for this key
            // stays in place.
            if (jsonArray != null) {
                diskCache.put(key, jsonArray.toString(), 86400);
            }
        } catch (Exception e) {
            Logger.error(TAG, "putTop", e);
        }
    }

    public void putGenre(String genre, int page, ArrayList<Channel> channels) {
        try {
            JSONArray jsonArray = Channel.toJsonArray(channels);
            String key = "CHANNEL_GENRE_" + genre + "_" + String.valueOf(page);

            if (jsonArray != null) {
                diskCache.put(key, jsonArray.toString(), 86400);
            }
        } catch (Exception e) {
            Logger.error(TAG, "putGenre", e);
        }
    }

    public void putState(String country, String state, int page, ArrayList<Channel> channels) {
        try {
            JSONArray jsonArray = Channel.toJsonArray(channels);
            String key = "CHANNEL_STATE_" + country + "_" + state + "_" + String.valueOf(page);

            if (jsonArray != null) {
                diskCache.put(key, jsonArray.toString(), 86400);
            }
        } catch (Exception e) {
            Logger.error(TAG, "putState", e);
        }
    }

    /**
     * Works like getGenre with the country prefix; country "US" and page 1 read
     * "CHANNEL_COUNTRY_US_1".
     */
    public ArrayList<Channel> getCountry(String country, int page) {
        try {
            String key = "CHANNEL_COUNTRY_" + country + "_" + String.valueOf(page);
            String data = diskCache.get(key);

            if (data == null || data.length() == 0) {
                return null;
            }

            JSONArray jsonArray = new JSONArray(data);
            if (jsonArray == null || jsonArray.length() == 0) {
                return null;
            }

            return Channel.fromJsonArray(jsonArray);
        } catch (Exception e) {
            Logger.error(TAG, "getCountry", e);
        }

        return null;
    }

    public void putCountry(String country, int page, ArrayList<Channel> channels) {
        try {
            JSONArray jsonArray = Channel.toJsonArray(channels);
            String key = "CHANNEL_COUNTRY_" + country + "_" + String.valueOf(page);

            // Same null rule as putTop; a non-null array replaces the entry for this country and
            // page.
            if (jsonArray != null) {
                diskCache.put(key, jsonArray.toString(), 86400);
            }
        } catch (Exception e) {
            Logger.error(TAG, "putCountry", e);
        }
    }
}
