/*
 * Gson reads the views array into likes, so views arrive as Like objects; the field is null when
 * views is absent.
 */
package com.selvivia.android.model;

import com.google.gson.annotations.SerializedName;

/**
 * One page of a private photo's views; each view has the shape of a like.
 */
public class PhotoViews {

    @SerializedName("views")
    private Like[] likes;

    public Like[] getLikes() {
        return likes;
    }
}
