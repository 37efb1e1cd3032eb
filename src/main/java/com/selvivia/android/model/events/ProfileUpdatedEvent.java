package com.selvivia.android.model.events;

/**
 * Marker posted after the signed-in user's profile changed on the server.
 */
public class ProfileUpdatedEvent {
}
