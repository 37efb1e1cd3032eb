/*
 * Image view that draws its bitmap through an ImageStrip. setImageBitmap() wraps each non-null
 * bitmap in a new strip, applies rounding, fires the one-shot displayed listener and makes the
 * view visible unless hidden. While attached it is registered on the default EventBus, redrawing
 * on InvalidateEvent and dropping its image on CancelImageRequestEvent; detaching unregisters it
 * and, while the flag is set, calls clear().
 */
package com.selvivia.android.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.animation.Animation;

import com.selvivia.android.App;
import com.selvivia.android.model.ImageStrip;
import com.selvivia.android.ui.CancelImageRequestEvent;

import de.greenrobot.event.EventBus;

import java.util.UUID;

public class NewAnimatedImageView extends NetworkView {

    private Bitmap mBitmap;
    @SuppressWarnings("unused")
    private String tag;
    private boolean mHidden, mIsRound;
    private Animation mAnimation;
    private ImageStrip mImageStrip;
    /**
     * While true, onDetachedFromWindow() calls clear().
     */
    private boolean cancelRequestOnDetatch = true;
    private boolean mShowFade = false;
    private PhotoDisplayedListener mPhotoDisplayedListener;

    public void useCrop(boolean crop) {
        // no-op
    }

    public void cancelRequestOnDetach() {
        this.cancelRequestOnDetatch = true;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        setImageBitmap(bm, true, false);
    }

    /**
     * When setting a new bitmap to display
     * @param show - displays immediately unless hidden
     * @param ignoreNetwork - unused
     */
    public void setImageBitmap(Bitmap bm, boolean show, boolean ignoreNetwork) {
        // A null bitmap drops mBitmap but keeps the current strip, so onDraw still paints the old
        // image while hasBitmap() returns false.
        if (bm == null) {
            mBitmap = null;
        }  else {
            setIgnoreNetwork(true);
            mBitmap = bm;
            mImageStrip = new ImageStrip(mBitmap);

            // Rounding applies only to strips made after setRound(), so setRound() must come
            // before the bitmap.
            if (mIsRound)
                mImageStrip.setRound();
            if (mPhotoDisplayedListener != null)
                mPhotoDisplayedListener.onPhotoDisplayed(mBitmap);

            // The listener fires for the first non-null bitmap only and must be set again for the
            // next one.
            mPhotoDisplayedListener = null;

            if (show) {
                if (!mHidden)
                    show();
            }
        }
    }

    public void setHidden(boolean hidden) {
        mHidden = hidden;
        // GONE rather than INVISIBLE, so a hidden view takes no layout space; show() also refuses
        // to reveal it.
        setVisibility(mHidden ? GONE : VISIBLE);
    }

    public NewAnimatedImageView(Context context) {
        super(context);
        startRunning();
    }

    public NewAnimatedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        startRunning();
    }

    public NewAnimatedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        startRunning();
    }

    private void startRunning() {
        if (App.SMALL_GL_BUFFER || App.REDUCED_STRIP) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
        // Without this the view may skip onDraw, and the strip would never paint.
        setWillNotDraw(false);
        tag = UUID.randomUUID().toString();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Skips drawing while INVISIBLE or GONE, as after clear().
        if (mImageStrip == null || getVisibility() != VISIBLE) return;
        mImageStrip.onDraw(canvas);
    }

    public boolean hasBitmap() {
        return mBitmap != null && mImageStrip != null;
    }

    public Bitmap getImage() {
        return mBitmap;
    }

    /**
     * Full reset for reuse: besides what clearLight() does, it removes the background, cancels a
     * started animation and hides the view with INVISIBLE, so it keeps its layout space.
     */
    public void clear() {
        clearRequest();
        if (mBitmap != null) {
            mBitmap = null;
        }
        if (mImageStrip != null) {
            mImageStrip.clear();
            mImageStrip = null;
        }
        setBackgroundDrawable(null);
        if (mAnimation != null) {
            if (mAnimation.hasStarted()) {
                mAnimation.cancel();
            }
        }
        setVisibility(INVISIBLE);
    }

    /**
     * Drops the request and image but leaves visibility and background alone; this is what a
     * CancelImageRequestEvent triggers.
     */
    public void clearLight() {
        clearRequest();
        if (mBitmap != null) {
            mBitmap = null;
        }
        if (mImageStrip != null) {
            mImageStrip.clear();
            mImageStrip = null;
        }
    }

    private void show() {
        if (mShowFade)
            showAnimated();
        else
            setVisibility(VISIBLE);
    }

    public void setRound() {
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        mIsRound = true;
    }

    public void showAnimated() {

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetachedFromWindow() {
        try {
            // Any exception from unregister is swallowed so the clearing below still runs.
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            // ignored
        }

        if (cancelRequestOnDetatch)
            clear();
        super.onDetachedFromWindow();
    }

    public void setPhotoDisplayedListener(PhotoDisplayedListener listener) {
        mPhotoDisplayedListener = listener;
    }

    public static class InvalidateEvent {}
    /**
     * EventBus delivers methods named onEventMainThread on the main thread, where invalidate()
     * must run; one posted InvalidateEvent redraws every attached instance.
     */
    public void onEventMainThread(InvalidateEvent e) {
        invalidate();
    }

    /**
     * Named onEvent, so EventBus calls it on the posting thread.
     */
    public void onEvent(CancelImageRequestEvent e) {
        clearLight();
    }

    public interface PhotoDisplayedListener {
        public void onPhotoDisplayed(Bitmap bitmap);
        public void onError();
    }
}
