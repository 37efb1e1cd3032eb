// Stand-in for the Crashlytics SDK (Fabric; not served by any registry): a small working
// replacement that writes breadcrumbs and caught exceptions to android.util.Log instead of
// uploading them. Only the calls the app makes are here.
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

public class Crashlytics {

    private static final Crashlytics SHARED = new Crashlytics();

    /** The app reaches the logger as Crashlytics.getInstance().core as well. */
    public final CrashlyticsCore core = new CrashlyticsCore();

    public static Crashlytics getInstance() {
        return SHARED;
    }

    /** Adds a breadcrumb line to the log. */
    public static void log(String message) {
        SHARED.core.log(message);
    }

    /** Records a caught (non-fatal) exception in the log with its stack trace. */
    public static void logException(Throwable throwable) {
        SHARED.core.logException(throwable);
    }
}
