/*
 * draftID names the draft that finished, so receivers can tell drafts apart.
 */
package com.selvivia.android.model.events;

/**
 * Posted when a draft has been saved locally as a GIF or video.
 */
public class GifDownloadCompleteEvent {

    public String draftID;

}
