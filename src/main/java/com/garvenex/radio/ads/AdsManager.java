/*
 * Keeps a process-wide registry of native ad views, grouped first by a caller-chosen key and then
 * by list position, plus a fixed table of positions where ads belong. preloadAds creates or reuses
 * one view per requested position, configures it with the app id looked up from the running
 * package name, starts its load and stores it. getNativeAd later reads the same nested map back.
 * isAdsPosition and getPositions expose the static position table, which the private constructor
 * copies into a lookup map, and all state lives in the single instance returned by getInstance.
 */
package com.garvenex.radio.ads;

import android.content.Context;

import com.common.log.Logger;
import com.sdk.ads.AdsCallback;
import com.sdk.ads.ErrorMessages;
import com.sdk.ads.NativeAdsView;

import java.util.HashMap;

public class AdsManager {
    private static final String TAG = AdsManager.class.getSimpleName();
    private static AdsManager instance = null;

    /**
     * Filled by the constructor from positions, with every value true; the constructor runs only
     * when getInstance first creates the instance.
     */
    private static HashMap<Integer, Boolean> adsPositions;
    private static final int[] positions = new int[] { 20 };
    private HashMap<String, String> appIds = null;
    /**
     * The outer key is the caller's key and the inner key is the item position; entries are added
     * only by preloadAds.
     */
    private HashMap<String, HashMap<Integer, NativeAdsView>> nativeAds = null;

    private AdsManager() {
        adsPositions = new HashMap<>();
        for (int position : positions) {
            adsPositions.put(position, true);
        }

        nativeAds = new HashMap<>();
        appIds = new HashMap<>();
        appIds.put("com.garvenex.radio", "YOUR_ADS_APP_ID");
        appIds.put("com.garvenex.radio.vn", "YOUR_ADS_APP_ID_VN");
    }

    public static AdsManager getInstance() {
        if (instance == null)
            instance = new AdsManager();

        return instance;
    }

    /**
     * Returns null when nothing was preloaded for the key or position; otherwise it returns the
     * same view object preloadAds stored, so every caller shares it.
     */
    public NativeAdsView getNativeAd(String key, int itemPosition) {
        try {
            HashMap<Integer, NativeAdsView> map = nativeAds.get(key);

            if (map == null || map.size() == 0) {
                return null;
            }

            return map.get(itemPosition);
        } catch (Exception e) {
            Logger.error(TAG, "getNativeAd", e);
        }

        return null;
    }

    public void preloadAds(Context context, String key, int[] positions) {
        try {
            String pkgName = context.getPackageName();
            String appId = appIds.get(pkgName);

            // A package with no entry in appIds gets no ads, and nothing is stored under the key.
            if (appId == null || appId.length() == 0) {
                return;
            }

            HashMap<Integer, NativeAdsView> map = nativeAds.get(key);

            if (map == null) {
                map = new HashMap<>();
            }

            for (int i = 0; i < positions.length; i ++) {
                // Reusing an existing view means a second preload for the same key and position
                // reconfigures and reloads that view rather than adding another.
                NativeAdsView nativeAds = map.get(positions[i]);

                if (nativeAds == null) {
                    nativeAds = new NativeAdsView(context);
                }

                nativeAds.setAppId(appId);
                // The zone id joins key and position, so key "home" and position 20 give
                // "home-20".
                nativeAds.setZoneId(key + "-" + positions[i]);
                nativeAds.setCallback(new AdsCallback() {
                    @Override
                    public void onAdsError(int errorCode, String errorContent) {
                        super.onAdsError(errorCode, errorContent);

                        Logger.log(TAG, "ERROR: " + errorCode + ", " + ErrorMessages.getErrorMessage(errorCode));
                    }
                });
                nativeAds.loadAds();

                map.put(positions[i], nativeAds);
            }

            // The map is stored under the key even when it was created just above, so getNativeAd
            // can find it later.
            nativeAds.put(key, map);
        } catch (Exception e) {
            Logger.error(TAG, "preloadAds", e);
        }
    }

    public boolean isAdsPosition(int position) {
        try {
            if (adsPositions != null) {
                // A position missing from the map yields null, and unboxing it throws; the catch
                // logs that and the method returns false.
                return adsPositions.get(position);
            }
        } catch (Exception e) {
            Logger.error(TAG, "isAdsPosition", e);
        }

        return false;
    }

    /**
     * Returns the static array itself, not a copy; with the current table its only element is 20.
     */
    public int[] getPositions() {
        return positions;
    }
}
