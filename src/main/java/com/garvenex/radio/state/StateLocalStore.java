/*
 * Stores state Tag lists per id on disk as JSON array strings in a key-value store named "STATE",
 * with each entry written with a lifetime of 24*60*60. Reads parse the string back into Tags, and
 * writes serialise the whole list.
 */
package com.garvenex.radio.state;

import android.content.Context;

import com.common.log.Logger;
import com.garvenex.radio.model.Tag;
import com.garvenex.radio.store.DiskCacheFactory;
import com.garvenex.radio.store.KeyValueStore;

import java.util.ArrayList;

import org.json.JSONArray;

class StateLocalStore {

    private static final String TAG = StateLocalStore.class.getSimpleName();

    /**
     * Built from the Context of the first getInstance call; later Contexts are ignored.
     */
    private static StateLocalStore instance = null;
    private KeyValueStore cache = null;

    private StateLocalStore(Context context) {
        this.cache = DiskCacheFactory.create("STATE",context,1, 10000);
    }

    public static StateLocalStore getInstance(Context context) {
        if (instance == null) {
            instance = new StateLocalStore(context);
        }
        return instance;
    }

    public ArrayList<Tag> getLocalStates(String id) {
        try {
            String statesStr = this.cache.get(id);
            // Missing, empty, "[]" and unparsable strings all give null, which StateRepository
            // treats as a miss.
            if (statesStr != null && statesStr.length() != 0) {

                JSONArray statesResultJson = new JSONArray(statesStr);
                if (statesResultJson != null && statesResultJson.length() != 0) {
                    return Tag.fromJsonArray(statesResultJson);
                }
            }
        }
        catch (Exception e) {
            Logger.error(TAG,"getLocalStates",e);
        }
        return null;
    }

    public void putLocalStates(String id, ArrayList<Tag> states) {

        try {
            JSONArray statesJson = Tag.toJsonArray(states);
            // If Tag.toJsonArray returns null nothing is written, and any previous entry for the
            // id stays.
            if (statesJson != null) {
                this.cache.put(id, statesJson.toString(), 24*60*60);
            }
        }
        catch (Exception e) {
            Logger.error(TAG,"putLocalStates",e);
        }
    }
}
