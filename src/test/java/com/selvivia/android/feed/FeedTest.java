/*
 * Drives the home feed end to end against the API server from TestServer: each test creates fresh
 * users and posts, opens the feed as one of them, then acts on rows and waits with
 * TestServer.idleUntil until the list or the server reaches the expected state. The server is
 * fetched once for the class and shared by every test, so tests keep apart by creating new users
 * and a unique filter name rather than by resetting it. The event bus is renewed before each test.
 * Private helpers turn adapter counts into post counts, bring a row on screen before reading it,
 * synthesize touch gestures, and run the upload service's work on its own thread.
 */
package com.selvivia.android.feed;

import static com.selvivia.android.testsupport.Screens.openFeed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mopub.nativeads.CustomTrackingNativeAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.StaticNativeAd;
import com.mopub.nativeads.ViewBinder;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.analytics.ADManager;
import com.selvivia.android.gesture.cream.FSActivity;
import com.selvivia.android.host.AppHost;
import com.selvivia.android.service.PhotoUploadSvc;
import com.selvivia.android.testsupport.TestServer;
import com.selvivia.android.ui.activity.MoreActivity;
import com.selvivia.android.ui.findfriends.FindFriendsActivity;
import com.selvivia.android.ui.fragment.FeedFragment;
import com.selvivia.android.ui.listener.FeedStatusView;
import com.selvivia.android.ui.widget.NewAnimatedImageView;
import com.selvivia.android.utils.FileUploadManager;
import com.selvivia.android.utils.SharedPrefsManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import de.greenrobot.event.EventBus;

import stubserver.ApiServer;

/**
 * The home feed as a signed-in user reaches it from the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    /**
     * Shared by every test in the class; what one test creates on it stays for the next.
     */
    private static ApiServer server;

    @BeforeClass
    public static void startServer() {
        server = TestServer.get();
    }

    @Before
    public void freshEventBus() {
        // Runs before each test; the upload test relies on EventBus.getDefault() for its sticky
        // events.
        TestServer.freshEventBus();
    }

    @Test
    public void showsPagesOfPostsAndRefreshesOnPull() {
        String me = TestServer.newUser("reader");
        String friend = TestServer.newUser("poster");
        server.follow(me, friend);
        // Twenty-seven posts: the first page shows 25 and scrolling to the end loads the other 2.
        for (int i = 0; i < 27; i++) {
            server.post(friend, "post " + i);
        }
        RecyclerView list = openFeed(me);
        // dataRows drops the footer row, so 25 here means 26 adapter items.
        TestServer.idleUntil(() -> dataRows(list) == 25);

        // Scrolls far past the end so the list reaches its last row and asks for the next page.
        list.scrollBy(0, 100_000);
        TestServer.idleUntil(() -> dataRows(list) == 27);

        // A new followee with a fresh post, so after a refresh that post should head the list.
        String other = TestServer.newUser("other");
        server.follow(me, other);
        server.post(other, "fresh");
        // Scrolls to position 0 so the list is at its top before the pull starts.
        row(list, 0);
        pullDown(list.getRootView().findViewById(R.id.pull_frame));
        // After the refresh the list is back to a first page of 25 posts, headed by the new user's
        // post.
        TestServer.idleUntil(() -> dataRows(list) == 25 && nameAt(list, 0).equals(other));
    }

    /** The strips play: the app's frame clock asks each for its next frame ten times a second. */
    @Test
    public void stripsInTheFeedPlay() {
        String me = TestServer.newUser("viewer");
        String friend = TestServer.newUser("poster");
        server.follow(me, friend);
        server.post(friend, "waves");
        RecyclerView list = openFeed(me);
        // The animated strip view inside the first row; the loop below needs its bitmap loaded
        // first.
        NewAnimatedImageView strip = (NewAnimatedImageView) row(list, 0).findViewById(R.id.animatedImage);
        TestServer.idleUntil(strip::hasBitmap);

        // Each round, drawing marks the view clean and one clock period of main-looper time must
        // mark it dirty again; three rounds show the clock keeps ticking rather than firing once.
        for (int tick = 0; tick < 3; tick++) {
            strip.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
            assertFalse(strip.isDirty());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertTrue(strip.isDirty());
        }
    }

    @Test
    public void likeAndUnlikeReachTheServer() {
        String me = TestServer.newUser("liker");
        String friend = TestServer.newUser("liked");
        server.follow(me, friend);
        String slug = server.post(friend, "like me");
        RecyclerView list = openFeed(me);
        TestServer.idleUntil(() -> dataRows(list) == 1);

        row(list, 0).findViewById(R.id.like_btn).performClick();
        TestServer.idleUntil(() -> server.likersOf(slug).equals(Collections.singletonList(me)));
        // With the viewer as the only liker, the like line shows the viewer's name in capitals.
        assertEquals(me.toUpperCase(), likeCountAt(list, 0));

        row(list, 0).findViewById(R.id.like_btn).performClick();
        TestServer.idleUntil(() -> server.likersOf(slug).isEmpty());
        // With no likers left it shows the count, 0, instead of names.
        assertEquals("0", likeCountAt(list, 0));
    }

    @Test
    public void unlikingKeepsTheOtherLikersApart() {
        String me = TestServer.newUser("liker");
        String friend = TestServer.newUser("liked");
        String ana = TestServer.newUser("ana");
        String bob = TestServer.newUser("bob");
        server.follow(me, friend);
        String slug = server.post(friend, "liked by three");
        server.like(ana, slug);
        server.like(bob, slug);
        // The viewer likes last, after ana and bob.
        server.like(me, slug);
        RecyclerView list = openFeed(me);
        TestServer.idleUntil(() -> dataRows(list) == 1);

        row(list, 0).findViewById(R.id.like_btn).performClick();
        TestServer.idleUntil(() -> !server.likersOf(slug).contains(me));
        // After unliking, the line lists the two other likers, most recent first: bob, then ana.
        assertEquals(Collections.singletonList(bob.toUpperCase() + ", " + ana.toUpperCase()), AppHost.texts(row(list, 0).findViewById(R.id.feed_like)));
    }

    @Test
    public void theFilterButtonOpensTheStoreThroughItsShopLink() {
        String me = TestServer.newUser("shopper");
        String friend = TestServer.newUser("filterer");
        server.follow(me, friend);
        // A unique filter id, since the shared server keeps filters from earlier tests.
        String neon = TestServer.unique("neon");
        // The filter's display name is NEON; the button text is checked against it below.
        server.addFilter(neon, "NEON", null, null, Collections.emptyMap());
        server.setFilter(server.post(friend, "neon waves"), neon);
        RecyclerView list = openFeed(me);
        TestServer.idleUntil(() -> dataRows(list) == 1);

        TextView fs = row(list, 0).findViewById(R.id.fs_btn);
        assertEquals("NEON", fs.getText().toString());
        fs.performClick();
        Intent link = shadowOf((Activity) list.getContext()).getNextStartedActivity();
        // The started link carries the origin name Feed and the filter's id.
        assertEquals("selvivia://shop?origin_name=Feed&filter_id=" + neon, link.getDataString());
        // Resolving through the package manager checks that the manifest routes this link to
        // FSActivity, not only that some intent was started.
        ResolveInfo handler = App.getInstance().getPackageManager().resolveActivity(link, 0);
        assertEquals(FSActivity.class.getName(), handler.activityInfo.name);
        Activity store = Robolectric.buildActivity(FSActivity.class, link).setup().get();
        assertTrue(AppHost.texts(store).contains("Filter store"));
    }

    @Test
    public void ownPostIsDeletedThroughMoreAndTheConfirmation() {
        String me = TestServer.newUser("owner");
        // Two posts of one's own: the newer, "drop", sits in row 0 and is the one removed; the
        // older must stay published.
        String older = server.post(me, "keep");
        String slug = server.post(me, "drop");
        RecyclerView list = openFeed(me);
        TestServer.idleUntil(() -> dataRows(list) == 2);

        row(list, 0).findViewById(R.id.more_btn).performClick();
        Activity main = (Activity) list.getContext();
        Intent more = shadowOf(main).getNextStartedActivity();
        MoreActivity moreScreen = Robolectric.buildActivity(MoreActivity.class, more).setup().get();
        // Report is hidden on the More screen for one's own post.
        assertEquals(View.GONE, moreScreen.findViewById(R.id.report_btn).getVisibility());
        moreScreen.findViewById(R.id.remove_btn).performClick();
        // The two activities were built separately, so MoreActivity's result is handed back to the
        // feed's activity through its shadow.
        shadowOf(main).receiveResult(more, shadowOf(moreScreen).getResultCode(), shadowOf(moreScreen).getResultIntent());
        // Lets the result handler show the confirmation dialog, which is then found by the empty
        // tag it is shown under.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment confirm = (DialogFragment) main.getFragmentManager().findFragmentByTag("");
        confirm.getDialog().findViewById(R.id.confirm_dialog__positive).performClick();

        // Both the server and the list must drop the post: one data row left.
        TestServer.idleUntil(() -> !server.isPublished(slug) && dataRows(list) == 1);
        assertTrue(server.isPublished(older));
    }

    @Test
    public void aPrivatePostSeenInTheFeedIsReportedAsViewed() {
        String me = TestServer.newUser("viewer");
        String friend = TestServer.newUser("secret");
        server.follow(me, friend);
        // The arguments true and null give a post that the assertions below show with a privacy
        // indicator and no like button.
        String slug = server.post(friend, "only friends", true, null);
        RecyclerView list = openFeed(me);
        TestServer.idleUntil(() -> dataRows(list) == 1);

        // Showing the post in the feed is enough for the server to record the viewer; nothing is
        // tapped.
        TestServer.idleUntil(() -> server.viewersOf(slug).equals(Collections.singletonList(me)));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.privacy_indicator).getVisibility());
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.like_btn).getVisibility());
    }

    @Test
    public void uploadStatusBarFollowsANewPostUntilItShowsInTheFeed() throws Exception {
        String me = TestServer.newUser("uploader");
        RecyclerView list = openFeed(me);
        View empty = list.getRootView().findViewById(R.id.emptyFeedLayout);
        // Waits for the empty layout so the first load is finished before the upload begins.
        TestServer.idleUntil(() -> empty.getVisibility() == View.VISIBLE);
        ViewGroup bars = (ViewGroup) list.getRootView().findViewById(R.id.photo_upload_status_container);
        List<View> shown = new ArrayList<>();
        // Records every bar added; the bar is gone again by the end of the wait, so this list is
        // the proof one appeared.
        bars.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override public void onChildViewAdded(View parent, View child) { shown.add(child); }
            @Override public void onChildViewRemoved(View parent, View child) { }
        });

        // What the camera hands on for a finished post: the share screen's choices and the strip file.
        File strip = new File(RuntimeEnvironment.getApplication().getFilesDir(), "strip.jpg");
        try (FileOutputStream out = new FileOutputStream(strip)) {
            // A 30 by 200 pixel JPEG written as the strip file.
            Bitmap.createBitmap(30, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        FileUploadManager.UploadFileRequestP request = new FileUploadManager.UploadFileRequestP();
        // The id "new1" ties this request to the completion event below, which names the same id.
        request.photoID = "new1";
        request.caption = "hello";
        // Posted sticky so subscribers that register later, once the service runs, still receive
        // them.
        EventBus.getDefault().postSticky(request);
        EventBus.getDefault().postSticky(new FileUploadManager.FileCompleteEvent(strip.getPath(), "new1", null));
        Thread service = runUploadService();

        // Waits for the service thread to end, the post to appear as the only row and the status
        // bar to be removed.
        TestServer.idleUntil(() -> !service.isAlive() && dataRows(list) == 1 && bars.getChildCount() == 0);
        assertTrue(shown.get(0) instanceof FeedStatusView);
        assertEquals(me, nameAt(list, 0));
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(1, server.postsOf(me).size());
    }

    @Test
    public void anAdFilledForAnEligibleAccountTakesTheFirstRow() {
        String me = TestServer.newUser("adviewer");
        // The account is dated thirty days back; with it the ad check below turns native ads on.
        server.setJoined(me, Instant.now().minus(Duration.ofDays(30)));
        String friend = TestServer.newUser("adfriend");
        server.follow(me, friend);
        String slug = server.post(friend, "under the ad");
        TestServer.signInAs(me);
        // Runs the ad check before launching, so the feed is built with ads enabled.
        App.checkForAdStatus(SharedPrefsManager.getInstance(App.getInstance()));
        // Launched directly rather than through openFeed, because sign-in and the ad check must
        // come before the launch.
        RecyclerView list = (RecyclerView) AppHost.launch().findViewById(R.id.feed_list);
        TestServer.idleUntil(() -> dataRows(list) == 1);
        assertTrue(ADManager.NATIVE_STATUS);
        // Before any ad arrives the adapter holds just the one post, since a single post gets no
        // footer.
        assertEquals(1, list.getAdapter().getItemCount());

        // The ads stand-in never fills; an ad is handed in as MoPub's listener would on a fill.
        FeedFragment feed = (FeedFragment) ((FragmentActivity) list.getContext()).getSupportFragmentManager().findFragmentByTag("FEED");
        // The renderer binds the ad layout's title, text, image and button ids to the ad's fields.
        feed.onNativeLoad(new NativeAd(new CustomTrackingNativeAdRenderer(new ViewBinder.Builder(R.layout.my_ad_layout)
                .titleId(R.id.ad_title).textId(R.id.ad_description).mainImageId(R.id.ad_image)
                .callToActionId(R.id.ad_link_button).build()), new TestAd()));
        // The ad takes row 0 and pushes the post down to row 1, where its like button must still
        // work.
        assertEquals(Collections.singletonList("An ad"), AppHost.texts(row(list, 0).findViewById(R.id.ad_title)));
        row(list, 1).findViewById(R.id.like_btn).performClick();
        TestServer.idleUntil(() -> server.likersOf(slug).equals(Collections.singletonList(me)));
        assertEquals(me.toUpperCase(), likeCountAt(list, 1));
    }

    @Test
    public void anEmptyFeedOffersToFindFriends() {
        RecyclerView list = openFeed(TestServer.newUser("lonely"));
        View empty = list.getRootView().findViewById(R.id.emptyFeedLayout);
        TestServer.idleUntil(() -> empty.getVisibility() == View.VISIBLE);
        // An empty feed has no rows at all, not even a footer.
        assertEquals(0, list.getAdapter().getItemCount());

        empty.findViewById(R.id.find_friends_button).performClick();
        assertEquals(FindFriendsActivity.class.getName(),
                shadowOf((Activity) list.getContext()).getNextStartedActivity().getComponent().getClassName());
    }

    /** Rows that show a post (the list adds a footer from two posts on). */
    private static int dataRows(RecyclerView list) {
        // For example, 28 items after the second page give 27 posts; a single post gives 1 item
        // and 1 post; an empty list gives 0.
        int n = list.getAdapter().getItemCount();
        return n > 1 ? n - 1 : n;
    }

    private static View row(RecyclerView list, int position) {
        // A RecyclerView only has holders for laid-out positions, so the row is scrolled into view
        // and awaited before its view is read.
        list.scrollToPosition(position);
        TestServer.idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String likeCountAt(RecyclerView list, int position) {
        // Takes the first text AppHost.texts collects under the like line.
        return AppHost.texts(row(list, position).findViewById(R.id.feed_like)).get(0);
    }

    private static String nameAt(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.feed_username)).getText().toString();
    }

    /** A finger pulling the list down from its top, as pull to refresh wants. */
    private static void pullDown(View frame) {
        // All events share the current uptime as down time: down at y 10, moves to 60, 200, 400
        // and 600 at 20 ms steps, then up at 200 ms, a long downward travel at a fixed x of 50.
        long t = SystemClock.uptimeMillis();
        float[] ys = {10, 60, 200, 400, 600};
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, ys[0], 0));
        for (int i = 1; i < ys.length; i++) {
            frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 50, ys[i], 0));
        }
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 50, ys[ys.length - 1], 0));
    }

    /** Runs the upload the app started on the service's own thread, as an IntentService does. */
    private static Thread runUploadService() throws Exception {
        Intent intent;
        // Skips any other started services until the upload service's intent turns up.
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(PhotoUploadSvc.class.getName()));
        // Created but not started, so its queue never runs the intent on its own.
        PhotoUploadSvc service = Robolectric.buildIntentService(PhotoUploadSvc.class, intent).create().get();
        // onHandleIntent is not public, so it is reached by reflection and invoked directly.
        Method handle = PhotoUploadSvc.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        Intent start = intent;
        // The upload runs on its own thread so the test can keep idling the main looper meanwhile;
        // the caller waits until it is no longer alive.
        Thread thread = new Thread(() -> {
            try {
                handle.invoke(service, start);
            } catch (ReflectiveOperationException e) {
                // Wraps reflection failures so the thread fails instead of returning quietly.
                throw new IllegalStateException(e);
            }
        });
        thread.start();
        return thread;
    }

    /**
     * Fixed texts for the ad; the test checks only the title.
     */
    private static final class TestAd extends StaticNativeAd {
        @Override public String getTitle() { return "An ad"; }
        @Override public String getText() { return "Buy"; }
        @Override public String getCallToAction() { return "Go"; }
        @Override public String getPrivacyInformationIconClickThroughUrl() { return null; }
    }
}
