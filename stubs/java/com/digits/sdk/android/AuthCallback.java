// Stand-in for the Digits SDK's sign-in callback (Fabric; not served by any registry). The app
// implements it; in this build only failure is ever called.
package com.digits.sdk.android;

public interface AuthCallback {

    void success(DigitsSession session, String phoneNumber);

    void failure(DigitsException exception);
}
