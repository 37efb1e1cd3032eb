/*
 * Filters a bitmap with a given fragment shader run through UniformInputFilter, while keeping the
 * text and watermark steps of BaseFilter. Text is drawn on a mutable copy when the text list is
 * non-empty. That copy goes through the shader with the frame number and is then recycled, and the
 * watermark is drawn onto the result.
 */
package com.selvivia.android.camera.filter;

import android.content.Context;
import android.graphics.Bitmap;

public class ShaderFilter extends BaseFilter {

    private final String shader;

    public ShaderFilter(final String shader, final Context context, final String filename, final String filterAssetName){
        super(context, filename, filterAssetName);
        this.shader = shader;
    }

    @Override
    public Bitmap filterImage(final Bitmap bitmap, final int frame, final Bitmap filterWatermark, final Context context){
        Bitmap tempBitmap = null;
        // Unlike the base class, any non-empty list is drawn, even one whose strings flatten to
        // nothing.
        if (mText != null && !mText.isEmpty()) {
            final Bitmap newBitmap = Bitmap.createBitmap(bitmap);
            tempBitmap = newBitmap.copy(Bitmap.Config.ARGB_8888, true);
            applyText(mText, tempBitmap, frame, context);
        }

        // A new filter is built on each call so that the shader receives this call's frame number.
        final UniformInputFilter filter = new UniformInputFilter(shader, frame);
        mGPUImage.setFilter(filter);
        final Bitmap filteredBitmap = mGPUImage.getBitmapWithFilterApplied(tempBitmap != null? tempBitmap : bitmap); // Apply text filtering if text received
        if (tempBitmap != null) {
            tempBitmap.recycle(); // Don't needed after filtering
        }
        applyNoiseAndWatermark(frame, filterWatermark, filteredBitmap);

        return filteredBitmap;
    }

}
