/*
 * Gives every request error one type the queue can catch and deliver; the subclasses shown only
 * choose which of these constructors to call.
 */
package com.selvivia.android.volley;

/**
 * The base of every error a request can end with. When the server answered, the answer is kept
 * in {@link #networkResponse}, so callers can read its status code and body.
 */
@SuppressWarnings("serial")
public class VolleyError extends Exception {
    /** The server's answer, or null when there was none. */
    public final NetworkResponse networkResponse;

    public VolleyError() {
        networkResponse = null;
    }

    /**
     * The only constructor that keeps a server answer; every other one sets networkResponse to
     * null.
     */
    public VolleyError(NetworkResponse response) {
        networkResponse = response;
    }

    public VolleyError(String message) {
        super(message);
        networkResponse = null;
    }

    public VolleyError(String message, Throwable cause) {
        super(message, cause);
        networkResponse = null;
    }

    public VolleyError(Throwable cause) {
        super(cause);
        networkResponse = null;
    }
}
