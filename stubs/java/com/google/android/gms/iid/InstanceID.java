// Stand-in for Play Services Instance ID 8.4.0 (not served by any registry). No instance id or
// token is ever created in this build (GCM registration always fails), so deleting it has
// nothing to do.
package com.google.android.gms.iid;

import android.content.Context;

import java.io.IOException;

public class InstanceID {

    private InstanceID() {
    }

    /**
     * A new object per call here, unlike Play services, which returns one cached default instance.
     */
    public static InstanceID getInstance(Context context) {
        return new InstanceID();
    }

    /** Blocking in the real service; here there is nothing to delete. */
    public void deleteInstanceID() throws IOException {
    }
}
