/*
 * Serves Gson and ORMLite at once: SerializedName maps the server's snake_case keys, and
 * DatabaseField marks the stored columns. user has no column and lives only in memory, while feed
 * is saved as the link column to its feed item; after a database read the caller must set user
 * again.
 */
package com.selvivia.android.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A comment on a photo, stored in the CommentSample table keyed by its id. Feed items carry a few
 * of them as samples (linked through feed_id); the comments screen finds them by photo slug. The
 * author is stored in the User table and attached again by userId.
 */
@DatabaseTable(tableName = "CommentSample")
public class CommentSample {

    /**
     * The server's comment id is the primary key, so rows are not numbered locally.
     */
    @DatabaseField(id = true)
    private long id;

    /**
     * Slug of the photo commented on.
     */
    @DatabaseField
    private String slug;

    @DatabaseField
    private String body;

    @SerializedName("created_at")
    @DatabaseField
    private String createdAt;

    @SerializedName("user_id")
    @DatabaseField
    private long userId;

    /**
     * The column is named userName although the field is username.
     */
    @DatabaseField(columnName = "userName")
    private String username;

    /**
     * The JSON key is a Java keyword, hence the different field name.
     */
    @SerializedName("private")
    @DatabaseField
    private boolean isPrivate;

    /**
     * BaseDAO.TRUE for a comment hidden after deletion, BaseDAO.FALSE otherwise.
     */
    @DatabaseField
    private int archive;

    /**
     * Not a database field, so it is null after a read until setUser is called.
     */
    private User user;

    /**
     * Transient, so Gson does not follow the link back to the feed item.
     */
    @DatabaseField(foreign = true)
    private transient FeedA feed;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public void setIsPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * The link column is written from this field, so set it before saving the row.
     */
    public void setFeed(FeedA feed) {
        this.feed = feed;
    }
}
