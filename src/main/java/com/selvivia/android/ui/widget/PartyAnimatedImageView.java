/*
 * A plain View that shows one bitmap by wrapping it in an ImageStrip and handing each draw to that
 * strip. setImageBitmap builds a fresh strip and makes the view visible, and clear drops the
 * bitmap and strip and hides the view. While attached it listens on the default EventBus for
 * NewAnimatedImageView.InvalidateEvent, and each event forces it visible and redraws it. On detach
 * it runs clear when cancelRequestOnDetatch is set, and that flag starts true.
 */
package com.selvivia.android.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.selvivia.android.App;
import com.selvivia.android.model.ImageStrip;

import de.greenrobot.event.EventBus;

import java.util.UUID;

public class PartyAnimatedImageView  extends View {
    private Bitmap mBitmap;
    private boolean mHidden;
    private ImageStrip mImageStrip;
    /**
     * Set only by setImageBitmap with a non-null bitmap and reset by clear; PartyImage passes
     * false for thumbnails, so this stays false until a preview or full image arrives.
     */
    private boolean mIsLoaded = false;

    private boolean cancelRequestOnDetatch = true;
    private String tag;

    public interface PhotoDisplayedListener {
        public void onPhotoDisplayed(Bitmap bitmap);
        public void onError();
    }

    public PartyAnimatedImageView(Context context) {
        super(context);
        startRunning();
    }

    public PartyAnimatedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        startRunning();
    }

    public PartyAnimatedImageView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        startRunning();
    }

    public void cancelRequestOnDetach() {
        cancelRequestOnDetatch = true;
    }

    /**
     * A null bitmap clears only mBitmap; the old strip, mIsLoaded and the visibility stay, so the
     * previous image keeps drawing.
     */
    public void setImageBitmap(Bitmap bm, boolean isLoaded){
        if(bm != null){
            mIsLoaded = isLoaded;
            mBitmap = bm;
            mImageStrip = new ImageStrip(mBitmap);
            show();
        }else {
            mBitmap = null;
        }
    }

    private void startRunning(){
        // When App.SMALL_GL_BUFFER is set, the view draws through a software layer instead of
        // hardware.
        if(App.SMALL_GL_BUFFER) setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setWillNotDraw(false);
        // A random UUID gives each instance its own tag string.
        tag = UUID.randomUUID().toString();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(mImageStrip != null){
            if(getVisibility() == VISIBLE) mImageStrip.onDraw(canvas);
        }
    }

    public Bitmap getImage() {
        return mBitmap;
    }

    public void clear(){
        mIsLoaded = false;
        if(mBitmap != null) {
            mBitmap = null;
        }
        if(mImageStrip != null) {
            // The strip is cleared before the reference is dropped, so whatever it holds is
            // released even if other code still refers to it.
            mImageStrip.clear();
            mImageStrip = null;
        }
        setBackgroundDrawable(null);
        // INVISIBLE keeps the view's space in layout, unlike GONE.
        setVisibility(INVISIBLE);
    }

    private void show(){
        setVisibility(VISIBLE);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetachedFromWindow() {
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
        }
        if (cancelRequestOnDetatch)
            clear();
        super.onDetachedFromWindow();
    }

    public void onEventMainThread(NewAnimatedImageView.InvalidateEvent e){
        // This makes the view visible again even after clear set it INVISIBLE; with no strip,
        // onDraw still draws nothing.
        setWillNotDraw(false);
        setVisibility(View.VISIBLE);

        invalidate();
    }

    public boolean isLoaded() {
        return mIsLoaded;
    }
}
