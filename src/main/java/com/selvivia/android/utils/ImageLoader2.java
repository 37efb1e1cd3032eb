/*
 * Replaces only the request that ImageLoader builds. makeImageRequest returns a
 * ProgressImageRequest whose listeners hand the bitmap or the error back to ImageLoader under the
 * same cache key. The request turns byte counts into whole percents and posts each new percent to
 * the main looper, where it goes onto the EventBus.
 */
package com.selvivia.android.utils;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.selvivia.android.volley.Request;
import com.selvivia.android.volley.RequestQueue;
import com.selvivia.android.volley.Response;
import com.selvivia.android.volley.VolleyError;
import com.selvivia.android.volley.toolbox.ImageLoader;
import com.selvivia.android.volley.toolbox.ImageRequest;

import de.greenrobot.event.EventBus;

/**
 * The app's loader for feed and detail images. It works as Volley's {@link ImageLoader} does
 * (same ImageListener and ImageContainer, full-size images keyed by their URL so the cache can
 * be shared with the party and profile loaders), and while an image downloads it posts
 * {@link ImageProgressUpdateEvent}s for its URL on the default EventBus, on the main thread.
 * {@link #cancelAll()} cancels only the requests this loader started.
 */
public class ImageLoader2 extends ImageLoader {

    /**
     * Bound to the main looper, so events posted through it reach EventBus on the main thread,
     * whatever thread reports progress.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ImageLoader2(RequestQueue queue, ImageCache imageCache) {
        super(queue, imageCache);
    }

    @Override
    protected Request<Bitmap> makeImageRequest(String requestUrl, int maxWidth, int maxHeight,
                                               final String cacheKey) {
        return new ProgressImageRequest(requestUrl, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                // The cache key, not the URL, ties the result back to the waiting containers.
                onGetImageSuccess(cacheKey, response);
            }
        }, maxWidth, maxHeight, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onGetImageError(cacheKey, error);
            }
        });
    }

    /** An image request that reports each whole percent of its download. */
    private class ProgressImageRequest extends ImageRequest {
        private int lastPercent = -1;

        ProgressImageRequest(String url, Response.Listener<Bitmap> listener, int maxWidth,
                             int maxHeight, Response.ErrorListener errorListener) {
            // RGB_565 uses 2 bytes per pixel and has no alpha.
            super(url, listener, maxWidth, maxHeight, Bitmap.Config.RGB_565, errorListener);
        }

        @Override
        public void onDownloadProgress(long bytesRead, long totalBytes) {
            // An unknown or zero length gives no percent, so no events are posted.
            if (totalBytes <= 0) {
                return;
            }
            // Example: 256000 of 512000 bytes gives 50. The cap keeps a body longer than announced
            // at 100.
            int percent = (int) Math.min(100, bytesRead * 100 / totalBytes);
            // Only changes are posted, so each percent is reported at most once per request.
            if (percent == lastPercent) {
                return;
            }
            lastPercent = percent;
            // A new event object for every post, so later progress cannot change one that is still
            // queued.
            final ImageProgressUpdateEvent event = new ImageProgressUpdateEvent();
            event.mUrl = getUrl();
            event.percentageComplete = percent;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(event);
                }
            });
        }
    }
}
