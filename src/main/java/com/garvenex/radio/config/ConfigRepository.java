/*
 * Supplies the app's update configuration by trying ConfigCache first and asking the remote API
 * only on a miss. A successful API result is saved to the cache before it is returned, so later
 * calls within the eight-hour window avoid the network. Failures at any step are logged and give
 * null, and nothing is cached on failure. The repository is a process-wide singleton holding the
 * first caller's context. It uses that context both to reach the cache and to read the package
 * name sent with the request.
 */
package com.garvenex.radio.config;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONObject;

import com.common.log.Logger;
import com.garvenex.radio.api.ApiClient;
import com.garvenex.radio.model.UpdateInfo;

public class ConfigRepository {

    //data members
    private Context context = null;

    //Singleton interface
    private static ConfigRepository instance = null;

    //TAG
    private static final String TAG = ConfigRepository.class.getSimpleName();

    //Constructor
    private ConfigRepository(Context context) {
        this.context = context;
    }

    public static ConfigRepository getInstance(Context context) {
        if (instance == null)
            instance = new ConfigRepository(context);
        return instance;
    }

    // ****************************************************************************
    // data helpers
    // ****************************************************************************
    private UpdateInfo fetchConfigFromApi() {
        // Builds a getConfig request tagged with this app's package name. It returns the parsed
        // data.config object, or null for any error, non-zero code or missing object.
        try {
            Bundle params = new Bundle();
            params.putString("method", "getConfig");
            params.putString("package", context.getPackageName());
            String response = ApiClient.getInstance().request("https://api.radioapp.example/radio", params, 2);
            JSONObject jo = new JSONObject(response);
            // A reply counts as successful only when "code" is 0. optInt also yields 0 when the
            // field is absent, so a reply with no code passes this check.
            if (jo != null && jo.optInt("code") == 0) {
                JSONObject joData = jo.optJSONObject("data");
                if (joData != null) {
                    // The config must be nested as data.config; a flat or differently named reply
                    // gives null.
                    JSONObject joConfig = joData.optJSONObject("config");
                    if (joConfig != null)
                        return UpdateInfo.fromJson(joConfig);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "fetchConfigFromApi", e);
        }
        return null;
    }

    // ****************************************************************************
    // public interfaces
    // ****************************************************************************
    public UpdateInfo getConfig() {
        UpdateInfo config = null;

        try {
            //****************************************************************************
            // Check cache first
            //****************************************************************************
            config = ConfigCache.getInstance(context).getConfig();
            // On a cache hit the method returns immediately and makes no network call.
            if (config != null)
                return config;

            //****************************************************************************
            // Fetch data from API
            //****************************************************************************
            config = fetchConfigFromApi();
            // Only a non-null result is cached. A failed fetch leaves the cache untouched, so the
            // next call tries the API again.
            if (config != null) {
                ConfigCache.getInstance(context).setConfig(config);
                return config;
            }
        } catch (Exception e) {
            Logger.error(TAG, "getConfig", e);
        }

        // Reached when neither source produced a config or an exception cut the sequence short;
        // the value is then null in the normal failure paths.
        return config;
    }
}
