/*
 * Keeps the last channel, the resume-last-channel flag and the push-notification flag inside the
 * single Settings object held by SettingStore. Every setter loads the whole Settings, changes one
 * field and saves it back. When nothing is stored or the stored text fails to parse, a fresh
 * Settings is used, so its defaults are written alongside the new value. Getters fall back to a
 * fresh Settings on a null load and to fixed values when an exception is thrown. Failures are
 * logged and swallowed.
 */
package com.garvenex.radio.preference;

import android.content.Context;

import com.common.log.Logger;
import com.garvenex.radio.model.Channel;
import com.garvenex.radio.model.Settings;

public class PlayerPreferences {
    private static final String TAG = PlayerPreferences.class.getSimpleName();

    /**
     * Created on the first getInstance call and returned unchanged afterwards, so the Context
     * passed first is the one every method uses.
     */
    private static PlayerPreferences instance = null;
    private Context context = null;

    private PlayerPreferences(Context context) {
        this.context = context;
    }

    public static PlayerPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new PlayerPreferences(context);
        }
        return instance;
    }

    public void setLastChannel(Channel channel) {

        try {
            Settings settings = SettingStore.getInstance(context).getSetting();
            // Null here means SettingStore found nothing stored or could not parse it, so the
            // object saved below carries new Settings() defaults for every other field.
            if (settings == null) settings = new Settings();

            settings.itemLastChannel = channel;
            SettingStore.getInstance(context).saveSetting(settings);
        }
        catch (Exception e) {
            Logger.error(TAG,"setLastChannel",e);
        }
    }

    public void setResumeLastChannel(boolean resume) {
        try {
            Settings settings = SettingStore.getInstance(context).getSetting();
            if (settings == null) settings = new Settings();

            settings.resumeLastChannel = resume;
            SettingStore.getInstance(context).saveSetting(settings);
        }
        catch (Exception e) {
            Logger.error(TAG,"setResumeLastChannel",e);
        }
    }

    public boolean isResumeLastChannel() {
        try {
            Settings settings = SettingStore.getInstance(context).getSetting();
            if (settings == null) settings = new Settings();
            return settings.resumeLastChannel;
        }
        catch (Exception e) {
            Logger.error(TAG,"isResumeLastChannel",e);
        }
        // Reached only when an exception is thrown; a null load instead returns the
        // resumeLastChannel default of a fresh Settings.
        return true;
    }

    public Channel getLastChannel() {
        try {
            Settings settings = SettingStore.getInstance(context).getSetting();
            if (settings == null) settings = new Settings();
            return settings.itemLastChannel;
        }
        catch (Exception e) {
            Logger.error(TAG,"getLastChannel",e);
        }
        // Reached only on an exception; a null load returns itemLastChannel of a fresh Settings
        // instead.
        return null;
    }

    public void setAllowPushNotification(boolean allow) {
        try {
            Settings settings = SettingStore.getInstance(this.context).getSetting();
            if (settings == null) settings = new Settings();

            settings.allowPushNotification = allow;
            SettingStore.getInstance(this.context).saveSetting(settings);
        }
        catch (Exception e) {
            Logger.error(TAG,"setAllowPushNotification",e);
        }
    }

    public boolean isAllowPushNotification() {
        try {
            Settings settings = SettingStore.getInstance(this.context).getSetting();
            if (settings == null) settings = new Settings();
            return settings.allowPushNotification;
        }
        catch (Exception e) {
            Logger.error(TAG,"isAllowPushNotification",e);
        }
        return true;
    }

}
