/*
 * Sticky event carrying a draft's in-memory preview strip and its first frame.
 */
package com.selvivia.android.camera;

import android.graphics.Bitmap;

public class DraftPreviewCompleteEvent
{
	public String draftID;
	public Bitmap rawPreviewImageStrip;
    public Bitmap rawImageStripFirstFrame;
}
