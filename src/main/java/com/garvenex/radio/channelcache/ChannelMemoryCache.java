/*
 * Holds channel lists in an in-memory cache obtained from CacheManager under the name "CHANNEL".
 * It uses the same key formats as ChannelDiskCache, so both tiers address a list identically. Get
 * methods pass the cache's result straight through, and put methods store the list object itself
 * with 1800 as the third argument, smaller than the 86400 the disk tier passes.
 */
package com.garvenex.radio.channelcache;

import com.garvenex.radio.model.Channel;
import com.garvenex.radio.cache.CacheManager;
import com.garvenex.radio.cache.ExpiringCache;

import java.util.ArrayList;

class ChannelMemoryCache {
    /**
     * Created eagerly when the class is first used, whereas ChannelDiskCache creates its instance
     * lazily.
     */
    public static ChannelMemoryCache instance = new ChannelMemoryCache();

    private ExpiringCache<String, ArrayList<Channel>> cache = null;

    private ChannelMemoryCache() {
        // The cache is cast unchecked to ExpiringCache while the static instance is being
        // initialized.
        cache = (ExpiringCache) CacheManager.getCache("CHANNEL", 100000);
    }

    public ArrayList<Channel> getTop(int page) {
        // The same "CHANNEL_TOP_" plus page key that ChannelDiskCache uses, so page 3 is
        // "CHANNEL_TOP_3" in both tiers.
        String key = "CHANNEL_TOP_" + String.valueOf(page);
        return cache.get(key);
    }

    public ArrayList<Channel> getGenre(String genre, int page) {
        String key = "CHANNEL_GENRE_" + genre + "_" + String.valueOf(page);
        return cache.get(key);
    }
    public ArrayList<Channel> getState(String country, String state, int page) {
        String key = "CHANNEL_STATE_" + country + "_" + state + "_" + String.valueOf(page);
        return cache.get(key);
    }

    public void putTop(int page, ArrayList<Channel> value) {
        String key = "CHANNEL_TOP_" + String.valueOf(page);
        cache.put(key, value, 1800);
    }

    public void putGenre(String genre, int page, ArrayList<Channel> value) {
        String key = "CHANNEL_GENRE_" + genre + "_" + String.valueOf(page);
        cache.put(key, value, 1800);
    }
    public void putState(String country, String state, int page, ArrayList<Channel> value) {
        String key = "CHANNEL_STATE_" + country + "_" + state + "_" + String.valueOf(page);
        cache.put(key, value, 1800);
    }

    public ArrayList<Channel> getCountry(String country, int page) {
        String key = "CHANNEL_COUNTRY_" + country + "_" + String.valueOf(page);
        return cache.get(key);
    }

    public void putCountry(String country, int page, ArrayList<Channel> value) {
        String key = "CHANNEL_COUNTRY_" + country + "_" + String.valueOf(page);
        cache.put(key, value, 1800);
    }
}
