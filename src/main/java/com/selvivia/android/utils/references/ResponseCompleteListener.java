/*
 * Callback pair that receives either a parsed network result or a VolleyError, each tagged with
 * the request ID.
 */
package com.selvivia.android.utils.references;

import com.selvivia.android.volley.VolleyError;

public interface ResponseCompleteListener<T> {

    public void onResponse(T result, String ID);

    public void onErrorResponse(VolleyError error, String ID);
}
