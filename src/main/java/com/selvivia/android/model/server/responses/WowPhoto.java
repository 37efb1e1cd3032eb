/*
 * Read-only model of one photo in a server response: id, slug, image link and owner, exposed
 * through getters only.
 */
package com.selvivia.android.model.server.responses;

import com.google.gson.annotations.SerializedName;
import com.selvivia.android.model.Owner;

/**
 * A photo featured in a wow post, with its owner.
 */
public class WowPhoto {

    /**
     * The fields have no setters; they are filled from the response JSON by field name.
     */
    private int id;

    private String slug;

    /**
     * Maps the response key webp_url onto this camel-case field.
     */
    @SerializedName("webp_url")
    private String webpUrl;

    private Owner owner;

    public int getId() {
        return id;
    }

    public String getSlug() {
        return slug;
    }

    public String getWebpUrl() {
        return webpUrl;
    }

    public Owner getOwner() {
        return owner;
    }
}
