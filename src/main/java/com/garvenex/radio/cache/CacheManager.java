package com.garvenex.radio.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CacheManager {
    private static Map<String, Cache> caches = new ConcurrentHashMap<>();
    private static final Lock lock = new ReentrantLock();

    /**
     * Returns the cache registered under name, creating it on first use. maxSize only applies when
     * the cache is created.
     */
    public static Cache getCache(String name, int maxSize) {

        /**
         * Try to avoid having to aquire the lock
         */
        if (!caches.containsKey(name)) {
            /**
             * If the cache does not exist, lock and create it
             */
            lock.lock();
            try {
                // Checked again under the lock so that two racing callers cannot both create the
                // cache.
                if (!caches.containsKey(name)) {
                    caches.put(name, new ExpiringCache(name, maxSize));
                }
            } finally {
                lock.unlock();
            }
        }

        return caches.get(name);
    }
}
