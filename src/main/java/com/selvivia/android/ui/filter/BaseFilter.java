/*
 * Applies a colour lookup-table filter to a bitmap through GPUImage, then lays random grey noise
 * and an optional watermark over the result. The lookup bitmap comes either from a drawable
 * resource id or, in the second constructor, from a file found by filter id. In that case the
 * asset name also picks the blend paint used for the watermark. filterImage loads the lookup table
 * on each call, renders the filtered copy, draws noise, then draws one frame cut from the
 * watermark as chosen by the frame argument. The hi-res and low-res watermark getters decode the
 * matching file so callers can pass it back in.
 */
package com.selvivia.android.ui.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.App;
import com.selvivia.android.utils.CameraFilePathHelper;

import java.io.File;
import java.util.Random;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;

public class BaseFilter {

    /**
     * Drawable id, used only when mFilterResourceFile is null; the file constructor sets it to -1.
     */
    private final int mFilterResource;
    private final File mFilterResourceFile;
    private final File mFilterWatermarkFileHiRes;
    private final File mFilterWatermarkFileLowRes;

    /**
     * Paint for drawing the watermark: a plain paint from the resource constructor, or one chosen
     * from the asset name's blend suffix in the file constructor.
     */
    private final Paint mBlendPaint;

    private GPUImage mGPUImage;
    public Bitmap mBitmap;

    public static final String FILTER_SOLO = "filter_solo";
    public static final String FILTER_DAZE = "filter_daze";
    /**
     * Special frame values for filterImage; any other value is an index into a vertical strip of
     * frames in the watermark.
     */
    public static final int FRAMES_ALL = -4;
    public static final int FRAMES_FIRST_ONLY = -4000;

    public BaseFilter(Context context, int filterResource) {
        this.mGPUImage = new GPUImage(context);
        mFilterResource = filterResource;
        mFilterResourceFile = null;
        mFilterWatermarkFileHiRes = null;
        mFilterWatermarkFileLowRes = null;
        mBlendPaint = FilterBlendManager.getDefaultPaint();
    }

    public BaseFilter(Context context, String filterId, String filterAssetName) {
        this.mGPUImage = new GPUImage(context);
        mFilterResource = -1;
        mBlendPaint = FilterBlendManager.getPaintForFilterAsset(filterAssetName);
        CameraFilePathHelper filePathHelper = new CameraFilePathHelper(context);
        mFilterResourceFile = filePathHelper.getFilerLookupFile(filterId);
        mFilterWatermarkFileHiRes = filePathHelper.getFilerWatermarkLookupFile(filterId, true);
        mFilterWatermarkFileLowRes = filePathHelper.getFilerWatermarkLookupFile(filterId, false);
    }
    
    /**
     * Passes frame -1 with no watermark, so only the lookup filter and the noise are applied.
     */
    public Bitmap filterImage(Bitmap srcBitmap, Context context) {
    	return filterImage(srcBitmap, -1, null, context);
    }

    /**
     * Returns null, and leaves srcBitmap untouched, when the lookup bitmap can't be decoded. The
     * shared GPUImage gets a new lookup filter on each call.
     */
    public Bitmap filterImage(Bitmap srcBitmap, int frame, Bitmap watermarkImage, Context context) {
        Bitmap tgtBitmap = null;
        GPUImageLookupFilter filter = new GPUImageLookupFilter();
        Bitmap lookUpBitmap = getFilterResource(context);
        if(lookUpBitmap != null) {
            filter.setBitmap(lookUpBitmap);
            mGPUImage.setFilter(filter);

            tgtBitmap = mGPUImage.getBitmapWithFilterApplied(srcBitmap);

            // Noise and watermark are drawn onto the filtered bitmap itself.
            Canvas canvas = new Canvas(tgtBitmap);

            // The noise matches the target's size and config, so drawing it at 0,0 covers the
            // target exactly.
            Bitmap noise = getNoise(tgtBitmap.getConfig(), tgtBitmap.getWidth(), tgtBitmap.getHeight());

            canvas.drawBitmap(noise, 0, 0, FilterBlendManager.getNoisePaint());

            if(watermarkImage != null) {
                Bitmap rectIMG;
                // FRAMES_ALL draws the whole watermark, first scaled to the target's size when
                // App.SMALL_GL_BUFFER is set.
                if(frame == BaseFilter.FRAMES_ALL) {
                    if(App.SMALL_GL_BUFFER) {
                        rectIMG = Bitmap.createScaledBitmap(watermarkImage, tgtBitmap.getWidth(), tgtBitmap.getHeight(), false);
                    }
                    else {
                        rectIMG = watermarkImage;
                    }
                }
                else if(frame == BaseFilter.FRAMES_FIRST_ONLY) {
                    // The watermark is stretched to five target heights and only its top fifth is
                    // kept: a 100x80 target scales it to 100x400 and cuts the top 100x80, the
                    // first of five frames.
                    Bitmap watermarkScaled = Bitmap.createScaledBitmap(watermarkImage, tgtBitmap.getWidth(), tgtBitmap.getHeight() * 5, false);
                    rectIMG = Bitmap.createBitmap(watermarkScaled, 0, 0, watermarkScaled.getWidth(), watermarkScaled.getHeight() / 5);
                }
                else {
                    // Any other value n picks the band that starts at target height × n: frame 2
                    // of an 80 px target takes rows 160 to 239. The watermark must be at least the
                    // target's width wide and (n+1) × target height tall, or createBitmap throws.
                    rectIMG = Bitmap.createBitmap(watermarkImage, 0, tgtBitmap.getHeight() * frame, tgtBitmap.getWidth(), tgtBitmap.getHeight());
                }

                canvas.drawBitmap(rectIMG, 0, 0, mBlendPaint);
            }
        }

        return tgtBitmap;
    }

    /**
     * Returns null when the resource constructor was used or the file doesn't exist; decodeFile
     * also returns null for a file it can't decode.
     */
    public Bitmap getHiResWatermarkImage() {
        Bitmap watermarkImage = null;
        if(mFilterWatermarkFileHiRes != null && mFilterWatermarkFileHiRes.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            watermarkImage = BitmapFactory.decodeFile(mFilterWatermarkFileHiRes.getAbsolutePath(), options);
        }
        return watermarkImage;
    }

    public Bitmap getLowResWatermarkImage() {
        Bitmap watermarkImage = null;
        if(mFilterWatermarkFileLowRes != null && mFilterWatermarkFileLowRes.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            watermarkImage = BitmapFactory.decodeFile(mFilterWatermarkFileLowRes.getAbsolutePath(), options);
        }
        return watermarkImage;
    }

    /**
     * Uses the resource id for the first constructor and the file for the second.
     */
    private Bitmap getFilterResource(Context context) {
    	return mFilterResourceFile == null ? BitmapFactory.decodeResource(context.getResources(), mFilterResource) : getBitmapFromResourceFile();
    }
    
    /**
     * Exceptions from decoding are logged to Crashlytics and become null, which makes filterImage
     * return null.
     */
    private Bitmap getBitmapFromResourceFile() {
    	Bitmap bitmap = null;
    	
    	try {
    		bitmap = BitmapFactory.decodeFile(mFilterResourceFile.getAbsolutePath());
    	} catch(Exception e) {
    		Crashlytics.getInstance().core.logException(e);
    	}
    	
    	return bitmap;
    }
    
    public void setBitmap(Bitmap image) {
        mBitmap = image;
    }

    /**
     * Builds an opaque grey noise bitmap one pixel at a time in row-major order. Each grey level
     * comes from rand.nextInt(255), so it ranges from 0 to 254, and a new Random is made on each
     * call.
     */
    protected Bitmap getNoise(Bitmap.Config config, int width, int height) {
        int[] argb = new int[width * height];
        int i, j, grey;
        Random rand = new Random();
        int index = 0;
        for(i = 0; i < height; i++)
        {
            for(j = 0; j < width; j++)
            {
                grey = rand.nextInt(255);
                argb[index++] = Color.rgb(grey, grey, grey);
            }
        }

        Bitmap bmOut = Bitmap.createBitmap(width, height, config);
        // Stride equals width, matching the row-major fill above.
        bmOut.setPixels(argb, 0 , width, 0, 0, width, height);

        return bmOut;
    }
}
