/*
 * Produces a blurred copy cheaply. fastblur scales the source and makes a mutable ARGB_8888 copy,
 * then calls boxBlur twice, once along rows and once along columns. The two pixel arrays swap
 * roles between passes, and together the passes give a square box average.
 */
package com.selvivia.android.utils;

import android.graphics.Bitmap;

/**
 * Cheap blur for backgrounds: shrinks the bitmap, then runs a box blur over its pixels
 * horizontally and vertically. The result stays at the shrunken size.
 */
public class FastBlur {

    /**
     * Returns a new bitmap scale times the size of the source, blurred with the given radius in
     * pixels of the scaled bitmap. The source is left untouched.
     */
    public static Bitmap fastblur(Bitmap source, float scale, int radius) {
        // At least 1 pixel each way, since a zero-sized bitmap cannot be created. A 1080x1920
        // source at scale 0.1 becomes 108x192.
        int width = Math.max(1, Math.round(source.getWidth() * scale));
        int height = Math.max(1, Math.round(source.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);
        // setPixels needs a mutable bitmap, hence the copy.
        Bitmap bitmap = scaled.copy(Bitmap.Config.ARGB_8888, true);
        // createScaledBitmap may hand back the source itself when the size is unchanged, so the
        // caller's bitmap is never recycled here.
        if (scaled != source && scaled != bitmap) {
            scaled.recycle();
        }
        if (radius < 1) {
            return bitmap;
        }

        int[] pixels = new int[width * height];
        int[] buffer = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // Rows into the buffer, then columns back into pixels.
        boxBlur(pixels, buffer, width, height, 1, width, radius);
        // The second pass treats columns as runs: each run is height pixels long, its pixels are
        // width apart, and each column starts one pixel after the last.
        boxBlur(buffer, pixels, height, width, width, 1, radius);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Averages each pixel with up to radius neighbours on either side along one direction, with a
     * running sum per channel. Runs of length pixels are step apart, and start lineStep apart.
     */
    private static void boxBlur(int[] in, int[] out, int length, int lines, int step, int lineStep, int radius) {
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            int a = 0, r = 0, g = 0, b = 0, count = 0;
            // Prime the window with the first radius pixels.
            for (int i = 0; i < Math.min(radius, length); i++) {
                int p = in[start + i * step];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
                count++;
            }
            for (int i = 0; i < length; i++) {
                // The window for position i runs from i-radius to i+radius, clipped to the run.
                // Pixels past an edge are left out rather than repeated, so count shrinks there.
                // Example: with length 5 and radius 2, the average covers 3 pixels at i=0, 5 at
                // i=2 and 3 at i=4.
                int enter = i + radius;
                if (enter < length) {
                    int p = in[start + enter * step];
                    a += p >>> 24;
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                    count++;
                }
                int leave = i - radius - 1;
                if (leave >= 0) {
                    int p = in[start + leave * step];
                    a -= p >>> 24;
                    r -= (p >> 16) & 0xff;
                    g -= (p >> 8) & 0xff;
                    b -= p & 0xff;
                    count--;
                }
                // Each quotient is at most 255, so shifting it into place cannot spill into the
                // next channel.
                out[start + i * step] = (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | (b / count);
            }
        }
    }
}
