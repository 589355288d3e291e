/*
 * Fetches channel search results and per-country top search keywords from one radio API endpoint,
 * choosing the operation with the "method" parameter. Both responses are read the same way: the
 * top-level "code" must be 0, then an array is taken from the "data" object. Any failure, missing
 * part or empty array yields null. Top keywords are held in TopSearchCache per country code and
 * fetched only on a miss, while channel searches are fetched on every call.
 */
package com.garvenex.radio.search;

import android.os.Bundle;

import com.common.log.Logger;
import com.garvenex.radio.api.ApiClient;
import com.garvenex.radio.model.Channel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchRepository {

    private static final String TAG = SearchRepository.class.getSimpleName();
    private static SearchRepository instance = null;
    private SearchRepository () {

    }

    public static SearchRepository getInstance() {
        if (instance == null) {
            instance = new SearchRepository();
        }
        return instance;
    }

    /**
     * Returns null for a non-zero code, missing data, an absent or empty "channel" array, or a
     * thrown exception; otherwise the array goes whole to Channel.fromJsonArray.
     */
    private ArrayList<Channel> fetchChannelBySearchFromApi(String searchKeyword) {

        try {
            Bundle params = new Bundle();
            params.putString("method","getChannelOfSearch");
            params.putString("keyword",searchKeyword);

            String response = ApiClient.getInstance().request("https://api.radio-service.example/radio", params, 1);
            JSONObject resJson = new JSONObject(response);
            if (resJson == null || resJson.optInt("code") != 0) return null;

            JSONObject dataJson = resJson.optJSONObject("data");
            if (dataJson == null) return null;

            JSONArray channelJson = dataJson.optJSONArray("channel");
            if (channelJson == null || channelJson.length() == 0) return null;

            return Channel.fromJsonArray(channelJson);
        }
        catch (Exception e) {
            Logger.error(TAG,"fetchChannelBySearchFromApi",e);
        }
        return null;
    }

    private ArrayList<String> fetchTopSearchFromApi(String country) {

        ArrayList<String> result = null;
        try {
            Bundle params = new Bundle();
            params.putString("method","getSearch");
            params.putString("country",country);

            String response = ApiClient.getInstance().request("https://api.radio-service.example/radio", params, 2);
            JSONObject data = new JSONObject(response);
            if (data == null) return null;
            if (data.optInt("code") != 0 ) return null;

            JSONObject dataJson = data.optJSONObject("data");
            if (dataJson == null) return null;

            JSONArray searchJson = dataJson.optJSONArray("search");
            if (searchJson == null || searchJson.length() == 0) return null;

            // The list exists before the loop, so if getJSONObject throws on a non-object element
            // the catch returns the keywords gathered so far; with [{"keyword":"jazz"}, 5,
            // {"keyword":"news"}] the result is ["jazz"].
            result = new ArrayList<>();
            for (int i=0; i<searchJson.length(); i++) {

                JSONObject json = searchJson.getJSONObject(i);
                if (json == null) continue;

                // optString returns an empty string for a missing key, so entries without a
                // keyword fail the length check and are skipped.
                String keyword = json.optString("keyword");
                if (keyword != null && keyword.length() != 0) {
                    result.add(keyword);
                }
            }
        }
        catch (Exception e) {
            Logger.error(TAG,"fetchTopSearchFromApi",e);
        }

        return result;
    }

    public ArrayList<String> getTopSearchKeyword(String countryCode) {
        ArrayList<String> result = null;
        try {
            result = TopSearchCache.instance.getTopSearch(countryCode);
            // An empty cached list counts as a miss, the same as no entry.
            if (result == null || result.size() == 0) {
                result = fetchTopSearchFromApi(countryCode);
                // Only a non-empty fetch is cached, so a failed or empty fetch is retried on the
                // next call.
                if (result != null && result.size() !=0 ) {
                    TopSearchCache.instance.putTopSearch(countryCode,result);
                }
            }
        }
        catch (Exception e) {
            Logger.error(TAG,"getTopSearchKeyword",e);
        }
        return result;
    }

    /**
     * No caching here; each search goes to the API.
     */
    public ArrayList<Channel> getChannelFromSearch(String search) {
        try {
            return fetchChannelBySearchFromApi(search);
        }
        catch (Exception e) {
            Logger.error(TAG,"getChannelFromSearch",e);
        }
        return null;
    }

}
