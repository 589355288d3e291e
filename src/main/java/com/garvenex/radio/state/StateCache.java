/*
 * Holds state Tag lists per id in an in-memory ExpiringCache named "STATE", using the id itself as
 * the key and giving each put a lifetime of 1800.
 */
package com.garvenex.radio.state;

import com.garvenex.radio.model.Tag;
import com.garvenex.radio.cache.CacheManager;
import com.garvenex.radio.cache.ExpiringCache;

import java.util.ArrayList;

class StateCache {

    public static StateCache instance = new StateCache();
    private ExpiringCache<String, ArrayList<Tag>> cache = null;

    private StateCache() {
        this.cache = (ExpiringCache) CacheManager.getCache("STATE",10000);
    }

    public ArrayList<Tag> getStates(String id) {
        return this.cache.get(id);
    }

    public void putStates(String id, ArrayList<Tag> states) {
        this.cache.put(id, states, 1800);
    }
}
