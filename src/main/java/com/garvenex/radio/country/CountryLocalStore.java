/*
 * Persists the country list on disk as one JSON array string under a fixed key in a KeyValueStore
 * created through DiskCacheFactory. Each write carries a lifetime of 86400. Reads parse the string
 * back into Country objects and return null when nothing is stored, the text is empty, the array
 * is empty or parsing fails. It is a lazily created singleton bound to its first caller's context,
 * and it sits between the memory cache and the API in CountryRepository.
 */
package com.garvenex.radio.country;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;

import com.common.log.Logger;
import com.garvenex.radio.store.DiskCacheFactory;
import com.garvenex.radio.store.KeyValueStore;
import com.garvenex.radio.model.Country;

class CountryLocalStore {

    //data members
    private KeyValueStore store = null;

    //Singleton interface
    private static CountryLocalStore instance = null;

    //TAG
    private static final String TAG = CountryLocalStore.class.getSimpleName();

    //Constructor
    private CountryLocalStore(Context context) {
        store = DiskCacheFactory.create(
                "COUNTRY",
                context,
                1,
                10000);
    }

    public static CountryLocalStore getInstance(Context context) {
        if (instance == null)
            instance = new CountryLocalStore(context);
        return instance;
    }

    // ****************************************************************************
    // public interfaces
    // ****************************************************************************
    public ArrayList<Country> getCountries() {
        ArrayList<Country> countries = null;

        try {
            String json = store.get("COUNTRY");
            // The empty-string check avoids handing "" to JSONArray, which would throw a parse
            // error.
            if (json != null && json.length() != 0) {
                JSONArray items = new JSONArray(json);
                // An empty stored array is reported as null rather than as an empty list, so
                // callers treat it as a miss.
                if (items != null && items.length() != 0)
                    return Country.fromJsonArray(items);
            }
        } catch (Exception e) {
            Logger.error(TAG, "getCountries", e);
        }

        // countries is never reassigned, so every path other than a successful parse returns null.
        return countries;
    }

    public void putCountries(ArrayList<Country> countries) {
        try {
            JSONArray items = Country.toJsonArray(countries);
            // toJsonArray gives null only for a null list, so passing null writes nothing; an
            // empty list is still stored as "[]".
            if (items != null) {
                store.put("COUNTRY", items.toString(), 86400);
            }
        } catch (Exception e) {
            Logger.error(TAG, "putCountries", e);
        }
    }
}
