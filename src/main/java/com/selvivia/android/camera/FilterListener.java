package com.selvivia.android.camera;

import android.graphics.Bitmap;

/**
 * Receives a filtered image together with the draft it was made for and whether the strip was stabilized.
 */
public interface FilterListener
{
	public void onFilterReady(Bitmap image, String filter, String draftId, boolean stabilized);
}
