package com.ads.cache;

import com.sdk.model.ItemList;

/**
 * The queue of ad placements fetched for each app, ad type and zone, kept in the shared timed
 * cache. The loader's background tasks reach it from several threads.
 */
public class NativeAdCache {
    /**
     * Created lazily under the class lock, so concurrent first calls share one instance.
     */
    private static NativeAdCache instance;

    private final TimedCache<String, ItemList> cache;

    private NativeAdCache() {
        // Uses the shared timed cache registered under "NATIVE".
        cache = CacheManager.getInstance().getCache("NATIVE", 100);
    }

    public static synchronized NativeAdCache getInstance() {
        if (instance == null) instance = new NativeAdCache();
        return instance;
    }

    private static String key(String appId, String adType, String zone) {
        // Joins the three parts with "|"; for example, ("a", "native", "top") gives
        // "a|native|top".
        return appId + "|" + adType + "|" + zone;
    }

    public synchronized ItemList getItems(String appId, String adType, String zone) {
        return cache.get(key(appId, adType, zone));
    }

    public synchronized boolean putItems(String appId, String adType, String zone, ItemList items) {
        cache.put(key(appId, adType, zone), items, 0);
        // Always true, so a caller cannot tell from this value whether the store took effect.
        return true;
    }

    /**
     * Keeps the entry's expiry; a null list clears the queue.
     */
    public synchronized void replaceItems(String appId, String adType, String zone, ItemList items) {
        cache.put(key(appId, adType, zone), items);
    }
}
