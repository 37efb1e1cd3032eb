/*
 * An immutable row for one person, built either from a server UserResponse or from a User model.
 * getType always returns 1. The followee flag and data type are taken as given. The two
 * constructors fill the text fields differently, so what the secondary text holds depends on which
 * one was used.
 */
package com.selvivia.android.ui.findfriends;

import android.content.Context;

import com.selvivia.android.R;
import com.selvivia.android.model.User;
import com.selvivia.android.model.server.responses.UserResponse;

public class PersonFriendItem implements FindFriendsItem {

    private final String primaryText;
    private final String secondaryText;
    private final String avatarUrl;
    private final long userId;
    private final boolean isFollowee;
    private final int dataType;

    public PersonFriendItem(UserResponse user, boolean isFollowee, Context context, int dataType) {
        primaryText = user.name;
        // Prefixes the username with the at string from resources, or with a literal "@" when the
        // context is null. For example, username "anna" gives "@anna".
        secondaryText = ((context == null) ? "@" : context.getString(R.string.at)) + user.username;
        avatarUrl = user.webp_url;
        userId = user.id;

        this.isFollowee = isFollowee;
        this.dataType = dataType;
    }

    public PersonFriendItem( User friend, boolean isFollowee, int dataType) {
        primaryText = friend.getUserName();
        secondaryText = friend.description;
        avatarUrl = friend.getWebpUrl();
        userId = friend.getId();

        this.isFollowee = isFollowee;
        this.dataType = dataType;
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public String getPrimaryText() {
        return primaryText;
    }

    @Override
    public String getSecondaryText() {
        return secondaryText;
    }

    @Override
    public String getAvatarUrl() {
        return avatarUrl;
    }

    @Override
    public boolean isFollowee() {
        return isFollowee;
    }

    @Override
    public long getId() {
        return userId;
    }

    @Override
    public int getDataType() {
        return dataType;
    }
}
