/*
 * Gson writes the field name as the JSON key.
 */
package com.selvivia.android.model.server.requests;

/**
 * Body of POST users/username_recover: {"phone_number":"+<digits>"}.
 */
public class RecoverUsernameRequest {

    public String phone_number;

}
