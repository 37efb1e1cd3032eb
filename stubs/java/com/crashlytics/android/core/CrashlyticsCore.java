// Stand-in for the Crashlytics core kit (Fabric; not served by any registry): a small working
// replacement that writes to android.util.Log.
package com.crashlytics.android.core;

import android.util.Log;

public class CrashlyticsCore {

    static final String TAG = "Crashlytics";

    public void log(String message) {
        // android.util.Log rejects a null message, so it is printed as "null".
        Log.i(TAG, String.valueOf(message));
    }

    public void logException(Throwable throwable) {
        if (throwable == null) {
            Log.w(TAG, "logException called with a null throwable; ignored");
            return;
        }
        Log.w(TAG, "Non-fatal exception: " + throwable, throwable);
    }
}
