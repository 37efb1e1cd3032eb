package com.selvivia.android.utils;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.selvivia.android.model.events.PartyPhotoReadyEvent;
import com.selvivia.android.volley.Request;
import com.selvivia.android.volley.RequestQueue;
import com.selvivia.android.volley.Response;
import com.selvivia.android.volley.VolleyError;
import com.selvivia.android.volley.toolbox.ImageLoader;
import com.selvivia.android.volley.toolbox.ImageRequest;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

/**
 * Loads party photos through Volley and announces each finished bitmap as a PartyPhotoReadyEvent
 * on the default EventBus. Every public entry point except cancelAll must run on the main thread,
 * since the in-flight map is a plain HashMap.
 */
public class ImageLoaderParty {

    /** RequestQueue for dispatching ImageRequest's onto. */
    private final RequestQueue mRequestQueue;

    /**
     * Stored by setBatchedResponseDelay but not read anywhere in this class, so changing it has no
     * effect on delivery.
     */
    private int mBatchResponseDelayMs = 100;

    /** The cache implementation to be used as an L1 cache before calling into volley. */
    private final ImageLoader.ImageCache mCache;

    /** Requests currently in flight, keyed by cache key. */
    private final HashMap<String, PartyImageRequest> mInFlightRequests =
            new HashMap<>();

    /** Handler on the main thread. **/
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private Runnable mRunnable;

    /**
     * Matches every request, so cancelAll cancels every request on the shared queue, not only the
     * ones this loader started.
     */
    RequestQueue.RequestFilter filter = new RequestQueue.RequestFilter() {
        @Override
        public boolean apply(Request<?> request) {
            return true;
        }
    };

    public ImageLoaderParty(RequestQueue queue, ImageLoader.ImageCache imageCache) {
        mRequestQueue = queue;
        mCache = imageCache;
    }

    /**
     * Checks whether the image for the given URL is available in cache.
     */
    public boolean isCached(String requestUrl) {
        throwIfNotOnMainThread();

        String cacheKey = getCacheKey(requestUrl);
        return (mCache.getBitmap(cacheKey) != null);
    }

    /**
     * Issues a bitmap request with the given URL if that image is not available
     * in the cache and no request for it is in flight. A cached image is posted
     * right away as a PartyPhotoReadyEvent.
     * @param requestUrl The url of the remote image
     * @param isThumb Whether the image is a thumbnail
     * @param photoID The id of the party photo
     */
    public void get(final String requestUrl, boolean isThumb, long photoID) {
        // only fulfill requests that were initiated from the main thread.
        throwIfNotOnMainThread();

        // The key is the URL unchanged, so two URLs that differ only in query string are cached
        // and deduplicated separately.
        final String cacheKey = getCacheKey(requestUrl);

        // Try to look up the request in the cache of remote images.
        Bitmap cachedBitmap = mCache.getBitmap(cacheKey);
        // A cache hit posts the event synchronously, before get returns, so subscribers must be
        // registered before calling get.
        if (cachedBitmap != null) {
            // Return the cached bitmap.

            PartyPhotoReadyEvent pictureReadyEvent = new PartyPhotoReadyEvent();
            pictureReadyEvent.url = requestUrl;
            pictureReadyEvent.thePhoto = cachedBitmap;
            pictureReadyEvent.partySelviviaId = photoID;
            pictureReadyEvent.isThumb = isThumb;
            EventBus.getDefault().post(pictureReadyEvent);
        } else {
            // The bitmap did not exist in the cache, fetch it!
            ImageRequest request = mInFlightRequests.get(cacheKey);

            // A request already in flight for this key is reused and no second one is queued. The
            // second caller's isThumb and photoID are dropped, and only the first request's event
            // is posted.
            if (request == null) {

                PartyImageRequest newRequest = new PartyImageRequest(requestUrl,
                                        new Response.Listener<Bitmap>() {
                                            @Override
                                            public void onResponse(Bitmap response) {
                                                // A null bitmap from a successful response is
                                                // handled like an error, so nothing null is put into
                                                // the cache.
                                                if (response != null) {
                                                    onGetImageSuccess(cacheKey, response);
                                                }else {
                                                    onGetImageError(cacheKey, null);
                                                }
                                            }
                                        }, isThumb, mCache, photoID,
                                        new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                onGetImageError(cacheKey, error);
                                            }
                                        });

                mRequestQueue.add(newRequest);
                // This entry is put after the add, which is only safe because responses come back
                // on the main thread after this method returns.
                mInFlightRequests.put(cacheKey, newRequest);

            }

        }

    }

    /**
     * Handler for when image was successfully loaded.
     * @param cacheKey The cache key that is associated with the image request.
     * @param response The bitmap that was returned from the network.
     */
    private void onGetImageSuccess(String cacheKey, Bitmap response) {
        // cache the image that was fetched.
        mCache.putBitmap(cacheKey, response);

        // remove the request from the list of in-flight requests.
        PartyImageRequest request = mInFlightRequests.remove(cacheKey);
    }

    /**
     * Handler for when there was an error loading an image.
     * @param cacheKey The cache key that is associated with the image request.
     * @param error The error that was returned from the network.
     */
    private void onGetImageError(String cacheKey, VolleyError error) {

        // remove the request from the list of in-flight requests.
        PartyImageRequest request = mInFlightRequests.remove(cacheKey);

    }

    /**
     * Sets the batched response delay.
     * @param newBatchedResponseDelayMs The time in milliseconds to wait.
     */
    public void setBatchedResponseDelay(int newBatchedResponseDelayMs) {
        // Only stores the value. No code in this class reads it.
        mBatchResponseDelayMs = newBatchedResponseDelayMs;
    }

    /**
     * Makes sure that the code is on the main thread.
     */
    private void throwIfNotOnMainThread() {
        // This compares loopers rather than threads, so a background thread that has its own
        // Looper still throws.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("ImageLoader must be invoked from the main thread.");
        }
    }

    /**
     * Creates a cache key for use with the L1 cache.
     * @param url The URL of the request.
     */
    private static String getCacheKey(String url) {
        return url;
    }

    /**
     * Clearing the map after cancelling lets a later get for the same URL start a fresh request
     * instead of being swallowed by a cancelled one.
     */
    public void cancelAll() {

        mRequestQueue.cancelAll(filter);
        mInFlightRequests.clear();
    }
}
