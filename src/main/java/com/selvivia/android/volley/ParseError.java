/*
 * Separates parse failures from network and server ones; it may carry the raw answer or the
 * parser's exception.
 */
package com.selvivia.android.volley;

/**
 * The server's answer arrived but could not be turned into the request's result type.
 */
@SuppressWarnings("serial")
public class ParseError extends VolleyError {
    public ParseError() {
        super();
    }

    public ParseError(NetworkResponse response) {
        super(response);
    }

    public ParseError(Throwable cause) {
        super(cause);
    }
}
