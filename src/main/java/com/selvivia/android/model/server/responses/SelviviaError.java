/*
 * Error body with a text message, a numeric error code and a boolean perm flag.
 */
package com.selvivia.android.model.server.responses;

public class SelviviaError {

    public String message;
    public int error_code;
    public boolean perm;


}
