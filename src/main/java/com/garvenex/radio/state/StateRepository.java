/*
 * Resolves the state list for a country through three tiers: the in-memory StateCache, the on-disk
 * StateLocalStore, then the API's "getState" method. A hit on a lower tier is copied into the
 * tiers above it, so later calls are served from memory until that entry expires. The Context from
 * the first getInstance call is kept and passed to StateLocalStore.
 */
package com.garvenex.radio.state;

import android.content.Context;
import android.os.Bundle;

import com.common.log.Logger;
import com.garvenex.radio.api.ApiClient;
import com.garvenex.radio.model.Tag;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StateRepository {

    private static final String TAG = StateRepository.class.getSimpleName();

    private Context context = null;
    private static StateRepository instance = null;

    private StateRepository(Context context) {
        this.context = context;
    }

    public static StateRepository getInstance(Context context) {
        if (instance == null) {
            instance = new StateRepository(context);
        }
        return instance;
    }

    /**
     * Returns null for a non-zero code, missing data, an absent or empty "state" array, or a
     * thrown exception.
     */
    private ArrayList<Tag> fetchStatesFromApi(String country) {
        try {
            Bundle params = new Bundle();
            params.putString("method", "getState");
            params.putString("country", country);

            String strResult = ApiClient.getInstance().request("https://api.radio-service.example/radio", params, 1);
            JSONObject jsonResult = new JSONObject(strResult);

            if (jsonResult == null) return null;
            if (jsonResult.optInt("code") != 0) return null;

            JSONObject jsonDataResult = jsonResult.optJSONObject("data");
            if (jsonDataResult == null) return null;

            JSONArray jsonState = jsonDataResult.optJSONArray("state");
            if (jsonState == null || jsonState.length() == 0) return null;

            return Tag.fromJsonArray(jsonState);
        }
        catch (Exception e) {
            Logger.error(TAG, "fetchStatesFromApi", e);
        }
        return null;
    }

    // Looks up the memory cache first, then the disk store, then the API.
    public ArrayList<Tag> getStates(String country) {

        ArrayList<Tag> result = null;
        try {
            result = StateCache.instance.getStates(country);
            // A null or empty list at any tier counts as a miss and moves on to the next tier.
            if (result == null || result.size() == 0) {

                result = StateLocalStore.getInstance(context).getLocalStates(country);
                if (result == null || result.size() == 0) {

                    result = fetchStatesFromApi(country);
                    // A null or empty API result is returned as is and nothing is cached, so the
                    // next call tries the API again.
                    if (result == null || result.size() == 0) return result;

                    // Memory is filled before disk; a failed disk write is only logged inside
                    // StateLocalStore, and the memory entry still holds.
                    StateCache.instance.putStates(country,result);
                    StateLocalStore.getInstance(context).putLocalStates(country, result);
                }
                else {
                    // A disk hit refreshes the memory tier only; the disk entry is not rewritten.
                    StateCache.instance.putStates(country, result);
                }
            }
        }
        catch (Exception e) {
            Logger.error(TAG,"getStates",e);
        }
        // An exception in the chain returns whatever result held at that point, which may be a
        // list already found.
        return result;
    }
}
