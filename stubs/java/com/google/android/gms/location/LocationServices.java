// Stand-in for Play Services location 8.4.0 (not served by any registry; GoogleApiClient itself
// comes from the served play-services-base 8.4.0). There is no location service in this build:
// a GoogleApiClient built with API fails to connect (SERVICE_MISSING, as on a device without
// Play services), and FusedLocationApi knows no location.
//
// Api's constructor and the client contract in play-services-base 8.4.0 only exist under their
// obfuscated names (Api.zza builds a client, Api.zzb is the client, Api.zzc is its key), so
// this file has to use them.
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;

public class LocationServices {

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("LocationServices.API",
            new Api.zza<UnavailableClient, Api.ApiOptions.NoOptions>() {
                @Override
                public UnavailableClient zza(Context context, Looper looper,
                        com.google.android.gms.common.internal.zzf clientSettings,
                        Api.ApiOptions.NoOptions options,
                        GoogleApiClient.ConnectionCallbacks connectionCallbacks,
                        GoogleApiClient.OnConnectionFailedListener failedListener) {
                    return new UnavailableClient();
                }
            },
            new Api.zzc<UnavailableClient>());

    /**
     * Only the fused provider is offered here, while Play services' LocationServices also has
     * GeofencingApi and SettingsApi.
     */
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        @Override
        public Location getLastLocation(GoogleApiClient client) {
            return null;
        }
    };

    private LocationServices() {
    }

    /** The location service's client: every connection attempt fails with SERVICE_MISSING. */
    static final class UnavailableClient implements Api.zzb {

        /** Connect: reports the failure to the given progress callback. */
        @Override
        public void zza(GoogleApiClient.zza progressCallbacks) {
            progressCallbacks.zza(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean isConnected() {
            return false;
        }

        /** Fetches the remote service; never reached since the client never connects. */
        @Override
        public void zza(com.google.android.gms.common.internal.zzp accountAccessor, Set<Scope> scopes) {
        }

        @Override
        public boolean zzmE() {
            return false;
        }

        @Override
        public boolean zznb() {
            return false;
        }

        @Override
        public Intent zznc() {
            return null;
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        }

        @Override
        public IBinder zzoT() {
            return null;
        }
    }
}
