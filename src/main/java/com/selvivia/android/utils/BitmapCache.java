/*
 * Keeps one shared in-memory LRU cache of bitmaps keyed by string. The cache is bounded by the
 * summed byte size of its bitmaps rather than by entry count.
 */
package com.selvivia.android.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

public class BitmapCache extends LruCache<String, Bitmap> {

    private static final int DISK_CACHE_SIZE = 1024 * 512;

	private static BitmapCache mBitmapCache;

	public static BitmapCache getInstance() {
		if (mBitmapCache == null) {
			mBitmapCache = new BitmapCache(DISK_CACHE_SIZE);
		}
		return mBitmapCache;
	}

    /**
     * @param maxSize for caches that do not override {@link #sizeOf}, this is
     *                the maximum number of entries in the cache. For all other caches,
     *                this is the maximum sum of the sizes of the entries in this cache.
     */
    private BitmapCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // A 100x100 ARGB_8888 bitmap counts as 40000 bytes, so about 13 of them fit in the
        // 524288-byte limit.
        return value.getByteCount();
    }

    public void clearCache() {
        mBitmapCache.evictAll();
    }
}
