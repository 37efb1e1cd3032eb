// Stand-in for MoPub's Flurry adapter wrapper (MoPub and Flurry are not served by any registry).
// Analytics sessions are not sent anywhere in this build; start and end are only logged.
package com.mopub.mobileads;

import android.content.Context;
import android.util.Log;

public class FlurryAgentWrapper {

    private static final FlurryAgentWrapper INSTANCE = new FlurryAgentWrapper();

    public static FlurryAgentWrapper getInstance() {
        return INSTANCE;
    }

    public void onStartSession(Context context, String apiKey) {
        Log.d("Flurry", "session start (not sent): " + context.getClass().getSimpleName());
    }

    public void onEndSession(Context context) {
        Log.d("Flurry", "session end (not sent): " + context.getClass().getSimpleName());
    }
}
