/*
 * Volley image request for a profile photo, run at HIGH priority and decoded in ARGB_8888. On
 * delivery it posts a ProfilePhotoReadyEvent carrying the bitmap, URL and photo id, then hands the
 * bitmap to the listener, which in ImageLoaderProfile caches it and clears the in-flight entry.
 */
package com.selvivia.android.ui.videoprofile;

import android.graphics.Bitmap;

import com.selvivia.android.model.events.ProfilePhotoReadyEvent;
import com.selvivia.android.volley.Request;
import com.selvivia.android.volley.Response;
import com.selvivia.android.volley.toolbox.ImageLoader;
import com.selvivia.android.volley.toolbox.ImageRequest;

import de.greenrobot.event.EventBus;

public class ProfileImageRequest extends ImageRequest {

    private final long photoID;
    private final ImageLoader.ImageCache cache;

    @Deprecated
    public ProfileImageRequest(String url, Response.Listener<Bitmap> listener, ImageLoader.ImageCache cache,long photoID,
                                        Response.ErrorListener errorListener) {
        // Zero for both bounds, which Volley's ImageRequest treats as no limit, so the bitmap
        // keeps its decoded size.
        super(url, listener, 0, 0,
                Bitmap.Config.ARGB_8888, errorListener);

        this.photoID = photoID;
        this.cache = cache;
    }

    @Override
    public Request.Priority getPriority() {

        // HIGH lets the queue dispatch profile photos ahead of normal-priority requests.
        return Request.Priority.HIGH;
    }

    @Override
    protected void deliverResponse(Bitmap response) {
        ProfilePhotoReadyEvent photoReady = new ProfilePhotoReadyEvent();
        photoReady.thePhoto = response;
        photoReady.url = getUrl();
        photoReady.profileSelviviaId = photoID;

        // Every subscriber gets this, so receivers filter by profileSelviviaId.
        EventBus.getDefault().post(photoReady);

        // The event is posted before the listener runs, so subscribers see the bitmap before it is
        // cached.
        super.deliverResponse(response);
    }

    @Override
    protected boolean isMutable() {
        return true;
    }
}
