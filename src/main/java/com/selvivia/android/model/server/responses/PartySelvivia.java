/*
 * Serializable party photo entry that keeps local upload state next to the server fields.
 */
package com.selvivia.android.model.server.responses;

import android.graphics.Bitmap;

import com.selvivia.android.model.Owner;

import java.io.Serializable;

public class PartySelvivia implements Serializable {

    public long id;
    public Owner owner;
    public String webp_thumbnail_url;
    public String webp_url;
    public String caption;
    public String created_at;
    public String slug;
    /**
     * By default an entry counts as uploaded and not canceled until code changes these; the task
     * and preview below are transient and are lost on serialization.
     */
    public boolean isUploaded = true;
    public boolean isCanceled = false;
    public String uploadID;
    public transient Object partyUploadTask;
    public transient Bitmap preview;

}
