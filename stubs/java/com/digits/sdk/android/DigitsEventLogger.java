// Stand-in for the Digits SDK's sign-in step listener (Fabric; not served by any registry). The
// app overrides the steps it tracks; each does nothing by default. Since sign-in never starts in
// this build, no step is reported.
package com.digits.sdk.android;

public abstract class DigitsEventLogger {

    public void phoneNumberSubmit(DigitsEventDetails details) {
    }

    public void confirmationCodeSubmit(DigitsEventDetails details) {
    }
}
