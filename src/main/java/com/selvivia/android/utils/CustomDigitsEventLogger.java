/*
 * Forwards two steps of the Digits phone sign-up flow to HHAnalytics as "Sign Up" events carrying
 * a Step property.
 */
package com.selvivia.android.utils;

import com.digits.sdk.android.DigitsEventDetails;
import com.digits.sdk.android.DigitsEventLogger;
import com.selvivia.android.App;
import com.selvivia.android.analytics.HHAnalytics;

import java.util.HashMap;
import java.util.Map;

public class CustomDigitsEventLogger extends DigitsEventLogger {

    @Override
    public void phoneNumberSubmit(DigitsEventDetails digitsEventDetails) {
        // Sends a separate sign-up action first. Its " valid" label, leading space included, is
        // fixed whatever number was submitted.
        HHAnalytics.trackSignUpEventWithAction(
                "Entered Phone",
                " valid");

        Map<String, Object> map = new HashMap<>();
        map.put("Step", "Entered Phone Number");
        HHAnalytics.trackEventWithProperties(App.getInstance(), "Sign Up", map);
    }

    @Override
    public void confirmationCodeSubmit(DigitsEventDetails digitsEventDetails) {
        Map<String, Object> map = new HashMap<>();
        map.put("Step", "Entered Verification Code");
        // Verification Type is always "Auto" here; nothing from digitsEventDetails is read.
        map.put("Verification Type", "Auto");
        HHAnalytics.trackEventWithProperties(App.getInstance(), "Sign Up", map);
    }

}
