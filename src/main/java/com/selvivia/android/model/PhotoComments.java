/*
 * Gson fills both fields from a comments response. A missing total_comments leaves 0, and a
 * missing comments key leaves the array null.
 */
package com.selvivia.android.model;

import com.google.gson.annotations.SerializedName;

/**
 * One page of a photo's comments, with the photo's total comment count.
 */
public class PhotoComments {

    @SerializedName("total_comments")
    private long totalComments;

    private CommentSample[] comments;

    public long getTotalComments() {
        return totalComments;
    }

    public CommentSample[] getComments() {
        return comments;
    }
}
