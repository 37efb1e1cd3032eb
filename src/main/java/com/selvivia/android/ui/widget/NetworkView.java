/*
 * setImageUrl starts a request through the loader and keeps its container. When the answer
 * arrives, the listener checks that the URL is still mUrl and that network images are not ignored,
 * then hands the bitmap, noised or not, to the subclass. clearRequest cancels the container, and
 * failures go to the optional listener.
 */
package com.selvivia.android.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.selvivia.android.camera.filter.BaseFilter;
import com.selvivia.android.camera.filter.FilterBlendManager;
import com.selvivia.android.utils.ImageLoader2;
import com.selvivia.android.volley.VolleyError;
import com.selvivia.android.volley.toolbox.ImageLoader;

/**
 * A view that shows the image at a URL, loaded through an {@link ImageLoader2} at a given width
 * and handed to {@link #setImageBitmap(Bitmap)}, which subclasses draw. While network images are
 * ignored (a local bitmap is showing) no load starts and late answers are dropped. With
 * {@link #useNoise()} every image gets the film-noise overlay before it is shown.
 */
public abstract class NetworkView extends View {

    /** Told when the image at a URL could not be loaded. */
    public interface ImageFetchFailedListener {
        void onImageFailed(String url);
    }

    /**
     * Set on every setImageUrl call, even when nothing loads; late answers are compared against
     * it.
     */
    private String mUrl;
    private ImageLoader.ImageContainer mImageContainer;
    private boolean mIgnoreNetwork;
    private boolean mUseNoise;
    private ImageFetchFailedListener mImageFetchFailedListener;

    public NetworkView(Context context) {
        super(context);
    }

    public NetworkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NetworkView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Shows a bitmap, from the network or from the caller.
     */
    public abstract void setImageBitmap(Bitmap bm);

    /**
     * Loads the image at url, scaled down to width (0 for full size). A request already running
     * for the same url is kept; one for another url is cancelled.
     */
    public void setImageUrl(final String url, ImageLoader2 imageLoader, int width) {
        // The container is kept after a load finishes, so a repeat call for the same URL reloads
        // nothing, even if network images are now ignored.
        if (mImageContainer != null && mImageContainer.getRequestUrl() != null
                && mImageContainer.getRequestUrl().equals(url)) {
            return;
        }
        clearRequest();
        mUrl = url;
        // An empty URL, a missing loader or ignored network leaves no request and mImageContainer
        // null.
        if (TextUtils.isEmpty(url) || imageLoader == null || mIgnoreNetwork) {
            return;
        }
        mImageContainer = imageLoader.get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // Answers for an earlier URL, answers arriving after setIgnoreNetwork(true), and
                // answers carrying no bitmap are all dropped.
                if (response.getBitmap() != null && !mIgnoreNetwork && url.equals(mUrl)) {
                    setImageBitmap(mUseNoise ? addNoise(response.getBitmap()) : response.getBitmap());
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (mImageFetchFailedListener != null) {
                    // Called with the URL of the failed request, which may no longer be mUrl.
                    mImageFetchFailedListener.onImageFailed(url);
                }
            }
        }, width, 0);
    }

    /**
     * The URL asked for last, or null.
     */
    public String getUrl() {
        return mUrl;
    }

    /**
     * Stops waiting for the image being loaded.
     */
    public void clearRequest() {
        if (mImageContainer != null) {
            mImageContainer.cancelRequest();
            mImageContainer = null;
        }
    }

    public void setIgnoreNetwork(boolean ignoreNetwork) {
        // Does not cancel a running request; the response check drops that request's answer.
        mIgnoreNetwork = ignoreNetwork;
    }

    public void setImageFetchFailedListener(ImageFetchFailedListener listener) {
        mImageFetchFailedListener = listener;
    }

    /**
     * Images shown from now on get the noise overlay.
     */
    public void useNoise() {
        // Read when each answer arrives, so it also covers loads already running. Nothing turns it
        // off.
        mUseNoise = true;
    }

    /**
     * Draws noise over a copy, so the cached bitmap stays clean.
     */
    private static Bitmap addNoise(Bitmap source) {
        Bitmap noisy = source.copy(Bitmap.Config.ARGB_8888, true);
        // The noise bitmap matches the copy's config and size. It is recycled after drawing, since
        // only the copy keeps its pixels.
        Bitmap noise = BaseFilter.getNoise(noisy.getConfig(), noisy.getWidth(), noisy.getHeight());
        new Canvas(noisy).drawBitmap(noise, 0, 0, FilterBlendManager.getNoisePaint());
        noise.recycle();
        return noisy;
    }
}
