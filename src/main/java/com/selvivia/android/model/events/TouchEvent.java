/*
 * username names the profile that was touched; the poster sets both fields.
 */
package com.selvivia.android.model.events;

/**
 * Sticky event about a touch on a user's profile; isCanceled tells whether it was withdrawn.
 */
public class TouchEvent {

    public boolean isCanceled;
    public String username;

}
