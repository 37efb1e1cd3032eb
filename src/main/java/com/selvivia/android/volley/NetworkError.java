/*
 * Separates transport failures from server and parse errors; BasicNetwork throws it when a 2xx
 * body cannot be read.
 */
package com.selvivia.android.volley;

/**
 * The request could not be carried out over the network, or gave no usable answer.
 */
@SuppressWarnings("serial")
public class NetworkError extends VolleyError {
    public NetworkError() {
        super();
    }

    public NetworkError(Throwable cause) {
        super(cause);
    }

    public NetworkError(NetworkResponse response) {
        super(response);
    }
}
