/*
 * Sends an optional JSONObject as the body with any HTTP method and parses the answer as a
 * JSONObject. The object is turned into a string once, in the constructor, and JsonRequest encodes
 * that string whenever the body is asked for.
 */
package com.selvivia.android.volley.toolbox;

import com.selvivia.android.volley.NetworkResponse;
import com.selvivia.android.volley.ParseError;
import com.selvivia.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

/**
 * A request that sends an optional JSONObject and parses the answer as a JSONObject.
 */
public class JsonObjectRequest extends JsonRequest<JSONObject> {

    public JsonObjectRequest(int method, String url, JSONObject jsonRequest,
                             Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // A null object gives a null body string, so the request goes out without a body. The text
        // is taken here, so later changes to jsonRequest are not sent.
        super(method, url, jsonRequest == null ? null : jsonRequest.toString(), listener, errorListener);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // Follows the same path as parseArray: malformed text or an unsupported charset gives
            // a ParseError response.
            return Response.success(new JSONObject(bodyAsString(response)),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }
}
