/*
 * Request that posts an optional JSON object but expects a JSON array back, and adds the session
 * headers to every send. The body is serialized once in the constructor, parsing is left to the
 * array request's shared parser, and the headers are fetched on each send rather than stored, so
 * they follow the session in force at that time.
 */
package com.selvivia.android.network;

import com.selvivia.android.utils.ConnectionUtil;
import com.selvivia.android.volley.AuthFailureError;
import com.selvivia.android.volley.NetworkResponse;
import com.selvivia.android.volley.Response;
import com.selvivia.android.volley.toolbox.JsonArrayRequest;
import com.selvivia.android.volley.toolbox.JsonRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

/**
 * Sends a JSON object with the session headers of {@link ConnectionUtil#getNetworkHeaders()} and
 * reads the answer as a JSON array.
 */
public class AuthenticatedJsonArrayRequest extends JsonRequest<JSONArray> {

    public AuthenticatedJsonArrayRequest(int method, String url, JSONObject body,
                                         Response.Listener<JSONArray> listener,
                                         Response.ErrorListener errorListener) {
        // A null body is passed on as a null string, so the request goes out with no body at all;
        // otherwise the object's JSON text is sent.
        super(method, url, body == null ? null : body.toString(), listener, errorListener);
    }

    @Override
    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
        // Reuses the plain array request's parsing, so encoding and parse-error handling match
        // those of an unauthenticated array request.
        return JsonArrayRequest.parseArray(response);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Looked up at send time, not cached, so a request queued before a login or logout carries
        // the headers that hold when it is actually sent.
        return ConnectionUtil.getNetworkHeaders();
    }
}
