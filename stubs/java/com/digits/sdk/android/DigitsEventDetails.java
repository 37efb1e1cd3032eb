// Stand-in for the Digits SDK's sign-in step details (Fabric; not served by any registry). The
// app's logger receives it but reads nothing from it.
package com.digits.sdk.android;

public class DigitsEventDetails {
}
