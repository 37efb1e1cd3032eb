package com.selvivia.android.volley.toolbox;

import com.selvivia.android.volley.AuthFailureError;
import com.selvivia.android.volley.Request;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpResponse;

/**
 * An HTTP stack abstraction.
 */
public interface HttpStack {
    /**
     * Performs an HTTP request with the given parameters.
     *
     * @throws IOException
     * @throws AuthFailureError
     */
    public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError;

}
