// Stand-in for the Digits SDK entry point (Fabric; not served by any registry). Phone sign-in is
// not available in this build: authenticate reports failure to the config's callback, on the
// main thread.
package com.digits.sdk.android;

import android.os.Handler;
import android.os.Looper;

public class Digits {

    public static void authenticate(DigitsAuthConfig config) {
        reportUnavailable(config.authCallback);
    }

    static void reportUnavailable(final AuthCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.failure(new DigitsException("Digits phone sign-in is not available in this build"));
            }
        });
    }
}
