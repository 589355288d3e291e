/*
 * Stores the whole genre list as one JSON array string under the fixed key "GENRE", in a disk
 * key-value store opened under the same name, giving GenreRepository a copy that outlives the
 * in-memory one.
 */
package com.garvenex.radio.c.genre;

import android.content.Context;

import com.common.log.Logger;
import com.garvenex.radio.model.Category;
import com.garvenex.radio.store.DiskCacheFactory;
import com.garvenex.radio.store.KeyValueStore;

import java.util.ArrayList;

import org.json.JSONArray;

class GenreDiskCache {

    private static final String TAG = GenreDiskCache.class.getSimpleName();

    private static GenreDiskCache instance = null;

    private KeyValueStore store = null;

    private GenreDiskCache(Context context) {
        store = DiskCacheFactory.create("GENRE", context, 1, 10 * 1000);
    }

    public static GenreDiskCache getInstance(Context context) {
        if (instance == null) {
            instance = new GenreDiskCache(context);
        }
        return instance;
    }

    public ArrayList<Category> getGenres() {
        try {
            String json = store.get("GENRE");
            // Null is returned for missing or empty text, an empty array, or text that fails to
            // parse, and GenreRepository treats any of these as a miss.
            if (json != null && json.length() != 0) {
                JSONArray array = new JSONArray(json);
                if (array != null && array.length() != 0) {
                    return Category.fromJsonArray(array);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "getGenres", e);
        }
        return null;
    }

    public void putGenres(ArrayList<Category> genres) {
        try {
            JSONArray array = Category.toJsonArray(genres);
            if (array != null) {
                // 24 * 60 * 60 evaluates to 86400, the value passed as put's third argument; the
                // memory copy gets 30 * 60 = 1800 instead.
                store.put("GENRE", array.toString(), 24 * 60 * 60);
            }
        } catch (Exception e) {
            Logger.error(TAG, "putGenres", e);
        }
    }
}
