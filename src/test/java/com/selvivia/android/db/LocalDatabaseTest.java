/*
 * Exercises the local database as screens use it: requests go through App.executeDbRequest, and
 * idling the main looper delivers their results to the listener. The async task executor is
 * replaced with one that runs each task inline, so requests finish one after another in order. run
 * executes a request whose result is ignored; result builds a request around a listener that
 * stores the value, then returns that value after the idle. Some rows go straight through the
 * database helper instead, and the helper is closed after each test.
 */
package com.selvivia.android.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;
import com.selvivia.android.App;
import com.selvivia.android.db.requests.DeleteFolloweeDbRequest;
import com.selvivia.android.db.requests.GetFeedDbRequest;
import com.selvivia.android.db.requests.GetFolloweesDbRequest;
import com.selvivia.android.db.requests.GetNotificationsDbRequest;
import com.selvivia.android.db.requests.GetPartyListDbRequest;
import com.selvivia.android.db.requests.GetPhotosDbRequest;
import com.selvivia.android.db.requests.RemovePartyListDbRequest;
import com.selvivia.android.db.requests.insert.InsertFeedDbRequest;
import com.selvivia.android.db.requests.insert.InsertFolloweesDBRequest;
import com.selvivia.android.db.requests.insert.InsertPartiesDbRequest;
import com.selvivia.android.model.FeedA;
import com.selvivia.android.model.Notification;
import com.selvivia.android.model.PhotoA;
import com.selvivia.android.model.User;
import com.selvivia.android.model.UserCounts;
import com.selvivia.android.model.server.responses.PartyCover;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.List;

/**
 * The local database as the app uses it: requests run through App.executeDbRequest, their results
 * come back to the listener on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalDatabaseTest {

    private static final Gson GSON = new Gson();
    /**
     * Two users in the server's JSON form, each with a relationship time and a profile photo; the
     * same text is read as User and as UserCounts.
     */
    private static final String USER_7 = "{\"id\":7,\"username\":\"maya\",\"relationship_created_at\":\"2016-05-01T12:00:00.000Z\","
            + "\"profile\":{\"photo\":{\"id\":70,\"slug\":\"p70\",\"webp_url\":\"https://h/70.webp\"}}}";
    private static final String USER_8 = "{\"id\":8,\"username\":\"omar\",\"relationship_created_at\":\"2016-05-02T12:00:00.000Z\","
            + "\"profile\":{\"photo\":{\"id\":80,\"slug\":\"p80\",\"webp_url\":\"https://h/80.webp\"}}}";

    @Before
    public void runRequestsInOrder() {
        // The app runs requests on the thread pool; here they run one after another, in order.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void closeDatabase() {
        // Each test closes the shared helper it used.
        App.getDatabaseHelper().close();
    }

    @Test
    public void feedPageIsKeptWithOwnersAndComments() {
        FeedA[] page = GSON.fromJson("[{\"id\":2,\"slug\":\"b\",\"created_at\":\"2016-05-02T12:00:00.000Z\",\"owner\":{\"id\":7,\"username\":\"maya\"},"
                + "\"comment_sample\":[{\"id\":21,\"slug\":\"b\",\"body\":\"nice\",\"user_id\":8,\"username\":\"omar\"}]},"
                + "{\"id\":1,\"slug\":\"a\",\"created_at\":\"2016-05-01T12:00:00.000Z\",\"owner\":{\"id\":7,\"username\":\"maya\"}}]", FeedA[].class);
        run(new InsertFeedDbRequest(page));

        // The page is read back through a request, with owners and comment samples attached.
        List<FeedA> feed = result(listener -> new GetFeedDbRequest(listener));

        assertEquals(2, feed.size());
        for (FeedA item : feed) {
            assertEquals("maya", item.getOwner().getUsername());
        }
        // Items may come back in either order, so the commented one is picked by slug.
        FeedA commented = feed.get(0).getSlug().equals("b") ? feed.get(0) : feed.get(1);
        assertEquals(1, commented.getCommentSample().length);
    }

    @Test
    public void followeesAreKeptAndRemovedOneByOne() {
        User[] users = {GSON.fromJson(USER_7, User.class), GSON.fromJson(USER_8, User.class)};
        run(new InsertFolloweesDBRequest(1, users));

        // The list comes back as asserted, user 8 before user 7, the reverse of insertion.
        assertEquals(Arrays.asList("omar", "maya"), names(result(l -> new GetFolloweesDbRequest(1, 10, 0, l))));

        // The same JSON is parsed as UserCounts for the delete request.
        run(new DeleteFolloweeDbRequest(1, GSON.fromJson(USER_7, UserCounts.class)));
        assertEquals(Arrays.asList("omar"), names(result(l -> new GetFolloweesDbRequest(1, 10, 0, l))));
    }

    @Test
    public void removingThePartyListClearsThePartiesAndKeepsTheFeed() {
        run(new InsertFeedDbRequest(GSON.fromJson("[{\"id\":1,\"slug\":\"a\",\"owner\":{\"id\":7,\"username\":\"maya\"}}]", FeedA[].class)));
        run(new InsertPartiesDbRequest(GSON.fromJson("[{\"id\":5,\"title\":\"Roof\",\"slug\":\"roof\",\"sort_date\":\"2016-05-01T12:00:00.000Z\","
                + "\"cover\":{\"id\":50},\"host\":{\"id\":7}}]", PartyCover[].class)));
        List<PartyCover> parties = result(l -> new GetPartyListDbRequest(l));
        assertEquals(1, parties.size());
        assertEquals("Roof", parties.get(0).title);

        // A null listener means nothing hears when the removal finishes.
        run(new RemovePartyListDbRequest(null));

        // The explicit type argument gives result the type the chained call can't infer.
        assertTrue(this.<List<PartyCover>>result(l -> new GetPartyListDbRequest(l)).isEmpty());
        assertEquals(1, this.<List<FeedA>>result(l -> new GetFeedDbRequest(l)).size());
    }

    @Test
    public void notificationsAreKeptWithTheirUserAndPhoto() {
        List<Notification> notifications = Arrays.asList(GSON.fromJson("[{\"id\":3,\"created_at\":\"2016-05-01T12:00:00.000Z\",\"notification_type\":1,"
                + "\"notification_detail\":{\"user\":" + USER_8 + ",\"photo\":{\"id\":90,\"slug\":\"p90\"}}}]", Notification[].class));
        // Notifications are inserted through the helper directly, not through a request.
        App.getDatabaseHelper().insertNotifications(notifications);

        List<Notification> stored = result(l -> new GetNotificationsDbRequest(l));

        assertEquals(1, stored.size());
        assertEquals("omar", stored.get(0).getNotificationDetail().getUser().getUserName());
        assertEquals("p90", stored.get(0).getNotificationDetail().getPhoto().getSlug());
    }

    @Test
    public void aUsersPhotosComeAPageAtATime() {
        for (String photo : new String[] {"{\"id\":1,\"slug\":\"a\",\"user_id\":7}",
                "{\"id\":2,\"slug\":\"b\",\"user_id\":8}", "{\"id\":3,\"slug\":\"c\",\"user_id\":7}"}) {
            App.getDatabaseHelper().insertPhoto(GSON.fromJson(photo, PhotoA.class));
        }

        // Of user 7's two photos, only c comes back in this page.
        List<PhotoA> page = result(l -> new GetPhotosDbRequest(7, 1, 1, l));

        assertEquals(1, page.size());
        assertEquals("c", page.get(0).getSlug());
    }

    private interface RequestFactory<T> {
        DbRequest<?, T> create(DbResultListener<T> listener);
    }

    private void run(DbRequest<?, ?> request) {
        App.getInstance().executeDbRequest(request);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T> T result(RequestFactory<T> factory) {
        Object[] holder = new Object[1];
        // The listener stores the value in a one-slot array; it is there once run returns because
        // the task runs inline and the idle delivers the callback.
        run(factory.create(value -> holder[0] = value));
        // The unchecked cast relies on the factory's listener type matching T.
        return (T) holder[0];
    }

    private static List<String> names(List<User> users) {
        // Maps users to their user names, in the order the request returned them.
        return users.stream().map(User::getUserName).collect(java.util.stream.Collectors.toList());
    }
}
