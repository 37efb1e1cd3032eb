// Stand-in for GPUImage 1.x's two-texture filter (not served by any registry): the second input
// is a bitmap, kept here but not rendered in this build.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

public class GPUImageTwoInputFilter extends GPUImageFilter {

    private Bitmap secondInput;

    public GPUImageTwoInputFilter(String fragmentShader) {
        super(fragmentShader);
    }

    public void setBitmap(Bitmap bitmap) {
        // GPUImage's version skips recycled bitmaps and uploads a texture; this only stores it.
        secondInput = bitmap;
    }
}
