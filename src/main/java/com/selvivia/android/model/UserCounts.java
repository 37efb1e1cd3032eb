/*
 * Adds profile counters and block flags to User, all filled by Gson from one response. Equality
 * and hashing are inherited from User, so they go by user name. Each counter is an int and stays 0
 * when its key is missing.
 */
package com.selvivia.android.model;

import com.google.gson.annotations.SerializedName;

/**
 * A user with the counters and block state shown on a profile (GET users/{id}). Not stored.
 */
public class UserCounts extends User {

    /**
     * Counts are ints here, while Party keeps its photo count as a long.
     */
    @SerializedName("photos_count")
    private int photosCount;

    @SerializedName("parties_count")
    private int partiesCount;

    @SerializedName("following_count")
    private int followingCount;

    @SerializedName("followers_count")
    private int followersCount;

    @SerializedName("friends_count")
    private int friendsCount;

    @SerializedName("likes_count")
    private int likesCount;

    /**
     * Whether the signed-in user has blocked this user.
     */
    private boolean blocked;

    /**
     * Read from can_unblock; false when that key is absent.
     */
    @SerializedName("can_unblock")
    private boolean canUnBlock;

    public int getPhotosCount() {
        return photosCount;
    }

    public int getPartiesCount() {
        return partiesCount;
    }

    public int getFollowingCount() {
        return followingCount;
    }

    public int getFollowersCount() {
        return followersCount;
    }

    public int getFriendsCount() {
        return friendsCount;
    }

    public int getLikesCount() {
        return likesCount;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public boolean isCanUnBlock() {
        return canUnBlock;
    }
}
