package com.ads.loader;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

import com.ads.AdManager;
import com.ads.cache.NativeAdCache;
import com.sdk.ads.ErrorMessages;
import com.ads.listener.AdLoadListener;
import com.ads.listener.AdScheduleListener;
import com.sdk.model.AdUnitInfo;
import com.sdk.model.ItemList;
import com.sdk.model.PlacementInfo;
import com.ads.util.SdkVersion;

/**
 * Singleton class used to load native ads from server and caching ads.
 */
public class NativeAdsLoader {
    private static final String TAG = NativeAdsLoader.class.getSimpleName();

    private static NativeAdsLoader instance = null;
    private Context context = null;

    private NativeAdsLoader() {
        context = AdManager.context;
    }

    public static NativeAdsLoader getInstance() {
        if (instance == null) {
            instance = new NativeAdsLoader();
        }
        return instance;
    }

    /**
     * Remove the first item in the queue, in the cache of all placements.
     * If the first data is invalid e.g. null object or an unknown type, remove that item.
     * Continue removing till we find the good data or the queue is empty.
     * @return the last removed item, or null if there is none.
     */
    private synchronized Object popQueue(String appId, String adType, String zone) {
        // Stays null when the cache has no list or an empty list for this app, ad type and zone.
        Object result = null;

        try {
            ItemList adList;
            adList = NativeAdCache.getInstance().getItems(appId, adType, zone);
            if (adList == null) {
                return null;
            }
            if (adList.items == null) {
                return result;
            }
            if (adList.items.size() == 0) {
                return null;
            }

            // Skips null entries and entries of neither ad type. If every remaining entry is of
            // that kind, the loop stops on the last one and returns it, so the caller can get an
            // object of neither type.
            do {
                result = adList.items.remove(0);
            } while ((result == null || !(result instanceof AdUnitInfo) && !(result instanceof PlacementInfo))
                    && adList.items.size() > 0);

            // An emptied queue is written back as null, so the next load sees no cache and fetches
            // again.
            if (adList.items.size() == 0) {
                NativeAdCache.getInstance().replaceItems(appId, adType, zone, null);
            } else {
                NativeAdCache.getInstance().replaceItems(appId, adType, zone, adList);
            }
        } catch (Exception e) {
            AdManager.logException(TAG, "popQueue", e);
        }

        return result;
    }

    /**
     * Load the zone's ads from the cache, or fetch them from the API and cache them,
     * then report the result to the listener.
     */
    public void loadNativeAds(final String appId, final String zone, final String adType, final AdLoadListener listener) {
        // Result codes: 0 success, -2 failure, -4 no ads. Cached data is used as-is; the API is
        // hit only when the queue for this app, ad type and zone is missing or empty.
        AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                // 0 = success, -2 = failure, -4 = no ads
                int result = -2;

                try {
                    // 1. Get cache
                    ItemList adList = NativeAdCache.getInstance().getItems(appId, adType, zone);

                    if (adList == null || adList.items == null || adList.items.size() == 0) {
                        // 2. If no cache, then fetch from API service
                        String output = AdsZoneFetcher.getInstance().fetchAds(zone);
                        if (output == null) {
                            result = -2;
                            return result;
                        }
                        if (output.length() == 0) {
                            result = -2;
                            return result;
                        }

                        // A body that is not JSON throws here and is reported as -2.
                        JSONObject jsonObject = new JSONObject(output);
                        // A missing or non-integer code reads as -1 and is treated as failure.
                        int code = jsonObject.optInt("code", -1);

                        if (code == 0) {
                            JSONObject jsonData = jsonObject.optJSONObject("data");
                            if (jsonData == null) {
                                result = -2;
                                return result;
                            }

                            JSONArray jsonItems = jsonData.optJSONArray("item");
                            if (jsonItems == null) {
                                result = -2;
                                return result;
                            }

                            // An empty item array is "no ads" (-4), unlike a missing one (-2).
                            if (jsonItems.length() == 0) {
                                result = -4;
                                return result;
                            }


                            ItemList list = new ItemList();
                            JSONObject jsonItem;
                            String type;
                            for (int i = 0; i < jsonItems.length(); i++) {
                                jsonItem = jsonItems.optJSONObject(i);
                                if (jsonItem == null) {
                                    continue;
                                }
                                type = jsonItem.optString("network");
                                if (type == null) {
                                    continue;
                                }

                                // Items are kept only when their network is supported for this
                                // ad type; other networks and items that fail to deserialize are
                                // dropped silently.
                                if (AdManager.isSupported("google", adType) && type.equals("google")) {
                                    AdUnitInfo info = AdUnitInfo.deserialize(jsonItem);
                                    if (info != null) {
                                        list.items.add(info);
                                    }
                                } else if (AdManager.isSupported("facebook", adType) && type.equals("facebook")) {
                                    PlacementInfo info = PlacementInfo.deserialize(jsonItem);
                                    if (info != null) {
                                        list.items.add(info);
                                    }
                                }
                            }

                            // Every item was dropped, e.g. 3 items all from an unsupported network
                            // gives -4.
                            if (list.items.size() == 0) {
                                result = -4;
                                return result;
                            }

                            // A failed cache write means the ads cannot be popped later, so it
                            // counts as failure.
                            boolean success = NativeAdCache.getInstance().putItems(appId, adType, zone, list);

                            if (success) {
                                result = 0;
                            } else {
                                result = -2;
                            }
                        } else {
                            result = -2;
                        }
                    } else {
                        result = 0;
                    }
                } catch (Exception e) {
                    AdManager.logException(TAG, "loadNativeAds", e);
                    result = -2;
                }

                return result;
            }

            @Override
            protected void onPostExecute(Integer result) {
                if (result == 0) {
                    listener.onSuccess();
                } else {
                    listener.onError(result, ErrorMessages.getErrorMessage(result));
                }
            }
        };

        // From Honeycomb on, execute() runs tasks one at a time, so the thread pool is used to let
        // loads run in parallel.
        if (SdkVersion.isHoneycombOrLater()) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * Get one item from the cache, send it back, remove it from the queue.
     */
    public void scheduleNativeAds(final String appId, final String zone, final String adType, final AdScheduleListener listener) {
        // Pops a single item in the background and delivers it on the UI thread; each call
        // consumes one cached ad.
        AsyncTask<Void, Void, Object> task = new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                Object item = null;

                try {
                    item = popQueue(appId, adType, zone);
                } catch (Exception e) {
                    AdManager.logException(TAG, "scheduleNativeAds", e);
                }

                return item;
            }

            @Override
            protected void onPostExecute(Object item) {
                try {
                    // An item of neither type matches no branch, so no callback fires at all.
                    if (item == null) {
                        AdManager.logError(TAG, "scheduleNativeAds - onAdsEmpty");
                        listener.onEmpty();
                    } else if (item instanceof AdUnitInfo) {
                        AdManager.logError(TAG, "scheduleNativeAds - onAdsGoogle");
                        AdUnitInfo googleInfo = (AdUnitInfo) item;
                        listener.onGoogleAd(googleInfo);
                    } else if (item instanceof PlacementInfo) {
                        AdManager.logError(TAG, "scheduleNativeAds - onAdsFacebook");
                        PlacementInfo facebookInfo = (PlacementInfo) item;
                        listener.onFacebookAd(facebookInfo);
                    }
                } catch (Exception e) {
                    AdManager.logException(TAG, "scheduleNativeAds", e);
                }
            }
        };

        // Same executor choice as loadNativeAds.
        if (SdkVersion.isHoneycombOrLater()) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

}
