/*
 * Holds user preferences: whether to resume the last channel, the last channel itself and whether
 * push notifications are allowed. It converts them to and from a JSON object with the channel
 * nested as an object. The field defaults are true, but parsing uses optBoolean with no default,
 * so a JSON object lacking a key turns that preference off.
 */
package com.garvenex.radio.model;

import org.json.JSONObject;

import com.common.log.Logger;

public class Settings {

    //properties
    public boolean resumeLastChannel = true;
    public Channel itemLastChannel = null;
    public boolean allowPushNotification = true;

    //TAG
    private static final String TAG = Settings.class.getSimpleName();

    // ****************************************************************************
    // serialize and deserialize functions
    // ****************************************************************************
    public static Settings fromJson(JSONObject jo) {
        Settings st = null;

        try {
            // A missing "resumeLastChannel" reads as false here, overriding the field default of
            // true.
            boolean resumeLastChannel = jo.optBoolean("resumeLastChannel");
            JSONObject joItemLastChannel = jo.optJSONObject("itemLastChannel");
            // The nested channel is parsed only when present as an object; otherwise it stays
            // null.
            Channel itemLastChannel = joItemLastChannel != null ? Channel.fromJson(joItemLastChannel) : null;
            boolean allowPushNotification = jo.optBoolean("allowPushNotification");

            st = new Settings();
            st.resumeLastChannel = resumeLastChannel;
            st.itemLastChannel = itemLastChannel;
            st.allowPushNotification = allowPushNotification;
        } catch (Exception e) {
            Logger.error(TAG, "deserialize", e);
        }

        return st;
    }

    public JSONObject toJson() {
        JSONObject jo = new JSONObject();

        try {
            jo.put("resumeLastChannel", resumeLastChannel);
            // A null channel is removed by put instead of written as JSON null, and reparsing then
            // yields null again.
            jo.put("itemLastChannel", itemLastChannel == null ? null : itemLastChannel.toJson());
            jo.put("allowPushNotification", allowPushNotification);
        } catch (Exception e) {
            Logger.error(TAG, "serialize", e);
        }

        return jo;
    }
}
