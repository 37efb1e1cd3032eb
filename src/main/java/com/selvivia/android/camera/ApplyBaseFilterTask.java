/*
 * Applies a BaseFilter to a photo off the main thread and hands the filtered bitmap to a
 * FilterListener on the main thread. The filter ID, session ID and stabilization flag go along
 * with it. Listener and context are held through weak references, so a screen that is gone gets no
 * callback, and with no context no filtering happens. When App.SMALL_GL_BUFFER is set, the photo
 * is filtered at half size.
 */
package com.selvivia.android.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.camera.filter.BaseFilter;
import com.selvivia.android.notifications.GlobalMessageEvent;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;

public class ApplyBaseFilterTask extends AsyncTask<Void, Void, String> {
    private final String mFilterSessionId;
    private final WeakReference<FilterListener> mFilterListenerRef;
    private final BaseFilter mBasefilter;
    private final String mFilterId;

    private final Bitmap mPhotoBitmap;

    /**
     * Filled in doInBackground and read in onPostExecute; stays null if filtering is skipped or
     * throws.
     */
    private Bitmap imageResult;
    private final WeakReference<Context> mContextRef;
    private final boolean stabilized;

    public ApplyBaseFilterTask(
        Bitmap photoBitmap,
        BaseFilter baseFilter, String filterId,
        String filterSessionId,
        boolean stab,
        FilterListener filterListener, Context context) {
        mPhotoBitmap = photoBitmap;

        mFilterSessionId = filterSessionId;
        mBasefilter = baseFilter;
        mFilterId = filterId;
        mContextRef = new WeakReference<>(context);
        stabilized = stab;
        mFilterListenerRef = new WeakReference<>(filterListener);
    }

    @Override
    protected String doInBackground(Void... params) {
        Bitmap b;
        boolean recyclePhoto = false;
        try {
            if (App.SMALL_GL_BUFFER) {
                // For example, a 1080x1920 photo is filtered as 540x960; only this scaled copy is
                // recycled, never the caller's bitmap.
                b = Bitmap.createScaledBitmap(mPhotoBitmap, mPhotoBitmap.getWidth() / 2, mPhotoBitmap.getHeight() / 2, true);
                recyclePhoto = true;
            } else {
                b = mPhotoBitmap;
            }

            // applyFilter
            if (mContextRef.get() != null) {
                imageResult = mBasefilter.filterImage(b, mContextRef.get());
                if (recyclePhoto) {
                    b.recycle();
                }
            }
        } catch (Exception ie) {
            if(ie != null && ie.getMessage() != null) {
                // A message containing ENOSPC means the device ran out of storage, so a sticky
                // event with a user-facing error is posted; a screen that registers later still
                // gets it.
                if(ie.getMessage().contains("ENOSPC")) {
                    GlobalMessageEvent event = new GlobalMessageEvent(App.getInstance().getString(R.string.no_storage_space_error), false);
                    EventBus.getDefault().postSticky(event);
                }
            }
            // Every exception is logged, whether or not it was a storage error.
            Crashlytics.getInstance().core.logException(ie);
        }

        // The return value is unused; the result travels through imageResult.
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        if (mFilterListenerRef.get() != null) {
            mFilterListenerRef.get().onFilterReady(imageResult, mFilterId, mFilterSessionId, stabilized);
        }
    }
}
