/*
 * Stores the list as given, without a copy; subclasses reuse this constructor and add their own
 * account fields.
 */
package com.selvivia.android.model.server.requests;

import com.selvivia.android.sharing.SocialUtils.FacebookUtil;

import java.util.List;

/**
 * Body of POST search/facebook: {"users":[{"id","name"}]}, the Facebook friends to match.
 */
public class SimpleSearchFacebookContactsRequest {

    public List<FacebookUtil.FacebookFriend> users;

    public SimpleSearchFacebookContactsRequest(List<FacebookUtil.FacebookFriend> users) {
        this.users = users;
    }
}
