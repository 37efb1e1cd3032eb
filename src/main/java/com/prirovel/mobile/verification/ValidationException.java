package com.prirovel.mobile.verification;

/**
 * This exception is thrown to indicate that an invalid user input was provided to an SDK API.
 */
final class ValidationException extends VerificationException {

}
