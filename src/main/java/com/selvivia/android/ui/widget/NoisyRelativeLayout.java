/*
 * A RelativeLayout that paints its own background by handing each draw to a
 * NoisyBackgroundImageStrip, fed with four bitmaps decoded from raw resources off the main thread.
 * Every constructor runs init, which turns drawing on, creates the strip and starts the background
 * decode. The decoded bitmaps reach the strip on the main thread through setNoiseBitmaps, and size
 * changes reach it through setSize. While attached, the view listens on the default EventBus for
 * NewAnimatedImageView.InvalidateEvent and redraws on each one, so whoever posts that event sets
 * the repaint rate.
 */
package com.selvivia.android.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.R;

import de.greenrobot.event.EventBus;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

public class NoisyRelativeLayout extends RelativeLayout{

    private NoisyBackgroundImageStrip mImageStrip;

    public NoisyRelativeLayout(Context context) {
        super(context);
        init();
    }

    public NoisyRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NoisyRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // ViewGroups skip onDraw by default, so without this call the strip would never paint.
        setWillNotDraw(false);
        mImageStrip = new NoisyBackgroundImageStrip();

        // Must come after the strip is created, because the success callback calls setNoiseBitmaps
        // on mImageStrip.
        getNoiseBitmaps();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(mImageStrip != null){
            if(getVisibility() == VISIBLE) {
                mImageStrip.onDraw(canvas);
            }
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh){
        super.onSizeChanged(w, h, oldw, oldh);
        if(mImageStrip != null) mImageStrip.setSize(w, h);
    }

    private void getNoiseBitmaps(){
        // defer delays building the Observable until subscription, which happens on the newThread
        // scheduler; Observable.just on its own would evaluate its argument, and so decode the
        // images, on the calling main thread.
        Observable.defer(new Func0<Observable<Bitmap[]>>() {
            @Override
            public Observable<Bitmap[]> call() {
                // Decoding runs synchronously here, on the background thread
                return Observable.just(getNoiseBitmapsSyncronously());
            }
        }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Bitmap[]>() {
            @Override
            public void call(Bitmap[] noiseBitmaps) {
                // called on the main thread
                mImageStrip.setNoiseBitmaps(noiseBitmaps);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // If decoding or resource lookup throws, the error is only logged, and
                // setNoiseBitmaps is not called for this view.
                Crashlytics.logException(throwable);
            }
        });
    }

    private Bitmap[] getNoiseBitmapsSyncronously(){
        Bitmap[] bitmaps = new Bitmap[4];
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // A sample size of 2 decodes each image at half width and half height, about a quarter of
        // the memory: a 512x512 resource becomes 256x256. The same options object is reused for
        // all four decodes.
        opts.inSampleSize = 2;
        // BitmapFactory.decodeStream returns null for data it cannot decode, so an entry of the
        // array can be null.
        bitmaps[0] = BitmapFactory.decodeStream(getResources().openRawResource(R.raw.n1), null, opts);
        bitmaps[1] = BitmapFactory.decodeStream(getResources().openRawResource(R.raw.n2), null, opts);
        bitmaps[2] = BitmapFactory.decodeStream(getResources().openRawResource(R.raw.n3), null, opts);
        bitmaps[3] = BitmapFactory.decodeStream(getResources().openRawResource(R.raw.n4), null, opts);
        return bitmaps;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration here is undone in onDetachedFromWindow, so the view only gets events while
        // it is in a window.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetachedFromWindow() {
        // Any exception from unregister is swallowed, so super.onDetachedFromWindow still runs.
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
        }
        super.onDetachedFromWindow();
    }

    /**
     * EventBus delivers to methods named onEventMainThread on the main thread, so calling
     * invalidate here is allowed.
     */
    public void onEventMainThread(NewAnimatedImageView.InvalidateEvent e){
        invalidate();
    }

}
