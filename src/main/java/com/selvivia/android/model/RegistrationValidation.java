/*
 * Gson fills all three values. valid stays false and the other two stay null when the response
 * leaves them out. Callers read user directly, since it is public.
 */
package com.selvivia.android.model;

import com.google.gson.annotations.SerializedName;

/**
 * Response of checking a registration code, and of a Digits registration. When the phone number
 * already belongs to an account, encrypted_username names it and user is null.
 */
public class RegistrationValidation {

    private boolean valid;

    @SerializedName("encrypted_username")
    private String encryptedUserName;

    public User user;

    public boolean isValid() {
        return valid;
    }

    public String getEncryptedUserName() {
        return encryptedUserName;
    }
}
