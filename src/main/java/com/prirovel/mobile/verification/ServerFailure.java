package com.prirovel.mobile.verification;

/**
 * Verification exception carrying a message string.
 */
final class ServerFailure extends VerificationException {
    String message;
    
    /**
     * The message is kept in this field, not passed to the superclass.
     */
    ServerFailure(String message) {
        this.message = message;
    }
}
