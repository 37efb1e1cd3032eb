/*
 * Renders a list of bitmaps as a vertical strip, passing each one through a filter chosen by
 * setFilterSelection. setFilterSelection must run before the first draw, because onDraw reads the
 * filter. Each frame is scaled to 750 by 1000, filtered with the shared high-resolution watermark
 * and the frame index, and drawn at a vertical offset of its index times 1000. Temporary bitmaps
 * are recycled after drawing, while the list's own frames are left untouched.
 */
package com.selvivia.android.ui.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.View;

import com.selvivia.android.R;
import com.selvivia.android.camera.filter.BaseFilter;
import com.selvivia.android.camera.filter.ShaderFilter;

import java.util.List;

public class ImageStripRenderView extends View {
    private final Context internalContext;
    private List<Bitmap> mFrames;
    private Paint paint;
    private Paint overlayPaint;
    private BaseFilter filter;
    private String mFilterSelection;
    /**
     * The frame size used when not uploading. With these values both branches of onDraw scale and
     * place frames identically.
     */
    int SELVIVIA_STRIP_HIRES_FRAME_WIDTH = 750;
    int SELVIVIA_STRIP_HIRES_FRAME_HEIGHT = 1000;
    private boolean isUpload;

    public ImageStripRenderView(Context context, List<Bitmap> frames) {
        super(context);
        internalContext = context;
        paint = new Paint();
        paint.setAntiAlias(true);
        mFrames = frames;
        overlayPaint = new Paint();
        overlayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.OVERLAY));
        overlayPaint.setAlpha(51);
    }

    /**
     * The names "filter_solo" and "filter_daze" are matched ignoring case and map to fixed
     * drawables. Any other name builds a BaseFilter from the name and key, or a ShaderFilter when
     * a shader key is given. Text overlays are applied to whichever filter results.
     */
    public void setFilterSelection(String filterSelection, String key, String shaderKey, List<List<String>> textOverlayFilters) {
        mFilterSelection = filterSelection;
        if ("filter_solo".equalsIgnoreCase(mFilterSelection)) {
            filter = new BaseFilter(internalContext, R.drawable.filter_mono);
        } else if ("filter_daze".equalsIgnoreCase(mFilterSelection)) {
            filter = new BaseFilter(internalContext, R.drawable.filter_haze);
        } else if (shaderKey == null) {
            filter = new BaseFilter(internalContext, mFilterSelection, key);
        } else {
            filter = new ShaderFilter(shaderKey, internalContext, mFilterSelection, key);
        }
        filter.setText(textOverlayFilters, getContext());
    }

    public void isUpload() {
        isUpload = true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        int i = 0;
        Bitmap watermarkImage = filter.getHiResWatermarkImage();
        for (Bitmap frame : mFrames) {
            // Drawing stops at the first null or recycled frame, so later frames in the list are
            // not drawn either.
            if ((frame == null) || (frame.isRecycled())) {
                break;
            }
            Bitmap scaledFrame;
            if (isUpload) {
                scaledFrame = Bitmap.createScaledBitmap(frame, 750, 1000, true);
            } else {
                scaledFrame = Bitmap.createScaledBitmap(frame, SELVIVIA_STRIP_HIRES_FRAME_WIDTH, SELVIVIA_STRIP_HIRES_FRAME_HEIGHT, true);
            }
            // The index passed here is the slot in the strip, not the position in the list.
            Bitmap filteredImage = filter.filterImage(scaledFrame, i, watermarkImage, internalContext);

            if (filteredImage != null) {
                if (isUpload) {
                    canvas.drawBitmap(filteredImage, 0, i * 1000, paint);
                } else {
                    canvas.drawBitmap(filteredImage, 0, i * SELVIVIA_STRIP_HIRES_FRAME_HEIGHT, paint);
                }
                // The slot advances only when filtering produced an image, so a skipped frame
                // leaves no gap. For example, if the second frame yields null, the third is drawn
                // at y = 1000.
                i++;
            }
            if (scaledFrame != null) {
                // The scaled and filtered copies are recycled after every frame to free their
                // pixel memory. The source frames in mFrames are not recycled here.
                scaledFrame.recycle();
            }
            if (filteredImage != null) {
                filteredImage.recycle();
            }
        }
    }
}
