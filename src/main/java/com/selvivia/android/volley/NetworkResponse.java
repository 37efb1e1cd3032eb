/*
 * Holds one answer as plain data passed between the network, the cache and the requests that parse
 * it; every field is final and set once.
 */
package com.selvivia.android.volley;

import java.util.Collections;
import java.util.Map;

/**
 * A raw answer from the server or the cache: status code, body and headers (one value per
 * header name, looked up without regard to case when built by BasicNetwork).
 */
public class NetworkResponse {
    /** The HTTP status code. */
    public final int statusCode;

    /** The body; empty, never null, when built by BasicNetwork. */
    public final byte[] data;

    /** The response headers. */
    public final Map<String, String> headers;

    /** True when the server answered 304 and the body is the cached one. */
    public final boolean notModified;

    public NetworkResponse(int statusCode, byte[] data, Map<String, String> headers,
                           boolean notModified) {
        this.statusCode = statusCode;
        this.data = data;
        // A null map becomes an empty one, so readers of headers never need a null check.
        this.headers = headers == null ? Collections.<String, String>emptyMap() : headers;
        this.notModified = notModified;
    }

    /** A 200 answer, as rebuilt from a cache entry. */
    public NetworkResponse(byte[] data, Map<String, String> headers) {
        // Fixes the status at 200 and notModified at false.
        this(200, data, headers, false);
    }

    public NetworkResponse(byte[] data) {
        this(200, data, null, false);
    }

    @Override
    public String toString() {
        // Reports only the body length, 0 for a null body, so the bytes themselves are never
        // printed.
        return "NetworkResponse{statusCode=" + statusCode + ", bytes="
                + (data == null ? 0 : data.length) + "}";
    }
}
