/*
 * Holds top search keyword lists per country in an in-memory ExpiringCache named "TOP_SEARCH",
 * with keys prefixed "TOP_SEARCH_", so "US" is stored as "TOP_SEARCH_US".
 */
package com.garvenex.radio.search;

import com.garvenex.radio.cache.CacheManager;
import com.garvenex.radio.cache.ExpiringCache;

import java.util.ArrayList;

class TopSearchCache {

    /**
     * Created when the class loads, so the cache exists before the first lookup.
     */
    public static TopSearchCache instance = new TopSearchCache();
    private ExpiringCache<String, ArrayList<String>> cache = null;

    private TopSearchCache() {
        this.cache = (ExpiringCache) CacheManager.getCache("TOP_SEARCH",100000);
    }

    public ArrayList<String> getTopSearch(String id) {
        String key = "TOP_SEARCH_" + id;
        return this.cache.get(key);
    }

    public void putTopSearch(String id, ArrayList<String> search) {
        String key = "TOP_SEARCH_" + id;
        this.cache.put(key, search, 24*60*60);
    }
}
