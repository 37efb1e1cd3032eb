/*
 * Checks what the app does from its start against the shared ApiServer. Pushes are sent as GCM
 * broadcasts and read back either from the notification manager's shadow or from banners in the
 * window, and the server is switched into maintenance or shutdown to see how the app reacts. A tap
 * on a notification is played by opening MainActivity with the notification's saved intent and
 * reading the activity it starts next. Because the server's state and the EventBus's sticky events
 * outlive a test, the After hook puts both back before the next one.
 */
package com.selvivia.android.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.analytics.ADManager;
import com.selvivia.android.host.AppHost;
import com.selvivia.android.parties.PartyViewerActivity;
import com.selvivia.android.testsupport.TestServer;
import com.selvivia.android.ui.activity.MainActivity;
import com.selvivia.android.ui.activity.MoreActivity;
import com.selvivia.android.ui.activity.PhotoDetailActivity;
import com.selvivia.android.ui.activity.ProfileActivity;
import com.selvivia.android.ui.activity.SelviviaInAppBrowser;
import com.selvivia.android.ui.screenshots.ScreenshotActivity;
import com.selvivia.android.utils.CameraFilePathHelper;
import com.selvivia.android.utils.ConnectionUtil;
import com.selvivia.android.utils.SharedPrefsManager;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import stubserver.ApiServer;

/**
 * Push notifications, analytics, ads, the maintenance and shutdown banners and the screen capture,
 * from the app's start against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class PushAdsAndBannersTest {

    /**
     * One server serves the whole class, so its maintenance and shutdown state carry over between
     * tests until serverBackToNormal resets them.
     */
    private static ApiServer server;

    @BeforeClass
    public static void startServer() {
        server = TestServer.get();
    }

    @Before
    public void freshEventBus() {
        // Runs before each test, so no event subscriber or event from an earlier test is seen.
        TestServer.freshEventBus();
    }

    @After
    public void serverBackToNormal() {
        // Without this reset, a test that turned maintenance or shutdown on would change how the
        // app starts in every later test. Sticky events are dropped for the same reason.
        server.setMaintenance(false);
        server.setShutdown(null, null);
        EventBus.getDefault().removeAllStickyEvents();
    }

    @Test
    public void aPushWhileAwayIsNotifiedAndItsTapOpensThePhoto() {
        // The signed-in user and the post's author are different users, so the push reports
        // someone else acting on the post.
        TestServer.signInAs(TestServer.newUser("me"));
        String slug = server.post(TestServer.newUser("ana"), "waves");
        // The app must count as away before the push; while it is in front, a banner shows instead
        // of a notification, as the in-app test below checks.
        leaveTheApp();

        push("ana liked your post", "photo", "id", slug, "notification_id", "7");

        // Robolectric starts each test with an empty notification manager, so index 0 is the
        // notification this push posted.
        Notification shown = notifications().get(0);
        assertEquals("ana liked your post", shadowOf(shown).getContentText());
        // The tap goes through MainActivity, which passes on to the photo screen with the slug as
        // its "slug" extra.
        Intent opened = tap(shown);
        assertEquals(PhotoDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(slug, opened.getStringExtra("slug"));
    }

    @Test
    public void notificationTapsOpenTheProfileOrTheParty() {
        TestServer.signInAs(TestServer.newUser("me"));
        String anaName = TestServer.newUser("ana");
        long ana = server.userId(anaName);
        long room = server.createRoom(TestServer.newUser("host"), "beach", false);
        leaveTheApp();

        // The user id is pushed as a string and expected back as a long under USER_ID_KEY. The
        // room id is pushed as a string and comes back as a string extra.
        push("ana follows you", "user", "user_id", String.valueOf(ana), "notification_id", "8");
        push("You are invited", "room", "room_id", String.valueOf(room), "notification_id", "9");

        // Index 0 is taken to be the follow and index 1 the invitation, in the order they were
        // pushed.
        List<Notification> shown = notifications();
        assertEquals(2, shown.size());

        Intent profile = tap(shown.get(0));
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(ana, profile.getLongExtra("USER_ID_KEY", 0));
        ProfileActivity opened = Robolectric.buildActivity(ProfileActivity.class, profile).setup().get();
        // The profile is opened from the tap's intent, and the wait ends when its title shows
        // ana's name, compared without regard to case.
        TestServer.idleUntil(() -> anaName.equalsIgnoreCase(((TextView) opened.findViewById(R.id.main_title)).getText().toString()));
        opened.findViewById(R.id.btnAction).performClick(); // its More offers to block ana
        Intent more = shadowOf(opened).getNextStartedActivity();
        assertEquals(MoreActivity.class.getName(), more.getComponent().getClassName());
        // More must be started with BUNDLE_CAN_BLOCK true for another user's profile; the false
        // default means a missing extra fails.
        assertTrue(more.getBooleanExtra(MoreActivity.BUNDLE_CAN_BLOCK, false));
        Intent party = tap(shown.get(1));
        assertEquals(PartyViewerActivity.class.getName(), party.getComponent().getClassName());
        assertEquals(String.valueOf(room), party.getStringExtra("the_party_id_key"));
    }

    @Test
    public void aUserPushWithoutANumericUserIdIsStillNotified() {
        TestServer.signInAs(TestServer.newUser("me"));
        leaveTheApp();

        // "ana" is not a number, yet the push must still give a notification with its text.
        push("someone follows you", "user", "user_id", "ana", "notification_id", "10");

        assertEquals("someone follows you", shadowOf(notifications().get(0)).getContentText());
    }

    @Test
    public void aPushInTheAppShowsABannerWhoseTapOpensTheComments() {
        TestServer.signInAs(TestServer.newUser("me"));
        String slug = server.post(TestServer.newUser("ana"), "waves");
        Activity main = AppHost.launch();

        push("ana commented: nice", "comment", "id", slug, "deeplink_url", "https://selvivia.example/i/" + slug + "/comments");

        // With MainActivity launched the app is in front, so no system notification is posted and
        // the text shows in a banner instead.
        assertTrue(notifications().isEmpty());
        TextView banner = shown(main, "ana commented: nice");
        banner.performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(PhotoDetailActivity.class.getName(), opened.getComponent().getClassName());
        // The deep link points at the post's comments, so the photo screen it opens must carry
        // go_to_comments as true.
        assertTrue(opened.getBooleanExtra("go_to_comments", false));
    }

    @Test
    public void aPushTokenIsRegisteredWithTheServerAtStart() {
        String me = TestServer.newUser("me");
        TestServer.signInAs(me);
        AppHost.launch();
        afterTheBackgroundTasks(); // without Play services no token can be had, and none is sent
        assertNull(server.deviceToken(me));

        // A token kept in prefs from an earlier registration is what the next launch sends. The
        // wait ends once the server holds any token for the user, and that token must be this one.
        SharedPrefsManager.getInstance(App.getInstance()).setDevicePushToken("token-of-an-earlier-registration");
        AppHost.launch();
        TestServer.idleUntil(() -> server.deviceToken(me) != null);
        assertEquals("token-of-an-earlier-registration", server.deviceToken(me));
    }

    @Test
    public void startingTheAppIdentifiesTheUserToMixpanel() throws Exception {
        String me = TestServer.newUser("me");
        TestServer.signInAs(me);

        AppHost.launch();

        // Checked straight after launch, without a wait: the Mixpanel distinct id is the user
        // name, and the "Platform" super property is "Android".
        assertEquals(me, App.getInstance().getMixPanel().getDistinctId());
        assertEquals("Android", App.getInstance().getMixPanel().getSuperProperties().getString("Platform"));
    }

    @Test
    public void adsStayOffWhereTheCodeTurnsThemOff() {
        String fresh = TestServer.newUser("fresh");
        TestServer.signInAs(fresh);
        App.checkForAdStatus(SharedPrefsManager.getInstance(App.getInstance())); // as signing in does
        Activity main = AppHost.launch();
        assertFalse(ADManager.NATIVE_STATUS); // accounts of eight days or less see no ads
        assertEquals(View.GONE, main.findViewById(R.id.banner_container).getVisibility());

        String old = TestServer.newUser("old");
        // Joining thirty days ago puts this account past the limit that kept ads off for the fresh
        // one.
        server.setJoined(old, Instant.now().minus(Duration.ofDays(30)));
        TestServer.signInAs(old);
        App.checkForAdStatus(SharedPrefsManager.getInstance(App.getInstance()));
        main = AppHost.launch();
        assertTrue(ADManager.NATIVE_STATUS); // the feed asks MoPub for native ads
        assertFalse(ADManager.BANNER_STATUS); // banners wait for a remote flag nothing sends
        assertEquals(View.GONE, main.findViewById(R.id.banner_container).getVisibility());
        assertFalse(ConnectionUtil.getNetworkHeaders().containsKey("Device-Ad-Id")); // no Play services
    }

    @Test
    public void theMaintenanceBannerShowsWhileTheServerIsUpdated() {
        TestServer.signInAs(TestServer.newUser("me"));
        TestServer.idleUntilAnswered(); // an answer from before the update would end the banner
        server.setMaintenance(true);
        Activity main = AppHost.launch();
        String updating = main.getString(R.string.selvivia_being_updated);
        // Waits until a visible TextView with exactly this text appears anywhere in the window.
        shown(main, updating);

        TestServer.idleUntilAnswered(); // and one from during it would bring the banner back
        server.setMaintenance(false);
        // After maintenance ends, a tab is tapped, and the wait ends once the updating text is
        // gone from the window's texts.
        main.findViewById(R.id.tab_parties).performClick();
        TestServer.idleUntil(() -> !AppHost.texts(main).contains(updating));
    }

    @Test
    public void aShutdownOpensTheFarewellPage() {
        TestServer.signInAs(TestServer.newUser("me"));
        // The shutdown time is set a minute in the past, together with the farewell URL. Running
        // App.onCreate again makes the app fetch this state, and the wait ends on the static
        // App.SHUTDOWN flag.
        server.setShutdown(Instant.now().minusSeconds(60), "https://selvivia.example/goodbye");
        App.getInstance().onCreate(); // the app's next start asks the server again
        TestServer.idleUntil(() -> App.SHUTDOWN);

        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // A MainActivity created after the flag is set starts the in-app browser at once, with the
        // server's URL as its "url" extra.
        Intent farewell = shadowOf(main).getNextStartedActivity();
        assertEquals(SelviviaInAppBrowser.class.getName(), farewell.getComponent().getClassName());
        assertEquals("https://selvivia.example/goodbye", farewell.getStringExtra("url"));
    }

    @Test
    public void holdingVolumeDownWhileTouchingAsksToCaptureTheScreen() {
        TestServer.signInAs(TestServer.newUser("me"));
        Activity main = AppHost.launch();
        // The launch may already have started activities; clearing them means the checks below see
        // only what the touches start.
        shadowOf(main).clearNextStartedActivities();

        touch(main);
        assertNull(shadowOf(main).peekNextStartedActivityForResult()); // a plain touch captures nothing
        // Only a key down is sent, never a key up, so volume-down counts as held when the next
        // touch arrives.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        touch(main);
        Intent ask = shadowOf(main).getNextStartedActivityForResult().intent;
        assertNotNull(ask);

        // After a cancelled request, the next touch must ask again.
        shadowOf(main).receiveResult(ask, Activity.RESULT_CANCELED, null); // the user says no
        touch(main);
        assertNotNull(shadowOf(main).getNextStartedActivityForResult()); // and may try again
    }

    @Test
    public void aCapturedClipBecomesALoopingVideo() throws Exception {
        // Shared storage is marked mounted before any file path is asked for.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestServer.signInAs(TestServer.newUser("me"));
        // This id names both the draft clip and the finished video.
        String id = "capture1dxft";
        File clip = new CameraFilePathHelper(App.getInstance()).getVideoMediaFileDraft(id);
        record(clip, 10);
        Activity main = AppHost.launch();

        ScreenshotActivity.launchScreenshotActivity(main, id);
        ScreenshotActivity screen = Robolectric.buildActivity(ScreenshotActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ProgressBar progress = screen.findViewById(R.id.video_creation_progress);
        // The wait ends once progress reaches at least 70, and the finished video is then read.
        TestServer.idleUntil(() -> progress.getProgress() >= 70);

        File video = new CameraFilePathHelper(App.getInstance()).getVideoMediaFile(id);
        // The video must last six times the clip, within 0.01 s: for example, a 0.4 s clip must
        // give 2.4 s.
        assertEquals(6 * duration(clip), duration(video), 0.01);
        afterTheBackgroundTasks(); // the still frame needs FFmpeg's native code, which not every host has
    }

    /** Waits until the background tasks started before now have ended, however they ended. */
    private static void afterTheBackgroundTasks() {
        // The empty task's onPostExecute runs only after its turn on AsyncTask's default serial
        // executor, so every task queued there before it has finished first. Tasks on other
        // executors are not waited for.
        AtomicBoolean done = new AtomicBoolean();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... nothing) {
                return null;
            }

            @Override
            protected void onPostExecute(Void nothing) {
                done.set(true);
            }
        }.execute();
        TestServer.idleUntil(done::get);
    }

    /** Goes to the home screen: once no screen of the app is in front, the app counts as away. */
    private static void leaveTheApp() {
        // A MainActivity is created and shown, then paused and stopped, so no screen of the app is
        // left in front.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.pause().stop();
        // Runs main-looper tasks due within the next three seconds, so any delayed change to the
        // app's visibility state has happened before the assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(App.isAnyActivityVisible());
    }

    /** A GCM message as Google Play services hands it to the app: its data as string extras. */
    private static void push(String message, String type, String... data) {
        // The action and the app's package as category are what a GCM receiver matches. "message"
        // and "type" are always set; the rest of the data follows as pairs.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.selvivia.android")
                .putExtra("message", message).putExtra("type", type);
        // data is read as key, value, key, value: ("id", slug, "notification_id", "7") adds two
        // extras. An odd count would index past the end at its last key.
        for (int i = 0; i < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        App.getInstance().sendBroadcast(intent);
        // The broadcast is delivered on the main looper, so the looper is idled before the caller
        // looks for a notification or banner.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    /** Taps the notification: the app opens on the intent it carries; returns the screen it goes on to. */
    private static Intent tap(Notification notification) {
        // The notification's PendingIntent is read back as the intent it was made with, copied,
        // and handed to a new MainActivity. The activity that MainActivity starts next is where
        // the tap leads.
        Intent intent = new Intent(shadowOf(notification.contentIntent).getSavedIntent());
        Activity opened = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        return shadowOf(opened).getNextStartedActivity();
    }

    /** The banner showing the text, once it shows. */
    private static TextView shown(Activity activity, String text) {
        TextView[] found = new TextView[1];
        // The one-element array lets the lambda hand the found view out; the wait ends on the
        // first non-null result.
        TestServer.idleUntil(() -> (found[0] = find(activity.getWindow().getDecorView(), text)) != null);
        return found[0];
    }

    private static TextView find(View view, String text) {
        // Searches the tree depth-first, and the first match in child order wins. A TextView
        // matches only if it is itself VISIBLE and its text equals the string exactly; its
        // parents' visibility is not checked.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void touch(Activity activity) {
        long now = SystemClock.uptimeMillis();
        // Sends a single ACTION_DOWN at (10, 10), with down time and event time both now, and no
        // ACTION_UP follows. The looper is idled so any work the touch posts runs before the
        // caller checks.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A short H.264 clip, as the screen recorder leaves it. */
    private static void record(File file, int frames) throws Exception {
        SequenceEncoder encoder = new SequenceEncoder(file);
        for (int i = 0; i < frames; i++) {
            // Each frame is a 64 by 64 RGB picture with every plane filled with i × 20, so frame 0
            // holds 0 and frame 9 holds 180, and no two frames match.
            Picture picture = Picture.create(64, 64, ColorSpace.RGB);
            for (int[] plane : picture.getData()) {
                Arrays.fill(plane, i * 20);
            }
            encoder.encodeNativeFrame(picture);
        }
        // Called once after the last frame, so the file is complete before anything reads it.
        encoder.finish();
    }

    private static double duration(File mp4) throws Exception {
        Movie movie = MovieCreator.build(mp4.getAbsolutePath());
        // Returns the first track's length in seconds: its duration in timescale units divided by
        // the timescale, for example 1200 / 600 = 2.0 s. The cast to double keeps the fraction.
        return (double) movie.getTracks().get(0).getDuration() / movie.getTracks().get(0).getTrackMetaData().getTimescale();
    }
}
