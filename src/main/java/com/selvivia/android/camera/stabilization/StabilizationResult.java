/*
 * Pairs a stabilized preview strip with the ID of the job that made it.
 */
package com.selvivia.android.camera.stabilization;

import android.graphics.Bitmap;

public class StabilizationResult {

    public Bitmap previewStrip;
    public String jobID;

    public StabilizationResult(Bitmap strip, String jobID) {
        this.previewStrip = strip;
        this.jobID = jobID;
    }
}
