/*
 * Supplies the list of genre categories: fetchGenresFromApi sends a "getGenre" request to the
 * radio API and turns its reply into categories, and getGenres decides which source answers.
 * Across the memory cache, the disk cache and the API, a null or empty list counts as a miss.
 */
package com.garvenex.radio.c.genre;

import android.content.Context;
import android.os.Bundle;

import com.common.log.Logger;
import com.garvenex.radio.api.ApiClient;
import com.garvenex.radio.model.Category;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GenreRepository {

    private static final String TAG = GenreRepository.class.getSimpleName();

    private static GenreRepository instance = null;

    private Context context = null;

    private GenreRepository(Context context) {
        this.context = context;
    }

    public static GenreRepository getInstance(Context context) {
        if (instance == null) {
            instance = new GenreRepository(context);
        }
        return instance;
    }

    private ArrayList<Category> fetchGenresFromApi() {
        try {
            Bundle params = new Bundle();
            params.putString("method", "getGenre");
            // request returns the reply body as a String, so on a cache miss getGenres waits for
            // this network call before it can return.
            String json = ApiClient.getInstance().request("http://api.radio-service.example/radio", params, 1);

            JSONObject object = new JSONObject(json);
            if (object != null) {
                // Only a reply whose code field is 0 is used, and optInt also reads a missing code
                // as 0, so the data object and a non-empty genre array decide the rest.
                if (object.optInt("code") == 0) {
                    JSONObject data = object.optJSONObject("data");
                    if (data != null) {
                        JSONArray categories = data.optJSONArray("genre");
                        if (categories != null && categories.length() != 0) {
                            return Category.fromJsonArray(categories);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "fetchGenresFromApi", e);
        }
        return null;
    }

    // Looks in memory, then on disk, then asks the API, filling the caches on the way back
    public ArrayList<Category> getGenres() {
        ArrayList<Category> genres = null;
        try {
            genres = GenreMemoryCache.INSTANCE.getGenres();
            if (genres != null && genres.size() != 0) {
                return genres;
            }

            genres = GenreDiskCache.getInstance(context).getGenres();
            if (genres != null && genres.size() != 0) {
                // A disk hit refills memory only; the disk copy is not rewritten.
                GenreMemoryCache.INSTANCE.putGenres(genres);
                return genres;
            }

            genres = fetchGenresFromApi();
            if (genres != null && genres.size() != 0) {
                GenreMemoryCache.INSTANCE.putGenres(genres);
                GenreDiskCache.getInstance(context).putGenres(genres);
                return genres;
            }
        } catch (Exception e) {
            Logger.error(TAG, "getGenres", e);
        }
        // Reached when every tier missed, leaving null or an empty list, or when a step threw, in
        // which case whatever genres held at that point is returned.
        return genres;
    }
}
