// Stand-in for GPUImage 1.x (not served by any registry; the served 2.x moved its filters to
// another package). There is no OpenGL rendering in this build: the filter is kept but not run,
// and getBitmapWithFilterApplied returns an unfiltered copy of the input.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

public class GPUImage {

    private GPUImageFilter filter = new GPUImageFilter();

    /**
     * GPUImage's constructor throws IllegalStateException on devices without OpenGL ES 2.0; this
     * one ignores the context and never throws.
     */
    public GPUImage(Context context) {
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    /**
     * Returns a new mutable ARGB_8888 bitmap with the input's pixels, unfiltered. A new bitmap,
     * as with a real render, because callers recycle the input afterwards and draw on the result.
     */
    public Bitmap getBitmapWithFilterApplied(Bitmap bitmap) {
        return bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }
}
