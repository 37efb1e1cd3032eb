/*
 * Adapts ResponseListener callbacks to a weakly held ResponseCompleteListener and tags both
 * success and error with the ID given at construction. Because the listener is held weakly, it can
 * be collected while a request is pending; after that, responses and errors are silently dropped.
 */
package com.selvivia.android.utils.references;

import com.selvivia.android.network.volley.ResponseListener;
import com.selvivia.android.volley.VolleyError;

import java.lang.ref.WeakReference;

public class WeakResponseListener<T> implements ResponseListener<T> {

    private final WeakReference<ResponseCompleteListener> mListenerRef;
    private final String mId;

    public WeakResponseListener(final ResponseCompleteListener listener, final String id) {
        mListenerRef = new WeakReference<>(listener);
        mId = id;
    }

    @Override
    public void onResponse(final T response) {

        if (mListenerRef.get() != null) {
            mListenerRef.get().onResponse(response, mId);
        }
    }

    @Override
    public void onErrorResponse(final VolleyError error) {

        if (mListenerRef.get() != null) {
            mListenerRef.get().onErrorResponse(error, mId);
        }
    }
}
