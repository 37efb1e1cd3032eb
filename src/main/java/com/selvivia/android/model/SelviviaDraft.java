/*
 * Groups the files and in-memory state of one unposted capture. It has no table annotation, so
 * ORMLite does not store it. Its fields are public for callers to fill and read directly.
 */
package com.selvivia.android.model;

import android.graphics.Bitmap;

/**
 * A capture kept on the device until it is posted: the strip image file, the optional audio file,
 * and, in memory only, the stabilized strip.
 */
public class SelviviaDraft {

    public String draftID;

    /**
     * Path of the strip image (the frames stacked vertically).
     */
    public String uploadStripFilePath;

    /**
     * Path of the recorded audio, or null.
     */
    public String audioFilePath;

    /**
     * Creation time in milliseconds; drafts are listed newest first.
     */
    public long createdOn;

    /**
     * The stabilized strip once computed, or null.
     */
    public Bitmap stableStrip;

    /**
     * True while the draft is being saved to the device as a GIF or video.
     */
    public boolean downloadingInProgress;

}
