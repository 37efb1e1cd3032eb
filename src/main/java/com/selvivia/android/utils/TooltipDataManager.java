/*
 * Stores the hints' progress as three boolean flags in a private preferences file. The getters
 * return the string for the hint that is due, or null, and the setters mark a step done. Camera
 * steps are shown in order: the second message appears only once the first flag is set, even if
 * the second flag was set earlier.
 */
package com.selvivia.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.selvivia.android.R;

/**
 * The one-time hints of the party viewer, kept in their own preferences file. The camera hint has
 * two steps: tap to take a photo, then open the camera options; each goes once it was done. The
 * invite hint shows until the member list has been opened.
 */
public class TooltipDataManager {

    private static final String PREFS_FILE = "tooltips";
    private static final String HAS_SEEN_CAMERA_1 = "has_seen_camera_1";
    private static final String HAS_SEEN_CAMERA_2 = "has_seen_camera_2";
    private static final String INVITE_MESSAGE_EXPIRED = "invite_message_expired";

    /**
     * The camera hint due now, or null when both steps were done.
     */
    public static String getCameraMessage(Context context) {
        SharedPreferences prefs = prefs(context);
        // A missing flag reads as false, so a fresh install starts at the first step.
        if (!prefs.getBoolean(HAS_SEEN_CAMERA_1, false)) {
            return context.getString(R.string.tooltip_camera_take_photo);
        }
        if (!prefs.getBoolean(HAS_SEEN_CAMERA_2, false)) {
            return context.getString(R.string.tooltip_camera_options);
        }
        return null;
    }

    /**
     * The invite hint, or null once it expired.
     */
    public static String getInviteMessage(Context context) {
        return prefs(context).getBoolean(INVITE_MESSAGE_EXPIRED, false)
                ? null : context.getString(R.string.tooltip_invite);
    }

    public static void setHasSeenCamera1(Context context) {
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // the next getter call already sees the flag.
        prefs(context).edit().putBoolean(HAS_SEEN_CAMERA_1, true).apply();
    }

    public static void setHasSeenCamera2(Context context) {
        prefs(context).edit().putBoolean(HAS_SEEN_CAMERA_2, true).apply();
    }

    public static void setInviteMessageExpired(Context context) {
        prefs(context).edit().putBoolean(INVITE_MESSAGE_EXPIRED, true).apply();
    }

    private static SharedPreferences prefs(Context context) {
        // Every call opens the same file by name, so all callers read and write the same flags.
        return context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }
}
