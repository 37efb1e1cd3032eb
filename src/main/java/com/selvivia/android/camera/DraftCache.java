/*
 * Keeps draft preview and first-frame bitmaps in an LRU memory cache sized by
 * CompatUtil.cameraMemorySize(). Bitmaps are keyed by draft ID plus a type suffix. On a miss, the
 * image is loaded from the draft's strip file by a background job that is given this cache and the
 * listener.
 */
package com.selvivia.android.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.selvivia.android.model.SelviviaDraft;
import com.selvivia.android.network.volley.LruBitmapCache;
import com.selvivia.android.utils.BackgroundJob;
import com.selvivia.android.utils.CompatUtil;

public class DraftCache{

    /**
     * Any cacheType other than PREVIEW is stored and looked up under the _frame suffix.
     */
    public static final int PREVIEW = 0;
    public static final int FIRST_FRAME = 1;
    private static final String PREVIEW_CACHE = "_preview";
    private static final String FRAME_CACHE = "_frame";
    private final Context mContext;
    private final LruBitmapCache mMemoryCache;


    public DraftCache(Context context) {
        mContext = context;
        mMemoryCache = new LruBitmapCache(mContext, CompatUtil.cameraMemorySize());
    }

    /**
     * Null images are ignored, so a failed load leaves no entry and the next request loads from
     * file again.
     */
    public synchronized void put(String draftID, int cacheType, Bitmap image){
        if(image != null)
            mMemoryCache.put(draftID + (cacheType == PREVIEW ? PREVIEW_CACHE : FRAME_CACHE), image);
    }

    /**
     * On a hit, the listener is called at once on the caller's thread; on a miss, it is called
     * later by the background loader.
     */
    public synchronized void getImage(SelviviaDraft draft, int cacheType, ImageLoadListener imageLoadListener){
        String key = draft.draftID + (cacheType == PREVIEW ? PREVIEW_CACHE : FRAME_CACHE);
        Bitmap image = mMemoryCache.get(key);
        if(image != null){
            imageLoadListener.onImageReady(image);
        }else{
            new BackgroundJob<>(new LoadBitmapFromFileBackgroundWorker(draft.uploadStripFilePath, draft.draftID, cacheType, imageLoadListener, this)).execute();
        }
    }

    /**
     * Decodes the whole stored strip file on the calling thread and does not read or fill the
     * memory cache.
     */
    public synchronized Bitmap getFullImageSynchronously(SelviviaDraft draft, int cacheType){
        return BitmapFactory.decodeFile(draft.uploadStripFilePath);
    }


    public interface ImageLoadListener {
        void onImageReady(Bitmap image);
    }
}
