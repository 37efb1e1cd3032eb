/*
 * Declares what each find-friends list row supplies: text, avatar, ids, data type, follow state
 * and header-or-person kind.
 */
package com.selvivia.android.ui.findfriends;

public interface FindFriendsItem {

    public static final int HEADER = 0;
    public static final int PERSON = 1;
    String getAvatarUrl();

    String getPrimaryText();

    String getSecondaryText();

    int getType();

    long getId();

    int getDataType();

    boolean isFollowee();

}
