/*
 * Serves images for UI code: get first looks in the ImageCache under a key built from URL and size
 * limits, and on a miss reports an empty result at once, then either joins an in-flight request
 * for the same key or queues a new one. When a request finishes, onGetImageSuccess or
 * onGetImageError removes its InFlight record and notifies every waiting ImageContainer, the
 * success path storing the bitmap in the cache first. The inFlight map is plain state with no
 * locking, which is why the public entry points check that they run on the main thread.
 * ImageContainer.cancelRequest and cancelAll let callers stop waiting.
 */
package com.selvivia.android.volley.toolbox;

import android.graphics.Bitmap;
import android.os.Looper;

import com.selvivia.android.volley.Request;
import com.selvivia.android.volley.RequestQueue;
import com.selvivia.android.volley.Response;
import com.selvivia.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Loads images by URL through a memory cache in front of a request queue. Several callers asking
 * for the same image share one request. Every call must be made on the main thread, where the
 * listeners are called too.
 */
public class ImageLoader {

    /** The memory cache in front of the network. */
    public interface ImageCache {
        Bitmap getBitmap(String url);

        void putBitmap(String url, Bitmap bitmap);
    }

    /**
     * Called once right away (isImmediate true), with the bitmap when it was cached or null
     * otherwise, and again when the image has loaded, or onErrorResponse when it failed.
     */
    public interface ImageListener extends Response.ErrorListener {
        void onResponse(ImageContainer response, boolean isImmediate);
    }

    private final RequestQueue requestQueue;
    private final ImageCache cache;
    /** Requests in flight, by cache key, with the callers waiting on each. */
    private final HashMap<String, InFlight> inFlight = new HashMap<String, InFlight>();

    public ImageLoader(RequestQueue queue, ImageCache imageCache) {
        this.requestQueue = queue;
        this.cache = imageCache;
    }

    /** Whether the image is in the memory cache at the given limits. */
    public boolean isCached(String requestUrl, int maxWidth, int maxHeight) {
        throwIfNotOnMainThread();
        // Uses the same key as get, so the limits must match the ones passed there.
        return cache.getBitmap(getCacheKey(requestUrl, maxWidth, maxHeight)) != null;
    }

    /** Loads the image at full size. */
    public ImageContainer get(String requestUrl, ImageListener listener) {
        return get(requestUrl, listener, 0, 0);
    }

    /** Loads the image scaled down to the limits (0 for no limit). */
    public ImageContainer get(String requestUrl, ImageListener listener, int maxWidth, int maxHeight) {
        throwIfNotOnMainThread();
        String cacheKey = getCacheKey(requestUrl, maxWidth, maxHeight);
        // A hit never touches the network or the inFlight map.
        Bitmap cached = cache.getBitmap(cacheKey);
        if (cached != null) {
            // No key or listener: a container from the cache has nothing to cancel.
            ImageContainer container = new ImageContainer(cached, requestUrl, null, null);
            // The listener hears the cached bitmap synchronously, before get returns.
            listener.onResponse(container, true);
            return container;
        }

        ImageContainer container = new ImageContainer(null, requestUrl, cacheKey, listener);
        // Reported before returning so the caller can show a placeholder; the container's bitmap
        // is still null.
        listener.onResponse(container, true);
        InFlight pending = inFlight.get(cacheKey);
        if (pending != null) {
            // A second caller for the same URL and limits joins the existing request instead of
            // queueing another.
            pending.containers.add(container);
            return container;
        }
        Request<Bitmap> request = makeImageRequest(requestUrl, maxWidth, maxHeight, cacheKey);
        requestQueue.add(request);
        // The success and error handlers find their waiting callers through this entry.
        inFlight.put(cacheKey, new InFlight(request, container));
        return container;
    }

    /** Cancels the requests this loader has in flight; their callers hear nothing more. */
    public void cancelAll() {
        throwIfNotOnMainThread();
        for (InFlight pending : inFlight.values()) {
            // Clearing the map below also means a late callback finds no entry, so no listener is
            // called.
            pending.request.cancel();
        }
        inFlight.clear();
    }

    /** Builds the request for one image; it must report back through the two handlers below. */
    protected Request<Bitmap> makeImageRequest(String requestUrl, int maxWidth, int maxHeight,
                                               final String cacheKey) {
        // Decoded as RGB_565, two bytes per pixel with no alpha channel; the key is captured so
        // the result reaches the right InFlight entry and cache slot.
        return new ImageRequest(requestUrl, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                onGetImageSuccess(cacheKey, response);
            }
        }, maxWidth, maxHeight, Bitmap.Config.RGB_565, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onGetImageError(cacheKey, error);
            }
        });
    }

    protected void onGetImageSuccess(String cacheKey, Bitmap bitmap) {
        // Cached even if every caller has cancelled, so the next get for this key is a hit.
        cache.putBitmap(cacheKey, bitmap);
        // Removed before notifying, so a listener that calls get again starts a fresh lookup
        // rather than joining a finished request.
        InFlight pending = inFlight.remove(cacheKey);
        if (pending != null) {
            for (ImageContainer container : pending.containers) {
                // Every waiting container gets the same Bitmap instance.
                container.bitmap = bitmap;
                container.listener.onResponse(container, false);
            }
        }
    }

    protected void onGetImageError(String cacheKey, VolleyError error) {
        // Nothing is cached on error; the next get for this key queues a new request.
        InFlight pending = inFlight.remove(cacheKey);
        if (pending != null) {
            for (ImageContainer container : pending.containers) {
                container.listener.onErrorResponse(error);
            }
        }
    }

    /**
     * A full-size image is keyed by its URL alone, so loaders that share a cache with the app's
     * URL-keyed loaders find each other's bitmaps.
     */
    protected static String getCacheKey(String url, int maxWidth, int maxHeight) {
        // Example: "a.png" with limits 100 by 0 gives "#W100#H0a.png"; with 0 by 0 it stays
        // "a.png".
        if (maxWidth == 0 && maxHeight == 0) {
            return url;
        }
        return "#W" + maxWidth + "#H" + maxHeight + url;
    }

    private static void throwIfNotOnMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("ImageLoader must be invoked from the main thread.");
        }
    }

    /** One request and the callers waiting for it. */
    private static class InFlight {
        final Request<Bitmap> request;
        /**
         * Never empty while the entry is in the map: cancelRequest removes the entry when the last
         * container leaves.
         */
        final List<ImageContainer> containers = new ArrayList<ImageContainer>();

        InFlight(Request<Bitmap> request, ImageContainer first) {
            this.request = request;
            containers.add(first);
        }
    }

    /** One caller's handle on an image: its bitmap once loaded, and a way to stop waiting. */
    public class ImageContainer {
        private Bitmap bitmap;
        private final String requestUrl;
        private final String cacheKey;
        private final ImageListener listener;

        ImageContainer(Bitmap bitmap, String requestUrl, String cacheKey, ImageListener listener) {
            this.bitmap = bitmap;
            this.requestUrl = requestUrl;
            this.cacheKey = cacheKey;
            this.listener = listener;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public String getRequestUrl() {
            return requestUrl;
        }

        /** Stops this caller waiting; the request is cancelled when nobody waits on it any more. */
        public void cancelRequest() {
            // Containers built from a cache hit have no listener and were never queued.
            if (listener == null) {
                return;
            }
            InFlight pending = inFlight.get(cacheKey);
            // remove returns false for a container already notified or cancelled, so a second
            // cancel does nothing.
            if (pending != null && pending.containers.remove(this) && pending.containers.isEmpty()) {
                pending.request.cancel();
                inFlight.remove(cacheKey);
            }
        }
    }
}
