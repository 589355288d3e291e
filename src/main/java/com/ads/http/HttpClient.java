package com.ads.http;

import android.os.Bundle;

import com.garvenex.radio.api.ApiClient;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Synchronous HTTP on the caller's thread: GET parameters go in the query, POST parameters as a
 * form. Answers the body of a successful response, else null. The server setting of ApiClient
 * applies here too.
 */
public class HttpClient {
    private static HttpClient instance;
    /**
     * One client is shared by all calls. Connecting and each read give up after 5 s, and the
     * caller's thread blocks until then.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .build();

    public static synchronized HttpClient getInstance() {
        if (instance == null) instance = new HttpClient();
        return instance;
    }

    public String request(String url, Bundle params, HttpMethod method) throws IOException {
        // The routed address must be a valid http or https URL, because HttpUrl.parse returns null
        // for anything else.
        HttpUrl.Builder address = HttpUrl.parse(ApiClient.route(url)).newBuilder();
        Request.Builder request = new Request.Builder();
        if (method == HttpMethod.POST) {
            FormBody.Builder form = new FormBody.Builder();
            for (String key : params.keySet()) {
                // String.valueOf renders every Bundle value as text, so a null value is sent as
                // "null".
                form.add(key, String.valueOf(params.get(key)));
            }
            request.post(form.build());
        } else {
            for (String key : params.keySet()) {
                address.addQueryParameter(key, String.valueOf(params.get(key)));
            }
        }
        // Try-with-resources closes the response on every path. A network failure propagates as
        // IOException instead of returning null.
        try (Response response = client.newCall(request.url(address.build()).build()).execute()) {
            // Only codes 200–299 count as success. Any other status gives null, not an exception.
            return response.isSuccessful() ? response.body().string() : null;
        }
    }
}
