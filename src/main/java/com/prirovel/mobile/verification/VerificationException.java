package com.prirovel.mobile.verification;

/**
 * A base class for exception classes in the Mobile Verification SDK.
 */
class VerificationException extends Exception {
}
