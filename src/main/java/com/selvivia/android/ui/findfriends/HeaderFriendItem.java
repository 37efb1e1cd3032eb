/*
 * A list row that only carries header text and an id. getType returns 0, where PersonFriendItem
 * returns 1. The secondary text and avatar URL are empty, isFollowee is false and the data type is
 * -1.
 */
package com.selvivia.android.ui.findfriends;

public class HeaderFriendItem implements FindFriendsItem {

    private final String mHeaderText;
    private final long id;

    public HeaderFriendItem(String headerText, long userId) {
        mHeaderText = headerText;
        id = userId;
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public String getPrimaryText() {
        return mHeaderText;
    }

    @Override
    public String getSecondaryText() {
        return "";
    }

    @Override
    public String getAvatarUrl() {
        return "";
    }

    @Override
    public boolean isFollowee() {
        return false;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public int getDataType() {
        return -1;
    }
}
