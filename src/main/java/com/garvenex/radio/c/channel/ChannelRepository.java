/*
 * Keeps the user's favourite channels by passing reads and writes to the FavouriteStore singleton,
 * and adds two things on top. The first is a static dirty flag that putChannel and removeChannel
 * set, that callers read with isDirty and that they reset with clearDirty. The second, when asked,
 * is a background call to UserManager that mirrors the change into the user's account. Every
 * public method catches and logs its own exceptions, so callers get null or no effect instead of a
 * throw.
 */
package com.garvenex.radio.c.channel;

import android.content.Context;
import android.os.AsyncTask;

import com.common.log.Logger;
import com.garvenex.radio.model.Channel;
import com.garvenex.radio.user.UserManager;

import java.util.ArrayList;

public class ChannelRepository {

    private static final String TAG = ChannelRepository.class.getSimpleName();

    /**
     * Created by the first getInstance call, which keeps the Context it was given; the argument of
     * any later call is ignored.
     */
    private static ChannelRepository instance = null;

    private Context context = null;

    private FavouriteStore favouriteStore = null;

    // Set whenever the favourites change, reset by clearDirty()
    private static boolean dirty = false;

    private ChannelRepository(Context context) {
        this.context = context;
        favouriteStore = FavouriteStore.getInstance(this.context);
    }

    public static ChannelRepository getInstance(Context context) {
        if (instance == null) {
            instance = new ChannelRepository(context);
        }
        return instance;
    }

    public Channel getChannel(String key) {
        try {
            return favouriteStore.getChannel(key);
        } catch (Exception e) {
            Logger.error(TAG, "getChannel", e);
        }
        return null;
    }

    /**
     * syncAccount true also adds the id to the user's account on a background thread; the local
     * write happens first either way.
     */
    public void putChannel(final Channel channel, boolean syncAccount) {
        try {
            favouriteStore.putChannel(channel);
            // The flag is set as soon as the local write returns, before the account sync is even
            // scheduled, so it does not wait on the sync.
            dirty = true;

            // Also sync the change to the user's account in the background
            if (syncAccount) {
                // The catch below only covers scheduling this task; anything thrown by
                // addUserChannel happens later on a pool thread, outside this try.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        UserManager.getInstance(context).addUserChannel(channel.id);
                        return null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } catch (Exception e) {
            Logger.error(TAG, "putChannel", e);
        }
    }

    public boolean isDirty() {
        try {
            return dirty;
        } catch (Exception e) {
            Logger.error(TAG, "", e);
        }
        return false;
    }

    public void clearDirty() {
        try {
            dirty = false;
        } catch (Exception e) {
            Logger.error(TAG, "", e);
        }
    }

    /**
     * syncAccount true also removes the id from the account in the background, after the local
     * removal.
     */
    public void removeChannel(final Channel channel, boolean syncAccount) {
        try {
            favouriteStore.removeChannel(channel);
            dirty = true;

            if (syncAccount) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        UserManager.getInstance(context).removeUserChannel(channel.id);
                        return null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } catch (Exception e) {
            Logger.error(TAG, "removeChannel", e);
        }
    }

    public void clearAll() {
        try {
            favouriteStore.clear();
        } catch (Exception e) {
            Logger.error(TAG, "clearAll", e);
        }
    }

    /**
     * Returns null both when the store holds no entries and when reading fails, so callers must
     * handle null as well as an empty list.
     */
    public ArrayList<Channel> getAllChannels() {
        try {
            return favouriteStore.getAllChannels();
        } catch (Exception e) {
            Logger.error(TAG, "getAllChannels", e);
        }
        return null;
    }
}
