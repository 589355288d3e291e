/*
 * Persists small string maps in SharedPreferences: create picks a preference file from the store
 * name and version, and each PreferenceStore method reads the whole JSON array through load,
 * changes the map, and writes it all back through save. Lapsed entries are dropped on reading, and
 * the method lock on each store keeps one read-modify-write from interleaving with another on the
 * same store object.
 */
package com.garvenex.radio.store;

import android.content.Context;
import android.content.SharedPreferences;

import com.common.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Makes the persistent key-value stores: one SharedPreferences file per store name, holding the
 * entries as a JSON array in insertion order. A store keeps at most maxSize entries, the oldest
 * going first, and an entry put with a lifetime reads as absent once it has lapsed.
 */
public final class DiskCacheFactory {
    private static final String TAG = "DiskCacheFactory";

    private DiskCacheFactory() {
    }

    public static KeyValueStore create(String name, Context context, int version, int maxSize) {
        // A different version gives a different file, so a version change starts from an empty
        // store.
        return new PreferenceStore(context.getSharedPreferences("DISK_CACHE_" + name + "_" + version,
                Context.MODE_PRIVATE), maxSize);
    }

    private static final class PreferenceStore implements KeyValueStore {
        private static final String ENTRIES = "entries";
        private final SharedPreferences preferences;
        private final int maxSize;

        PreferenceStore(SharedPreferences preferences, int maxSize) {
            this.preferences = preferences;
            this.maxSize = maxSize;
        }

        /** Live entries by key, oldest first; each value is {value, expiry in ms or 0}. */
        private Map<String, Object[]> load() {
            Map<String, Object[]> entries = new LinkedHashMap<>();
            try {
                JSONArray array = new JSONArray(preferences.getString(ENTRIES, "[]"));
                long now = System.currentTimeMillis();
                for (int i = 0; i < array.length(); i++) {
                    JSONArray entry = array.getJSONArray(i);
                    long expiresAt = entry.getLong(2);
                    // An expiry of 0 means no lifetime; a lapsed entry is left out here and
                    // disappears from the file at the next save.
                    if (expiresAt == 0 || now < expiresAt) {
                        entries.put(entry.getString(0), new Object[]{entry.getString(1), expiresAt});
                    }
                }
            } catch (JSONException e) {
                // A malformed entry stops the loop, so only the entries before it are returned and
                // the next save writes just those.
                Logger.error(TAG, "load", e);
            }
            return entries;
        }

        private void save(Map<String, Object[]> entries) {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, Object[]> entry : entries.entrySet()) {
                array.put(new JSONArray().put(entry.getKey()).put(entry.getValue()[0]).put(entry.getValue()[1]));
            }
            // apply updates the in-memory preferences at once and writes the file in the
            // background, so the next load already sees the change.
            preferences.edit().putString(ENTRIES, array.toString()).apply();
        }

        @Override
        public synchronized String get(String key) {
            Object[] entry = load().get(key);
            return entry == null ? null : (String) entry[0];
        }

        @Override
        public synchronized Map<String, String> getAll() {
            Map<String, String> all = new LinkedHashMap<>();
            for (Map.Entry<String, Object[]> entry : load().entrySet()) {
                all.put(entry.getKey(), (String) entry.getValue()[0]);
            }
            return all;
        }

        @Override
        public void put(String key, String value) {
            put(key, value, 0);
        }

        @Override
        public synchronized void put(String key, String value, int ttlSeconds) {
            Map<String, Object[]> entries = load();
            // Removing first moves a rewritten key to the end, since putting again into an
            // insertion-ordered map keeps its old place.
            entries.remove(key);
            // Example: a ttl of 60 seconds stores now plus 60000 ms; the long multiply keeps large
            // ttls from overflowing int.
            entries.put(key, new Object[]{value, ttlSeconds > 0 ? System.currentTimeMillis() + ttlSeconds * 1000L : 0L});
            while (entries.size() > maxSize) {
                // Drops from the front, the oldest entry: with maxSize 3 holding a, b, c, putting
                // d leaves b, c, d.
                entries.remove(entries.keySet().iterator().next());
            }
            save(entries);
        }

        @Override
        public synchronized void clear() {
            preferences.edit().clear().apply();
        }

        @Override
        public synchronized void remove(String key) {
            Map<String, Object[]> entries = load();
            // Saves only when the key was live, so removing an absent or lapsed key writes
            // nothing.
            if (entries.remove(key) != null) {
                save(entries);
            }
        }
    }
}
