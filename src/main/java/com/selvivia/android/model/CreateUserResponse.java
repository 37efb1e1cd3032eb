/*
 * Gson fills user from the response; it stays null when the key is absent.
 */
package com.selvivia.android.model;

/**
 * Response of finishing a registration: the new user.
 */
public class CreateUserResponse {

    private User user;

    public User getUser() {
        return user;
    }
}
