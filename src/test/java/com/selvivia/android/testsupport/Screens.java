/*
 * Helpers for UI tests that act on screens and then let the main looper catch up: openFeed signs
 * in and launches the app, settled advances the looper, and type and fragment fill or read views.
 */
package com.selvivia.android.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.selvivia.android.R;
import com.selvivia.android.host.AppHost;

import java.time.Duration;

/** What the UI tests do on the app's screens, as a user does it. */
public final class Screens {

    private Screens() {
    }

    /** Signs in, starts the app and returns the home screen's feed list. */
    public static RecyclerView openFeed(String username) {
        TestServer.signInAs(username);
        return (RecyclerView) AppHost.launch().findViewById(R.id.feed_list);
    }

    /** Lets the main looper run its next frames (layout, animations). */
    public static void settled() {
        // idleFor runs only the tasks due within the next 20 ms of Robolectric's looper clock, not
        // all pending work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Returns the condition, as it held before settled() lets the next frames run. */
    public static boolean settled(boolean condition) {
        // The argument was evaluated by the caller before this call, so the result reflects the
        // state from before these frames ran.
        settled();
        return condition;
    }

    /**
     * Sets the text directly, without key events; the id must name a TextView or the cast fails.
     */
    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** The fragment the screen shows in its fragment container. */
    public static Fragment fragment(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }
}
