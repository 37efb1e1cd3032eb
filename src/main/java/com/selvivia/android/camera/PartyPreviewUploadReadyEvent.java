/*
 * Carries a rendered preview bitmap, its party upload task, upload id and caption between
 * components.
 */
package com.selvivia.android.camera;

import android.graphics.Bitmap;

import com.selvivia.android.parties.PartyUploadTask;

public class PartyPreviewUploadReadyEvent {
    public Bitmap previewBitmap;
    public PartyUploadTask uploadTask;
    public String uploadID;
    public String caption;
}
