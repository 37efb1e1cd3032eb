/*
 * Wraps the new display name in a nested user object, so that serializing it yields that nested
 * body.
 */
package com.selvivia.android.model.server.requests;

/**
 * Body of PUT users/{id} changing the display name: {"user":{"display_name":...}}.
 */
public class UpdateUserDisplayname {

    /**
     * Created with the object and final, so callers set user.display_name directly without
     * creating the inner object.
     */
    public final User user = new User();

    /**
     * The user fields to change.
     */
    public static class User {
        public String display_name;
    }
}
