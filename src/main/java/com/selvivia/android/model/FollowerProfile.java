/*
 * Holds a follower's like count, check-in count and notification flag on top of Profile; Gson
 * fills each field from the JSON key in its SerializedName annotation.
 */
package com.selvivia.android.model;

import com.google.gson.annotations.SerializedName;

public class FollowerProfile extends Profile {

    @SerializedName("likes_count")
    private int likesCount;

    @SerializedName("checkins_count")
    private int checkinsCount;

    /**
     * Gson matches this key text literally, so the field name can change freely but changing this
     * string changes which JSON key is read.
     */
    @SerializedName("receive_notifcations")
    private boolean receiveNotifications;

    public int getLikesCount() {
        return likesCount;
    }

    public void setLikesCount(int likesCount) {
        this.likesCount = likesCount;
    }

    public int getCheckinsCount() {
        return checkinsCount;
    }

    public void setCheckinsCount(int checkinsCount) {
        this.checkinsCount = checkinsCount;
    }

    public boolean isReceiveNotifications() {
        return receiveNotifications;
    }

    public void setReceiveNotifications(boolean receiveNotifications) {
        this.receiveNotifications = receiveNotifications;
    }
}
