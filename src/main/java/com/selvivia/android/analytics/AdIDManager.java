/*
 * Static holders for the advertising ID, its opt-out flag and the last known location.
 * createLocation joins latitude, longitude and accuracy with commas and passes the result to
 * Crypto.encrypt.
 */
package com.selvivia.android.analytics;

import com.selvivia.android.utils.Crypto;

public class AdIDManager {

    public static boolean WAS_SET = false;
    public static boolean IS_OPTED_OUT = false;
    public static String AD_ID = "";

    // last known location, encrypted by createLocation
    public static double LAST_LAT = -1;
    public static double LAST_LONG = -1;
    public static double LAST_ACC = -1;

    public static String createLocation() {
        return Crypto.encrypt(LAST_LAT + "," + LAST_LONG + "," + LAST_ACC);
    }
}
