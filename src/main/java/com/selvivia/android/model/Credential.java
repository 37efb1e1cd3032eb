/*
 * The final fields' names are the JSON keys, so renaming them changes the request body.
 */
package com.selvivia.android.model;

/**
 * Body of POST users/sign_in: {"username":...,"password":...}.
 */
public class Credential {

    private final String username;
    private final String password;

    public Credential(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
