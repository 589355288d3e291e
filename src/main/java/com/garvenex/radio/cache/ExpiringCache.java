/*
 * Keeps values in an LruCache bounded by maxSize, each wrapped with an expiry time in whole
 * seconds since the epoch. On get, a value past its expiry is removed and read as a miss, while an
 * expiry of zero never lapses.
 */
package com.garvenex.radio.cache;

import android.support.v4.util.LruCache;

public class ExpiringCache<K, V> implements Cache<K, V> {
    private String name;
    private LruCache<K, Entry<V>> cache;

    public ExpiringCache(String name, int maxSize) {
        this.name = name;
        this.cache = new LruCache<>(maxSize);
    }

    public class Entry<V> {
        private V value;
        /**
         * Seconds since the epoch, held in an int; 0 means no expiry.
         */
        private int expiresAt;
        Entry(V value, int expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }
    }

    public V get(K key) {

        Entry<V> entry = this.cache.get(key);

        if (entry == null) {
            return null;
        }

        if (entry.expiresAt <= 0) {
            return entry.value;
        }

        int now = (int) (System.currentTimeMillis() / 1000);
        if (now < entry.expiresAt) {
            return entry.value;
        } else if (now >= entry.expiresAt) {
            // Expired entries are dropped and read as a miss
            this.cache.remove(key);
            return null;
        } else {
            return null;
        }
    }

    public void put(K key, V value, int ttl) {
        int expiresAt = 0;
        if (ttl > 0) {
            // A ttl of 60 at second 1000 stores 1060, so get returns the value while now is below
            // 1060 and removes it from then on. A ttl of zero or less stores 0.
            expiresAt = (int) (System.currentTimeMillis() / 1000) + ttl;
        }
        Entry<V> entry = new Entry<V>(value, expiresAt);
        cache.put(key, entry);
    }
}
