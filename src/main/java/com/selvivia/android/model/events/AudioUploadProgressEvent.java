/*
 * Carries one progress value, which the sender sets before posting.
 */
package com.selvivia.android.model.events;

/**
 * Progress of a profile audio upload, from 0 to 100.
 */
public class AudioUploadProgressEvent {

    public int percentage;

}
