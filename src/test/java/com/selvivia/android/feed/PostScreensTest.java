/*
 * Covers the screens opened from a single post, each reached the way the app starts it: an action
 * in one activity records a started intent, and next() builds that activity from it with
 * Robolectric. Users, posts, comments, likes, views and wow entries are seeded on the shared
 * server, then the test taps views and waits with TestServer.idleUntil until the screen or the
 * server shows the outcome. Results from MoreActivity are carried back to the caller by hand, and
 * links inside texts are followed by calling their ClickableSpans directly.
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
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvivia.android.R;
import com.selvivia.android.constant.FragmentTag;
import com.selvivia.android.host.AppHost;
import com.selvivia.android.testsupport.TestServer;
import com.selvivia.android.ui.activity.HashTagActivity;
import com.selvivia.android.ui.activity.MoreActivity;
import com.selvivia.android.ui.activity.PhotoCommentsActivity;
import com.selvivia.android.ui.activity.PhotoDetailActivity;
import com.selvivia.android.ui.activity.PhotoLikesActivity;
import com.selvivia.android.ui.videoprofile.VideoProfileActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubserver.ApiServer;

/**
 * A post's own screens as the app reaches them: its detail and More menu, comments, likes and
 * views, the news list, hashtag grids and links, and the wow list.
 */
@RunWith(RobolectricTestRunner.class)
public class PostScreensTest {

    /**
     * Shared by every test in the class; tests keep apart by creating new users.
     */
    private static ApiServer server;

    @BeforeClass
    public static void startServer() {
        server = TestServer.get();
    }

    @Test
    public void photoDetailShowsThePostLikesItAndReportsItThroughMore() {
        String me = TestServer.newUser("detail");
        String friend = TestServer.newUser("shown");
        String slug = server.post(friend, "look");
        TestServer.signInAs(me);
        Activity main = AppHost.launch();
        // Only records the start on main; next() then builds the detail screen from that intent.
        PhotoDetailActivity.launch(main, slug, false);
        PhotoDetailActivity detail = next(main, PhotoDetailActivity.class);
        TextView title = (TextView) detail.findViewById(R.id.main_title);
        // The title shows the poster's name once the post has loaded.
        TestServer.idleUntil(() -> friend.equals(title.getText().toString()));

        detailRow(detail).findViewById(R.id.like_btn).performClick();
        TestServer.idleUntil(() -> server.likersOf(slug).equals(Collections.singletonList(me)));

        detailRow(detail).findViewById(R.id.more_btn).performClick();
        MoreActivity more = next(detail, MoreActivity.class);
        // Block is hidden when More is opened from a post.
        assertEquals(View.GONE, more.findViewById(R.id.block_btn).getVisibility());
        more.findViewById(R.id.report_btn).performClick();
        // The server records a report as kind, slug and reporter id joined by colons.
        TestServer.idleUntil(() -> server.reports().contains("photo:" + slug + ":" + server.userId(me)));
        // The More screen closes itself after reporting.
        assertTrue(more.isFinishing());
    }

    @Test
    public void ownPostIsRemovedFromItsDetailScreen() {
        String me = TestServer.newUser("remover");
        String slug = server.post(me, "mine");
        TestServer.signInAs(me);
        Activity main = AppHost.launch();
        PhotoDetailActivity.launch(main, slug, false);
        PhotoDetailActivity detail = next(main, PhotoDetailActivity.class);
        TestServer.idleUntil(() -> me.equals(((TextView) detail.findViewById(R.id.main_title)).getText().toString()));

        detailRow(detail).findViewById(R.id.more_btn).performClick();
        // Peeked rather than taken, so next() can still take the same intent while this copy is
        // kept for delivering the result.
        Intent moreIntent = shadowOf(detail).peekNextStartedActivity();
        MoreActivity more = next(detail, MoreActivity.class);
        more.findViewById(R.id.remove_btn).performClick();
        // The detail and More screens were built separately, so the result is handed back through
        // the shadow.
        shadowOf(detail).receiveResult(moreIntent, shadowOf(more).getResultCode(), shadowOf(more).getResultIntent());
        // Lets the result handler show the confirmation dialog.
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) detail.getFragmentManager().findFragmentByTag("")).getDialog()
                .findViewById(R.id.confirm_dialog__positive).performClick();

        // Confirming unpublishes the post and closes the detail screen.
        TestServer.idleUntil(() -> !server.isPublished(slug) && detail.isFinishing());
    }

    @Test
    public void aPostTheViewerMayNotSeeShowsAsPrivate() {
        String me = TestServer.newUser("shut");
        String them = TestServer.newUser("closed");
        String slug = server.post(them, "not for you");
        // The poster blocks the viewer, so the viewer may no longer see the post.
        server.block(them, me);
        TestServer.signInAs(me);
        Activity main = AppHost.launch();
        PhotoDetailActivity.launch(main, slug, false);
        PhotoDetailActivity detail = next(main, PhotoDetailActivity.class);
        View blocked = detail.findViewById(R.id.blocked_layout);
        TestServer.idleUntil(() -> blocked.getVisibility() == View.VISIBLE);
        assertEquals("PRIVATE", ((TextView) detail.findViewById(R.id.sub_title)).getText().toString());
        // The post list is hidden behind the blocked layout.
        assertEquals(View.GONE, detail.findViewById(R.id.feed_list).getVisibility());
    }

    @Test
    public void moreBlocksAndUnblocksTheUserOfAProfile() {
        String me = TestServer.newUser("blocker");
        String them = TestServer.newUser("blocked");
        TestServer.signInAs(me);
        // Opened as for a user who can be blocked and is not blocked yet.
        MoreActivity block = openMoreForProfile(them, true, false);
        // Remove is hidden when More is opened from a profile.
        assertEquals(View.GONE, block.findViewById(R.id.remove_btn).getVisibility());
        block.findViewById(R.id.block_btn).performClick();
        TestServer.idleUntil(() -> block.isFinishing());
        assertTrue(server.isBlocking(me, them));
        // The default false means this only passes if the extra is present and true.
        assertTrue(shadowOf(block).getResultIntent().getBooleanExtra("blocked", false));

        // Opened again as for a user already blocked: only unblocking is offered.
        MoreActivity unblock = openMoreForProfile(them, false, true);
        unblock.findViewById(R.id.block_btn).performClick();
        TestServer.idleUntil(() -> unblock.isFinishing());
        assertFalse(server.isBlocking(me, them));
        // The default true means this only passes if the extra is present and false.
        assertFalse(shadowOf(unblock).getResultIntent().getBooleanExtra("blocked", true));
    }

    @Test
    public void commentsAreListedPagedPostedAndDeleted() {
        String me = TestServer.newUser("commenter");
        String friend = TestServer.newUser("chatty");
        server.follow(me, friend);
        String slug = server.post(friend, "talk about it");
        // Thirty comments on top of the caption.
        for (int i = 0; i < 30; i++) {
            server.comment(friend, slug, "remark " + i);
        }
        PhotoCommentsActivity comments = openCommentsFromFeed(me);
        RecyclerView list = (RecyclerView) comments.findViewById(R.id.comments_listview);
        // The first load shows 24 items; scrolling to the end loads the rest.
        TestServer.idleUntil(() -> list.getAdapter().getItemCount() == 24);
        list.scrollBy(0, 100_000);
        TestServer.idleUntil(() -> list.getAdapter().getItemCount() == 31); // the caption and 30 remarks

        commentField(comments).setText("nice one");
        comments.findViewById(R.id.send_comment_btn).performClick();
        TestServer.idleUntil(() -> server.commentsOn(slug).contains("nice one"));
        // The subtitle reads 32, one more than the 31 rows before sending.
        assertEquals("32 COMMENTS", ((TextView) comments.findViewById(R.id.sub_title)).getText().toString());

        // The new comment is appended at the end, position 31.
        View mine = rowAt(list, 31);
        // Both sides are upper-cased, so styling of the name's case does not matter.
        assertEquals((me + " nice one").toUpperCase(), ((TextView) mine.findViewById(R.id.comment)).getText().toString().toUpperCase());
        // The swipe reveals the delete button on one's own comment.
        swipeLeft(mine.findViewById(R.id.main_layout));
        assertEquals(View.VISIBLE, mine.findViewById(R.id.comment_delete_button_frame).getVisibility());
        mine.findViewById(R.id.comment_delete_button_frame).performClick();
        TestServer.idleUntil(() -> !server.commentsOn(slug).contains("nice one"));
        // Deleting removes the row, back to 31.
        assertEquals(31, list.getAdapter().getItemCount());
    }

    @Test
    public void typingAtSuggestsPeopleAndATapCompletesTheMention() {
        String me = TestServer.newUser("mentioner");
        String friend = TestServer.newUser("zed");
        server.follow(me, friend);
        String slug = server.post(friend, "who?");
        server.comment(friend, slug, "me!");
        PhotoCommentsActivity comments = openCommentsFromFeed(me);
        RecyclerView list = (RecyclerView) comments.findViewById(R.id.comments_listview);
        TestServer.idleUntil(() -> list.getAdapter().getItemCount() == 2);

        EditText field = commentField(comments);
        // The partial mention "@ze" opens the people list, with the friend as its one match.
        field.setText("hey @ze");
        RecyclerView people = (RecyclerView) comments.findViewById(R.id.users_list);
        assertEquals(View.VISIBLE, people.getVisibility());
        TestServer.idleUntil(() -> people.getChildCount() == 1);
        // Tapping the photo completes the mention with the full name and a trailing space, then
        // hides the list.
        people.getChildAt(0).findViewById(R.id.photo).performClick();
        assertEquals("hey @" + friend + " ", field.getText().toString());
        assertEquals(View.GONE, people.getVisibility());

        comments.findViewById(R.id.send_comment_btn).performClick();
        TestServer.idleUntil(() -> server.commentsOn(slug).contains("hey @" + friend + " "));
    }

    @Test
    public void aPrivateCommentIsSentOnlyWithAMention() {
        String me = TestServer.newUser("whisper");
        String friend = TestServer.newUser("confidant");
        server.follow(me, friend);
        String slug = server.post(friend, "psst");
        PhotoCommentsActivity comments = openCommentsFromFeed(me);
        // The lock switches the input to the private comment field.
        comments.findViewById(R.id.private_comment_lock).performClick();
        EditText field = (EditText) comments.findViewById(R.id.privateCommentEditText);
        assertEquals(View.VISIBLE, field.getVisibility());

        field.setText("just us");
        comments.findViewById(R.id.send_comment_btn).performClick();
        // Idles 400 ms of main-looper time so the instruction message is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals("A private comment must mention someone.",
                ((TextView) comments.findViewById(R.id.comment_instructional_message)).getText().toString());
        // The refused text stays in the field for editing.
        assertEquals("just us", field.getText().toString());

        field.setText("@" + friend + " just us");
        comments.findViewById(R.id.send_comment_btn).performClick();
        // The post's comments are just the caption and the new one, so the first attempt never
        // reached the server.
        TestServer.idleUntil(() -> server.commentsOn(slug).equals(List.of("psst", "@" + friend + " just us")));
    }

    @Test
    public void theLikesListOpensFromAPostAndFollowsALiker() {
        String me = TestServer.newUser("looker");
        String friend = TestServer.newUser("popular");
        server.follow(me, friend);
        String slug = server.post(friend, "liked a lot");
        // Three likers, liked in this order.
        String[] likers = {TestServer.newUser("fan"), TestServer.newUser("fan"), TestServer.newUser("fan")};
        for (String liker : likers) {
            server.like(liker, slug);
        }
        RecyclerView feed = openFeed(me);
        Activity main = (Activity) feed.getContext();
        TestServer.idleUntil(() -> feed.getChildCount() > 0);
        // The last link on the like line opens the full list of likers.
        clickLastLink((TextView) feed.getChildAt(0).findViewById(R.id.like_usernames));
        PhotoLikesActivity likes = next(main, PhotoLikesActivity.class);
        assertEquals("LIKES", ((TextView) likes.findViewById(R.id.main_title)).getText().toString());
        assertEquals("3 PEOPLE", ((TextView) likes.findViewById(R.id.sub_title)).getText().toString());

        ListView list = (ListView) likes.findViewById(R.id.likes_listview);
        TestServer.idleUntil(() -> list.getChildCount() == 3);
        // The most recent liker is listed first.
        assertEquals(likers[2], ((TextView) list.getChildAt(0).findViewById(R.id.username)).getText().toString());
        list.getChildAt(0).findViewById(R.id.followButton).performClick();
        // Following from the list reaches the server.
        TestServer.idleUntil(() -> server.followeesOf(me).contains(likers[2]));
    }

    @Test
    public void theOwnerOfAPrivatePostSeesWhoViewedIt() {
        String me = TestServer.newUser("private");
        // A private post, so the owner sees a views line in the feed.
        String slug = server.post(me, "for a few", true, null);
        // Four followers each view the post.
        for (int i = 0; i < 4; i++) {
            String viewer = TestServer.newUser("peek");
            server.follow(viewer, me);
            server.view(viewer, slug);
        }
        RecyclerView feed = openFeed(me);
        Activity main = (Activity) feed.getContext();
        TestServer.idleUntil(() -> feed.getChildCount() > 0);
        // The last link on the views line opens the same list screen, titled VIEWS.
        clickLastLink((TextView) feed.getChildAt(0).findViewById(R.id.view_usernames));
        PhotoLikesActivity views = next(main, PhotoLikesActivity.class);
        assertEquals("VIEWS", ((TextView) views.findViewById(R.id.main_title)).getText().toString());
        assertEquals("4 PEOPLE", ((TextView) views.findViewById(R.id.sub_title)).getText().toString());
        ListView list = (ListView) views.findViewById(R.id.likes_listview);
        TestServer.idleUntil(() -> list.getAdapter().getCount() == 4);
    }

    @Test
    public void newsListsNotificationsPagesAndOpensWhatATapPointsAt() {
        String me = TestServer.newUser("newsy");
        String slug = server.post(me, "mine");
        // Twenty-two follow notifications, followed by one like.
        String[] followers = new String[22];
        for (int i = 0; i < followers.length; i++) {
            followers[i] = TestServer.newUser("follower");
            server.follow(followers[i], me);
        }
        String fan = TestServer.newUser("fan");
        server.like(fan, slug);
        TestServer.signInAs(me);
        Activity main = AppHost.launch();
        main.findViewById(R.id.tab_news).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.notification_listview);
        // The first page holds 21 of the 23 notifications.
        TestServer.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 21);
        View like = rowAt(list, 0);
        // The first three texts of the newest row: the fan's name, the action and the relative
        // time.
        assertEquals(Arrays.asList(fan, "liked your post", "now"), AppHost.texts(like).subList(0, 3));

        list.scrollBy(0, 100_000);
        // Scrolling to the end first shows 24 items, then settles at 23, one per notification.
        TestServer.idleUntil(() -> list.getAdapter().getItemCount() == 24);
        list.scrollBy(0, 100_000);
        TestServer.idleUntil(() -> list.getAdapter().getItemCount() == 23);
        // The oldest notification, the first follower, sits at the bottom, row 22.
        assertEquals(followers[0], ((TextView) rowAt(list, 22).findViewById(R.id.username)).getText().toString());

        // The photo on the like row opens the post's detail with its slug.
        rowAt(list, 0).findViewById(R.id.notification_photo).performClick();
        assertEquals(slug, started(main, PhotoDetailActivity.class).getStringExtra("slug"));
        rowAt(list, 1).findViewById(R.id.user_avatar).performClick();
        // Row 1 is the newest follow, so its avatar opens the last follower's profile by id.
        assertEquals(server.userId(followers[21]), started(main, VideoProfileActivity.class).getLongExtra("USER_ID_KEY", 0));
    }

    @Test
    public void hashtagAndMentionLinksOpenTheTagGridAndTheProfile() {
        String me = TestServer.newUser("tagger");
        String friend = TestServer.newUser("sunny");
        server.follow(me, friend);
        // Three posts share the tag, one written with a capital S, and a comment on the third
        // carries both a tag and a mention of the viewer.
        String first = server.post(friend, "first #sunset");
        server.post(friend, "second #sunset");
        String third = server.post(friend, "third #Sunset of many");
        server.comment(friend, third, "see #sunset with @" + me);
        PhotoCommentsActivity comments = openCommentsFromFeed(me);
        RecyclerView list = (RecyclerView) comments.findViewById(R.id.comments_listview);
        // Waits for the caption and comment rows and three links in the comment text; index 1 is
        // the hashtag and index 2 the mention, as the clicks below use them.
        TestServer.idleUntil(() -> list.getChildCount() == 2 && links(commentText(list)).length == 3);

        links(commentText(list))[1].onClick(commentText(list));
        HashTagActivity grid = next(comments, HashTagActivity.class);
        // The title shows the tag without its hash sign.
        assertEquals("sunset", ((TextView) grid.findViewById(R.id.main_title)).getText().toString());
        ListView rows = (ListView) grid.findViewById(R.id.search_results_list);
        TestServer.idleUntil(() -> rows.getChildCount() == 1);
        // The subtitle counts all three posts, the capitalised tag included.
        assertEquals("3 phhhotos", ((TextView) grid.findViewById(R.id.sub_title)).getText().toString());
        // The second cell of the grid's one row opens the first post.
        rows.getChildAt(0).findViewById(R.id.photo2).performClick();
        assertEquals(first, started(grid, PhotoDetailActivity.class).getStringExtra("slug"));

        links(commentText(list))[2].onClick(commentText(list));
        // The mention opens the viewer's profile by username.
        assertEquals(me, started(comments, VideoProfileActivity.class).getStringExtra("USERNAME_KEY"));
    }

    @Test
    public void wowListsRegularAndRoundupPostsAndPagesByDate() {
        String me = TestServer.newUser("wowed");
        String artist = TestServer.newUser("artist");
        String a = server.post(artist, "a");
        String b = server.post(artist, "b");
        for (int i = 0; i < 15; i++) {
            // Fifteen older picks, each pointing at post a.
            server.addWowPost("Old " + i, "older pick " + i, false, a);
        }
        // A roundup with both posts, then the newest pick, pointing at post b.
        server.addWowPost("Pair", "two by one artist", true, a, b);
        server.addWowPost("Best", "the best one", false, b);
        TestServer.signInAs(me);
        Activity main = AppHost.launch();
        main.findViewById(R.id.tab_wow).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.wow_recycler_view);
        // The wow list is everyone's: earlier posts may follow these 17, the newest first.
        TestServer.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 16);
        // The newest pick heads the list.
        TestServer.idleUntil(() -> AppHost.texts(rowAt(list, 0)).contains("the best one"));
        // Its title is shown upper-cased.
        assertTrue(AppHost.texts(rowAt(list, 0)).contains("BEST"));
        // The roundup row shows the artist's name and its text.
        TestServer.idleUntil(() -> AppHost.texts(rowAt(list, 1)).equals(Arrays.asList(artist, "two by one artist")));

        list.scrollBy(0, 1_000_000);
        TestServer.idleUntil(() -> list.getAdapter().getItemCount() >= 18);
        // With 17 entries, Best at 0 and Pair at 1, Old 14 down to Old 0 fill positions 2 to 16,
        // so Old 1 is at 15 and Old 0 at 16.
        TestServer.idleUntil(() -> AppHost.texts(rowAt(list, 15)).contains("older pick 1")
                && AppHost.texts(rowAt(list, 16)).contains("older pick 0"));
    }

    @Test
    public void aWowVideoPlaysThroughThePlayerAndATapTurnsItsSoundOn() {
        String me = TestServer.newUser("watcher");
        String artist = TestServer.newUser("filmer");
        long wow = server.addWowPost("Clip", "it moves", false, server.post(artist, "still"));
        // A short byte array stored as this entry's video.
        server.setWowVideo(wow, new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // Registers the video's address with ShadowMediaPlayer, with a 4000 ms duration and no
        // preparation delay, so the player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.url() + "media/wow/" + wow + ".mp4"),
                new ShadowMediaPlayer.MediaInfo(4000, 0));
        TestServer.signInAs(me);
        Activity main = AppHost.launch();
        main.findViewById(R.id.tab_wow).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.wow_recycler_view);
        TestServer.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 1
                && AppHost.texts(rowAt(list, 0)).contains("it moves"));
        View row = rowAt(list, 0);
        // A video entry hides the photo container.
        assertEquals(View.GONE, row.findViewById(R.id.wow_photo_container).getVisibility());

        // The system brings the video's surface up.
        SurfaceView video = (SurfaceView) row.findViewById(R.id.wow_video_container);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(video).getFakeSurfaceHolder();
        // Robolectric never creates the surface itself, so each registered callback is told it
        // exists.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // The cover hides once playback starts, and the audio control appears.
        TestServer.idleUntil(() -> row.findViewById(R.id.wow_video_cover).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, row.findViewById(R.id.audio_control).getVisibility());

        video.performClick();
        // A tap on the video turns sound on, shown by the animated drawable on the audio control.
        assertTrue(((ImageView) row.findViewById(R.id.audio_control)).getDrawable() instanceof AnimationDrawable);
    }

    /** The More menu as a profile opens it (YouFragment.showReportDialog). */
    private static MoreActivity openMoreForProfile(String them, boolean canBlock, boolean canUnblock) {
        Intent more = new Intent(RuntimeEnvironment.getApplication(), MoreActivity.class);
        more.putExtra(MoreActivity.BUNDLE_FROM, FragmentTag.YOU.name());
        more.putExtra(MoreActivity.BUNDLE_USER_NAME, them);
        // The blocked flag follows canUnblock: a user who can be unblocked is already blocked.
        more.putExtra(MoreActivity.BUNDLE_IS_USER_BLOCKED, canUnblock);
        more.putExtra(MoreActivity.BUNDLE_CAN_BLOCK, canBlock);
        more.putExtra(MoreActivity.BUNDLE_CAN_UNBLOCK, canUnblock);
        // The user id comes from the server, so it matches the id the block request sends.
        more.putExtra(MoreActivity.BUNDLE_USER_ID, server.userId(them));
        return Robolectric.buildActivity(MoreActivity.class, more).setup().get();
    }

    /** The screen the activity started next, started as Android would. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // Fails through started() if the next started screen is of another type.
        return Robolectric.buildActivity(type, started(from, type)).setup().get();
    }

    private static Intent started(Activity from, Class<? extends Activity> type) {
        // Takes the intent off the queue, so each call sees the next started screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static View detailRow(Activity detail) {
        // The detail screen shows its post as the first row of a list.
        RecyclerView list = (RecyclerView) detail.findViewById(R.id.feed_list);
        TestServer.idleUntil(() -> list.getChildCount() > 0);
        return list.getChildAt(0);
    }

    /** Signs in, opens the feed and taps the comment button of its first post. */
    private static PhotoCommentsActivity openCommentsFromFeed(String me) {
        // Signs in and opens the feed through Screens.openFeed.
        RecyclerView feed = openFeed(me);
        Activity main = (Activity) feed.getContext();
        TestServer.idleUntil(() -> feed.getChildCount() > 0);
        // Taps the comment button of the first row in view.
        feed.getChildAt(0).findViewById(R.id.comment_btn).performClick();
        return next(main, PhotoCommentsActivity.class);
    }

    private static EditText commentField(Activity comments) {
        // Looked up under comment_section because the rows' comment text uses the same id.
        return (EditText) comments.findViewById(R.id.comment_section).findViewById(R.id.comment);
    }

    private static View rowAt(RecyclerView list, int position) {
        // Scrolls first because only laid-out positions have holders, then waits for the holder.
        list.scrollToPosition(position);
        TestServer.idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A quick finger stroke to the left across the view. */
    private static void swipeLeft(View view) {
        // Starts at x 300 and moves left to 20 within 30 ms, along a fixed y of 2.
        long t = SystemClock.uptimeMillis();
        int y = 2;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 20, y, 0));
    }

    /** Taps the last link in the text, as a finger on it would. */
    private static void clickLastLink(TextView text) {
        ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        // Assumes the text is already spanned and holds at least one link.
        links[links.length - 1].onClick(text);
    }

    /** The text of the last comment: the one after the caption. */
    private static TextView commentText(RecyclerView list) {
        // The last child in view holds the last comment.
        return (TextView) list.getChildAt(list.getChildCount() - 1).findViewById(R.id.comment);
    }

    private static ClickableSpan[] links(TextView text) {
        // Returns no links while the text is not yet spanned, so the polling wait can retry
        // instead of failing on a cast.
        return text.getText() instanceof Spanned
                ? ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class) : new ClickableSpan[0];
    }
}
