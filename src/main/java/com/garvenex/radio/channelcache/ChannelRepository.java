/*
 * Serves pages of radio channels for four listings (top, genre, state and country) through a
 * three-tier lookup: ChannelMemoryCache first, ChannelDiskCache second, then a request through
 * ApiClient. A disk hit is copied into memory, and an API hit is written to both tiers, so the
 * next call with the same arguments stops at an earlier tier. Each public getter pairs with one
 * private fetch method that builds a Bundle of request parameters, parses the JSON reply and
 * returns its channel array. The single instance keeps the context from the first getInstance call
 * and hands it to ChannelDiskCache.
 */
package com.garvenex.radio.channelcache;

import android.content.Context;
import android.os.Bundle;

import com.common.log.Logger;
import com.garvenex.radio.api.ApiClient;
import com.garvenex.radio.model.Channel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelRepository {
    private final static String TAG = ChannelRepository.class.getSimpleName();
    private static ChannelRepository instance = null;

    /**
     * Only the context given on the first getInstance call is kept; contexts passed later are
     * ignored.
     */
    private Context context = null;

    private ChannelRepository(Context context) {
        this.context = context;
    }

    public static ChannelRepository getInstance(Context context) {
        if (instance == null) {
            instance = new ChannelRepository(context);
        }

        return instance;
    }


    /**
     * Sends method "getChannelOfTop" with the page as a string. It returns the parsed list only
     * when the reply's "code" is 0 and its "data" object holds a non-empty "channel" array; every
     * other outcome, including a caught exception, gives null.
     */
    private ArrayList<Channel> fetchTopFromApi(int page) {
        try {
            Bundle param = new Bundle();
            param.putString("method", "getChannelOfTop");
            param.putString("page", String.valueOf(page));

            String data = ApiClient.getInstance().request("http://api.radio-app.example/radio", param, 1);

            // A reply that is not a JSON object makes this throw, and the catch turns that into
            // null.
            JSONObject jsonObject = new JSONObject(data);

            // optInt returns 0 for a missing "code", so a reply without that field passes this
            // check like a success.
            if (jsonObject != null && jsonObject.optInt("code") == 0) {
                JSONObject jsonObjectData = jsonObject.optJSONObject("data");

                if (jsonObjectData != null) {
                    JSONArray jsonArrayChannels = jsonObjectData.optJSONArray(
                            "channel");

                    // A present but empty channel array also falls through to null, so callers
                    // cannot tell an empty page from a failed request.
                    if (jsonArrayChannels != null && jsonArrayChannels.length() != 0) {
                        return Channel.fromJsonArray(jsonArrayChannels);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "fetchTopFromApi", e);
        }

        return null;
    }

    /**
     * Same flow as fetchTopFromApi, with method "getChannelOfState" and the country and state
     * added as parameters.
     */
    private ArrayList<Channel> fetchStateFromApi(String country, String state, int page) {
        try {
            Bundle param = new Bundle();
            param.putString("method", "getChannelOfState");
            param.putString("country", country);
            param.putString("state", state);
            param.putString("page", String.valueOf(page));

            String data = ApiClient.getInstance().request("http://api.radio-app.example/radio", param, 1);

            JSONObject jsonObject = new JSONObject(data);

            if (jsonObject != null && jsonObject.optInt("code") == 0) {
                JSONObject jsonObjectData = jsonObject.optJSONObject("data");

                if (jsonObjectData != null) {
                    JSONArray jsonArrayChannels = jsonObjectData.optJSONArray(
                            "channel");

                    if (jsonArrayChannels != null && jsonArrayChannels.length() != 0) {
                        return Channel.fromJsonArray(jsonArrayChannels);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "fetchStateFromApi", e);
        }

        return null;
    }

    /**
     * Same flow, with method "getChannelOfGenre" and the genre parameter.
     */
    private ArrayList<Channel> fetchGenreFromApi(String genre, int page) {
        try {
            Bundle param = new Bundle();
            param.putString("method", "getChannelOfGenre");
            param.putString("genre", genre);
            param.putString("page", String.valueOf(page));

            String data = ApiClient.getInstance().request("http://api.radio-app.example/radio", param, 1);

            JSONObject jsonObject = new JSONObject(data);

            if (jsonObject != null && jsonObject.optInt("code") == 0) {
                JSONObject jsonObjectData = jsonObject.optJSONObject("data");

                if (jsonObjectData != null) {
                    JSONArray jsonArrayChannels = jsonObjectData.optJSONArray(
                            "channel");

                    if (jsonArrayChannels != null && jsonArrayChannels.length() != 0) {
                        return Channel.fromJsonArray(jsonArrayChannels);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "fetchGenreFromApi", e);
        }

        return null;
    }

    /**
     * Same flow, with method "getChannelOfCountry" and the country parameter.
     */
    private ArrayList<Channel> fetchCountryFromApi(String country, int page) {
        try {
            Bundle param = new Bundle();
            param.putString("method", "getChannelOfCountry");
            param.putString("country", country);
            param.putString("page", String.valueOf(page));

            String data = ApiClient.getInstance().request("http://api.radio-app.example/radio", param, 1);

            JSONObject jsonObject = new JSONObject(data);

            if (jsonObject != null && jsonObject.optInt("code") == 0) {
                JSONObject jsonObjectData = jsonObject.optJSONObject("data");

                if (jsonObjectData != null) {
                    JSONArray jsonArrayChannels = jsonObjectData.optJSONArray(
                            "channel");

                    if (jsonArrayChannels != null && jsonArrayChannels.length() != 0) {
                        return Channel.fromJsonArray(jsonArrayChannels);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "fetchCountryFromApi", e);
        }

        return null;
    }

    // Looks in the memory cache, then the disk cache, then the API.
    public ArrayList<Channel> getTop(int page) {
        // The method returns whatever was last assigned to channels: a non-empty list from the
        // tier that hit, otherwise the API result, which may be null; if an exception is caught,
        // the value the earlier step left is returned.
        ArrayList<Channel> channels = null;

        try {
            channels = ChannelMemoryCache.instance.getTop(page);

            // An empty list from any tier counts as a miss, and the next tier is tried.
            if (channels != null && channels.size() != 0) {
                return channels;
            }

            channels = ChannelDiskCache.getInstance(context).getTop(page);

            if (channels != null && channels.size() != 0) {
                // Copying the disk result into memory lets the next call for this page return at
                // the first check.
                ChannelMemoryCache.instance.putTop(page, channels);

                return channels;
            }

            channels = fetchTopFromApi(page);

            if (channels != null && channels.size() != 0) {
                ChannelMemoryCache.instance.putTop(page, channels);
                // The API result goes into memory before disk; ChannelDiskCache catches its own
                // write errors, so the list is still returned if the disk write fails.
                ChannelDiskCache.getInstance(context).putTop(page, channels);

                return channels;
            }
        } catch (Exception e) {
            Logger.error(TAG, "getTop", e);
        }

        return channels;
    }

    /**
     * Same three-tier order as getTop, keyed by genre and page; genre "jazz" and page 2 use key
     * "CHANNEL_GENRE_jazz_2" in both caches before "getChannelOfGenre" is requested.
     */
    public ArrayList<Channel> getGenre(String genre, int page) {
        ArrayList<Channel> channels = null;

        try {
            channels = ChannelMemoryCache.instance.getGenre(genre, page);

            if (channels != null && channels.size() != 0) {
                return channels;
            }

            channels = ChannelDiskCache.getInstance(context).getGenre(genre, page);

            if (channels != null && channels.size() != 0) {
                ChannelMemoryCache.instance.putGenre(genre, page, channels);

                return channels;
            }

            channels = fetchGenreFromApi(genre, page);

            if (channels != null && channels.size() != 0) {
                ChannelMemoryCache.instance.putGenre(genre, page, channels);
                ChannelDiskCache.getInstance(context).putGenre(genre, page, channels);

                return channels;
            }
        } catch (Exception e) {
            Logger.error(TAG, "getGenre", e);
        }

        return channels;
    }

    /**
     * Same order, keyed by country, state and page; the caches put country before state in the
     * key, so the arguments must keep that order.
     */
    public ArrayList<Channel> getState(String country, String state, int page) {
        ArrayList<Channel> channels = null;

        try {
            channels = ChannelMemoryCache.instance.getState(country, state, page);

            if (channels != null && channels.size() != 0) {
                return channels;
            }

            channels = ChannelDiskCache.getInstance(context).getState(country, state, page);

            if (channels != null && channels.size() != 0) {
                ChannelMemoryCache.instance.putState(country, state, page, channels);

                return channels;
            }

            channels = fetchStateFromApi(country, state, page);

            if (channels != null && channels.size() != 0) {
                ChannelMemoryCache.instance.putState(country, state, page, channels);
                ChannelDiskCache.getInstance(context).putState(country, state, page, channels);

                return channels;
            }
        } catch (Exception e) {
            Logger.error(TAG, "getState", e);
        }

        return channels;
    }

    /**
     * Same order for a country listing; a miss in both caches for country "US" and page 1 sends
     * "getChannelOfCountry" with those values, and a non-empty reply is stored under
     * "CHANNEL_COUNTRY_US_1" in both tiers.
     */
    public ArrayList<Channel> getCountry(String country, int page) {
        ArrayList<Channel> channels = null;

        try {
            channels = ChannelMemoryCache.instance.getCountry(country, page);

            if (channels != null && channels.size() != 0) {
                return channels;
            }

            channels = ChannelDiskCache.getInstance(context).getCountry(country, page);

            if (channels != null && channels.size() != 0) {
                ChannelMemoryCache.instance.putCountry(country, page, channels);

                return channels;
            }

            channels = fetchCountryFromApi(country, page);

            if (channels != null && channels.size() != 0) {
                ChannelMemoryCache.instance.putCountry(country, page, channels);
                ChannelDiskCache.getInstance(context).putCountry(country, page, channels);

                return channels;
            }
        } catch (Exception e) {
            Logger.error(TAG, "getCountry", e);
        }

        // Reached only when no tier produced a non-empty list or an exception was caught.
        return channels;
    }
}
