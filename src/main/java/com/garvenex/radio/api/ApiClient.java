/*
 * Sends signed GET or POST calls and returns the response body as text, or null on any failure. A
 * call goes from request through doSync, which rewrites the URL with route, into sendRequest.
 * sendRequest copies the caller's bundle, adds fixed fields, a millisecond timestamp and a
 * signature over them, then tries the send at most twice. On each attempt a Token header is cut
 * from the signature, and the fields go out as query parameters for GET or as a form body for
 * POST. The class keeps no per-call state, and each send builds its own OkHttpClient with
 * five-second timeouts.
 */
package com.garvenex.radio.api;

import android.os.Bundle;

import com.util.crypto.HashUtil;
import com.common.log.Logger;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.util.Random;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

public final class ApiClient {
    private static final String TAG = ApiClient.class.getSimpleName();
    /**
     * Created on the first getInstance call and handed back to every later call.
     */
    private static ApiClient instance;

    /**
     * Works on a copy, so the caller's bundle keeps only its own keys. A null bundle gives null.
     * If an exception is thrown, it is logged and the copy as filled so far, or null, is returned.
     */
    private Bundle attachParams(Bundle bundle) {
        Bundle params = null;
        if (bundle != null) {
            try {
                params = new Bundle(bundle);
                params.putString("platform", "android");
                params.putString("appkey", "YOUR_APP_KEY");
                params.putString("version", String.valueOf(1));
                // The timestamp changes on every call, so two calls with identical fields still
                // get different signatures.
                params.putString("timestamp", String.valueOf(System.currentTimeMillis()));
                // computeSignature runs before the signature key exists, so the hash covers the
                // caller's keys and the four added above but not itself.
                params.putString("signature", computeSignature(params));
            } catch (Exception e) {
                Logger.e(TAG, "attachParams", e);
            }
        }
        return params;
    }

    public static ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    private String sendGetRequest(String url, Bundle getParams, String token) {
        try {
            // HttpUrl.parse returns null for a malformed url, so newBuilder throws and the catch
            // returns null.
            HttpUrl.Builder builder = HttpUrl.parse(url).newBuilder();
            if (getParams != null) {
                for (String key : getParams.keySet()) {
                    // String.valueOf turns every value into text, so a null value is sent as the
                    // word null.
                    builder.addQueryParameter(key, String.valueOf(getParams.get(key)));
                }
            }
            String finalUrl = builder.build().toString();
            // A null token goes out as an empty Token header.
            Request request = new Request.Builder()
                    .header("Token", token == null ? "" : token)
                    .url(finalUrl)
                    .build();
            // Only the base URL is logged; the query carries the app key and signature
            Logger.d(TAG, url);
            // Execute blocks the calling thread until a reply arrives or a timeout fires.
            Response response = new OkHttpClient.Builder()
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .writeTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(5, TimeUnit.SECONDS)
                    .build()
                    .newCall(request)
                    .execute();
            // Only a 2xx reply yields its body. Any other status closes the response and falls
            // through to return null, as does any thrown exception.
            if (response != null && response.isSuccessful()) {
                return response.body().string();
            } else if (response != null) {
                response.close();
            }
        } catch (Exception e) {
            Logger.e(TAG, "sendGetRequest", e);
        }
        return null;
    }

    private String sendPostRequest(String url, Bundle bundle, String token) {
        try {
            FormBody.Builder builder = new FormBody.Builder();
            // When attachParams returned null, keySet throws here and the catch turns the call
            // into null.
            for (String key : bundle.keySet()) {
                builder.add(key, String.valueOf(bundle.get(key)));
            }
            FormBody formBody = builder.build();
            Request request = new Request.Builder()
                    .header("Token", token)
                    .url(url)
                    .post(formBody)
                    .build();
            // The logged URL has no form fields, since POST carries them in the body.
            Logger.d(TAG, request.url().url().toString());
            Response response = new OkHttpClient.Builder()
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .writeTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(5, TimeUnit.SECONDS)
                    .build()
                    .newCall(request)
                    .execute();
            if (response != null && response.isSuccessful()) {
                return response.body().string();
            } else if (response != null) {
                response.close();
            }
        } catch (Exception e) {
            Logger.e(TAG, "sendPostRequest", e);
        }
        return null;
    }

    private String getToken(Bundle bundle) {
        if (bundle != null) {
            try {
                String signature = bundle.getString("signature");
                if (signature != null && signature.length() != 0) {
                    // Starts at a random offset from 0 to 9 and takes 12 characters, so the token
                    // can differ between calls with the same signature. A signature shorter than
                    // offset plus 12 throws, and the catch returns null.
                    int offset = new Random().nextInt(10);
                    return signature.substring(offset, offset + 12);
                }
            } catch (Exception e) {
                Logger.e(TAG, "getToken", e);
            }
        }
        return null;
    }

    /**
     * With the system property radio.server set to a local server's base URL, a request for
     * http://host/path goes to that server as base/host/path instead; unset, the URL is kept.
     */
    public static String route(String url) {
        String server = System.getProperty("radio.server");
        if (server == null || server.isEmpty() || url.startsWith(server)) {
            return url;
        }
        // Everything up to and including the first :// is cut, so https URLs are rewritten the
        // same way. A URL that already starts with the server value comes back unchanged, so
        // routing twice has no further effect.
        return server + "/" + url.substring(url.indexOf("://") + 3);
    }

    private String doSync(String url, Bundle bundle, int getPost) {
        try {
            // Any exception from routing or sending is logged and becomes null, so callers see
            // only text or null.
            return sendRequest(route(url), bundle, getPost);
        } catch (Exception e) {
            Logger.e(TAG, "doSync", e);
            return null;
        }
    }

    private String computeSignature(Bundle parameters) {
        if (parameters == null) {
            return null;
        }
        try {
            // Sorting makes the text independent of insertion order. Pairs are joined with no
            // separator, so {b=2, a=1} becomes a=1b=2 before hashing.
            TreeSet<String> keysTreeSet = new TreeSet<>(parameters.keySet());
            StringBuilder bufferBuilder = new StringBuilder();
            for (String key : keysTreeSet) {
                bufferBuilder.append(key).append("=").append(parameters.get(key));
            }
            // On any exception the trace is printed and null is returned, and attachParams then
            // stores a null signature.
            return HashUtil.hash(bufferBuilder.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private String sendRequest(String url, Bundle bundle, int getPost) {
        String result = null;
        try {
            // Signing happens once, so both attempts share one timestamp and signature.
            bundle = attachParams(bundle);
            int count = 2;
            // Up to two attempts until a non-empty response arrives
            while (count > 0) {
                // Only getPost 2 selects GET; every other value, 0 and 1 included, selects POST.
                if (getPost == 2) {
                    // getToken runs on each attempt, so a retry may send a different Token slice.
                    result = sendGetRequest(url, bundle, getToken(bundle));
                } else {
                    result = sendPostRequest(url, bundle, getToken(bundle));
                }
                // An empty body counts as a failure just like null. After the second failure, that
                // last null or empty result is returned.
                if (result != null && result.length() != 0) {
                    break;
                }
                count--;
            }
        } catch (Exception e) {
            Logger.e(TAG, "sendRequest", e);
        }
        return result;
    }

    /**
     * Blocks while the network calls run, up to two attempts, each with its own five-second
     * connect, write and read limits.
     */
    public String request(String url, Bundle bundle, int getPost) {
        return doSync(url, bundle, getPost);
    }
}
