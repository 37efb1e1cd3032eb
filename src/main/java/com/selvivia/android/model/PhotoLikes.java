/*
 * Gson fills likes; the field is null when the response has no likes key.
 */
package com.selvivia.android.model;

/**
 * One page of a photo's likes.
 */
public class PhotoLikes {

    private Like[] likes;

    public Like[] getLikes() {
        return likes;
    }
}
