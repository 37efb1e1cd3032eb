/*
 * Carries two ids. rowId is generated by ORMLite and stored under the column id; ownerId is read
 * by Gson from the JSON key id into the column ownerId. Gson never writes rowId, so an owner built
 * from JSON has rowId 0. The object is also Java-serializable, with the feed link left out.
 */
package com.selvivia.android.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * The user who posted a photo, as embedded in feed items, party photos and wow photos. In the Owner
 * table each row belongs to one feed item (column feed_id) and has its own generated row id, so the
 * same user owning several feed items gives several rows.
 */
@DatabaseTable(tableName = "Owner")
public class Owner implements Serializable {

    /**
     * The local row id (column "id"); 0 for an owner not read from the database.
     */
    @DatabaseField(generatedId = true, columnName = "id")
    private long rowId;

    /**
     * The user's id, sent as "id".
     */
    @SerializedName("id")
    @DatabaseField
    private long ownerId;

    @DatabaseField
    private String username;

    @SerializedName("webp_url")
    @DatabaseField
    private String webpUrl;

    @SerializedName("webp_thumbnail_url")
    @DatabaseField
    private String webpThumbnailUrl;

    /**
     * Transient, so neither Gson nor Java serialization follows the link back to the feed item.
     */
    @DatabaseField(foreign = true)
    private transient FeedA feed;

    /**
     * The local row id, not the user's id (see getOwnerId); 0 unless read from the database.
     */
    public long getId() {
        return rowId;
    }

    public long getOwnerId() {
        return ownerId;
    }

    /**
     * Changes only the user id; the row key rowId is left alone.
     */
    public void setOwnerId(long ownerId) {
        this.ownerId = ownerId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getWebpUrl() {
        return webpUrl;
    }

    public void setWebpUrl(String webpUrl) {
        this.webpUrl = webpUrl;
    }

    public String getWebpThumbnailUrl() {
        return webpThumbnailUrl;
    }

    /**
     * The feed_id link column is written from this field, so set it before saving. Because the
     * field is transient, it comes back null after Java deserialization.
     */
    public void setFeed(FeedA feed) {
        this.feed = feed;
    }
}
