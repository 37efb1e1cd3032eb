/*
 * Holds the new username in a final field that is set only in the constructor.
 */
package com.selvivia.android.utils;

/**
 * Posted after the server accepted a new username for this user.
 */
public class UsernameUpdatedEvent {

    public final String username;

    public UsernameUpdatedEvent(String username) {
        this.username = username;
    }
}
