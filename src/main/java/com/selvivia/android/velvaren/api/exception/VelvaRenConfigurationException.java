/*
 * Configuration error type offering the four usual constructors. Each passes the message and cause
 * straight to RuntimeException, so callers need not declare it.
 */
package com.selvivia.android.velvaren.api.exception;

/**
 * Unchecked exception for VelvaRen configuration problems.
 */
public class VelvaRenConfigurationException extends RuntimeException {

    /**
     * A fixed serialVersionUID keeps serialized instances readable across builds of the class.
     */
    private static final long serialVersionUID = 9163674695000760469L;

    public VelvaRenConfigurationException() {
    }

    /**
     * Keeping the cause chains the underlying stack trace onto this exception.
     */
    public VelvaRenConfigurationException(String detailMessage,
            Throwable throwable) {
        super(detailMessage, throwable);
    }

    public VelvaRenConfigurationException(String detailMessage) {
        super(detailMessage);
    }

    public VelvaRenConfigurationException(Throwable throwable) {
        super(throwable);
    }

}
