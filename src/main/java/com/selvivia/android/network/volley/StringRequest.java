/*
 * Form-style string request: parameters come straight from the map given at construction, headers
 * always from ConnectionUtil.getNetworkHeaders(), and one ResponseListener gets both the result
 * and any error.
 */
package com.selvivia.android.network.volley;

import com.selvivia.android.utils.ConnectionUtil;
import com.selvivia.android.volley.AuthFailureError;

import java.util.Map;

public class StringRequest extends com.selvivia.android.volley.toolbox.StringRequest {
    private final static String COOKIE_KEY = "_selvivia-api_session";
    private Map<String, String> mParams;
    private Map<String, String> mHeaders;

    public StringRequest(int method, String url, Map<String, String> params,
                         ResponseListener<String> listener) {
        // The same listener is passed twice, as the success and as the error callback.
        super(method, url, listener, listener);
        mParams = params;
    }

    @Override
    protected Map<String, String> getParams() {
        return mParams;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return ConnectionUtil.getNetworkHeaders();
    }

}
