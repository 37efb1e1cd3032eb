/*
 * JSON object request whose only change from the plain one is to add the session headers, so body
 * handling and parsing stay those of the base class.
 */
package com.selvivia.android.network;

import com.selvivia.android.utils.ConnectionUtil;
import com.selvivia.android.volley.AuthFailureError;
import com.selvivia.android.volley.Response;
import com.selvivia.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

import java.util.Map;

/**
 * A JSON object request that sends the session headers of {@link ConnectionUtil#getNetworkHeaders()}.
 */
public class AuthenticatedJsonObjectRequest extends JsonObjectRequest {

    public AuthenticatedJsonObjectRequest(int method, String url, JSONObject body,
                                          Response.Listener<JSONObject> listener,
                                          Response.ErrorListener errorListener) {
        super(method, url, body, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Read on every send rather than in the constructor, so each request carries the session
        // headers current when it goes out.
        return ConnectionUtil.getNetworkHeaders();
    }
}
