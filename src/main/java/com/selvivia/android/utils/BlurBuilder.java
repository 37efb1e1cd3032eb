/*
 * Copies a bitmap into a fresh ARGB_8888 bitmap, passes it to FastBlur.fastblur at scale 0.15 and
 * radius 20, and returns the result, or null if any step throws.
 */
package com.selvivia.android.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class BlurBuilder {
	private static final float BITMAP_SCALE = 0.15f;
	private static final float BLUR_RADIUS = 25f;

	public static Bitmap blur(Bitmap image) {
		Bitmap outputBitmap = null;
		try {
			final float blurRadius = 20f;
			int width = image.getWidth();
			int height = image.getHeight();

			Bitmap overlay = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(overlay);
			canvas.drawBitmap(image, 0, 0, null);

			outputBitmap = FastBlur.fastblur(overlay, BITMAP_SCALE, (int) blurRadius);

			// The input is recycled on success, so callers must not draw it afterwards.
			image.recycle();
		}
		catch (Exception ignore){
			outputBitmap = null;
		}

		return outputBitmap;
	}
}
