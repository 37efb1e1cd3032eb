/*
 * Shows a remote image in an ImageView by asking an ImageLoader for it at the view's laid-out
 * size. setImageUrl stores the URL and loader and tries to load, and if the view has no size yet,
 * onLayout tries again. The current ImageLoader.ImageContainer is the shared state. It tells
 * whether the URL already requested is the wanted one, and it is cancelled when the URL changes or
 * becomes empty, or when the view is detached.
 */
package com.selvivia.android.volley.toolbox;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selvivia.android.volley.VolleyError;

/**
 * An ImageView that shows the image at a URL, loaded through an {@link ImageLoader} at the view's
 * size once it is laid out. The request is dropped when the view leaves the window.
 */
public class NetworkImageView extends ImageView {
    private String url;
    private ImageLoader imageLoader;
    /**
     * Null while no request is held; it is set only from the result of imageLoader.get.
     */
    private ImageLoader.ImageContainer imageContainer;

    public NetworkImageView(Context context) {
        this(context, null);
    }

    public NetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Shows the image at url; a null or empty url shows none. */
    public void setImageUrl(String url, ImageLoader imageLoader) {
        this.url = url;
        this.imageLoader = imageLoader;
        loadImageIfNecessary(false);
    }

    private void loadImageIfNecessary(final boolean isInLayoutPass) {
        // Without a loader there is nothing to ask, so setImageUrl must have run first.
        if (imageLoader == null) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        ViewGroup.LayoutParams params = getLayoutParams();
        // A wrap_content side has no size to load at, so it may be zero and is sent to the loader
        // as 0.
        boolean wrapWidth = params != null && params.width == ViewGroup.LayoutParams.WRAP_CONTENT;
        boolean wrapHeight = params != null && params.height == ViewGroup.LayoutParams.WRAP_CONTENT;
        // For example, a fresh 0x0 view with match_parent params returns here, while a 0x0 view
        // with wrap_content on both sides goes on.
        if (width == 0 && height == 0 && !(wrapWidth && wrapHeight)) {
            // Not laid out yet: onLayout comes back here.
            return;
        }
        // A null or empty url cancels any request and blanks the image.
        if (TextUtils.isEmpty(url)) {
            clearRequest();
            setImageBitmap(null);
            return;
        }
        if (imageContainer != null && imageContainer.getRequestUrl() != null) {
            // The same URL keeps its request or image, so repeated layout passes do not reload it.
            if (imageContainer.getRequestUrl().equals(url)) {
                return;
            }
            // A different URL cancels the old request and blanks the image, so the old picture
            // does not stay up while the new one loads.
            clearRequest();
            setImageBitmap(null);
        }
        imageContainer = imageLoader.get(url, new ImageLoader.ImageListener() {
            // Errors are ignored, and the view keeps whatever it showed, which is blank after a
            // URL change.
            @Override
            public void onErrorResponse(VolleyError error) {
            }

            @Override
            public void onResponse(final ImageLoader.ImageContainer response, boolean isImmediate) {
                // Only an immediate answer inside onLayout is deferred. The posted call re-enters
                // onResponse with isImmediate false, so that second call sets the bitmap.
                if (isImmediate && isInLayoutPass) {
                    // Changing the image inside a layout pass would ask for another layout.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            onResponse(response, false);
                        }
                    });
                    return;
                }
                // A response without a bitmap leaves the current image as it is.
                if (response.getBitmap() != null) {
                    setImageBitmap(response.getBitmap());
                }
            }
        }, wrapWidth ? 0 : width, wrapHeight ? 0 : height);
    }

    private void clearRequest() {
        if (imageContainer != null) {
            // Cancels through the container and forgets it, so the next load check starts a fresh
            // request.
            imageContainer.cancelRequest();
            imageContainer = null;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        loadImageIfNecessary(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Detaching drops both the request and the image. If the view is attached again, onLayout
        // finds no container and asks for the image again.
        if (imageContainer != null) {
            clearRequest();
            setImageBitmap(null);
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Redraws so a change in drawable state shows at once.
        invalidate();
    }
}
