/*
 * Persists the login record and the cached user profile as JSON strings, under separate keys in
 * one private preferences file. Reads parse the JSON back through the model classes. Writes commit
 * synchronously and return whether the write reached storage. Failures are logged and turn into
 * null or false, except that the profile read always yields an object.
 */
package com.garvenex.radio.user;

import android.content.Context;
import android.content.SharedPreferences;

import com.garvenex.radio.model.Playlist;
import com.garvenex.radio.model.Presenter;

import com.common.log.Logger;

import org.json.JSONObject;

public class UserStore {

    private static final String TAG = UserStore.class.getSimpleName();

    private SharedPreferences preferences = null;
    private static UserStore instance = null;

    private UserStore(Context context) {
        preferences = context.getSharedPreferences("USER_DB", Context.MODE_PRIVATE);
    }

    /**
     * Created lazily without locking; only the first caller's context opens the file.
     */
    public static UserStore getInstance(Context context) {
        if (instance == null) {
            instance = new UserStore(context);
        }
        return instance;
    }

    public Presenter getLogin() {
        try {
            String data = preferences.getString("USER_LOGIN", null);
            if (data != null) {
                return Presenter.fromJson(new JSONObject(data));
            }
        } catch (Exception e) {
            Logger.error(TAG, "getLogin", e);
        }
        return null;
    }

    /**
     * A null user throws inside the try, so the result is false.
     */
    public boolean setLogin(Presenter user) {
        try {
            return preferences.edit().putString("USER_LOGIN", user.toJson().toString()).commit();
        } catch (Exception e) {
            Logger.error(TAG, "setLogin", e);
        }
        return false;
    }

    public boolean setProfile(Playlist user) {
        try {
            return preferences.edit().putString("USER_PROFILE", user.toJson().toString()).commit();
        } catch (Exception e) {
            Logger.error(TAG, "setProfile", e);
        }
        return false;
    }

    /**
     * Never returns null: a missing entry, a null parse result or invalid JSON all give an empty
     * Playlist, so callers must test its id instead.
     */
    public Playlist getProfile() {
        Playlist user = null;
        try {
            String data = preferences.getString("USER_PROFILE", null);
            if (data != null) {
                user = Playlist.fromJson(new JSONObject(data));
            }
            if (user == null) {
                user = new Playlist();
            }
            return user;
        } catch (Exception e) {
            if (user == null) {
                user = new Playlist();
            }
            Logger.error(TAG, "getProfile", e);
        }
        return user;
    }


    /**
     * Removes every key in the file, so both the login and the profile go.
     */
    public boolean clear() {
        try {
            return preferences.edit().clear().commit();
        } catch (Exception e) {
            Logger.error(TAG, "clear", e);
        }
        return false;
    }

}
