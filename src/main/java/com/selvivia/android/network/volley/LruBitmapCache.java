/*
 * Bitmap memory cache shared with the image loader, keyed by image URL. The constructor turns the
 * caller's size into a byte budget, and sizeOf weighs each bitmap in bytes, so both sides of the
 * limit use the same unit.
 */
package com.selvivia.android.network.volley;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.LruCache;

import com.selvivia.android.volley.toolbox.ImageLoader;

/**
 * A memory cache of bitmaps, weighed by their bytes, that drops the ones used least recently.
 * <p>
 * The size is read two ways, as the callers use it: a small number (below
 * {@link #MAX_SCREENS}) counts full screens of ARGB pixels on this device, so 4 holds about
 * four screen-sized images; anything larger is a number of bytes, as CompatUtil's sizes are.
 */
public class LruBitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    /** Sizes below this count screens, sizes from it on count bytes. */
    public static final int MAX_SCREENS = 64;

    public LruBitmapCache(Context context, int size) {
        super(toBytes(context, size));
    }

    /**
     * Example: size 4 on a 1080x1920 screen gives 1080*1920*4 = 8,294,400 bytes per screen, so
     * 33,177,600 bytes; a size of 0 or below counts as one screen, and the product is capped at
     * Integer.MAX_VALUE.
     */
    private static int toBytes(Context context, int size) {
        if (size >= MAX_SCREENS) {
            return size;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Computed as a long so that the multiplication by the screen count cannot overflow before
        // the cap.
        long screenBytes = (long) metrics.widthPixels * metrics.heightPixels * 4;
        return (int) Math.max(1, Math.min(Integer.MAX_VALUE, Math.max(1, size) * screenBytes));
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // Row bytes times height is the bitmap's pixel memory, which keeps this weight in the same
        // unit as the byte budget.
        return value.getRowBytes() * value.getHeight();
    }

    @Override
    public Bitmap getBitmap(String url) {
        // A null URL is a miss; LruCache does not accept null keys.
        return url == null ? null : get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        // Null keys or values are dropped silently, since LruCache would throw on them.
        if (url != null && bitmap != null) {
            put(url, bitmap);
        }
    }
}
