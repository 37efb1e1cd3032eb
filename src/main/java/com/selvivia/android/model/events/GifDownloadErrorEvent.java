/*
 * draftID names the draft whose save failed.
 */
package com.selvivia.android.model.events;

/**
 * Posted when saving a draft locally as a GIF or video failed.
 */
public class GifDownloadErrorEvent {

    public String draftID;

}
