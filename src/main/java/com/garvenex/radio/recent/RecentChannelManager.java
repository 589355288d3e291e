/*
 * Records channels as JSON strings in a disk-backed key-value store named "RECENT", one entry per
 * channel id, and rebuilds them into Channel objects on request. saveChannel removes any entry for
 * the id, writes the current JSON and raises a ready flag that reset clears. The flag is static,
 * so it is shared by the class rather than held per instance. getChannels reads every stored entry
 * and skips any that fails to parse.
 */
package com.garvenex.radio.recent;

import android.content.Context;

import com.common.log.Logger;
import com.garvenex.radio.model.Channel;
import com.garvenex.radio.store.DiskCacheFactory;
import com.garvenex.radio.store.KeyValueStore;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class RecentChannelManager {

    private static final String TAG = RecentChannelManager.class.getSimpleName();

    private KeyValueStore cache = null;
    private static boolean ready = false;

    private static RecentChannelManager instance = null;
    private RecentChannelManager (Context context) {
        this.cache = DiskCacheFactory.create("RECENT",context,1, 100);
    }

    public static RecentChannelManager getInstance(Context context) {
        if (instance == null) {
            instance = new RecentChannelManager(context);
        }
        return instance;
    }

    public void saveChannel(Channel channel) {
        // Removing before putting keeps one entry per id; if toJson() returns null the old entry
        // is still gone, nothing replaces it, and ready is still set.
        removeChannel(channel);

        JSONObject itemJson = channel.toJson();
        if (itemJson != null) {
            cache.put(channel.id, itemJson.toString());
        }
        ready = true;
    }

    public boolean isReady() {
        try {
            return ready;
        }
        catch (Exception e) {
            Logger.error(TAG, "", e);
        }
        return false;
    }

    public void reset() {
        try {
            ready = false;
        }
        catch (Exception e) {
            Logger.error(TAG,"",e);
        }
    }

    public void removeChannel(Channel channel) {
        cache.remove(channel.id);
    }

    public ArrayList<Channel> getChannels() {
        // Stays null when the store returns null or no entries, so callers must handle null as
        // well as an empty list; a store whose entries all fail to parse yields an empty list.
        ArrayList<Channel> resultChannel = null;
        try {

            Map<String, String> allLocalItems = cache.getAll();
            if (allLocalItems != null && !allLocalItems.isEmpty()) {
                resultChannel = new ArrayList<>();

                // Order follows the Map returned by getAll().
                for(Map.Entry<String, String> entry : allLocalItems.entrySet()) {

                    // Each entry has its own try, so one malformed value is logged and skipped
                    // without losing the rest.
                    try {
                        if (entry == null || entry.getValue() == null) continue;
                        JSONObject itemJson = new JSONObject(entry.getValue());
                        if (itemJson == null || itemJson.length() == 0) continue;

                        Channel channel = Channel.fromJson(itemJson);
                        if (channel == null) continue;

                        resultChannel.add(channel);
                    }
                    catch (Exception e) {
                        Logger.error(TAG,"getChannels",e);
                    }
                }
            }
        }
        catch (Exception e) {
            Logger.error(TAG,"getChannels",e);
        }
        return resultChannel;
    }
}
