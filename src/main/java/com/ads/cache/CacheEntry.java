/*
 * Pairs a cached value with its expiry time in epoch milliseconds, where 0 means the entry never
 * expires.
 */
package com.ads.cache;

public class CacheEntry<V> {


    private V value = null;
    private long expiresAt = 0L;

    public CacheEntry(V v, long expiresAt) {
        this.value = v;
        this.expiresAt = expiresAt;
    }

    public V getValue() {
        return value;
    }

    public void setValue(V value) {
        this.value = value;
    }

    public long getExpiry() {
        return expiresAt;
    }
}
