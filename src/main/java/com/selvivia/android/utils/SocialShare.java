/*
 * Sends a share to three networks, each by its own path. Facebook gets a Graph API post to the
 * user's feed, and Tumblr a Jumblr photo post run on a new RxJava thread. Twitter gets either a
 * view intent that opens the tweet composer or a Retrofit status update through a Twitter API
 * client built for the active session. A missing sign-in, token or credential makes the listener
 * hear false, and the Tumblr and Twitter paths also log failures to Crashlytics.
 */
package com.selvivia.android.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.selvivia.android.auth.TumblrAuthManager;
import com.tumblr.jumblr.JumblrClient;
import com.tumblr.jumblr.types.Blog;
import com.tumblr.jumblr.types.PhotoPost;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

/**
 * Posts a share to the user's connected Facebook, Tumblr and Twitter accounts, and opens the
 * Twitter composer. Each post reports success or failure to its listener once.
 */
public class SocialShare {

    private static final String TAG = "SocialShare";
    /**
     * Prefix to which the URL-encoded tweet text is appended.
     */
    private static final String TWITTER_COMPOSER_URL = "https://twitter.com/intent/tweet?text=";

    public interface FacebookListener {
        void onPostComplete(boolean success);
    }

    public interface TumblrListener {
        void onPostComplete(Boolean success);
    }

    public interface TwitterListener {
        void onPostComplete(Boolean success);
    }

    /**
     * Posts the link with the caption to the signed-in user's Facebook feed. With async set the
     * post runs in the background and the listener hears on the main thread; otherwise it runs,
     * and the listener hears, on the calling thread, which must not be the main thread. Without a
     * Facebook sign-in the post fails.
     */
    public static void facebookPost(String link, String caption, final FacebookListener listener, boolean async) {
        // With no access token, no request is made and the listener hears false at once, on the
        // calling thread.
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null) {
            listener.onPostComplete(false);
            return;
        }
        JSONObject post = new JSONObject();
        // The caption goes in as the message only when one is given, so a link-only post leaves
        // the message field out.
        try {
            post.put("link", link);
            if (caption != null) {
                post.put("message", caption);
            }
        } catch (JSONException e) {
            listener.onPostComplete(false);
            return;
        }
        if (async) {
            GraphRequest.newPostRequest(token, "me/feed", post, new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    // Any error in the response counts as failure, and the response body is not
                    // read.
                    listener.onPostComplete(response.getError() == null);
                }
            }).executeAsync();
        } else {
            // With no callback, executeAndWait blocks until the response arrives, which is why
            // this path must not run on the main thread.
            GraphResponse response = GraphRequest.newPostRequest(token, "me/feed", post, null).executeAndWait();
            listener.onPostComplete(response.getError() == null);
        }
    }

    /**
     * Posts the GIF at gifUrl with the caption to the user's first Tumblr blog, with the OAuth
     * token and secret saved at sign-in. Runs in the background; the listener hears on the main
     * thread.
     */
    public static void postToTumblr(final String token, final String secret, final String gifUrl,
                                    final String caption, final TumblrListener listener) {
        // defer delays the blocking Tumblr calls until subscription, so subscribeOn runs them on a
        // new thread instead of on the caller's thread.
        Observable.defer(new Func0<Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call() {
                return Observable.just(postToTumblrNow(token, secret, gifUrl, caption));
            }
        }).subscribeOn(Schedulers.newThread())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(new Action1<Boolean>() {
              @Override
              public void call(Boolean success) {
                  listener.onPostComplete(success);
              }
          }, new Action1<Throwable>() {
              @Override
              public void call(Throwable throwable) {
                  // Reached only for errors thrown outside postToTumblrNow's own catch, and the
                  // listener still hears false.
                  Crashlytics.logException(throwable);
                  listener.onPostComplete(false);
              }
          });
    }

    private static boolean postToTumblrNow(String token, String secret, String gifUrl, String caption) {
        // A missing credential or GIF URL fails without any network call.
        if (token == null || secret == null || gifUrl == null) {
            return false;
        }
        try {
            JumblrClient client = new JumblrClient(TumblrAuthManager.TUMBLR_CONSUMER_KEY,
                    TumblrAuthManager.TUMBLR_CONSUMER_SECRET);
            client.setToken(token, secret);
            // user() and save() are blocking network requests, which is why this method runs off
            // the main thread.
            List<Blog> blogs = client.user().getBlogs();
            if (blogs == null || blogs.isEmpty()) {
                return false;
            }
            // The post goes to the first blog in the list the API returns. A user with no blogs
            // gets false, as checked above.
            PhotoPost post = client.newPost(blogs.get(0).getName(), PhotoPost.class);
            post.setSource(gifUrl);
            if (caption != null) {
                post.setCaption(caption);
            }
            post.save();
            return true;
        } catch (Exception e) {
            Crashlytics.logException(e);
            return false;
        }
    }

    /**
     * Opens the Twitter composer (the app, or the web page) with the text filled in; the user
     * sends it there.
     */
    public static void postToTwitterComposer(Activity activity, String text, String slug) {
        Note.log(TAG, "Twitter composer for " + slug);
        // The text is URL-encoded so that spaces and symbols survive as one query value, and the
        // slug appears only in the log. Which app opens depends on what the device has registered
        // for the URL.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(TWITTER_COMPOSER_URL + CompatUtil.encodeString(text)));
        activity.startActivity(intent);
    }

    /**
     * Tweets the text from the signed-in Twitter account without showing anything. Without a
     * Twitter sign-in the post fails. The listener hears on the main thread.
     */
    public static void postToTwitterNoConfirmation(String text, String slug, String user,
                                                   final TwitterListener listener) {
        // The Twitter SDK's active session supplies the user's credentials. With no session, the
        // listener hears false at once on the calling thread.
        TwitterSession session = Twitter.getSessionManager().getActiveSession();
        if (session == null) {
            listener.onPostComplete(false);
            return;
        }
        Note.log(TAG, "Tweeting " + slug + " for " + user);
        // update sends the request asynchronously through Retrofit and calls back into one of the
        // two methods below. The result body is ignored.
        new StatusClient(session).getStatusService().update(text, new Callback<Object>() {
            @Override
            public void success(Result<Object> result) {
                listener.onPostComplete(true);
            }

            @Override
            public void failure(TwitterException exception) {
                Crashlytics.logException(exception);
                listener.onPostComplete(false);
            }
        });
    }

    /** The Twitter status update endpoint. */
    interface StatusService {
        /**
         * FormUrlEncoded together with Field sends the text as the status form parameter of a
         * POST. Declaring a Callback instead of a return type makes Retrofit run the call
         * asynchronously.
         */
        @FormUrlEncoded
        @POST("/1.1/statuses/update.json")
        void update(@Field("status") String status, Callback<Object> callback);
    }

    /** A Twitter API client with the status update service. */
    static class StatusClient extends TwitterApiClient {
        /**
         * Requests are signed with this session's credentials, so tweets go out from that account.
         */
        StatusClient(TwitterSession session) {
            super(session);
        }

        StatusService getStatusService() {
            // getService builds an implementation of the annotated interface through Retrofit.
            return getService(StatusService.class);
        }
    }
}
