package com.selvivia.android.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.selvivia.android.App;
import com.selvivia.android.model.FeedA;
import com.selvivia.android.model.Login;
import com.selvivia.android.model.PhotoA;
import com.selvivia.android.model.server.responses.SelviviaError;
import com.selvivia.android.network.retrofit.Services;
import com.selvivia.android.network.volley.ResponseListener;
import com.selvivia.android.testsupport.TestServer;
import com.selvivia.android.utils.SharedPrefsManager;
import com.selvivia.android.volley.VolleyError;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import stubserver.ApiServer;

/**
 * The app's network layer (RequestControllerImp over Volley, and the Retrofit services) against
 * the replacement server, over HTTPS with the key made at build time.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkLayerTest {

    private static ApiServer server;

    /** Before the first test's App is created, so the app's URLs point at the server from the start. */
    @BeforeClass
    public static void startServer() {
        server = TestServer.get();
    }

    @Test
    public void signInThenReadTheFeedWithAFollowedUsersPost() {
        String me = TestServer.newUser("me");
        String maya = TestServer.newUser("maya");
        server.follow(me, maya);
        String slug = server.post(maya, "sunset #beach");

        Result<Login> login = new Result<>();
        App.getApiController().login(me, "secret1", login);
        TestServer.idleUntil(login::done);
        // What the login screen does with the answer.
        SharedPrefsManager.getInstance(App.getInstance()).setUser(login.value.get().getUser());
        assertFalse(App.getInstance().retrieveSessionCookie().isEmpty());

        Result<FeedA[]> feed = new Result<>();
        App.getApiController().feed(0, server.userId(me), feed);
        TestServer.idleUntil(feed::done);

        FeedA post = feed.value.get()[0];
        assertEquals(slug, post.getSlug());
        assertEquals("sunset #beach", post.getCaption());
        assertEquals(maya, post.getOwner().getUsername());
    }

    @Test
    public void aLikeAnsweredWithAnEmptyBodyReachesSuccess() {
        String me = TestServer.newUser("me");
        String slug = server.post(TestServer.newUser("omar"), "dunes");
        TestServer.signInAs(me);

        Result<Void> like = new Result<>();
        App.getApiController().likePhoto(slug, like);
        TestServer.idleUntil(like::done);
        assertEquals(null, like.error.get());

        Result<FeedA> detail = new Result<>();
        App.getApiController().photoDetail(slug, detail);
        TestServer.idleUntil(detail::done);
        assertTrue(detail.value.get().isLiked());
        assertEquals(1, detail.value.get().getLikeCount());
    }

    @Test
    public void aWrongPasswordReachesTheErrorPathWithTheServersMessage() {
        String me = TestServer.newUser("me");

        Result<Login> login = new Result<>();
        App.getApiController().login(me, "not-my-password", login);
        TestServer.idleUntil(login::done);

        VolleyError error = login.error.get();
        assertEquals(401, error.networkResponse.statusCode);
        SelviviaError body = new Gson().fromJson(new String(error.networkResponse.data), SelviviaError.class);
        assertEquals("Wrong user name or password.", body.message);
    }

    @Test
    public void aUsersPostsReadThroughRetrofit() {
        String me = TestServer.newUser("me");
        String lena = TestServer.newUser("lena");
        String first = server.post(lena, "one");
        String second = server.post(lena, "two");
        TestServer.signInAs(me);

        PhotoA[] posts = App.getSelviviaService(Services.GetUserPosts.class)
                .getUserPhotos(String.valueOf(server.userId(lena)), 48, 0).toBlocking().first();

        assertEquals(2, posts.length);
        assertEquals(second, posts[0].getSlug());
        assertEquals(first, posts[1].getSlug());
    }

    /** A listener that keeps what arrives. */
    private static final class Result<T> implements ResponseListener<T> {
        final AtomicReference<T> value = new AtomicReference<>();
        final AtomicReference<VolleyError> error = new AtomicReference<>();
        volatile boolean answered;

        @Override
        public void onResponse(T response) {
            value.set(response);
            answered = true;
        }

        @Override
        public void onErrorResponse(VolleyError e) {
            error.set(e);
            answered = true;
        }

        boolean done() {
            return answered;
        }
    }
}
