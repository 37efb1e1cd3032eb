/*
 * Keeps small app flags and timestamps in a private SharedPreferences file, with one static getter
 * and setter per key. Every setter writes with commit(), which writes synchronously, so a caller
 * on the main thread waits for the disk. When a key is unset, the open-from-camera flag reads
 * true, the timestamps read 0, and the tooltip and shutdown flags read false.
 */
package com.selvivia.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class QuickDataManager {

    private static final String PREFS_FILE = "quick_data";

    private static final String OPEN_FROM_CAMERA = "open_from_camera";
    private static final String LAST_VIEWED_PARTY_LIST = "last_viewed_party_list";
    private static final String LAST_PROFILE_LOAD = "lastProfileLoad";
    private static final String DID_VIEW_FIRST_TIME_PRIVACY_TIP = "did_view_firstime_tooltip";
    private static final String SHUTDOWN_HAPPENED = "shutdown_happened";

    private static SharedPreferences getSharedPreferences(Context appContext) {

        return appContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    public static void setOpenFromCamera(boolean doIt, Context appContext) {

        getSharedPreferences(appContext).edit().putBoolean(OPEN_FROM_CAMERA, doIt).commit();
    }

    public static boolean getOpenFromCamera(Context appContext) {

        // Reads true until something stores false.
        return getSharedPreferences(appContext).getBoolean(OPEN_FROM_CAMERA, true);
    }

    public static void setLastViewedPartyList(long viewedAtMillis, Context appContext) {

        getSharedPreferences(appContext).edit().putLong(LAST_VIEWED_PARTY_LIST, viewedAtMillis).commit();
    }

    public static long getLastViewedPartyList(Context appContext) {

        // 0 means no time was ever stored, so it compares as older than any recorded time.
        long result = getSharedPreferences(appContext).getLong(LAST_VIEWED_PARTY_LIST, 0);

        return result;
    }

    public static void setLastProfileLoad(Context appContext) {

        // Stamps the current wall-clock time in milliseconds since the epoch; callers don't pass a
        // value.
        getSharedPreferences(appContext).edit().putLong(LAST_PROFILE_LOAD, System.currentTimeMillis()).commit();
    }

    public static long getLastProfileLoad(Context appContext) {

        return getSharedPreferences(appContext).getLong(LAST_PROFILE_LOAD, 0);
    }

    public static void setFirstTimePrivacyTipViewed(Context appContext) {

        // Only ever stores true; nothing in this class clears the flag.
        getSharedPreferences(appContext).edit().putBoolean(DID_VIEW_FIRST_TIME_PRIVACY_TIP, true).commit();
    }

    public static boolean getDidViewPrivateTooltip(Context appContext) {

        return getSharedPreferences(appContext).getBoolean(DID_VIEW_FIRST_TIME_PRIVACY_TIP, false);
    }

    public static void setShutdownHappened(Context appContext, boolean shutdownHappened) {

        getSharedPreferences(appContext).edit().putBoolean(SHUTDOWN_HAPPENED, shutdownHappened).commit();
    }

    public static boolean getShutdownHappened(Context appContext) {

        return getSharedPreferences(appContext).getBoolean(SHUTDOWN_HAPPENED, false);
    }
}
