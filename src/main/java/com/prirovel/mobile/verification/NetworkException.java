package com.prirovel.mobile.verification;

/**
 * Detected failure states from networking problems.
 */
@SuppressWarnings ("WeakerAccess")
final class NetworkException extends VerificationException {
}
