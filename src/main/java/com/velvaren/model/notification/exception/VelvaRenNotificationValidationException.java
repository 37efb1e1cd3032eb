/*
 * Unchecked exception type with the usual four constructors, each passing its message and cause
 * unchanged to RuntimeException, so it propagates without throws clauses.
 */
package com.velvaren.model.notification.exception;

public class VelvaRenNotificationValidationException extends RuntimeException {

	private static final long serialVersionUID = -8241387313817411230L;

	/**
	 * Creates an instance whose message and cause are both null.
	 */
	public VelvaRenNotificationValidationException() {
	}

	public VelvaRenNotificationValidationException(String message, Throwable cause) {
		super(message, cause);
	}

	public VelvaRenNotificationValidationException(String message) {
		super(message);
	}

	public VelvaRenNotificationValidationException(Throwable cause) {
		super(cause);
	}
}
