/*
 * Drives the app under Robolectric against a shared test API server to check the share dialog:
 * which apps it lists and in what order, what each row starts, and the GIF and MP4 files handed
 * over. Setup fakes a set of installed apps through the shadow package manager. Each test builds
 * its own users and post, and openTheFeed also records the owner and slug that later assertions
 * compare against. Helpers are used in a fixed order: tapShare opens the dialog, choose clicks a
 * row, and startedBy waits for and consumes the next started intent, so each call moves one step
 * through that activity's queue.
 */
package com.selvivia.android.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListAdapter;

import com.facebook.FacebookActivity;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.host.AppHost;
import com.selvivia.android.sharing.app.SharingApp;
import com.selvivia.android.testsupport.TestServer;
import com.selvivia.android.ui.activity.CropVideoActivity;
import com.selvivia.android.ui.activity.MakingVideoActivity;
import com.selvivia.android.ui.activity.ShareProfileActivity;
import com.selvivia.android.ui.fragment.AuthFragment;
import com.selvivia.android.ui.screenshots.SaveScreenshotResult;
import com.selvivia.android.ui.widget.SelviviaImage;
import com.selvivia.android.utils.CameraFilePathHelper;

import de.greenrobot.event.EventBus;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubserver.ApiServer;

/**
 * The share dialog of a post and its targets, and the GIFs and videos made for them, started from
 * the feed (or the profile's share screen) as a user reaches them.
 */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {

    /**
     * Obtained once for the class and shared by every test, so data from earlier tests may remain
     * on it; each test creates its own users.
     */
    private static ApiServer server;
    /**
     * The followed user's name and the post's slug, both set by openTheFeed; tests read them only
     * after calling it, to build the expected share text and file name.
     */
    private String owner;
    private String slug;

    @BeforeClass
    public static void startServer() {
        server = TestServer.get();
    }

    /** A phone with storage, the share targets installed, and no Google Play services. */
    @Before
    public void phone() throws Exception {
        TestServer.freshEventBus();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Binding to the advertising-ID action is declared to fail, so the app gets no such
        // service.
        shadowOf(App.getInstance()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // Apps with the text filter accept plain-text sends; the launcher filter has no data type,
        // so it only marks an app that can be opened.
        IntentFilter text = filter(Intent.ACTION_SEND, Intent.CATEGORY_DEFAULT, "text/plain");
        IntentFilter launcher = filter(Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER, null);
        install("com.example.notes", "Notes", text);
        install("com.facebook.katana", "Facebook", text);
        install("com.twitter.android", "Twitter", text);
        install("com.tumblr", "Tumblr", text);
        install("com.instagram.android", "Instagram", launcher, filter(Intent.ACTION_SEND, Intent.CATEGORY_DEFAULT, "video/*"));
        install("co.vine.android", "Vine", launcher);
    }

    @Test
    public void theFeedsShareDialogHandsThePostWithItsGifToAnApp() throws Exception {
        Activity feed = openTheFeed();

        tapShare(feed);
        // The dialog's order is not install order: Instagram comes first, a Save video row that no
        // installed app provides sits among them, and the launcher-only Vine is still listed,
        // last.
        assertEquals(List.of("Instagram", "Notes", "Facebook", "Twitter", "Tumblr", "Save video", "Vine"), labels());
        // Row 1 is Notes in the order checked above.
        choose(1);
        Intent sent = startedBy(feed);
        assertEquals("com.example.notes", sent.getComponent().getPackageName());
        assertEquals("Check out my post on Selvivia: https://selvivia.example/i/" + slug,
                sent.getStringExtra(Intent.EXTRA_TEXT));
        // EXTRA_STREAM carries a file Uri, so its path is read straight from disk.
        File gif = new File(((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The first six bytes must be the GIF89a header that opens a GIF file.
        assertEquals("GIF89a", new String(Files.readAllBytes(gif.toPath()), 0, 6, "US-ASCII"));
    }

    @Test
    public void signInServicesAskForASignInFirst() {
        FragmentActivity feed = (FragmentActivity) openTheFeed();
        // Registered before any share so no status broadcast is missed; the list fills as
        // broadcasts arrive.
        List<String> statuses = sharingStatuses();

        tapShare(feed);
        choose(3); // Twitter: its sign-in stand-in refuses, so the share ends in an error.
        // The status arrives asynchronously, so the test idles until the receiver has added one.
        TestServer.idleUntil(() -> !statuses.isEmpty());
        assertEquals(List.of("error"), statuses);

        // Share is tapped again so choose acts on a new dialog rather than the one already used.
        tapShare(feed);
        choose(2); // Facebook: the SDK's sign-in screen.
        assertEquals(FacebookActivity.class.getName(),
                startedBy(feed).getComponent().getClassName());

        tapShare(feed);
        choose(4); // Tumblr: the app's own sign-in form over the feed.
        assertTrue(feed.getSupportFragmentManager().findFragmentByTag("CAMERA_SHARE_TUMBLR") instanceof AuthFragment);
    }

    @Test
    public void instagramGetsAVideoMadeFromThePost() throws Exception {
        Activity feed = openTheFeed();

        shareToInstagramAsAVideo(feed);

        // The feed's first started intent, the crop screen, was already consumed by
        // shareToInstagramAsAVideo, so this one is the send to Instagram.
        Intent toInstagram = startedBy(feed);
        assertEquals("com.instagram.android", toInstagram.getPackage());
        assertEquals("video/*", toInstagram.getType());
        Uri video = toInstagram.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("selvivia_" + slug + ".mp4", video.getLastPathSegment());
        // vide is the MP4 handler type of a video track, so the file's first track must be video.
        assertEquals("vide", MovieCreator.build(video.getPath()).getTracks().get(0).getHandler());
        // The caption joins the post's text, waves, with the owner's name.
        assertEquals("waves - made with Selvivia by " + owner, toInstagram.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aScreenRecordingGoesStraightToInstagramAndNotAgainWithTheNextVideo() {
        Activity feed = openTheFeed();
        SaveScreenshotResult recording = new SaveScreenshotResult(); // as the screenshot screen's share button posts it
        recording.slug = "clipdxft";
        recording.success = true;
        // Posted sticky, so a subscriber registered later still receives it; idling the main
        // looper runs the delivery, after which a share dialog is up for choose to click without
        // any tap on share.
        EventBus.getDefault().postSticky(recording);
        shadowOf(Looper.getMainLooper()).idle();
        choose(0);
        // The stream is the recording's own file, looked up by its slug, not a video made from the
        // post.
        assertEquals(new CameraFilePathHelper(feed).getVideoMediaFile("clipdxft").getPath(),
                ((Uri) startedBy(feed).getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

        // A second share goes through cropping and making; exactly one Instagram intent may follow
        // it.
        shareToInstagramAsAVideo(feed);
        assertEquals("com.instagram.android", startedBy(feed).getPackage());
        // Null means the earlier recording was not sent to Instagram a second time.
        assertNull(shadowOf(feed).getNextStartedActivity());
    }

    @Test
    public void theProfileIsSharedAsABrandedGif() throws Exception {
        String me = TestServer.newUser("me");
        TestServer.signInAs(me);
        ShareProfileActivity screen = Robolectric.buildActivity(ShareProfileActivity.class).setup().get();
        View progress = screen.findViewById(R.id.brand_avatar_progress);
        TestServer.idleUntil(() -> progress.getVisibility() == View.GONE);

        screen.findViewById(R.id.share_profile_button).performClick();
        // The dialog appears asynchronously after the click, so the test waits until
        // ShadowAlertDialog reports one.
        TestServer.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        choose(1);
        Intent sent = startedBy(screen);
        // Only the start of the text is fixed by the profile_share_text string; the rest is left
        // unchecked.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith(screen.getString(R.string.profile_share_text)));
        File gif = new File(((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals("GIF89a", new String(Files.readAllBytes(gif.toPath()), 0, 6, "US-ASCII"));
    }

    /** Starts the app signed in, with a followed user's post shown in the feed. */
    private Activity openTheFeed() {
        // me follows ana so ana's post appears in me's feed.
        String me = TestServer.newUser("me");
        owner = TestServer.newUser("ana");
        server.follow(me, owner);
        slug = server.post(owner, "waves");
        TestServer.signInAs(me);
        Activity main = AppHost.launch();
        // Waits until the photo view exists and holds its image, so the post is shown before any
        // tap.
        TestServer.idleUntil(() -> main.findViewById(R.id.feed_photo) != null
                && ((SelviviaImage) main.findViewById(R.id.feed_photo)).getImage() != null);
        return main;
    }

    /** Shares the post to Instagram: the video is cropped and made, and the making screen ends. */
    private static void shareToInstagramAsAVideo(Activity feed) {
        tapShare(feed);
        choose(0);
        // The crop screen is built from the intent the feed started, which consumes it from the
        // feed's queue.
        Activity crop = Robolectric.buildActivity(CropVideoActivity.class,
                startedBy(feed)).setup().get();
        crop.findViewById(R.id.continue_btn).performClick();
        // The making screen is likewise built from the crop screen's started intent; the helper
        // returns only once it is finishing.
        Activity making = Robolectric.buildActivity(MakingVideoActivity.class,
                startedBy(crop)).setup().get();
        TestServer.idleUntil(making::isFinishing);
    }

    private static void tapShare(Activity feed) {
        feed.findViewById(R.id.share_btn).performClick();
        // Idles the main looper so work posted by the click, such as showing the dialog, has run
        // before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> labels() {
        // Reads the newest dialog's list; each item must be a SharingApp, whose label is the text
        // shown.
        ListAdapter adapter = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            labels.add(((SharingApp) adapter.getItem(i)).getLabel().toString());
        }
        return labels;
    }

    /** Picks a row of the share dialog and waits for what it starts. */
    private static void choose(int row) {
        // Row indexes follow the order labels returns, for example 0 for Instagram and 1 for Notes
        // in the feed's dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next screen the activity starts, once it has. */
    private static Intent startedBy(Activity activity) {
        // Peeks while waiting so the intent stays queued, then takes it; each call returns the
        // next intent in start order and never the same one twice.
        TestServer.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static List<String> sharingStatuses() {
        List<String> statuses = new ArrayList<>();
        // Listens on the app-local broadcast manager for status_action and stores each STATUS
        // extra in arrival order; the returned list keeps growing.
        LocalBroadcastManager.getInstance(App.getInstance()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getStringExtra("com.hyperhyper.selvivia.android.service.extra.STATUS"));
            }
        }, new IntentFilter("status_action"));
        return statuses;
    }

    private static void install(String packageName, String label, IntentFilter... handles) {
        // One activity per app, named after its package plus .Main; its label is what the share
        // dialog shows.
        ActivityInfo main = new ActivityInfo();
        main.packageName = packageName;
        main.name = packageName + ".Main";
        main.nonLocalizedLabel = label;
        ShadowPackageManager packages = shadowOf(App.getInstance().getPackageManager());
        packages.addOrUpdateActivity(main);
        // Every given filter is attached to that one activity; with none, the loop adds nothing.
        for (IntentFilter filter : handles) {
            packages.addIntentFilterForActivity(new ComponentName(packageName, main.name), filter);
        }
    }

    /**
     * Declared to throw because addDataType can reject a malformed MIME type; a null type leaves
     * the filter matching by action and category only, as the launcher filter does.
     */
    private static IntentFilter filter(String action, String category, String type) throws Exception {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(category);
        if (type != null) {
            filter.addDataType(type);
        }
        return filter;
    }
}
