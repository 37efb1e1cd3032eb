package com.prirovel.mobile.verification;

/**
 * Detected failure states from authorization
 */
final class AuthException extends VerificationException {
}
