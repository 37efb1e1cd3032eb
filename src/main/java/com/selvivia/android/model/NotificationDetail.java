/*
 * Keeps the ids of the photo and user as columns and holds the objects themselves only in memory.
 * After a read, the caller sets photo, user and notification back.
 */
package com.selvivia.android.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * What a notification is about: a user and, for photo events, a photo. Stored in the
 * NotificationDetail table (column notification_id links the notification); the photo and user
 * are stored in their own tables and attached again by photoId and userId, where 0 means none.
 */
@DatabaseTable(tableName = "NotificationDetail")
public class NotificationDetail {

    /**
     * Local row id; not named "id" so that an id in the server's JSON is not read into it.
     */
    @DatabaseField(generatedId = true)
    private long rowId;

    @DatabaseField
    private long photoId;

    @DatabaseField
    private long userId;

    /**
     * No column; null after a read until setPhoto is called.
     */
    private PhotoA photo;

    /**
     * No column; null after a read until setUser is called.
     */
    private User user;

    /**
     * Transient, so Gson does not follow the link back to the notification.
     */
    @DatabaseField(foreign = true)
    private transient Notification notification;

    public long getPhotoId() {
        return photoId;
    }

    public void setPhotoId(long photoId) {
        this.photoId = photoId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public PhotoA getPhoto() {
        return photo;
    }

    public void setPhoto(PhotoA photo) {
        this.photo = photo;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * The notification link column is written from this field, so set it before saving.
     */
    public void setNotification(Notification notification) {
        this.notification = notification;
    }
}
