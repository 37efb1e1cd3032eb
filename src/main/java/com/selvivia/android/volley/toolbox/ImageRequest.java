/*
 * Fetches an image and turns the response body into a Bitmap, handing the result to the listener
 * on delivery. parseNetworkResponse serialises all decoding through one class-wide lock and turns
 * an OutOfMemoryError into a parse error. doParse decodes the bounds first, works out a target
 * size with resizedDimension and a power-of-two sampleSize, decodes at that sample size and scales
 * down only if the result is still too large. A successful bitmap carries a cache entry derived
 * from the response headers.
 */
package com.selvivia.android.volley.toolbox;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.selvivia.android.volley.DefaultRetryPolicy;
import com.selvivia.android.volley.NetworkResponse;
import com.selvivia.android.volley.ParseError;
import com.selvivia.android.volley.Request;
import com.selvivia.android.volley.Response;

/**
 * A GET request for an image, decoded into a Bitmap no larger than the given width and height
 * (0 for either means no limit on it). Subclasses may change the decoded result in
 * {@link #doParse} and ask for a mutable bitmap through {@link #isMutable}.
 */
public class ImageRequest extends Request<Bitmap> {
    /**
     * Passed to DefaultRetryPolicy as timeout, retry count and backoff multiplier, in that order.
     */
    private static final int IMAGE_TIMEOUT_MS = 1000;
    private static final int IMAGE_MAX_RETRIES = 2;
    private static final float IMAGE_BACKOFF_MULT = 2f;

    /** Decoding one image at a time keeps the memory peak down. */
    private static final Object DECODE_LOCK = new Object();

    private final Response.Listener<Bitmap> listener;
    private final Bitmap.Config decodeConfig;
    private final int maxWidth;
    private final int maxHeight;

    public ImageRequest(String url, Response.Listener<Bitmap> listener, int maxWidth, int maxHeight,
                        Bitmap.Config decodeConfig, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        setRetryPolicy(new DefaultRetryPolicy(IMAGE_TIMEOUT_MS, IMAGE_MAX_RETRIES, IMAGE_BACKOFF_MULT));
        this.listener = listener;
        this.decodeConfig = decodeConfig;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    @Override
    public Priority getPriority() {
        // Image requests rank below requests of higher priority.
        return Priority.LOW;
    }

    @Override
    protected Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
        synchronized (DECODE_LOCK) {
            try {
                // The lock is shared by every ImageRequest, so subclass overrides of doParse also
                // run one at a time.
                return doParse(response);
            } catch (OutOfMemoryError e) {
                // Large images can exhaust memory; this fails only the one request.
                return Response.error(new ParseError(e));
            }
        }
    }

    /** Whether the decoded bitmap must be mutable, e.g. to draw on it. */
    protected boolean isMutable() {
        return false;
    }

    /** Decodes the body, scaled down to fit the limits while keeping its aspect ratio. */
    protected Response<Bitmap> doParse(NetworkResponse response) {
        byte[] data = response.data;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = decodeConfig;
        // Asked of the overridable hook on every parse.
        options.inMutable = isMutable();
        Bitmap bitmap;
        if (maxWidth == 0 && maxHeight == 0) {
            // With no limits the image is decoded once at its natural size.
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } else {
            // This first pass reads only the dimensions into outWidth and outHeight, allocating no
            // pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            int actualWidth = options.outWidth;
            int actualHeight = options.outHeight;
            // Math.max keeps both sides at least 1 when the aspect ratio rounds one to 0. Example:
            // a 1000x500 image with limits 200 by 0 gives width 200 and height 100.
            int width = Math.max(1, resizedDimension(maxWidth, maxHeight, actualWidth, actualHeight));
            int height = Math.max(1, resizedDimension(maxHeight, maxWidth, actualHeight, actualWidth));

            options.inJustDecodeBounds = false;
            // Example: 1000x500 down to 200x100 gives a ratio of 5, so sample size 4 and a 250x125
            // decode.
            options.inSampleSize = sampleSize(actualWidth, actualHeight, width, height);
            Bitmap sampled = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            // The sampled bitmap can still exceed the target, as in the 250x125 case, so it is
            // scaled exactly to width by height.
            if (sampled != null && (sampled.getWidth() > width || sampled.getHeight() > height)) {
                bitmap = Bitmap.createScaledBitmap(sampled, width, height, true);
                // createScaledBitmap can return its source when no scaling is needed; recycling it
                // then would destroy the result.
                if (bitmap != sampled) {
                    sampled.recycle();
                }
            } else {
                bitmap = sampled;
            }
        }
        if (bitmap == null) {
            // A null from decoding means the bytes were not a readable image.
            return Response.error(new ParseError(response));
        }
        // The cache entry is null for no-cache or no-store, and the response carries it as is.
        return Response.success(bitmap, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(Bitmap response) {
        // A null listener is allowed; the result is then dropped.
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    /**
     * The size of the primary side that fits the limits: a missing limit follows from the other
     * one and the aspect ratio.
     */
    private static int resizedDimension(int maxPrimary, int maxSecondary, int actualPrimary,
                                        int actualSecondary) {
        // Both unlimited: keep the real size.
        if (maxPrimary == 0 && maxSecondary == 0) {
            return actualPrimary;
        }
        // Real size unknown because the bounds could not be read: fall back to whichever limit is
        // set.
        if (actualPrimary <= 0 || actualSecondary <= 0) {
            return maxPrimary != 0 ? maxPrimary : maxSecondary;
        }
        double ratio = (double) actualPrimary / actualSecondary;
        if (maxPrimary == 0) {
            // Only the other side is limited: scale it by the aspect ratio, truncating; a
            // secondary limit of 200 with ratio 0.5 gives 100.
            return (int) (maxSecondary * ratio);
        }
        if (maxSecondary == 0) {
            // Only this side is limited: use the limit as it is.
            return maxPrimary;
        }
        int resized = maxPrimary;
        // Both limited: take this side's limit unless that pushes the other side past its own.
        // Example: 1000x500 into 300 by 100 gives 300/2 = 150 > 100, so the width becomes 100*2 =
        // 200.
        if (resized / ratio > maxSecondary) {
            resized = (int) (maxSecondary * ratio);
        }
        return resized;
    }

    /** The largest power of two that still leaves the image at least the wanted size. */
    private static int sampleSize(int actualWidth, int actualHeight, int wantedWidth, int wantedHeight) {
        // The smaller shrink ratio is used so neither side falls below the wanted size; Math.max
        // avoids division by zero.
        double ratio = Math.min((double) actualWidth / Math.max(wantedWidth, 1),
                (double) actualHeight / Math.max(wantedHeight, 1));
        int n = 1;
        // Example: ratio 5 gives 4, ratio 3.9 gives 2, and any ratio below 2 gives 1.
        while (n * 2 <= ratio) {
            n *= 2;
        }
        return n;
    }
}
