/*
 * Decodes the raw answer bytes to a String and passes it to the listener. parseNetworkResponse
 * always returns success, because a charset problem falls back to another decoding instead of an
 * error.
 */
package com.selvivia.android.volley.toolbox;

import com.selvivia.android.volley.NetworkResponse;
import com.selvivia.android.volley.Request;
import com.selvivia.android.volley.Response;

import java.io.UnsupportedEncodingException;

/**
 * A request whose answer is handed over as text, decoded with the charset its headers name.
 */
public class StringRequest extends Request<String> {
    private final Response.Listener<String> listener;

    public StringRequest(int method, String url, Response.Listener<String> listener,
                         Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    public StringRequest(String url, Response.Listener<String> listener,
                         Response.ErrorListener errorListener) {
        // A shortcut that uses GET.
        this(Method.GET, url, listener, errorListener);
    }

    @Override
    protected void deliverResponse(String response) {
        // A null listener drops the text.
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            // Decodes with the charset named in the headers.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            // An unsupported charset falls back to the platform's default charset instead of
            // failing.
            parsed = new String(response.data);
        }
        // The cache entry built from the headers goes along with the text.
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }
}
