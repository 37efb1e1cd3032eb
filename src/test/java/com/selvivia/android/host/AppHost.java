/*
 * Drives app start under Robolectric and reads back what the reached screen shows. launch resolves
 * the manifest's launcher intent and builds that activity. It then runs the main looper, and if
 * the activity has finished after starting another, it builds the next one, for at most ten hops.
 * texts walks the view tree depth first and collects the visible, non-empty text. start prints the
 * reached screen, while the other tests call launch and texts as helpers after the server has been
 * fetched in the class setup.
 */
package com.selvivia.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvivia.android.testsupport.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part of starting the app, as Android does it: Robolectric creates the App named in the
 * manifest, then the manifest's launcher activity is started, and each activity it starts in turn,
 * until one stays. Run alone (see the README's start command) it prints the screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    /**
     * Caps the hops so two activities that keep starting each other cannot loop forever; if the
     * chain has not settled by then, launch returns the tenth activity built.
     */
    private static final int MOST_SCREENS = 10;

    @BeforeClass
    public static void startServer() {
        // Fetched once before any test so the test server exists ahead of the first launch; the
        // returned server is not kept.
        TestServer.get();
    }

    @Test
    public void start() {
        Activity screen = launch();
        System.out.println("Screen: " + screen.getClass().getName());
        for (String text : texts(screen)) {
            System.out.println("  " + text);
        }
    }

    /** Starts the launcher activity and follows the activities it starts; returns the one reached. */
    public static Activity launch() {
        Context context = RuntimeEnvironment.getApplication();
        // Null when the package has no launcher activity; the loop then never runs and launch
        // returns null.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = null;
        for (int i = 0; intent != null && i < MOST_SCREENS; i++) {
            try {
                // asSubclass throws ClassCastException if the named class is not an Activity.
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                // setup() takes the activity through create, start, resume and visible, as a real
                // launch would.
                activity = Robolectric.buildActivity(type, intent).setup().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Runs the main-thread work still queued, so an activity that redirects from a posted
            // callback has already started its successor before the check below.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Follows a redirect only when the activity both started another and finished itself.
            // A splash that starts Welcome and finishes leads to Welcome being built next. If
            // Welcome starts nothing, the intent becomes null and Welcome is returned.
            intent = next != null && activity.isFinishing() ? next : null;
        }
        return activity;
    }

    /** The texts the screen shows, in layout order. */
    public static List<String> texts(Activity screen) {
        return texts(screen.getWindow().getDecorView());
    }

    /** The texts of the shown text views, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // Buttons and edit texts are TextViews too, so their labels are collected; empty texts are
        // left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            // Parent before children, and children in index order, which is what "layout order"
            // means here.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
