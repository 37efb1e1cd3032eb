/*
 * A Volley image request for party photos that reworks the decoded bitmap and announces it on the
 * EventBus. doParse decodes through the superclass, then either blurs a thumbnail or draws a
 * shared noise bitmap onto a full image. That noise bitmap is kept in the image cache under a
 * fixed key. deliverResponse then posts a PartyPhotoReadyEvent carrying the URL, photo id and
 * thumb flag, before passing the bitmap on to the listener.
 */
package com.selvivia.android.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.selvivia.android.camera.filter.BaseFilter;
import com.selvivia.android.camera.filter.FilterBlendManager;
import com.selvivia.android.model.events.PartyPhotoReadyEvent;
import com.selvivia.android.volley.NetworkResponse;
import com.selvivia.android.volley.Response;
import com.selvivia.android.volley.toolbox.ImageLoader;
import com.selvivia.android.volley.toolbox.ImageRequest;

import de.greenrobot.event.EventBus;

/**
 * A canned request for getting an image at a given URL and calling
 * back with a decoded Bitmap.
 */
public class PartyImageRequest extends ImageRequest {

    private final boolean isThumb;
    private final long photoID;
    private final ImageLoader.ImageCache cache;

    /**
     * Creates a new request with the given parameters.
     * @param url URL of the image
     * @param listener Listener to receive the decoded bitmap
     * @param errorListener Error listener
     */


    @Deprecated
    public PartyImageRequest(String url, Response.Listener<Bitmap> listener, boolean isThumb, ImageLoader.ImageCache imageCache, long photoID, Response.ErrorListener errorListener) {

        // Max width and height of 0 ask the superclass for no downscaling; RGB_565 uses 2 bytes
        // per pixel and has no alpha.
        super(url, listener,0,0, Bitmap.Config.RGB_565,errorListener);

        this.isThumb = isThumb;
        this.photoID = photoID;
        cache = imageCache;
    }

    @Override
    public Priority getPriority() {
        return Priority.HIGH;
    }

    @Override
    protected Response<Bitmap> doParse(NetworkResponse response) {

        Response<Bitmap> bitmapResponse = super.doParse(response);

        if(isThumb) {

            // The blurred bitmap replaces the result but keeps the original cache entry.
            bitmapResponse = Response.success(BlurBuilder.blur(bitmapResponse.result), bitmapResponse.cacheEntry);
        } else {

            Canvas c = new Canvas(bitmapResponse.result);

            // The noise bitmap is created once, sized to the first full image that needs it, and
            // then reused from the cache for every later image whatever its size.
            Bitmap noiseBitmap = cache.getBitmap("PARTY_NOIZE");
            if (noiseBitmap == null) {

                noiseBitmap = BaseFilter.getNoise(bitmapResponse.result.getConfig(), bitmapResponse.result.getWidth(), bitmapResponse.result.getHeight());
                cache.putBitmap("PARTY_NOIZE", noiseBitmap);
            }

            // The Canvas wraps the decoded bitmap, so the noise is blended into it in place with
            // the party paint.
            c.drawBitmap(noiseBitmap, 0, 0, FilterBlendManager.getPartyPaint());
        }
        return bitmapResponse;
    }

    @Override
    protected void deliverResponse(Bitmap response) {

        PartyPhotoReadyEvent pictureReadyEvent = new PartyPhotoReadyEvent();
        pictureReadyEvent.thePhoto = response;
        pictureReadyEvent.url = getUrl();
        pictureReadyEvent.partySelviviaId = photoID;
        pictureReadyEvent.isThumb = isThumb;

        // The event is posted before the listener runs, so subscribers get the photo before
        // ImageLoaderParty puts it in its cache.
        EventBus.getDefault().post(pictureReadyEvent);

        super.deliverResponse(response);
    }

    @Override
    protected boolean isMutable() {
        return true;
    }
}
