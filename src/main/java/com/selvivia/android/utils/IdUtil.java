/*
 * Returns the Settings.Secure.ANDROID_ID value, read through the given context's content resolver.
 */
package com.selvivia.android.utils;

import android.content.Context;
import android.provider.Settings;

/**
 * Identifies this device to the server when it registers for push notifications.
 */
public class IdUtil {

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
