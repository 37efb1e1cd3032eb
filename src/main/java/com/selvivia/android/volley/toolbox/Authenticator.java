package com.selvivia.android.volley.toolbox;

import com.selvivia.android.volley.AuthFailureError;

/**
 * An interface for retrieving auth tokens when making network requests.
 */
public interface Authenticator {

    /**
     * Synchronously gets an auth token.
     */
    public String getAuthToken() throws AuthFailureError;

    /**
     * Invalidates the provided auth token.
     * @param authToken the auth token to be invalidated
     */
    public void invalidateAuthToken(String authToken);
}
