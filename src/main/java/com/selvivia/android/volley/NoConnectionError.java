/*
 * NetworkError subtype with no added state, built with or without a wrapped cause.
 */
package com.selvivia.android.volley;

@SuppressWarnings("serial")
public class NoConnectionError extends NetworkError {
    public NoConnectionError() {
        super();
    }

    public NoConnectionError(Throwable reason) {
        super(reason);
    }
}
