/*
 * Request building error type whose four constructors forward an optional message and cause to
 * RuntimeException, so callers need not declare it.
 */
package com.selvivia.android.velvaren.api.exception;

/**
 * Unchecked exception for failures while building a VelvaRen request.
 */
public class VelvaRenRequestBuilderException extends RuntimeException {

    /**
     * A fixed serialVersionUID keeps serialized instances readable across builds of the class.
     */
    private static final long serialVersionUID = -1960873785807520869L;

    public VelvaRenRequestBuilderException() {
    }

    /**
     * Keeping the cause chains the underlying stack trace onto this exception.
     */
    public VelvaRenRequestBuilderException(String detailMessage,
            Throwable throwable) {
        super(detailMessage, throwable);
    }

    public VelvaRenRequestBuilderException(String detailMessage) {
        super(detailMessage);
    }

    public VelvaRenRequestBuilderException(Throwable throwable) {
        super(throwable);
    }

}
