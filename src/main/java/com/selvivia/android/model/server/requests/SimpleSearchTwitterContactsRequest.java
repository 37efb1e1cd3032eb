/*
 * Stores the list as given, without a copy; SearchTwitterContactsRequest reuses this constructor
 * and adds the caller's own account.
 */
package com.selvivia.android.model.server.requests;

import com.selvivia.android.sharing.SocialUtils.CustomTwitterClient;

import java.util.List;

/**
 * Body of POST search/twitter: {"users":[{"id","id_str","name"}]}, the Twitter friends to match.
 */
public class SimpleSearchTwitterContactsRequest {

    public List<CustomTwitterClient.TwitterUser> users;

    public SimpleSearchTwitterContactsRequest(List<CustomTwitterClient.TwitterUser> users) {
        this.users = users;
    }
}
