/*
 * Declares the friends/list call that CustomTwitterClient exposes: the user id goes in as a query
 * parameter and the parsed page comes back through the callback.
 */
package com.selvivia.android.sharing.SocialUtils;

import com.twitter.sdk.android.core.Callback;

import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Custom TwitterCore service for the friends/list endpoint.
 */
interface FriendListService {
    @GET("/1.1/friends/list.json")
    void show(@Query("user_id") long userId,
                      Callback<CustomTwitterClient.TwitterFriendsResultModel> cb);
}
