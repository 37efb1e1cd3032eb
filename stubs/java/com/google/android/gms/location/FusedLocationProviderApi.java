// Stand-in for Play Services location 8.4.0's fused location provider (not served by any
// registry): only the call the app makes.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {

    /** The most recent location fix, or null when none is known. */
    Location getLastLocation(GoogleApiClient client);
}
