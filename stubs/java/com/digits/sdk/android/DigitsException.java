// Stand-in for the Digits SDK's error type (Fabric; not served by any registry).
package com.digits.sdk.android;

public class DigitsException extends RuntimeException {

    public DigitsException(String message) {
        super(message);
    }
}
