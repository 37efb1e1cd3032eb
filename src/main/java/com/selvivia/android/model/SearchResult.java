/*
 * Gives grid items a common shape. getID, getPhotoURL, getTag and isSensitive read the protected
 * fields, which Gson fills from the id, slug, webp_url, tag and sensitive keys. Subclasses may
 * override the getters, as the user search result does with getTag.
 */
package com.selvivia.android.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;

/**
 * An item of a photo grid: an id, the picture to show, a label and a sensitive flag. It is a
 * concrete class so that Gson can build lists typed with it (hashtag search). Its fields carry
 * database annotations because PhotoA, which extends it, stores them in its own table.
 */
public class SearchResult {

    @DatabaseField(id = true)
    protected long id;

    @DatabaseField
    protected String slug;

    @SerializedName("webp_url")
    @DatabaseField
    protected String webpUrl;

    /**
     * The label shown on the grid item, e.g. a user name or a party name.
     */
    @DatabaseField
    protected String tag;

    @DatabaseField
    protected boolean sensitive;

    public long getID() {
        return id;
    }

    /**
     * Returns webpUrl, the picture the item shows.
     */
    public String getPhotoURL() {
        return webpUrl;
    }

    public String getSlug() {
        return slug;
    }

    public String getTag() {
        return tag;
    }

    public boolean isSensitive() {
        return sensitive;
    }
}
