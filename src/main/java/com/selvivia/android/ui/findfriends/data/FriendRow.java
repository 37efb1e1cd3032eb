/*
 * Holds one row for a find-friends source. Its title and icon are looked up from the data type id
 * when it is built. Its state is one of the five constants below, from NOT_CONNECTED to ERROR. The
 * constructor does not set the friends list.
 */
package com.selvivia.android.ui.findfriends.data;

import android.content.Context;

import com.selvivia.android.ui.findfriends.FindFriendsDataManager;
import com.selvivia.android.ui.findfriends.PersonFriendItem;

import java.util.List;

public class FriendRow {
    public String title;
    public int icon;
    public int dataTypeId;
    public int state;
    public List<PersonFriendItem> friends;

    public static final int NOT_CONNECTED = 0;
    public static final int CONNECTING = 1;
    public static final int HAS_LOADED_FRIENDS = 2;
    public static final int REFRESHING = 3;
    public static final int ERROR = 4;

    public FriendRow(Context context, int type, int state) {
        this.title = FindFriendsDataManager.getTitleForType(context, type);
        this.icon = FindFriendsDataManager.getDrawableResourceIdForType(type);
        this.dataTypeId = type;
        this.state = state;
    }
}
