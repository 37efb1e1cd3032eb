/*
 * Gson fills it from snake_case keys, and ORMLite stores the scalar fields. notificationDetail has
 * no column; it is rebuilt from its own table and attached with setNotificationDetail.
 */
package com.selvivia.android.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An entry of the user's news list, stored in the Notification table keyed by its id. Its detail
 * (the photo and user it is about) is stored in the NotificationDetail table.
 */
@DatabaseTable(tableName = "Notification")
public class Notification {

    /**
     * The server's notification id is the primary key.
     */
    @DatabaseField(id = true)
    private long id;

    @SerializedName("created_at")
    @DatabaseField
    private String createdAt;

    /**
     * Raw type code from notification_type, stored as is.
     */
    @SerializedName("notification_type")
    @DatabaseField
    private int notificationType;

    /**
     * How many likes a likes rollup stands for.
     */
    @SerializedName("count")
    @DatabaseField
    private long count;

    /**
     * No column here; null after a database read until setNotificationDetail is called.
     */
    @SerializedName("notification_detail")
    private NotificationDetail notificationDetail;

    public long getId() {
        return id;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public long getCount() {
        return count;
    }

    public int getNotificationType() {
        return notificationType;
    }

    public NotificationDetail getNotificationDetail() {
        return notificationDetail;
    }

    public void setNotificationDetail(NotificationDetail notificationDetail) {
        this.notificationDetail = notificationDetail;
    }
}
