/*
 * Endpoint error type whose four constructors forward an optional message and cause unchanged to
 * RuntimeException.
 */
package com.selvivia.android.velvaren.api.exception;

/**
 * Unchecked exception for VelvaRen endpoint failures; callers need not declare it.
 */
public class VelvaRenEndpointException extends RuntimeException {

    /**
     * A fixed serialVersionUID keeps serialized instances readable across builds of the class.
     */
    private static final long serialVersionUID = -600006882385651287L;

    public VelvaRenEndpointException() {
    }

    /**
     * Use this form to keep the underlying failure as the cause.
     */
    public VelvaRenEndpointException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public VelvaRenEndpointException(String detailMessage) {
        super(detailMessage);
    }

    public VelvaRenEndpointException(Throwable throwable) {
        super(throwable);
    }

}
