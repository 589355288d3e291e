/*
 * Declares a store of string values under string keys, where a write may carry a lifetime in
 * seconds.
 */
package com.garvenex.radio.store;

import java.util.Map;

public interface KeyValueStore {
    String get(String key);

    Map<String, String> getAll();

    void put(String key, String value);

    void put(String key, String value, int ttlSeconds);

    void clear();

    void remove(String key);
}
