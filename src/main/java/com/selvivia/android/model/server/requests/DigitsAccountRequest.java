/*
 * Gson writes phone_number, username and password under their field names, and the two echo values
 * under the keys set by @SerializedName. By default, a field left null is left out of the body.
 */
package com.selvivia.android.model.server.requests;

import com.google.gson.annotations.SerializedName;

/**
 * Body of POST registrations/digits: the chosen credentials plus the Digits OAuth echo values, so
 * the server can check the phone verification itself.
 */
public class DigitsAccountRequest {

    public String phone_number;
    public String username;
    public String password;

    /**
     * The X-Verify-Credentials-Authorization echo header.
     */
    @SerializedName("verify_credentials_authorization")
    public String verifyCredentials;

    /**
     * The X-Auth-Service-Provider echo header.
     */
    @SerializedName("auth_service_provider")
    public String serviceProvider;

}
