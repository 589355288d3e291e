package com.garvenex.radio.api;

import android.os.Bundle;

import com.util.crypto.HashUtil;
import com.util.log.Logger;

import b.ab;
import b.q;
import b.t;
import b.w;
import b.z;

import java.util.Random;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

public final class ApiClient {
    private static final String TAG;
    private static ApiClient instance;

    static {
        TAG = "b";
    }

    /**
     * Returns a copy of bundle with the common request parameters and a signature added, so the
     * caller's bundle is left as it was. A null bundle gives null. If any step throws, the error
     * is logged and null is returned.
     */
    private Bundle attachParams(Bundle bundle) {
        Bundle bundle2 = null;
        if (bundle != null) {
            try {
                bundle2 = new Bundle(bundle);
                bundle2.putString("platform", "android");
                bundle2.putString("appkey", "YOUR_APP_KEY");
                bundle2.putString("version", String.valueOf(1));
                bundle2.putString("timestamp", String.valueOf(System.currentTimeMillis()));
                // Must run last: the signature covers every parameter put above, including the
                // timestamp. "signature" is not yet a key when it is computed, so it does not sign
                // itself.
                bundle2.putString("signature", computeSignature(bundle2));
            } catch (Exception e) {
                Logger.e(TAG, "attachParams", e);
            }
        }
        return bundle2;
    }

    public static ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    private String sendGetRequest(String url, Bundle getParams, String situation) {
        try {
            // Each bundle value is added to the URL as a query parameter through String.valueOf.
            t.a_2 m = t.e(url).o();
            if (getParams != null) {
                for (String key : getParams.keySet()) {
                    m.a(key, String.valueOf(getParams.get(key)));
                }
            }
            String finalUrl = m.c().toString();
            z request = new z.a_2()
                    .a("Token", situation == null ? "" : situation)
                    .a(finalUrl)
                    .a();
            // Only the base URL is logged; the query carries the app key and signature
            Logger.d(TAG, url);
            // Three 5-second timeouts are set on a fresh client for every request.
            ab _hResponse = new w.a_2()
                    .a(5, TimeUnit.SECONDS)
                    .c(5, TimeUnit.SECONDS)
                    .b(5, TimeUnit.SECONDS)
                    .a()
                    .a(request)
                    .a();
            // Only a response that passes this check yields its body. All other outcomes return
            // null.
            if (_hResponse != null && _hResponse.c()) {
                return _hResponse.f().d();
            }
        } catch (Exception e) {
            Logger.e(TAG, "sendOKHTTPRequest", e);
        }
        return null;
    }

    private String sendPostRequest(String url, Bundle bundle, String situation) {
        try {
            q.a_2 m = new q.a_2();
            // A null bundle throws here, and the catch below turns that into a null result.
            for (String key : bundle.keySet()) {
                m.a(key, String.valueOf(bundle.get(key)));
            }
            q formBody = m.a();
            z request = new z.a_2()
                    .a("Token", situation)
                    .a(url)
                    .a(formBody)
                    .a();
            Logger.d(TAG, request.a().a().toString());
            ab _hResponse = new w.a_2()
                    .a(5, TimeUnit.SECONDS)
                    .c(5, TimeUnit.SECONDS)
                    .b(5, TimeUnit.SECONDS)
                    .a()
                    .a(request)
                    .a();
            if (_hResponse != null && _hResponse.c()) {
                return _hResponse.f().d();
            }
        } catch (Exception e) {
            Logger.e(TAG, "sendPostOKHTTPRequest", e);
        }
        return null;
    }

    /**
     * Takes 12 characters from the signature at a random offset of 0 to 9, so the signature needs
     * at least 21 characters. A shorter one throws, and null is returned.
     */
    private String getToken(Bundle bundle) {
        if (bundle != null) {
            try {
                String signature = bundle.getString("signature");
                if (signature != null && signature.length() != 0) {
                    int offset = new Random().nextInt(10);
                    return signature.substring(offset, offset + 12);
                }
            } catch (Exception e) {
                Logger.e(TAG, "getToken", e);
            }
        }
        return null;
    }

    private String doSync(String url, Bundle bundle, int getPost) {
        try {
            return sendRequest(url, bundle, getPost);
        } catch (Exception e) {
            Logger.e(TAG, "doSync", e);
            return null;
        }
    }

    /**
     * Joins the pairs in sorted key order with no separator between them, then hashes the result.
     * For example, {b=2, a=1} becomes "a=1b=2".
     */
    private String computeSignature(Bundle parameters) {
        if (parameters == null) {
            return null;
        }
        try {
            TreeSet<String> keysTreeSet = new TreeSet<>(parameters.keySet());
            StringBuilder bufferBuilder = new StringBuilder();
            for (String key : keysTreeSet) {
                bufferBuilder.append(key).append("=").append(parameters.get(key));
            }
            return HashUtil.hash(bufferBuilder.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private String sendRequest(String url, Bundle bundle, int getPost) {
        String result = null;
        try {
            bundle = attachParams(bundle);
            int count = 2;
            // Up to two attempts until a non-empty response arrives
            while (count > 0) {
                // A getPost value of 2 sends a GET request. Any other value sends a POST request.
                if (getPost == 2) {
                    // Each attempt uses a new random token, but the parameters and signature are
                    // the same each time.
                    result = sendGetRequest(url, bundle, getToken(bundle));
                } else {
                    result = sendPostRequest(url, bundle, getToken(bundle));
                }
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

    public String request(String url, Bundle bundle, int getPost) {
        String result = doSync(url, bundle, getPost);
        return result;
    }
}
