package com.ads.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that holds at most maxEntries entries, dropping the least recently used one first.
 */
public class LimitedCache<K, V> extends LinkedHashMap<K, V> {
    private final int maxEntries;

    public LimitedCache(int maxEntries) {
        // Access order (the third argument true) makes get move an entry to the end, so the eldest
        // entry is always the least recently used one.
        super(16, 0.75f, true);
        this.maxEntries = maxEntries;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // Runs after every insertion, and returning true drops the eldest entry.
        return size() > maxEntries;
    }

    /**
     * Synchronized even though it only reads, because in access order get reorders the map.
     */
    @Override
    public synchronized V get(Object key) {
        return super.get(key);
    }

    @Override
    public synchronized V put(K key, V value) {
        return super.put(key, value);
    }

    @Override
    public synchronized V remove(Object key) {
        return super.remove(key);
    }
}
