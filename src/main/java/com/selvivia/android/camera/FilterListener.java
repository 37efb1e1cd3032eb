package com.selvivia.android.camera;

import android.graphics.Bitmap;

/**
 * Receives a filtered image; stillLoading marks a result that is not the final one.
 */
public interface FilterListener
{
	public void onFilterReady(Bitmap image, String filter, String filterPreset, boolean stillLoading);
}
