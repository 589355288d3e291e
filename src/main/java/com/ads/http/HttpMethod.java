/*
 * The two HTTP request methods, each printed through a name array indexed by ordinal.
 */
package com.ads.http;

public enum HttpMethod {
    GET,
    POST;

    private static final String[] NAMES = {"GET", "POST"};

    @Override
    public String toString() {
        return NAMES[ordinal()];
    }
}
