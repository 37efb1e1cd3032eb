package com.selvivia.android.sharing.videoprofile;

import android.graphics.Bitmap;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.ui.videoprofile.ProfileImageRequest;
import com.selvivia.android.volley.Request;
import com.selvivia.android.volley.RequestQueue;
import com.selvivia.android.volley.VolleyError;
import com.selvivia.android.volley.toolbox.ImageLoader;
import com.selvivia.android.volley.toolbox.RequestFuture;

import java.util.concurrent.ExecutionException;

/**
 * Loads bitmaps by blocking the calling thread until the request completes, so it must not be
 * called on the main thread.
 */
public class SyncronousImageLoader {

    private final ImageLoader.ImageCache mCache;
    private final RequestQueue mRequestQueue;
    private Runnable mRunnable;

    /**
     * Constructs a new SyncronousImageLoader.
     * @param requestQueue The RequestQueue to use for making image requests.
     */
    public SyncronousImageLoader(ImageLoader.ImageCache imageCache, RequestQueue requestQueue) {
        mCache = imageCache;
        mRequestQueue = requestQueue;

    }

    /**
     * Matches every request.
     */
    RequestQueue.RequestFilter filter = new RequestQueue.RequestFilter() {
        @Override
        public boolean apply(Request<?> request) {
            return true;
        }
    };

    /**
     * Returns true if the requested URL has been cached.
     */
    public boolean isCached(String requestUrl) {
        String cacheKey = getCacheKey(requestUrl);
        Bitmap cachedBitmap = mCache.getBitmap(cacheKey);
        return cachedBitmap != null;
    }

    /**
     * Returns the cached bitmap for the given URL, or issues a request for it
     * and blocks until it has loaded. Returns null if loading failed.
     * @param requestUrl The URL of the image to be loaded.
     *
     */
    public Bitmap get(String requestUrl, long photoID) {
        // Try to look up the request in the cache of remote images.

        String cacheKey = getCacheKey(requestUrl);
        Bitmap cachedBitmap = mCache.getBitmap(cacheKey);
        if (cachedBitmap != null) {
            return cachedBitmap;
        } else {
            RequestFuture<Bitmap> future = RequestFuture.newFuture();

            ProfileImageRequest newRequest = new ProfileImageRequest(requestUrl,
                    future, mCache, photoID,future);

            mRequestQueue.add(newRequest);
            Bitmap image = null;
            try {
                // Blocks until the request completes; on interruption or failure the error is
                // logged and null is returned.
                image = future.get();
            } catch (InterruptedException e) {
                Crashlytics.logException(e);
                future.onErrorResponse(new VolleyError(e));
            } catch (ExecutionException e) {
                Crashlytics.logException(e);
                future.onErrorResponse(new VolleyError(e));
            }
            return image;
        }
    }

    /**
     * The URL itself is the cache key.
     */
    private static String getCacheKey(String url) {
        return url;
    }
}
