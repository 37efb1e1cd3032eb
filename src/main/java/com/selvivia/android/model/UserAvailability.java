/*
 * Gson fills both values from the response; available stays false and message stays null when
 * their keys are missing.
 */
package com.selvivia.android.model;

/**
 * Response of checking a user name: whether it is free, and otherwise a message saying why not.
 */
public class UserAvailability {

    private boolean available;

    private String message;

    public boolean isAvailable() {
        return available;
    }

    public String getMessage() {
        return message;
    }
}
