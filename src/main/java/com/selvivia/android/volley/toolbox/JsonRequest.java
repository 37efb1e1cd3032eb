/*
 * Base for requests that carry a JSON string body and parse the answer into T. It keeps the
 * success listener and the body, reports the body as UTF-8 JSON, and offers bodyAsString to
 * subclasses, which only have to implement parseNetworkResponse. Errors go to the error listener
 * passed up to Request.
 */
package com.selvivia.android.volley.toolbox;

import com.selvivia.android.volley.NetworkResponse;
import com.selvivia.android.volley.Request;
import com.selvivia.android.volley.Response;

import java.nio.charset.StandardCharsets;

/**
 * A request that sends a JSON string as its body (or none) and parses the answer into T.
 *
 * @param <T> The type of the parsed answer
 */
public abstract class JsonRequest<T> extends Request<T> {
    protected static final String PROTOCOL_CHARSET = "utf-8";
    /**
     * The charset named here matches the UTF-8 that getBody uses to encode.
     */
    private static final String PROTOCOL_CONTENT_TYPE =
            "application/json; charset=" + PROTOCOL_CHARSET;

    private final Response.Listener<T> listener;
    private final String requestBody;

    public JsonRequest(int method, String url, String requestBody, Response.Listener<T> listener,
                       Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
        this.requestBody = requestBody;
    }

    @Override
    protected void deliverResponse(T response) {
        // A null listener is allowed, and the parsed result is then dropped.
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    @Override
    protected abstract Response<T> parseNetworkResponse(NetworkResponse response);

    @Override
    public String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }

    @Override
    public byte[] getBody() {
        // The body is encoded on every call, and a null body string gives null, meaning no body.
        return requestBody == null ? null : requestBody.getBytes(StandardCharsets.UTF_8);
    }

    /** The body of the answer as text, in the charset its headers name (UTF-8 by default). */
    protected static String bodyAsString(NetworkResponse response)
            throws java.io.UnsupportedEncodingException {
        // The default applies only when the headers name no charset. A named charset the platform
        // lacks throws UnsupportedEncodingException, which the JSON subclasses turn into a
        // ParseError.
        return new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
    }
}
