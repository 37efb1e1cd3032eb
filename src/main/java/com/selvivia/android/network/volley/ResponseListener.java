package com.selvivia.android.network.volley;

import com.selvivia.android.volley.Response;

/**
 * One callback object for a request's success and for its error.
 */
public interface ResponseListener<T> extends Response.ErrorListener, Response.Listener<T> {
}
