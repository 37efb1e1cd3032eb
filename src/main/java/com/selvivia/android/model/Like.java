/*
 * Gson fills it from snake_case keys, and ORMLite stores it under the Like columns. photo and user
 * have no column, so a database read leaves them null until photo is attached again by photoId.
 * Identity rests on id alone, which IdentifiableThing reads through getId.
 */
package com.selvivia.android.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.selvivia.android.utils.YouData.IdentifiableThing;

/**
 * A like (or a view, in photo views lists) of a photo by a user, stored in the Like table keyed by
 * its id. The liked photo is stored in the PhotoA table and attached again by photoId; the liker
 * is not stored.
 */
@DatabaseTable(tableName = "Like")
public class Like implements IdentifiableThing {

    /**
     * The server's like id is the primary key.
     */
    @DatabaseField(id = true)
    private long id;

    /**
     * Id of the user who liked the photo.
     */
    @SerializedName("user_id")
    @DatabaseField
    private long userId;

    @SerializedName("photo_id")
    @DatabaseField
    private long photoId;

    @SerializedName("created_at")
    @DatabaseField
    private String createdAt;

    /**
     * Whether the liked photo is sensitive.
     */
    @DatabaseField
    private boolean sensitive;

    /**
     * BaseDAO.TRUE for a like hidden locally, BaseDAO.FALSE otherwise.
     */
    @DatabaseField
    private int archive;

    /**
     * No column; attached again through setPhoto after a read.
     */
    private PhotoA photo;

    /**
     * No column and no setter here, so only Gson can fill it, from a user key in the JSON.
     */
    private User user;

    @Override
    public long getId() {
        return id;
    }

    public long getPhotoId() {
        return photoId;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public boolean getSensitive() {
        return sensitive;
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

    /**
     * Equal ids mean the same like, so lists merged from the server and the cache hold it once.
     */
    @Override
    public boolean equals(Object object) {
        return (object instanceof Like) && ((Like) object).id == this.id;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits of id into the low ones, consistent with equals comparing id
        // only.
        return (int) (id ^ (id >>> 32));
    }
}
