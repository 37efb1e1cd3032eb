/*
 * Gson fills user from the response; it stays null when the key is absent.
 */
package com.selvivia.android.model;

/**
 * Response of signing in: the signed-in user.
 */
public class Login {

    private User user;

    public User getUser() {
        return user;
    }
}
