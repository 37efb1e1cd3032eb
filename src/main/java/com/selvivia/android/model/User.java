/*
 * Represents a user both as Gson reads it and as ORMLite stores it in the User table keyed by id.
 * fromSearchResult turns a search hit into a partial User, leaving every field the hit lacks at
 * its default. Fields without @DatabaseField, namely the relationship values and the profile, are
 * kept only in memory. A user read from the database therefore has no profile until setProfile is
 * called. equals and hashCode go by user name first and fall back to the id only when both names
 * are null.
 */
package com.selvivia.android.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.selvivia.android.utils.YouData.IdentifiableThing;

/**
 * A user as the server sends it, stored in the User table keyed by the user id. The profile is
 * stored in the Profile table and attached again by user id. The relationship values only come
 * with follow lists and are not stored.
 */
@DatabaseTable(tableName = "User")
public class User implements IdentifiableThing {

    @DatabaseField(id = true)
    private long id;

    /**
     * Stored in the username column, under the same key the JSON uses.
     */
    @SerializedName("username")
    @DatabaseField(columnName = "username")
    private String userName;

    @SerializedName("webp_url")
    @DatabaseField
    private String webpUrl;

    @SerializedName("webp_thumbnail_url")
    @DatabaseField
    private String webpThumbnailUrl;

    @SerializedName("display_name")
    @DatabaseField
    private String displayName;

    @DatabaseField
    private String email;

    @SerializedName("gallery_slug")
    @DatabaseField
    private String gallerySlug;

    @SerializedName("web_profile")
    @DatabaseField
    private boolean webProfile;

    @SerializedName("created_at")
    @DatabaseField
    private String createdAt;

    @DatabaseField
    private boolean sensitive;

    /**
     * Whether the signed-in user follows this user.
     */
    @DatabaseField
    private boolean followed;

    @DatabaseField
    public String description;

    /**
     * Id of the follow relationship; the paging cursor of follow lists.
     */
    @SerializedName("relationship_id")
    private long relationshipID;

    @SerializedName("relationship_created_at")
    private String relationshipCreatedAt;

    private Profile profile;

    /**
     * Makes a user from a user search result, carrying its id, name and picture.
     */
    public static User fromSearchResult(UserSearchResponse.UserSearchResult result) {
        // displayName, email, webpThumbnailUrl and the other fields stay at their defaults, and
        // followed is false.
        User user = new User();
        user.id = result.getID();
        // On a UserSearchResult, getTag returns its username field, so the name comes from there
        // rather than from the tag key.
        user.userName = result.getTag();
        user.webpUrl = result.getPhotoURL();
        user.sensitive = result.isSensitive();
        return user;
    }

    @Override
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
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

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public String getGallerySlug() {
        return gallerySlug;
    }

    public boolean getWebProfile() {
        return webProfile;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public boolean isSensitive() {
        return sensitive;
    }

    public boolean isFollowed() {
        return followed;
    }

    public void setFollowed(boolean followed) {
        this.followed = followed;
    }

    public long getRelationshipID() {
        return relationshipID;
    }

    public String getRelationshipCreatedAt() {
        return relationshipCreatedAt;
    }

    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    /**
     * Users are equal when their user names are, so a suggestion list holds each name once even
     * when one copy has no id; two users without a name are compared by id.
     */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof User)) {
            return false;
        }
        // Example: names "ann" with ids 0 and 7 are equal. Two null names with id 3 each are
        // equal. A null name and "ann" are never equal, whatever the ids.
        User other = (User) object;
        if (userName == null || other.userName == null) {
            return userName == null && other.userName == null && id == other.id;
        }
        return userName.equals(other.userName);
    }

    @Override
    public int hashCode() {
        // Hashes the name when there is one and the id otherwise, which matches equals. Users
        // equal by name share the name's hash, and nameless users equal by id share the id's hash.
        return userName != null ? userName.hashCode() : (int) (id ^ (id >>> 32));
    }
}
