package com.ads.loader;

import android.os.Bundle;

import com.ads.http.HttpClient;
import com.ads.http.HttpMethod;

import com.ads.AdManager;

/**
 * Singleton to handle Http POST and GET requests.
 */
final class HttpRequestSender {
    /**
     * Singleton; creation is not synchronized.
     */
    private static final String TAG = HttpRequestSender.class.getSimpleName();

    private static HttpRequestSender instance = null;

    private HttpRequestSender() {

    }

    public static HttpRequestSender getInstance() {
        if (instance == null) {
            instance = new HttpRequestSender();
        }
        return instance;
    }

    /**
     * Exceptions are logged and turned into null, so send never throws.
     */
    private String doSync(String url, Bundle params, int method) {
        try {
            return sendRequest(url, params, method);
        } catch (Exception e) {
            AdManager.logException(TAG, "doSync", e);
        }

        return null;
    }

    private String sendRequest(String url, Bundle params, int method) {
        try {
            HttpClient httpClient = HttpClient.getInstance();
            HttpMethod httpMethod = HttpMethod.GET;
            // Only codes 1 and 2 are accepted; any other code returns null before a request is
            // made.
            if (method == 1) {
                httpMethod = HttpMethod.POST;
            } else if (method == 2) {
                httpMethod = HttpMethod.GET;
            } else {
                return null;
            }

            // Exceptions from the client are logged and end as null.
            return httpClient.request(url, params, httpMethod);
        } catch (Exception e) {
            AdManager.logException(TAG, "sendRequest", e);
        }

        return null;
    }

    /**
     * Send request with specific Url, Params and Http method (POST or GET).
     *
     * @param method 1 for POST, 2 for GET; any other value sends nothing
     * @return the response, or null on failure
     */
    public String send(String url, Bundle params, int method) {
        return doSync(url, params, method);
    }

}
