/*
 * Extends the simple request, so Gson writes the inherited users list along with twitter_id and
 * twitter_name. twitter_id is a long, so it is written as a number rather than a string.
 */
package com.selvivia.android.model.server.requests;

import com.selvivia.android.sharing.SocialUtils.CustomTwitterClient;

import java.util.List;

/**
 * Body of POST search/twitter that also names the caller's own Twitter account:
 * {"users":[...],"twitter_id":...,"twitter_name":...}.
 */
public class SearchTwitterContactsRequest extends SimpleSearchTwitterContactsRequest {

    public long twitter_id;
    public String twitter_name;

    public SearchTwitterContactsRequest(List<CustomTwitterClient.TwitterUser> users, long twitterId,
                                        String twitterName) {
        super(users);
        twitter_id = twitterId;
        twitter_name = twitterName;
    }
}
