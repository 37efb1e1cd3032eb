/*
 * Builds a Twitter API client for a given session that also serves the friends/list request, plus
 * the plain classes the JSON response is mapped into.
 */
package com.selvivia.android.sharing.SocialUtils;

import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterSession;

import java.util.List;

/**
 * Extends the TwitterCore API client with a custom service for a user's friend list.
 */
public class CustomTwitterClient extends TwitterApiClient {
    public CustomTwitterClient(TwitterSession session) {
        super(session);
    }

    public FriendListService getCustomService() {
        return getService(FriendListService.class);
    }

    /**
     * Field names match the response's JSON keys, so renaming them breaks the mapping; the fields
     * are package-private and readable only from this package.
     */
    public static class TwitterFriendsResultModel {
        long previous_cursor;
        String previous_cursor_str;
        long next_cursor;
        String next_cursor_str;
        List<TwitterUser> users;
    }

    public static class TwitterUser {
        public long id;
        public String id_str;
        public String name;
    }
}
