package com.selvivia.android.ui.videoprofile;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.selvivia.android.model.events.ProfilePhotoReadyEvent;
import com.selvivia.android.utils.Note;
import com.selvivia.android.volley.Request;
import com.selvivia.android.volley.RequestQueue;
import com.selvivia.android.volley.Response;
import com.selvivia.android.volley.VolleyError;
import com.selvivia.android.volley.toolbox.ImageLoader;
import com.selvivia.android.volley.toolbox.ImageRequest;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

/**
 * Helper that handles loading and caching profile images from remote URLs.
 * <p/>
 * Loaded images are announced through a {@link ProfilePhotoReadyEvent} on the default
 * {@link EventBus}. Note that all function calls to this class must be made from the main thread.
 */
public class ImageLoaderProfile {
    /**
     * RequestQueue for dispatching ImageRequests onto.
     */
    private final RequestQueue mRequestQueue;

    /**
     * The cache implementation to be used as an L1 cache before calling into volley.
     */
    private final ImageLoader.ImageCache mCache;


    private Runnable mRunnable;

    /**
     * Delay in ms for batched responses.
     */
    private int mBatchResponseDelayMs = 100;

    /**
     * The map of the in flight requests.
     */
    private final HashMap<String, ProfileImageRequest> mInFlightRequests =
            new HashMap<String, ProfileImageRequest>();

    /**
     * Handler to the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Filter used to cancel all requests of the imageloader
     */
    RequestQueue.RequestFilter filter = new RequestQueue.RequestFilter() {
        // Matches only the requests this loader still tracks as in flight, so requests on the
        // shared queue from other components are left alone.
        @Override
        public boolean apply(Request<?> request) {
            return mInFlightRequests.containsValue(request);
        }
    };


    /**
     * Constructs a new ImageLoaderProfile.
     *
     * @param queue      The RequestQueue to use for making image requests.
     * @param imageCache The cache to use as an L1 cache.
     */
    public ImageLoaderProfile(RequestQueue queue, ImageLoader.ImageCache imageCache) {
        mRequestQueue = queue;
        mCache = imageCache;
    }

    /**
     * Checks only the L1 cache; a request in flight counts as not cached.
     */
    public boolean isCached(String requestUrl) {
        throwIfNotOnMainThread();

        String cacheKey = getCacheKey(requestUrl);
        return mCache.getBitmap(cacheKey) != null;
    }

    /**
     * Posts a {@link ProfilePhotoReadyEvent} right away if the image is cached, otherwise
     * issues a bitmap request with the given URL unless one is already in flight.
     *
     * @param requestUrl  The url of the remote image
     * @param photoID     the photo id that was downloaded
     */
    public void get(String requestUrl, final long photoID) {
        // only fulfill requests that were initiated from the main thread.
        throwIfNotOnMainThread();

        // The cache key is the URL itself, so two photo ids with the same URL share one cache
        // entry and one in-flight request.
        final String cacheKey = getCacheKey(requestUrl);

        // Try to look up the request in the cache of remote images.
        Bitmap cachedBitmap = mCache.getBitmap(cacheKey);
        if (cachedBitmap != null) {
            Note.log("Image_Tracker", "cachedBitmap != null");

            ProfilePhotoReadyEvent photoReady = new ProfilePhotoReadyEvent();
            photoReady.url = requestUrl;
            photoReady.thePhoto = cachedBitmap;
            photoReady.profileSelviviaId = photoID;

            EventBus.getDefault().post(photoReady);


        }
        else{

            Note.log("Image_Tracker", "cachedBitmap == null");
            // Check to see if a request is already in-flight.
            ImageRequest request = mInFlightRequests.get(cacheKey);
            // A second caller for the same URL gets no event of its own from here; it relies on
            // the event the first request posts, which carries the first caller's photo id.
            if (request != null) {
                Note.log("Image_Tracker", "request != null");

            } else {

                Note.log("Image_Tracker", "request == null");
                // The request is not already in flight. Send the new request to the network and
                // track it.

                ProfileImageRequest newRequest = new ProfileImageRequest(requestUrl,
                        new Response.Listener<Bitmap>() {
                            @Override
                            public void onResponse(Bitmap response) {

                                Note.log("Image_Tracker", "onResponse1p:");

                                // A null bitmap is treated as a failure, so the in-flight entry is
                                // still dropped and a later get retries.
                                if (response != null) {

                                    onGetImageSuccess(cacheKey, response);
                                }
                                else{

                                    Note.log("Image_Tracker", "errrrrr3:");
                                    onGetImageError(cacheKey, null);
                                }

                            }
                        }, mCache,photoID,
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Note.log("Image_Tracker", "errrrrr2: " + error.toString());
                                onGetImageError(cacheKey, error);
                            }
                        });

                // The request is tracked after it is queued; both happen on the main thread, and
                // responses are delivered there too, so the map entry exists before the listener
                // can remove it.
                mRequestQueue.add(newRequest);
                mInFlightRequests.put(cacheKey, newRequest);
            }

        }
    }

    /**
     * Runs after ProfileImageRequest has already posted its ready event, because that class posts
     * before calling the listener.
     */
    private void onGetImageSuccess(String cacheKey, Bitmap response) {

        Note.log("Image_Tracker", "onGetImageSuccess: ");
        // cache the image that was fetched.
        mCache.putBitmap(cacheKey, response);

        // get the request that trigger the image
        ProfileImageRequest request = mInFlightRequests.remove(cacheKey);

    }

    /**
     * Only forgets the in-flight entry so the next get for this URL starts a fresh request; no
     * event is posted.
     */
    private void onGetImageError(String cacheKey,VolleyError error) {
        // get the request that trigger the image
        ProfileImageRequest request = mInFlightRequests.remove(cacheKey);
    }

    /**
     * Sets the batched response delay.
     *
     * @param newBatchedResponseDelayMs The time in milliseconds to wait.
     */
    public void setBatchedResponseDelay(int newBatchedResponseDelayMs) {
        // Only stores the value; nothing in this class reads it.
        mBatchResponseDelayMs = newBatchedResponseDelayMs;
    }

    /**
     * Throws an error if the given call is made on any thread besides the main thread.
     */
    private void throwIfNotOnMainThread() {
        // The in-flight map is an unsynchronized HashMap, so all access is kept to the main
        // thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("ImageLoader must be invoked from the main thread.");
        }
    }

    /**
     * Identity mapping; a null URL gives a null key.
     */
    private static String getCacheKey(String url) {
        return (url);
    }

    /**
     * Cancels all queued requests and forgets the in flight ones.
     */
    public void cancelAll() {

        //clear request queue
        mRequestQueue.cancelAll(filter);
        //cleare in flight
        mInFlightRequests.clear();
    }

    public ImageLoader.ImageCache getCache(){

        return mCache;
    }

    /**
     * Returns the RequestQueue for data loading
     *
     * @return RequestQueue
     */
    public RequestQueue getRequestQueue(){

        return mRequestQueue;
    }

}
