/*
 * Applies a remotely described filter to a photo in the background and passes the result to a
 * FilterListener, like ApplyBaseFilterTask. The filter is built from a FetchRemoteFiltersResponse.
 * A non-empty fragment_shader selects a ShaderFilter that processes the image in five horizontal
 * strips, drawn into one RGB_565 bitmap. Otherwise a BaseFilter filters the whole image in one
 * call with FRAMES_ALL. Both paths give the filter the text lines and the low-res watermark, and
 * App.SMALL_GL_BUFFER halves the photo first.
 */
package com.selvivia.android.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;

import com.selvivia.android.App;
import com.selvivia.android.camera.filter.BaseFilter;
import com.selvivia.android.camera.filter.ShaderFilter;
import com.selvivia.android.model.FetchRemoteFiltersResponse;

import java.lang.ref.WeakReference;
import java.util.List;

public class ApplyFilterTask extends AsyncTask<Void, Void, String> {
    private final FetchRemoteFiltersResponse mRemoteFilter;
    private final String mFilterSessionId;
    private final List<List<String>> mText;
    private final WeakReference<FilterListener> mFilterListenerRef;

    private final Bitmap mPhotoBitmap;

    private Bitmap imageResult;
    private final WeakReference<Context> mContextRef;
    private final boolean stab;

    public ApplyFilterTask(
        Bitmap photoBitmap,
        FetchRemoteFiltersResponse remoteFilter,
        String filterSessionId,
        boolean stab,
        FilterListener filterListener, Context context,
        List<List<String>> text) {
        mPhotoBitmap = photoBitmap;

        mRemoteFilter = remoteFilter;
        mFilterSessionId = filterSessionId;
        mFilterListenerRef = new WeakReference<>(filterListener);
        this.stab = stab;
        mContextRef = new WeakReference<>(context);
        mText = text;
    }

    @Override
    protected String doInBackground(Void... params) {
        Bitmap b;
        boolean recyclePhoto = false;

        // A null or empty shader both fall through to the plain BaseFilter path.
        if (mRemoteFilter.fragment_shader != null &&!mRemoteFilter.fragment_shader.isEmpty()) {
            if (mContextRef.get() != null) {
                // The shader path runs only while the context is still alive; otherwise
                // imageResult stays null.
                BaseFilter remoteFilter = new ShaderFilter(mRemoteFilter.fragment_shader,
                        mContextRef.get(), mRemoteFilter.id,
                        mRemoteFilter.watermark);

                remoteFilter.setText(mText, mContextRef.get());

                if (App.SMALL_GL_BUFFER) {
                    // Halving width and height quarters the pixel count; only this copy is
                    // recycled, never the caller's bitmap.
                    b = Bitmap.createScaledBitmap(mPhotoBitmap, mPhotoBitmap.getWidth() / 2, mPhotoBitmap.getHeight() / 2, true);
                    recyclePhoto = true;
                } else {
                    b = mPhotoBitmap;
                }

                // filter the image in five horizontal strips and draw each onto the result
                imageResult = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(imageResult);
                Paint paint = new Paint();

                for (int i = 0; i < 5; i++) {
                    // For a height of 1000, each strip is 200 rows starting at 0, 200, 400, 600
                    // and 800; integer division drops any remainder rows from the strips.
                    Bitmap tempImage = Bitmap.createBitmap(b, 0, b.getHeight() / 5 * i, b.getWidth(), b.getHeight() / 5);

                    // The strip index tells the filter which fifth of the image it is processing.
                    Bitmap f = remoteFilter.filterImage(tempImage, i, remoteFilter.getLowResWatermarkImage(), mContextRef.get());

                    // Recycling each input strip right after filtering, and each output after
                    // drawing, keeps only one strip's bitmaps alive beside the result.
                    tempImage.recycle();

                    canvas.drawBitmap(f, 0, b.getHeight() / 5 * i, paint);

                    // recycle
                    f.recycle();
                }

                if (recyclePhoto) {
                    b.recycle();
                }
            }

        } else {
            // This path builds the filter with the application instance rather than the weakly
            // held context.
            BaseFilter remoteFilter = new BaseFilter(App.getInstance(),
                    mRemoteFilter.id, mRemoteFilter.watermark);

            remoteFilter.setText(mText, mContextRef.get());

            if (App.SMALL_GL_BUFFER) {
                b = Bitmap.createScaledBitmap(mPhotoBitmap, mPhotoBitmap.getWidth() / 2, mPhotoBitmap.getHeight() / 2, true);
                recyclePhoto = true;
            } else {
                b = mPhotoBitmap;
            }

            // applyFilter
            if (mContextRef.get() != null) {
                // FRAMES_ALL asks for the whole image in one pass instead of a strip index.
                imageResult = remoteFilter.filterImage(b, BaseFilter.FRAMES_ALL, remoteFilter.getLowResWatermarkImage(), mContextRef.get());

                if (recyclePhoto) {
                    b.recycle();
                }
            }
        }

        // The return value is unused; onPostExecute reads imageResult.
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        if (mFilterListenerRef.get() != null) {
            // The filter ID comes from the remote response, and imageResult may be null if no
            // context was available.
            mFilterListenerRef.get().onFilterReady(imageResult, mRemoteFilter.id, mFilterSessionId, stab);
        }
    }
}
