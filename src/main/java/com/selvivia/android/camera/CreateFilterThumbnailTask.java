/*
 * Builds filter preview thumbnails off the main thread from a first frame: it scales the frame to
 * thumbW by thumbH, renders two built-in filters, then for each remote filter either renders it or
 * loads a stored thumbnail file. The results accumulate in fields during doInBackground and are
 * handed to the listener in onPostExecute unless the task was cancelled. Any exception is logged
 * and ends the work early, and an out-of-space error also posts a sticky user message.
 */
package com.selvivia.android.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.camera.filter.BaseFilter;
import com.selvivia.android.camera.filter.ShaderFilter;
import com.selvivia.android.model.FetchRemoteFiltersResponse;
import com.selvivia.android.notifications.GlobalMessageEvent;
import com.selvivia.android.utils.CameraFilePathHelper;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class CreateFilterThumbnailTask extends AsyncTask<Void, Void, String> {
    /**
     * The weak reference keeps the task from holding the context alive; if it has been collected,
     * get() yields null, and that null is then passed to the filters.
     */
    private final WeakReference<Context> contextRef;
    private final Map<String, FetchRemoteFiltersResponse> mRemoteFilters;
    private final int thumbW;
    private final int thumbH;

    private final ApplyFilterTaskListener mListener;
    /**
     * Holds the mono filter's output and dazeBitmap holds the haze output; either stays null if
     * the task stops before it is assigned.
     */
    private Bitmap soloBitmap;
    private Bitmap dazeBitmap;
    /**
     * Keyed by remote filter id; a filter that renders to null or whose file fails to decode gets
     * no entry.
     */
    private Map<String, Bitmap> mFilterBitmaps;
    private Bitmap mFirstFrame;

    public CreateFilterThumbnailTask(Context c, Bitmap firstFrame, int thumbW, int thumbH,
                                     Map<String, FetchRemoteFiltersResponse> filters,
                                     ApplyFilterTaskListener listener) {
        mFirstFrame = firstFrame;
        this.thumbW = thumbW;
        this.thumbH = thumbH;
        mListener = listener;
        mRemoteFilters = filters;
        mFilterBitmaps = new HashMap<>();
        if (c == null) {
            Crashlytics.log("CreateFilterThumbnailTask created with NULL context");
        } else {
            Crashlytics.log("CreateFilterThumbnailTask created with valid context");
        }
        contextRef = new WeakReference<>(c);
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            // create a thumbnail
            Bitmap b = Bitmap.createScaledBitmap(mFirstFrame,
                    thumbW, thumbH, true);

            Context c = contextRef.get();
            // apply the built-in filters
            BaseFilter haze = new BaseFilter(c, R.drawable.filter_haze);
            dazeBitmap = haze.filterImage(b, c);
            // Cancellation is checked after each expensive render so that a cancelled task skips
            // the remaining filters.
            if (isCancelled()) {
                return null;
            }
            BaseFilter mono = new BaseFilter(c, R.drawable.filter_mono);
            soloBitmap = mono.filterImage(b, c);
            if (isCancelled()) {
                return null;
            }

            CameraFilePathHelper fph = new CameraFilePathHelper(contextRef.get());

            if (mRemoteFilters != null) {
                for (FetchRemoteFiltersResponse r : mRemoteFilters.values()) {

                    // A filter without a watermark thumbnail is rendered live on the scaled frame;
                    // a filter that has one uses the stored file instead.
                    if (r.watermark_thumb == null) {
                        BaseFilter f = null;
                        // A non-empty fragment shader selects ShaderFilter; a null or empty shader
                        // falls back to a plain BaseFilter built from the id and watermark.
                        if (r.fragment_shader != null && !r.fragment_shader.isEmpty()) {
                            f = new ShaderFilter(r.fragment_shader, c, r.id, r.watermark);
                        } else {
                            f = new BaseFilter(c, r.id, r.watermark);
                        }
                        // Only the first frame is rendered, and the low-resolution watermark keeps
                        // the thumbnail cheap to produce.
                        Bitmap filterBitmap = f.filterImage(b, BaseFilter.FRAMES_FIRST_ONLY, f.getLowResWatermarkImage(), c);
                        if (filterBitmap != null) {
                            mFilterBitmaps.put(r.id, filterBitmap);
                        }
                    } else {
                        // load the stored thumbnail file unless it has already been loaded
                        if (!r.hasLoadedThumb) {
                            // BitmapFactory.decodeFile returns null for a missing or undecodable
                            // file, and that case is skipped below.
                            Bitmap fileThumb =
                                    BitmapFactory.decodeFile(fph.getFilerThumbnailFile(contextRef.get(), r.id).getAbsolutePath());
                            if (fileThumb != null) {
                                mFilterBitmaps.put(r.id, fileThumb);
                            }
                        }
                    }

                    if (isCancelled()) {
                        return null;
                    }
                }
            }
        } catch (Exception ie) {
            // no space left on the device: tell the user
            if (ie != null && ie.getMessage() != null) {
                // Out-of-space errors are detected only by the text "ENOSPC" in the message. The
                // event is sticky, so a subscriber that registers later still receives it.
                if (ie.getMessage().contains("ENOSPC")) {
                    GlobalMessageEvent e = new GlobalMessageEvent(App.getInstance().getString(R.string.no_storage_space_error), false);
                    EventBus.getDefault().postSticky(e);
                }
            }
            // Every exception is logged here, including the out-of-space ones that also produced a
            // user message.
            Crashlytics.getInstance().core.logException(ie);
        }
        // The String result is always null; the real output is in the fields.
        return null;
    }

    @Override
    protected void onPostExecute(String o) {
        // After an exception the listener still runs and receives whatever results were produced
        // before the failure.
        if (mListener != null && !isCancelled()) {
            mListener.onFilterApplied(dazeBitmap, soloBitmap, mFilterBitmaps);
        }
    }

    public interface ApplyFilterTaskListener {
        /**
         * dazePic is the haze result and monoPic is the mono result; fileBitmaps maps remote
         * filter ids to thumbnails, whether rendered or loaded from file.
         */
        void onFilterApplied(Bitmap dazePic, Bitmap monoPic, Map<String, Bitmap> fileBitmaps);
    }
}
