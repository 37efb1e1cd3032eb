/*
 * Wraps the new email address in a nested user object, so that serializing it yields that nested
 * body.
 */
package com.selvivia.android.model.server.requests;

/**
 * Body of PUT users/{id} changing the email address: {"user":{"email":...}}.
 */
public class UpdateUserEmail {

    /**
     * Created eagerly and final; callers fill in user.email only.
     */
    public final User user = new User();

    /**
     * The user fields to change.
     */
    public static class User {
        public String email;
    }
}
