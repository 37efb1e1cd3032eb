/*
 * Fetches the signed-in Twitter user's friends with the custom friends/list service and passes the
 * user list, or a failure, to a callback.
 */
package com.selvivia.android.sharing.SocialUtils;

import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

import java.util.List;

public class TwitterUtil {

    public interface TwitterUserListCallback {
        void onTwitterUserListRetrieved(List<CustomTwitterClient.TwitterUser> userList);
        void onError();
    }

    /**
     * Precondition: an active session must exist, since its user id is read directly. One request
     * is made and next_cursor is not followed, so only the users in the first returned page reach
     * the callback.
     */
    public static void getTwitterFriends(final TwitterUserListCallback callback) {
        TwitterSession session = Twitter.getSessionManager().getActiveSession();
        CustomTwitterClient twitterApiClient = new CustomTwitterClient(session);
        twitterApiClient.getCustomService().show(session.getUserId(),
                new Callback<CustomTwitterClient.TwitterFriendsResultModel>() {
                    @Override
                    public void success(
                            Result<CustomTwitterClient.TwitterFriendsResultModel> twitterFriendsResultModelResult) {
                        callback.onTwitterUserListRetrieved(twitterFriendsResultModelResult.data.users);
                    }

                    @Override
                    public void failure(TwitterException e) {
                        callback.onError();
                    }
                });
    }
}
