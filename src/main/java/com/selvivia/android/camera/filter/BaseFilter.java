/*
 * Turns a camera bitmap into a filtered one in three steps: optional text drawn onto a mutable
 * ARGB_8888 copy, a GPU colour lookup through GPUImageLookupFilter, then an optional watermark
 * drawn over the result with a blend Paint. The lookup image comes either from an Android resource
 * id or, with the filename constructor, from a file found by CameraFilePathHelper, which also
 * gives high- and low-resolution watermark files and lets FilterBlendManager pick the blend Paint
 * from the asset name. The frame argument sets the layout: zero or more means a single frame,
 * while a negative value sizes and draws text for five frames stacked in one bitmap and picks a
 * whole-image watermark mode. Text and the private flag must be set through setText before
 * filterImage runs; the cursor paint is built once and then kept.
 */
package com.selvivia.android.camera.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.notifications.GlobalMessageEvent;
import com.selvivia.android.utils.CameraFilePathHelper;
import com.selvivia.android.utils.TXTRenderingUtil;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.List;
import java.util.Random;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;

public class BaseFilter {
    /**
     * Shared by every filterImage call; each call installs a new lookup filter on it before
     * rendering.
     */
    protected GPUImage mGPUImage;
    /**
     * Text blocks, each a list of strings; null or empty skips text drawing entirely.
     */
    protected List<List<String>> mText;
    /**
     * Rebuilt on every applyText call, so shrinking done by adjustHeightIfNeeded never carries
     * over to the next image.
     */
    private TextPaint mTextPaint;
    private TextPaint mCursorPaint;
    /**
     * Holds -1 when the filename constructor is used; in that case mFilterResourceFile is set and
     * takes precedence.
     */
    private final int mFilterResource;
    private final File mFilterResourceFile;
    public Bitmap mBitmap;
    /**
     * A plain Paint for the resource constructors, or one chosen from the asset name for the
     * filename constructor.
     */
    private final Paint mBlendPaint;
    private final File mFilterWatermarkFileHiRes;
    private final File mFilterWatermarkFileLowRes;
    public final static String FILTER_DAZE = "filter_daze";
    public final static String FILTER_SOLO = "filter_solo";

    public final static int FRAMES_ALL = -4; // Watermark is scaled over the whole rendered image
    public final static int FRAMES_FIRST_ONLY = -4000; // Special watermarking mode using only the first frame of the watermark image
    /**
     * Read only when the cursor paint is first created, so changing it after the first text render
     * has no effect.
     */
    private boolean mIsPrivate;

    public BaseFilter(final Context context, final int filterResource){
        this(context,filterResource, null);
    }

    /**
     * No watermark files are set here, so both watermark getters return null for filters built
     * this way.
     */
    public BaseFilter(final Context context, final int filterResource, final List<List<String>> text){
        mGPUImage = new GPUImage(context);
        mFilterResource = filterResource;
        mFilterResourceFile = null;
        mFilterWatermarkFileHiRes = null;
        mFilterWatermarkFileLowRes = null;
        mBlendPaint = FilterBlendManager.getDefaultPaint();
        this.mText = text;
    }

    public BaseFilter(final Context context, final String filename, final String filterAssetName){
        mGPUImage = new GPUImage(context);
        mFilterResource = -1;
        mBlendPaint = FilterBlendManager.getPaintForFilterAsset(filterAssetName);

        CameraFilePathHelper cameraFilePathHelper = new CameraFilePathHelper(context);
        mFilterResourceFile = cameraFilePathHelper.getFilerLookupFile(context, filename);
        mFilterWatermarkFileHiRes = cameraFilePathHelper.getFilerWatermarkLookupFile(context, filename, true);
        mFilterWatermarkFileLowRes = cameraFilePathHelper.getFilerWatermarkLookupFile(context, filename, false);
    }

    public Bitmap filterImage(final Bitmap bitmap, final Context context){
        return this.filterImage(bitmap, -1, null, context);
    }

    /**
     * Returns a new filtered bitmap, or null when the lookup image can't be decoded. Text is only
     * ever drawn on a copy, never on the caller's bitmap. filterWatermark may be null, and frame
     * is either a frame index or one of the negative FRAMES_ constants.
     */
    public Bitmap filterImage(final Bitmap bitmap, final int frame, final Bitmap filterWatermark, final Context context){
        Bitmap tempBitmap = null;

        if (mText != null && !mText.isEmpty()) {
            if (!TXTRenderingUtil.flattenText(mText).isEmpty()) { // Do not apply text rendering if the flattened text is empty
                final Bitmap newBitmap = Bitmap.createBitmap(bitmap);
                // The copy is mutable ARGB_8888 because a Canvas can only draw into a mutable
                // bitmap.
                tempBitmap = newBitmap.copy(Bitmap.Config.ARGB_8888, true);
                applyText(mText, tempBitmap, frame, context);
            }
        }
        
        final GPUImageLookupFilter filter = new GPUImageLookupFilter();
        // Decoded again on every call and recycled below, so the lookup bitmap never outlives a
        // single call.
        final Bitmap filterLookup = getFilterResource(context);
        
        if (filterLookup == null) {
            return null;
        }

        filter.setBitmap(filterLookup);
        mGPUImage.setFilter(filter);
        final Bitmap filteredBitmap = mGPUImage.getBitmapWithFilterApplied(tempBitmap != null? tempBitmap : bitmap); // Apply text filtering if text received
        filterLookup.recycle();
        if (tempBitmap != null) {
            tempBitmap.recycle(); // Don't needed after filtering
        }
        // The watermark is drawn in place onto the GPU output, so this must run after the lookup
        // filter and not before.
        applyNoiseAndWatermark(frame, filterWatermark, filteredBitmap);

        return filteredBitmap;
    }

    protected void applyText(List<List<String>> textBlocks, Bitmap tempBitmap, int frame, Context context) {
        // Text rendering
        mTextPaint = TXTRenderingUtil.createTextPaint(context, frame >= 0 ? tempBitmap.getHeight() : tempBitmap.getHeight()/5);
        if (mCursorPaint==null) { // Only created on first use
            mCursorPaint = TXTRenderingUtil.createCursorPaint(context, mIsPrivate);
        }
        if(frame >= 0) {
            applyTextSingleFrame(textBlocks, tempBitmap, frame);
        } else {
            applyTextAllFrames(textBlocks, tempBitmap, frame);
        }
    }

    protected void applyTextSingleFrame(List<List<String>> textBlocks, Bitmap tempBitmap, int frame) {
        final Canvas textCanvas = new Canvas(tempBitmap);
        adjustHeightIfNeeded(textBlocks, tempBitmap.getHeight());
        // The last argument but one tells renderText whether the frame index is even.
        TXTRenderingUtil.renderText(textBlocks, tempBitmap.getHeight(), tempBitmap.getWidth(), textCanvas, mTextPaint, mCursorPaint, frame % 2 == 0, true);
    }

    protected void applyTextAllFrames(List<List<String>> textBlocks, Bitmap tempBitmap, int frames) {
        final Canvas textCanvas = new Canvas(tempBitmap);
        // Text is fitted against a fifth of the height, the height of one of the five stacked
        // frames.
        adjustHeightIfNeeded(textBlocks, tempBitmap.getHeight()/5);
        // Five passes, indices 0 to 4, each passing its index and whether that index is even.
        for (int i=0; i<5; i++) {
            TXTRenderingUtil.renderText(textBlocks, tempBitmap.getHeight(), tempBitmap.getWidth(), textCanvas, mTextPaint, mCursorPaint, i % 2 == 0, i, true);
        }
    }

    /**
     * Shrinks the text one unit at a time until it fits inside the frame minus the top and bottom
     * margins. It stops shrinking at size 1, even if text at size 1 still does not fit.
     */
    private void adjustHeightIfNeeded(List<List<String>> textBlocks, final int frameH) {
        int totalTextH = TXTRenderingUtil.getTextHeight(textBlocks, mTextPaint);
        // With margin fraction m the text must fit in frameH times (1 - 2m); each recursion
        // re-measures with the shrunk paint, so a start size of 200 can take up to 199 calls.
        float availableSpace = frameH - 2*(TXTRenderingUtil.VERTICAL_MARGIN_PERCENTAGE * frameH);
        if (totalTextH > availableSpace && mTextPaint.getTextSize() > 1) {
            mTextPaint.setTextSize(Math.max(mTextPaint.getTextSize() - 1, 1));
            adjustHeightIfNeeded(textBlocks, frameH);
        }
    }

    /**
     * Draws nothing when no watermark is given; otherwise draws it into tempBitmap in place, using
     * mBlendPaint.
     */
    protected void applyNoiseAndWatermark(int frame, Bitmap filterWatermark, Bitmap tempBitmap) {
        final Canvas noiseCanvas = new Canvas(tempBitmap);

        if (filterWatermark != null) {
            Bitmap watermarkBitmap;
            if (frame == FRAMES_ALL) {
                // The whole watermark is stretched, with filtering, to the image size.
                watermarkBitmap = Bitmap.createScaledBitmap(filterWatermark, tempBitmap.getWidth(), tempBitmap.getHeight(), true);
            } else if (frame ==  FRAMES_FIRST_ONLY) {
                // The watermark is read as five stacked frames: for a 200-pixel-high image it is
                // scaled to 1000 high and its top 200 rows are kept.
                Bitmap gifWatermakBitmap = Bitmap.createScaledBitmap(filterWatermark, tempBitmap.getWidth(), 5 * tempBitmap.getHeight(), false);
                watermarkBitmap = Bitmap.createBitmap(gifWatermakBitmap, 0, 0, gifWatermakBitmap.getWidth(), gifWatermakBitmap.getHeight()/5);
            } else {
                // Picks frame number frame from a watermark whose frames are stacked vertically:
                // with a height of 200 and frame 2 it takes rows 400 to 599. The watermark must be
                // as wide as the image and at least (frame + 1) times its height, or createBitmap
                // throws IllegalArgumentException.
                watermarkBitmap = Bitmap.createBitmap(filterWatermark, 0, frame * tempBitmap.getHeight(), tempBitmap.getWidth(), tempBitmap.getHeight());
            }
            noiseCanvas.drawBitmap(watermarkBitmap, 0, 0, mBlendPaint);
        }
    }

    /**
     * Decodes a new bitmap on each call, which the caller owns. Returns null when there is no file
     * path (the resource constructors) or the file doesn't exist.
     */
    public Bitmap getHiResWatermarkImage() {
        Bitmap filterWatermark = null;

        if (mFilterWatermarkFileHiRes != null && mFilterWatermarkFileHiRes.exists()) {
            final BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            filterWatermark = BitmapFactory.decodeFile(mFilterWatermarkFileHiRes.getAbsolutePath(), bmOptions);
        }
        return filterWatermark;
    }

    public Bitmap getLowResWatermarkImage() {
        Bitmap filterWatermark = null;

        if (mFilterWatermarkFileLowRes != null && mFilterWatermarkFileLowRes.exists()) {
            final BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            filterWatermark = BitmapFactory.decodeFile(mFilterWatermarkFileLowRes.getAbsolutePath(), bmOptions);
        }
        return filterWatermark;
    }

    private Bitmap getFilterResource(Context context){
        // A null file means a resource constructor built this filter, so the lookup image comes
        // from mFilterResource.
        return mFilterResourceFile == null? BitmapFactory.decodeResource(context.getResources(), mFilterResource) : getBitmapFromResourceFile();
    }

    private Bitmap getBitmapFromResourceFile() {
        Bitmap filterLookup;
        try {
            filterLookup = BitmapFactory.decodeFile(mFilterResourceFile.getAbsolutePath());
        } catch (Exception e) {
            // A full disk shows up as ENOSPC in the message; the event is posted sticky so that a
            // subscriber which registers later still receives the storage warning.
            if (e != null && e.getMessage() != null && e.getMessage().contains("ENOSPC")) {
                GlobalMessageEvent event = new GlobalMessageEvent(App.getInstance().getString(R.string.no_storage_space_error), false);
                EventBus.getDefault().postSticky(event);
            }
            Crashlytics.getInstance().core.logException(e);
            // This null makes filterImage return null without rendering.
            filterLookup = null;
        }
        return filterLookup;
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    /**
     * Builds an opaque gray bitmap with one random gray level from 0 to 254 per pixel, stored row
     * by row at y * width + x. For 100 by 50 that is a 5000-entry array.
     */
    public static Bitmap getNoise(Bitmap.Config config, int width, int height) {
        int[] pix = new int[width * height];
        Random r = new Random();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int index = y * width + x;
                int c = r.nextInt(255);
                int randColor = Color.rgb(c, c, c);
                pix[index] = randColor;
            }
        }
        Bitmap bmOut = Bitmap.createBitmap(width, height, config);
        bmOut.setPixels(pix, 0, width, 0, 0, width, height);
        return bmOut;
    }

    /**
     * Leaves mIsPrivate as it was.
     */
    public void setText(List<List<String>> textBlocks, Context context) {
        mText = textBlocks;
    }

    /**
     * isPrivate only reaches the cursor paint if it is set before the first text render.
     */
    public void setText(List<List<String>> textBlocks, Context context, boolean isPrivate) {
        mText = textBlocks;
        mIsPrivate = isPrivate;
    }

}
