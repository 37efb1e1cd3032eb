/*
 * Extends the simple request, so Gson writes the inherited users list together with facebook_id
 * and facebook_name in one object. The constructor passes users to the superclass and stores the
 * two account values.
 */
package com.selvivia.android.model.server.requests;

import com.selvivia.android.sharing.SocialUtils.FacebookUtil;

import java.util.List;

/**
 * Body of POST search/facebook that also names the caller's own Facebook account:
 * {"users":[...],"facebook_id":...,"facebook_name":...}.
 */
public class SearchFacebookContactsRequest extends SimpleSearchFacebookContactsRequest {

    public String facebook_id;
    public String facebook_name;

    public SearchFacebookContactsRequest(List<FacebookUtil.FacebookFriend> users, String facebookId,
                                         String facebookName) {
        super(users);
        facebook_id = facebookId;
        facebook_name = facebookName;
    }
}
