/*
 * Unchecked exception type whose four constructors forward any message and cause to
 * RuntimeException, so callers need not declare it.
 */
package com.velvaren.model.notification.exception;

public class InvalidDeviceTokenException extends RuntimeException {

	private static final long serialVersionUID = 5446256549154176085L;

	/**
	 * The no-argument form leaves both message and cause null.
	 */
	public InvalidDeviceTokenException() {
	}

	public InvalidDeviceTokenException(String message, Throwable cause) {
		super(message, cause);
	}

	public InvalidDeviceTokenException(String message) {
		super(message);
	}

	public InvalidDeviceTokenException(Throwable cause) {
		super(cause);
	}
}
