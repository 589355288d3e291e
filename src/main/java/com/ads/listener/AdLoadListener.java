/*
 * No-op callbacks for an ad load that succeeds, or fails with a code and message.
 */
package com.ads.listener;

public class AdLoadListener {
    public void onSuccess() {

    }

    public void onError(int errorCode, String errorMessage) {

    }
}
