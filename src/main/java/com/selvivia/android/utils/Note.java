/*
 * Writes tag and entry, joined with no separator, to the Crashlytics log.
 */
package com.selvivia.android.utils;

import com.crashlytics.android.Crashlytics;

public class Note {

    private static final String PRE_TAG = "4%4";

    public static void log(String tag, String entry) {

        Crashlytics.log(tag + entry);
    }
}
