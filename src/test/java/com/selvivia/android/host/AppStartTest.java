/*
 * Checks where the launcher leads depending on sign-in state. One test clears the stored session
 * and the other signs in a fresh test user. Each then follows the start-up chain with
 * AppHost.launch and checks which activity it reached.
 */
package com.selvivia.android.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import com.selvivia.android.App;
import com.selvivia.android.testsupport.TestServer;
import com.selvivia.android.ui.activity.MainActivity;
import com.selvivia.android.ui.fragment.FeedFragment;
import com.selvivia.android.ui.login.WelcomeActivity;
import com.selvivia.android.utils.SharedPrefsManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starting the app from its launcher: the welcome screen when signed out, the feed when signed in.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @BeforeClass
    public static void startServer() {
        TestServer.get();
    }

    @Test
    public void signedOutReachesTheWelcomeScreen() {
        // Clears the stored session explicitly, so the launch starts signed out whatever earlier
        // code stored.
        SharedPrefsManager.getInstance(App.getInstance()).logout();

        Activity screen = AppHost.launch();

        assertEquals(WelcomeActivity.class, screen.getClass());
    }

    @Test
    public void signedInReachesTheFeed() {
        TestServer.signInAs(TestServer.newUser("start"));

        Activity screen = AppHost.launch();

        assertEquals(MainActivity.class, screen.getClass());
        // Reaching MainActivity alone does not tell which tab it shows, so the fragment registered
        // under "FEED" is checked as well.
        assertTrue(((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("FEED") instanceof FeedFragment);
    }
}
