/*
 * Builds a GET request with no body and turns the answer bytes into a JSONArray. The constructor
 * fixes the method, and parseNetworkResponse hands off to the static parseArray so other array
 * requests can share the same parsing.
 */
package com.selvivia.android.volley.toolbox;

import com.selvivia.android.volley.NetworkResponse;
import com.selvivia.android.volley.ParseError;
import com.selvivia.android.volley.Response;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.UnsupportedEncodingException;

/**
 * A GET request whose answer is parsed as a JSONArray.
 */
public class JsonArrayRequest extends JsonRequest<JSONArray> {

    public JsonArrayRequest(String url, Response.Listener<JSONArray> listener,
                            Response.ErrorListener errorListener) {
        // A null body string makes getBody in JsonRequest return null, so nothing is sent.
        super(Method.GET, url, null, listener, errorListener);
    }

    @Override
    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
        return parseArray(response);
    }

    /** Parses the answer as a JSONArray; shared with other array requests. */
    public static Response<JSONArray> parseArray(NetworkResponse response) {
        try {
            // The text is decoded with the charset from the headers, and the cache entry is built
            // from the same headers. A body that is not a JSON array, such as an object, throws
            // JSONException and becomes a ParseError.
            return Response.success(new JSONArray(bodyAsString(response)),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }
}
