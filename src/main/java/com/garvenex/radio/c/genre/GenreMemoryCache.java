/*
 * Holds the genre list in a shared ExpiringCache taken from CacheManager under the name "GENRE",
 * the first place GenreRepository looks; INSTANCE is built when the class loads.
 */
package com.garvenex.radio.c.genre;

import com.garvenex.radio.model.Category;
import com.garvenex.radio.cache.CacheManager;
import com.garvenex.radio.cache.ExpiringCache;

import java.util.ArrayList;

class GenreMemoryCache {

    public static GenreMemoryCache INSTANCE = new GenreMemoryCache();

    private ExpiringCache<String, ArrayList<Category>> cache = null;

    private GenreMemoryCache() {
        cache = (ExpiringCache<String, ArrayList<Category>>) CacheManager.getCache("GENRE", 10 * 1000);
    }

    public ArrayList<Category> getGenres() {
        return cache.get("GENRE");
    }

    public void putGenres(ArrayList<Category> genres) {
        cache.put("GENRE", genres, 30 * 60);
    }
}
