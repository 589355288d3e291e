/*
 * Lazily created singleton that hands out a TimedCache per id, creating and storing it on the
 * first request with the given scope.
 */
package com.ads.cache;

import java.util.HashMap;

public class CacheManager {
    private static final String TAG = CacheManager.class.getSimpleName();
    private static CacheManager instance;
    private static HashMap<String, TimedCache> caches;

    private CacheManager() {
        caches = new HashMap<>();
    }

    public static CacheManager getInstance() {
        if (instance == null) instance = new CacheManager();
        return instance;
    }

    public TimedCache getCache(String id, int scope) {
        TimedCache cache = null;
        try {
            if (caches == null) caches = new HashMap<>();
            cache = caches.get(id);
            if (cache != null) return cache;
            // TimedCache.getInstance returns one shared instance, so every id maps to the same
            // cache and scope takes effect only on the first call overall.
            cache = TimedCache.getInstance(scope);
            caches.put(id, cache);
        } catch (Exception e) {
        }
        return cache;
    }


}
