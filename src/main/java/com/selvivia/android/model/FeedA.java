/*
 * One class maps both the server's JSON, through SerializedName keys, and the FeedA table, through
 * DatabaseField columns. owner, commentSample and eventInfo have no column here. Their own classes
 * store them, each with a foreign link back to this item, so after a read they stay null until the
 * caller attaches them again. Identity rests on id alone, through equals and hashCode.
 */
package com.selvivia.android.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A feed item (a posted photo with its counters) as the feed and photo detail calls return it,
 * stored in the FeedA table keyed by the photo id. The owner, comment samples and event info are
 * stored in their own tables, linked back through their feed_id column.
 */
@DatabaseTable(tableName = "FeedA")
public class FeedA {

    /**
     * The server's photo id is the primary key, and equals and hashCode use it too.
     */
    @DatabaseField(id = true)
    private long id;

    @DatabaseField
    private String slug;

    @SerializedName("created_at")
    @DatabaseField
    private String createdAt;

    @DatabaseField
    private String caption;

    @DatabaseField
    private String url;

    @SerializedName("webp_url")
    @DatabaseField
    private String webpUrl;

    @SerializedName("webp_thumbnail_url")
    @DatabaseField
    private String webpThumbnailUrl;

    /**
     * Id of the posting user, read from user_id; the embedded user data sits in owner.
     */
    @SerializedName("user_id")
    @DatabaseField
    private long userId;

    @SerializedName("comment_count")
    @DatabaseField
    private long commentCount;

    @SerializedName("private_comment_count")
    @DatabaseField
    private long privateCommentCount;

    /**
     * Comma-separated "userId:username" entries of the latest likers.
     */
    @SerializedName("likes_array")
    @DatabaseField
    private String likesArray;

    /**
     * Kept apart from likesArray, which lists only the latest likers, so it can exceed the number
     * of entries there.
     */
    @SerializedName("like_count")
    @DatabaseField
    private long likeCount;

    /**
     * Whether the signed-in user likes this photo.
     */
    @DatabaseField
    private boolean liked;

    /**
     * A number in text form.
     */
    @SerializedName("view_count")
    @DatabaseField
    private String viewCount;

    /**
     * Comma-separated entries of the latest viewers of a private photo.
     */
    @SerializedName("views_array")
    @DatabaseField
    public String viewsArray;

    /**
     * True for a private photo.
     */
    @SerializedName("private")
    @DatabaseField
    public boolean privacy;

    /**
     * URL of the photo's audio from audio_url; null when the JSON omits it.
     */
    @SerializedName("audio_url")
    @DatabaseField
    public String audioURL;

    /**
     * The filter the photo was made with, or null.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public Filter filter;

    /**
     * No column here; stored in the Owner table linked by feed_id and attached again after a read.
     */
    private Owner owner;

    /**
     * Read from comment_sample; stored as CommentSample rows, not in this table.
     */
    @SerializedName("comment_sample")
    private CommentSample[] commentSample;

    /**
     * Read from event_info; stored as one EventInfo row per feed item.
     */
    @SerializedName("event_info")
    private EventInfo eventInfo;

    /**
     * Filter reference of a feed item: the id opens the filter store, the code is its label.
     */
    public static class Filter implements Serializable {
        /**
         * Filter instances are stored as Java-serialized bytes in the filter column. The default
         * serialVersionUID follows these fields, so changing them can stop older rows from reading
         * back.
         */
        public String id;
        public String code;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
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

    public void setWebpThumbnailUrl(String webpThumbnailUrl) {
        this.webpThumbnailUrl = webpThumbnailUrl;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(long commentCount) {
        this.commentCount = commentCount;
    }

    public long getPrivateCommentCount() {
        return privateCommentCount;
    }

    public String getLikesArray() {
        return likesArray;
    }

    public void setLikesArray(String likesArray) {
        this.likesArray = likesArray;
    }

    public long getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(long likeCount) {
        this.likeCount = likeCount;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public String getViewCount() {
        return viewCount;
    }

    public void setViewCount(String viewCount) {
        this.viewCount = viewCount;
    }

    public Owner getOwner() {
        return owner;
    }

    public void setOwner(Owner owner) {
        this.owner = owner;
    }

    public CommentSample[] getCommentSample() {
        return commentSample;
    }

    public void setCommentSample(CommentSample[] commentSample) {
        this.commentSample = commentSample;
    }

    public EventInfo getEventInfo() {
        return eventInfo;
    }

    public void setEventInfo(EventInfo eventInfo) {
        this.eventInfo = eventInfo;
    }

    /**
     * Two items are equal when their ids are, so a list holds one copy of a photo.
     */
    @Override
    public boolean equals(Object object) {
        // Counters, caption and links are ignored, so a refreshed copy of a photo equals the stale
        // one, and contains or indexOf finds it.
        return (object instanceof FeedA) && ((FeedA) object).id == this.id;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits into the low ones, matching equals by id. Id 5 hashes to 5; id
        // 4294967297 (2^32 + 1) gives 1 ^ 4294967297 = 4294967296, whose low 32 bits are 0.
        return (int) (id ^ (id >>> 32));
    }
}
