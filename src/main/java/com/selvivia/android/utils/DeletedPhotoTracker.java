/*
 * Keeps the ids as decimal strings in one string set of a private SharedPreferences file. addId
 * reads the set, adds to it and writes it back; getAllIds parses the set into Longs.
 */
package com.selvivia.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Remembers, across restarts, the ids of photos this user deleted, so lists can leave them out
 * while the server may still return them.
 */
public class DeletedPhotoTracker {

    private static final String PREFS_FILE = "deleted_photos";
    private static final String KEY_IDS = "ids";

    public static void addId(long photoId, Context context) {
        // A copy is needed because the set getStringSet returns must not be modified, and changes
        // made in place might not be saved. Adding an id that is already present leaves the set
        // unchanged.
        Set<String> ids = new HashSet<>(prefs(context).getStringSet(KEY_IDS, new HashSet<String>()));
        ids.add(String.valueOf(photoId));
        // apply updates the in-memory preferences at once and writes to disk in the background.
        prefs(context).edit().putStringSet(KEY_IDS, ids).apply();
    }

    /**
     * Every id recorded so far; empty when none.
     */
    public static Collection<Long> getAllIds(Context context) {
        Set<Long> ids = new HashSet<>();
        for (String id : prefs(context).getStringSet(KEY_IDS, new HashSet<String>())) {
            ids.add(Long.valueOf(id));
        }
        return ids;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }
}
