/*
 * Stores each tag's last send time in private SharedPreferences and fires the "Consumed" / "View"
 * analytics event for a tag only when that time is more than an hour old.
 */
package com.selvivia.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.selvivia.android.analytics.HHAnalytics;

/**
 * This is a throttling of sorts for our consumed event stuff. These events are triggered
 * by a view to all of the content in the app. We basically only track an event like this once an hour
 * and so, these two method requests it and then does it when appropriate
 */
public class ConsumedEventsUtil {
    public final static String NEWS = "News";
    public final static String FEED = "Feed";
    public final static String USER = "User";
    public final static String PROFILE = "Profile";
    public final static String TAG = "Tag";
    public final static String WOW = "Wow";

    private final static long DEFAULT_VALUE = 0L;
    private final static long MINIMUM_GAP = 1000 * 60 * 60;//60 minutes
    private final static String PREFS_FILE = "consumed_events";

    private static SharedPreferences getSharedPreferences(Context appContext) {
        return appContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    /**
     * A tag never sent reads as 0, so its first trigger always passes the gap check.
     */
    private static long getLastSent(String tag, Context appContext) {
        return getSharedPreferences(appContext).getLong(tag, DEFAULT_VALUE);
    }

    private static void setLastSent(String tag, long lastSent, Context appContext) {
        // commit writes synchronously, so the new time is stored before consumedEventTriggered
        // returns.
        getSharedPreferences(appContext).edit().putLong(tag, lastSent).commit();
    }

    /**
     * The gap must be strictly exceeded. If the last send was at 10:00:00.000, a call at
     * 11:00:00.000 differs by exactly 3600000 ms and is skipped, while one a millisecond later is
     * tracked.
     */
    private static boolean hasEnoughTimePassed(long currentTime, long lastSentTime) {
        return currentTime - lastSentTime > MINIMUM_GAP;
    }

    public static void consumedEventTriggered(String eventTag, Context appContext) {
        long currentTime = System.currentTimeMillis();
        long lastSent = getLastSent(eventTag, appContext);

        if (hasEnoughTimePassed(currentTime, lastSent)) {
            HHAnalytics.trackEvent(appContext, "Consumed", "View", eventTag);
            //PUT OUR CURRENT TIME IN
            setLastSent(eventTag, System.currentTimeMillis(), appContext);
        }
    }
}
