/*
 * Separates credential failures from the other VolleyError kinds, so callers can handle them on
 * their own.
 */
package com.selvivia.android.volley;

/**
 * The server refused the request's credentials (401 or 403), or they could not be made.
 */
@SuppressWarnings("serial")
public class AuthFailureError extends VolleyError {
    public AuthFailureError() {
        super();
    }

    /**
     * Carries the 401 or 403 answer, as BasicNetwork builds it.
     */
    public AuthFailureError(NetworkResponse response) {
        super(response);
    }

    public AuthFailureError(String message) {
        super(message);
    }

    public AuthFailureError(String message, Exception cause) {
        super(message, cause);
    }
}
