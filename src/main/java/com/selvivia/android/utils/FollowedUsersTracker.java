/*
 * Stores followed user ids as decimal strings in one string set of a private SharedPreferences
 * file. isFollowing reads the set, and setFollowing rewrites it.
 */
package com.selvivia.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Remembers, across restarts, which users this device has followed, so a follow is not sent twice.
 */
public class FollowedUsersTracker {

    private static final String PREFS_FILE = "followed_users";
    private static final String KEY_IDS = "ids";

    public static boolean isFollowing(long userId, Context context) {
        return prefs(context).getStringSet(KEY_IDS, new HashSet<String>()).contains(String.valueOf(userId));
    }

    public static void setFollowing(long userId, Context context, boolean following) {
        // A copy is needed because the set from getStringSet must not be modified. Adding an id
        // that is already present, or removing one that is absent, leaves the set unchanged.
        Set<String> ids = new HashSet<>(prefs(context).getStringSet(KEY_IDS, new HashSet<String>()));
        if (following) {
            ids.add(String.valueOf(userId));
        } else {
            ids.remove(String.valueOf(userId));
        }
        prefs(context).edit().putStringSet(KEY_IDS, ids).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }
}
