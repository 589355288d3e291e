/*
 * Returns the country list through three tiers in order: the in-memory CountryCache, then the disk
 * CountryLocalStore, then the remote API. A hit in a slower tier is copied into the faster tiers
 * before it is returned. A disk hit fills memory, and an API result fills both memory and disk, so
 * repeated calls settle on the memory copy. Null and empty lists are both treated as misses at
 * every tier. A null result therefore means all three sources failed or came back empty.
 */
package com.garvenex.radio.country;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.common.log.Logger;
import com.garvenex.radio.api.ApiClient;
import com.garvenex.radio.model.Country;

public class CountryRepository {

    //data members
    private Context context = null;

    //Singleton interface
    private static CountryRepository instance = null;

    //TAG
    private static final String TAG = CountryRepository.class.getSimpleName();

    //Constructor
    private CountryRepository(Context context) {
        this.context = context;
    }

    public static CountryRepository getInstance(Context context) {
        if (instance == null)
            instance = new CountryRepository(context);
        return instance;
    }

    // ****************************************************************************
    // data helpers
    // ****************************************************************************
    private ArrayList<Country> fetchCountriesFromApi() {
        try {
            Bundle params = new Bundle();
            params.putString("method", "getCountry");
            String response = ApiClient.getInstance().request("http://api.radioapp.example/radio", params, 1);
            JSONObject jo = new JSONObject(response);
            // A reply counts as successful only when "code" is 0, and optInt also returns 0 when
            // the field is absent.
            if (jo != null && jo.optInt("code") == 0) {
                JSONObject joData = jo.optJSONObject("data");
                if (joData != null) {
                    JSONArray items = joData.optJSONArray("country");
                    // An empty array gives null instead of an empty list, which keeps empty
                    // results out of both caches.
                    if (items != null && items.length() != 0)
                        return Country.fromJsonArray(items);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "fetchCountriesFromApi", e);
        }
        return null;
    }

    // ****************************************************************************
    // public interfaces
    // ****************************************************************************
    public ArrayList<Country> getCountries() {
        ArrayList<Country> countries = null;

        try {
            //****************************************************************************
            // Check cache first
            //****************************************************************************
            countries = CountryCache.instance.getCountries();
            // An empty cached list is treated as a miss and falls through to disk rather than
            // being returned.
            if (countries != null && countries.size() != 0)
                return countries;

            //****************************************************************************
            // Check store second
            //****************************************************************************
            countries = CountryLocalStore.getInstance(context).getCountries();
            if (countries != null && countries.size() != 0) {
                // Promoting the disk result into memory lets the next call skip disk parsing until
                // the memory entry expires.
                CountryCache.instance.putCountries(countries);
                return countries;
            }

            //****************************************************************************
            // Fetch data finally
            //****************************************************************************
            countries = fetchCountriesFromApi();
            if (countries != null && countries.size() != 0) {
                // Both tiers are written so the list survives memory expiry (memory lifetime 1800,
                // disk 86400).
                CountryCache.instance.putCountries(countries);
                CountryLocalStore.getInstance(context).putCountries(countries);
                return countries;
            }
        } catch (Exception e) {
            Logger.error(TAG, "getCountries", e);
        }

        // Reached only when every tier missed or an exception interrupted the sequence; the value
        // is then whatever the last tier returned, which is null or empty here.
        return countries;
    }
}
