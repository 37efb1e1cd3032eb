/*
 * VolleyError subtype that may carry the NetworkResponse that was received.
 */
package com.selvivia.android.volley;

@SuppressWarnings("serial")
public class ServerError extends VolleyError {
    public ServerError(NetworkResponse response) {
        super(response);
    }

    public ServerError() {
        super();
    }
}
