/*
 * Gson target; both fields are read-only here.
 */
package com.selvivia.android.model;

import com.google.gson.annotations.SerializedName;

/**
 * One page of the user's notifications, oldest last, with the count shown in the title.
 */
public class NotificationResponse {

    /**
     * Null, not empty, when the response has no notifications key.
     */
    private Notification[] notifications;

    /**
     * From notification_count; 0 when the key is absent.
     */
    @SerializedName("notification_count")
    private int notificationCount;

    public Notification[] getNotifications() {
        return notifications;
    }

    public int getNotificationCount() {
        return notificationCount;
    }
}
