/*
 * Models a photo both as Gson reads it from server responses and as ORMLite stores it in the
 * PhotoA table. The id, slug, webpUrl, tag and sensitive columns come from SearchResult, so the
 * same object can be shown in a photo grid. Fields without @DatabaseField, such as uploadUrl,
 * audio_recording_upload_url and relationshipID, live only in memory and are lost on a database
 * read. Callers fill the party values, tag and user id locally before saving. Equality and hashing
 * depend on the id alone.
 */
package com.selvivia.android.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.selvivia.android.utils.YouData.IdentifiableThing;

/**
 * A photo as the server sends it (user posts, party photos, profile photos, upload provisions),
 * stored in the PhotoA table keyed by its id. The party and tag values are filled locally.
 */
@DatabaseTable(tableName = "PhotoA")
public class PhotoA extends SearchResult implements IdentifiableThing {

    /**
     * Read by PhotoDao.getPostId through the "post_id" column.
     */
    @SerializedName("post_id")
    @DatabaseField(columnName = "post_id")
    private long postId;

    @DatabaseField
    private String url;

    @SerializedName("webp_thumbnail_url")
    @DatabaseField
    private String webpThumbnailUrl;

    /**
     * Where the file is PUT after a provision; only present in provision responses.
     */
    @SerializedName("upload_url")
    private String uploadUrl;

    /**
     * Where the audio file is PUT after a provision.
     */
    public String audio_recording_upload_url;

    @SerializedName("audio_url")
    @DatabaseField
    public String audioURL;

    @SerializedName("created_at")
    @DatabaseField
    private String createdAt;

    @SerializedName("user_id")
    @DatabaseField
    private long userId;

    /**
     * Server flag for whether the file upload finished; setUploaded also lets the client change it
     * before saving.
     */
    @SerializedName("is_uploaded")
    @DatabaseField
    private boolean uploaded;

    @DatabaseField
    private String partySlug;

    @DatabaseField
    private long partyPhotoCount;

    @DatabaseField
    private long partyId;

    /**
     * Paging cursor of the follow list this photo stands for; set locally from the user.
     */
    private long relationshipID;

    @Override
    public long getId() {
        // Returns the id inherited from SearchResult, the same value that getID gives.
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public String getUrl() {
        return url;
    }

    public String getWebpUrl() {
        return webpUrl;
    }

    public void setWebpUrl(String webpUrl) {
        this.webpUrl = webpUrl;
    }

    /**
     * Returns the webp_thumbnail_url value that Gson read.
     */
    public String getWebp_thumbnail_url() {
        return webpThumbnailUrl;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setSensitive(boolean sensitive) {
        this.sensitive = sensitive;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getPartySlug() {
        return partySlug;
    }

    public void setPartySlug(String partySlug) {
        this.partySlug = partySlug;
    }

    public long getPartyPhotoCount() {
        return partyPhotoCount;
    }

    public void setPartyPhotoCount(long partyPhotoCount) {
        this.partyPhotoCount = partyPhotoCount;
    }

    public long getPartyId() {
        return partyId;
    }

    public void setPartyId(long partyId) {
        this.partyId = partyId;
    }

    public void setRelationshipID(long relationshipID) {
        this.relationshipID = relationshipID;
    }

    /**
     * Equal ids mean the same photo, so lists merged from the server and the cache hold it once.
     */
    @Override
    public boolean equals(Object object) {
        return (object instanceof PhotoA) && ((PhotoA) object).id == this.id;
    }

    @Override
    public int hashCode() {
        // Same folding as Long.hashCode. Id 4294967296 gives (4294967296 ^ 1) cast to int, which
        // is 1, the same hash as id 1; equals still tells the two apart.
        return (int) (id ^ (id >>> 32));
    }
}
