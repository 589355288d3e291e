/*
 * Holds the country list in memory in an ExpiringCache under one fixed key, with each put given a
 * lifetime of 1800. The single instance is created eagerly when the class loads. CountryRepository
 * uses it as its fastest tier, ahead of the disk store and the API.
 */
package com.garvenex.radio.country;

import java.util.ArrayList;

import com.garvenex.radio.cache.CacheManager;
import com.garvenex.radio.cache.ExpiringCache;
import com.garvenex.radio.model.Country;

class CountryCache {

    //data members
    private ExpiringCache<String, ArrayList<Country>> cache = null;

    //Singleton interface
    public static CountryCache instance = new CountryCache();

    //Constructor
    private CountryCache() {
        // The cache is looked up by name from CacheManager and cast to the typed ExpiringCache
        // this class needs.
        cache = (ExpiringCache)CacheManager.getCache("COUNTRY", 10000);
    }

    // ****************************************************************************
    // public interfaces
    // ****************************************************************************
    public ArrayList<Country> getCountries() {
        return cache.get("COUNTRY");
    }

    public void putCountries(ArrayList<Country> countries) {
        // Each put replaces the whole list and restarts its lifetime.
        cache.put("COUNTRY", countries, 1800);
    }
}
