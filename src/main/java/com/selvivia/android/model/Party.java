/*
 * Holds one party row for a user's party list. Gson fills the server fields, and the caller adds
 * userId, archive and photoId before ORMLite writes the row. After a read, the cover PhotoA is put
 * back with setPhoto. Equality and hashing use only the id, so a party fetched twice compares
 * equal whatever its other fields hold.
 */
package com.selvivia.android.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.selvivia.android.utils.YouData.IdentifiableThing;

/**
 * A party a user checked in to, as listed on the user's profile, stored in the Party table keyed by
 * its id. The cover photo is stored in the PhotoA table and attached again by photoId.
 */
@DatabaseTable(tableName = "Party")
public class Party implements IdentifiableThing {

    /**
     * Primary key of the row, and the only field that equals and hashCode read.
     */
    @DatabaseField(id = true)
    private long id;

    @DatabaseField
    private String name;

    @DatabaseField
    private String slug;

    @SerializedName("photos_count")
    @DatabaseField
    private long photoCount;

    @SerializedName("created_at")
    @DatabaseField
    private String createdAt;

    /**
     * Id of the user whose party list this row belongs to; set locally.
     */
    @DatabaseField
    private long userId;

    /**
     * BaseDAO.TRUE for a party hidden locally, BaseDAO.FALSE otherwise.
     */
    @DatabaseField
    private int archive;

    @DatabaseField
    private long photoId;

    /**
     * Not a column, so it is null after a database read until setPhoto is called.
     */
    private PhotoA photo;

    @Override
    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSlug() {
        return slug;
    }

    public long getPhotoCount() {
        return photoCount;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setArchive(int archive) {
        this.archive = archive;
    }

    public long getPhotoId() {
        return photoId;
    }

    public void setPhotoId(long photoId) {
        this.photoId = photoId;
    }

    public PhotoA getPhoto() {
        return photo;
    }

    public void setPhoto(PhotoA photo) {
        this.photo = photo;
    }

    /**
     * Equal ids mean the same party, so lists merged from the server and the cache hold it once.
     */
    @Override
    public boolean equals(Object object) {
        return (object instanceof Party) && ((Party) object).id == this.id;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int the way Long.hashCode does. For example, id 5 gives 5,
        // and id 4294967297 gives 4294967297 ^ 1 = 4294967296, which casts to 0.
        return (int) (id ^ (id >>> 32));
    }
}
