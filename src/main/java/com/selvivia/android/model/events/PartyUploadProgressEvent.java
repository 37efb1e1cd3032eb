/*
 * mUploadId lets a receiver ignore progress from other uploads.
 */
package com.selvivia.android.model.events;

/**
 * Progress of one party photo upload, from 0 to 100, tagged with the upload's id.
 */
public class PartyUploadProgressEvent {

    public String mUploadId;
    public int percentage;

}
