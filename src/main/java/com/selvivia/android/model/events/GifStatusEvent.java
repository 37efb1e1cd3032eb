/*
 * Both values are final and set in the constructor, so an event cannot change after it is posted.
 */
package com.selvivia.android.model.events;

/**
 * Progress of saving a draft locally, tagged with the draft's id.
 */
public class GifStatusEvent {

    public final int percentage;
    public final String draftID;

    public GifStatusEvent(int percentage, String draftID) {
        this.percentage = percentage;
        this.draftID = draftID;
    }
}
