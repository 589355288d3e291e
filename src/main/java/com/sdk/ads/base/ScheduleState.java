package com.sdk.ads.base;

/**
 * State of ads scheduling
 */
public enum  ScheduleState {
    /**
     * Only NOT_RUNNING and RUNNING are set by AdsProvider.
     */
    NOT_RUNNING,
    RUNNING,
    PAUSED,
    STOPPED
}
