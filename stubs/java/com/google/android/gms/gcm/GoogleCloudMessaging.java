// Stand-in for Play Services GCM 8.4.0 (not served by any registry). There is no Google Play
// services on this build's devices: registering fails with an IOException, so no push token is
// ever issued.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public class GoogleCloudMessaging {

    private GoogleCloudMessaging() {
    }

    /**
     * Each call builds a new object here, while Play services hands back one shared instance.
     */
    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    /** Blocking; always fails here, as when Play services is missing. */
    public String register(String... senderIds) throws IOException {
        throw new IOException("SERVICE_NOT_AVAILABLE: Google Cloud Messaging is not available in this build");
    }
}
