package com.sdk.ads.base;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.ads.AdManager;
import com.sdk.ads.AdsCallback;
import com.ads.listener.AdLoadListener;
import com.ads.listener.AdScheduleListener;
import com.sdk.model.AdUnitInfo;
import com.sdk.model.PlacementInfo;
import com.ads.loader.NativeAdsLoader;

/**
 * Base class for all ads providers
 */
public abstract class AdsProvider {

    /*########################################################################################################**
    **####################################################  Tags  ############################################**
    **########################################################################################################*/
    /**
     * Log tag
     */
    private static final String TAG = AdsProvider.class.getSimpleName();

    /*########################################################################################################**
    **############################################  Internal Data Members  ###################################**
    **########################################################################################################*/
    /**
     * Context
     */
    protected Context       context = null;

    /**
     * Activity, when the context is one
     */
    protected Activity      activity = null;

    /**
     * Max retry times for each ads request
     */
    private int             retryCount = 5;

    /**
     * Timeout for each request in millisecond
     */
    protected long          timeoutMs = 30000L;

    /**
     * Host application id
     */
    protected String        appId = null;

    /**
     * Zone id
     */
    protected String        zoneId = null;

    /**
     * Status of ads
     */
    protected boolean       loaded = false;

    /**
     * Callback function
     */
    protected AdsCallback   callback = null;

    /**
     * Internal callback
     */
    private AdLoadListener  internalListener = null;

    /**
     * Handle to send runnable to loop
     */
    protected Handler       handler = null;

    /**
     * Runnable to request ads
     */
    protected Runnable      scheduleTask = null;

    /**
     * Internal load callback
     */
    protected AdScheduleListener loadListener = null;

    /**
     * Ads request schedule
     */
    private ScheduleState   state = null;

    /*########################################################################################################**
    **#########################################  Constructor / Destructor #####################################**
    **########################################################################################################*/
    /**
     * Constructor
     *
     * @param context   Activity, service, application context
     */
    public AdsProvider(final Context context) {
        // Any Context is accepted; activity stays null unless the context is an Activity.
        this.context = context;
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }

        // Attach default value to the schedule state
        this.state = ScheduleState.NOT_RUNNING;

        // Create request task
        this.scheduleTask = new Runnable() {

            @Override
            public void run() {

                try {
                    // Determine what type of ads we want to make request
                    NativeAdsLoader.getInstance().scheduleNativeAds(AdsProvider.this.appId, AdsProvider.this.zoneId, AdsProvider.this.getAdType(), AdsProvider.this.loadListener);
                } catch (final Exception ex) {
                    AdManager.logException(TAG, "BBAdsAbstractBase", ex);
                }
            }
        };

        // Create load callback
        this.loadListener = new AdScheduleListener() {

            @Override
            public void onEmpty() {
                // Routes loader results to the hooks that subclasses override; the base hooks do
                // nothing.
                AdsProvider.this.onAdsEmpty();
            }

            @Override
            public void onFacebookAd(final PlacementInfo placement) {
                AdsProvider.this.onAdsDataReceived(placement);
            }

            @Override
            public void onGoogleAd(final AdUnitInfo adUnit) {
                AdsProvider.this.onAdsInfoReceived(adUnit);
            }
        };

        // Create internal ads callback
        this.internalListener = new AdLoadListener() {

            @Override
            public void onSuccess() {

                // Start schedule to reload ads right now
                AdsProvider.this.startScheduleNow();
            }

            @Override
            public void onError(int code, String message) {
                if (AdsProvider.this.callback != null) {
                    // Prepare errors go straight to the host callback and do not consume a retry.
                    AdsProvider.this.callback.onAdsError(code, message);
                }
            }
        };
    }

    /*########################################################################################################**
    **############################################  Instance Methods  ########################################**
    **########################################################################################################*/
    public void setCallback(AdsCallback callback) {
        this.callback = callback;
    }

    /**
     * Event raise when there is data that facebook return
     *
     * @param placement Facebook ads data
     */
    protected void onAdsDataReceived(PlacementInfo placement) {
    }

    /**
     * Event raise when there is ads from server
     *
     * @param adsUnit   Unit of ads
     */
    protected void onAdsInfoReceived(AdUnitInfo adsUnit) {
    }

    /**
     * Set zone id
     *
     * @param zoneId    Zone id
     */
    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    /**
     * Check whether ads is loaded or not
     *
     * @return true if loaded, false otherwise
     */
    public boolean isAdsLoaded() {
        return this.loaded;
    }

    /**
     * Set host application id
     *
     * @param appId Host application id
     */
    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Event raise when there is no ad unit from server
     */
    protected void onAdsEmpty() {
    }

    /**
     * Setup ads data
     */
    abstract protected void setupAdsData();

    /**
     * Get ads type to make request
     *
     * @return Ads format type
     */
    abstract protected String getAdType();

    /**
     * Load ads now
     */
    public void loadAds() {

        try {
            if ((this.zoneId == null) || (this.zoneId.length() == 0)) {
                AdManager.logErrorAlways(TAG, "Zone ID can not be null or empty");
                // With no zone id nothing is requested and no callback fires.
                return;
            }

            // Determine what type of ads we want to make request
            NativeAdsLoader.getInstance().loadNativeAds(this.appId, this.zoneId, this.getAdType(), this.internalListener);
        } catch (final Exception ex) {
            AdManager.logException(TAG, "loadAds", ex);
        }
    }

    /**
     * Reload ads when failed
     *
     * @return true if a reload was started, false when no retry is left
     */
    protected boolean reloadAds() {

        try {
            // retryCount starts at 5, so at most 5 reloads run between successful loads.
            if (this.retryCount == 0) {
                return false;
            }

            // Reload right now
            this.loadAds();
            // The count is lowered after loadAds returns; loadAds catches its own exceptions, so a
            // failing request still uses a retry.
            --this.retryCount;
            return true;
        } catch (final Exception ex) {
            AdManager.logException(TAG, "reloadAds", ex);
        }

        // Only reached when loadAds throws past its own catch, and then the count is left
        // unchanged.
        return false;
    }

    /**
     * Reset ads retry request count
     */
    protected void resetRetryCount() {
        // Must stay equal to the starting value of retryCount.
        this.retryCount = 5;
    }

    /**
     * Start schedule to request ads right now
     */
    protected void startScheduleNow() {

        try {
            if (this.handler == null) {
                // A Handler created with no argument binds to the calling thread's Looper, so the
                // first call must come from a thread that has one.
                this.handler = new Handler();
            } else {
                // Removing a pending task first keeps at most one queued request.
                this.handler.removeCallbacks(this.scheduleTask);
            }
            this.handler.post(this.scheduleTask);
            this.state = ScheduleState.RUNNING;
        } catch (final Exception ex) {
            AdManager.logException(TAG, "startScheduleNow", ex);
        }
    }

}
