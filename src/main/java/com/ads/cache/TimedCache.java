/*
 * Stores values with an optional expiry in one static backing cache used by the single static
 * instance. Expired entries are removed only when get reads them, and an expiry of 0 marks an
 * entry that never expires.
 */
package com.ads.cache;

import com.ads.AdManager;

/**
 * a timed cache for your object
 */
public class TimedCache<K, V> {
    private static final String TAG = TimedCache.class.getSimpleName();
    private static TimedCache instance;

    private static LimitedCache cache;

    private TimedCache(int scope) {
        this.cache = new LimitedCache<>(scope);
    }

    public static TimedCache getInstance(int scope) {

        // Later calls return the first instance and ignore their scope.
        if (instance == null) instance = new TimedCache(scope);
        return instance;
    }

    public final V get(K key) {
        try {
            CacheEntry ce = (CacheEntry) cache.get(key);
            if (ce != null) {
                long expiresAt = ce.getExpiry();
                // The bound is inclusive: put(k, v, 5000) at time 1000 gives expiry 6000, so get
                // returns v at 6000, and at 6001 it removes the entry and returns null.
                if (expiresAt == 0L || expiresAt >= System.currentTimeMillis()) {
                    return (V) ce.getValue();
                } else {
                    cache.remove(key);
                }
            }
        } catch (Exception e) {
            AdManager.logException(TAG, "get", e);
        }

        return null;
    }

    public final void put(K key, V v) {
        try {
            CacheEntry ce = (CacheEntry) cache.get(key);

            // Reusing an existing entry keeps its expiry, while a new entry never expires.
            if (ce != null) ce.setValue(v);
            else ce = new CacheEntry<V>(v, 0L);

            cache.put(key, ce);
        } catch (Exception e) {
            AdManager.logException(TAG, "put", e);
        }

    }

    public final void put(K k, V v, long duration) {
        try {
            long expiresAt = 0;

            // A duration of 0 means the entry never expires.
            if (duration != 0) {
                expiresAt = System.currentTimeMillis() + duration;
            }

            CacheEntry<V> ce = new CacheEntry<V>(v, expiresAt);

            cache.put(k, ce);
        } catch (Exception e) {
            AdManager.logException(TAG, "put", e);
        }

    }


}
