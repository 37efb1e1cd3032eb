/*
 * Holds one message string; unlike GlobalMessageEvent it has no error flag.
 */
package com.selvivia.android.notifications;

public class TemporaryMessageEvent {
    public String message;
}
