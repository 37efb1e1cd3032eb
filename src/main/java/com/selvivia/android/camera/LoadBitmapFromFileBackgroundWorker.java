/*
 * Loads a saved strip bitmap in the background for DraftCache and hands it back on success. doWork
 * decodes either the whole strip or only its first frame at half resolution, depending on
 * cacheType. receiveResult stores a non-null bitmap in the cache under the draft id and type, then
 * notifies the listener.
 */
package com.selvivia.android.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;

import com.selvivia.android.utils.BackgroundJob;

import java.io.IOException;

public class LoadBitmapFromFileBackgroundWorker
        implements BackgroundJob.BackgroundWorker<Bitmap> {
    private final String draftFileName;
    private final DraftCache.ImageLoadListener listenerRef;
    private final int cacheType;
    private final DraftCache cache;
    private final String draftId;

    public LoadBitmapFromFileBackgroundWorker(String stripFilePath, String draftId,
                                              int cacheType, DraftCache.ImageLoadListener loadListener,
                                              DraftCache cache) {
        this.draftFileName = stripFilePath;
        this.listenerRef = loadListener;
        this.cacheType = cacheType;
        this.cache = cache;
        this.draftId = draftId;
    }

    @Override
    public Bitmap doWork () {
        // PREVIEW loads the whole strip as a preview, anything else only the first frame
        if (cacheType == DraftCache.PREVIEW) {
            return loadFullPreview();
        } else {
            return loadFirstFrame();
        }
    }


    private Bitmap loadFullPreview ()
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inSampleSize 2 halves each dimension, so a 750×5000 strip decodes to 375×2500, a quarter
        // of the pixels.
        options.inSampleSize = 2;
        return BitmapFactory.decodeFile(draftFileName, options);
    }

    private Bitmap loadFirstFrame ()
    {
        Bitmap bitmap = null;

        try
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            // The region is the top 750×1000 frame, so with sample size 2 the result is 375×500.
            // An IOException from opening the decoder leaves the result null.
            Rect rect = new Rect(0, 0, 750, 1000);

            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(draftFileName, false);
            bitmap = decoder.decodeRegion(rect, options);
        }
        catch (IOException e)
        {

        }

        return bitmap;
    }

    @Override
    public void receiveResult (Bitmap result) {
        // A null result is neither cached nor reported, so the listener never hears back. onError
        // ignores failures as well.
        if (result != null) {
            cache.put(draftId, cacheType, result);
            listenerRef.onImageReady(result);
        }
    }

    @Override
    public void onError (Throwable exception) {
        return;
    }
}
