/*
 * Image view whose drawing is handed entirely to a NoisyImageStrip. At construction it decodes
 * four raw noise images on a new thread and passes them to the strip on the main thread; size
 * changes and set bitmaps go to the strip too. While attached it is registered on the default
 * EventBus, so posting NewAnimatedImageView.InvalidateEvent redraws it.
 */
package com.selvivia.android.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.R;
import com.selvivia.android.ui.NoisyImageStrip;

import de.greenrobot.event.EventBus;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

public class NoisyImageView extends ImageView {

    private NoisyImageStrip mImageStrip;

    public NoisyImageView(Context context) {
        super(context);
        init();
    }

    public NoisyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NoisyImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    private void init() {
        mImageStrip = new NoisyImageStrip();
        getNoiseBitmaps();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super.onDraw is not called, so ImageView's own drawable is never painted here.
        if (mImageStrip == null || getVisibility() != VISIBLE) return;
        mImageStrip.onDraw(canvas);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // Null bitmaps are ignored, leaving the strip's previous image; super is not called, so
        // ImageView itself holds no drawable.
        if (bm != null) {
            mImageStrip.setImage(bm);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w,h,oldw,oldh);
        if (mImageStrip != null)
            mImageStrip.setSize(w, h);
    }

    private void getNoiseBitmaps() {
        // defer() postpones decoding until subscription, so it runs on the new thread; calling
        // Observable.just directly would decode on the constructing thread.
        Observable.defer(new Func0<Observable<Bitmap[]>>() {
            @Override
            public Observable<Bitmap[]> call() {
                return Observable.just(getNoiseBitmapsSyncronously());
            }
        })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Bitmap[]>() {
                    @Override
                    public void call(Bitmap[] bitmaps) {
                        mImageStrip.setNoiseBitmaps(bitmaps);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // A decoding failure is only logged; the strip then never receives noise
                        // bitmaps.
                        Crashlytics.logException(throwable);
                    }
                });
    }

    private Bitmap[] getNoiseBitmapsSyncronously() {
        Bitmap[] nB = new Bitmap[4];
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Decodes at half width and height, a quarter of the pixels: a 1000×1000 image becomes
        // 500×500.
        opts.inSampleSize = 2;
        nB[0] = BitmapFactory.decodeStream(getResources().openRawResource(R.raw.n1), null, opts);
        nB[1] = BitmapFactory.decodeStream(getResources().openRawResource(R.raw.n2), null, opts);
        nB[2] = BitmapFactory.decodeStream(getResources().openRawResource(R.raw.n3), null, opts);
        nB[3] = BitmapFactory.decodeStream(getResources().openRawResource(R.raw.n4), null, opts);
        return nB;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetachedFromWindow() {
        try {
            // Any exception from unregister is swallowed so detaching always completes.
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            // ignored
        }
        super.onDetachedFromWindow();
    }

    public void onEventMainThread(NewAnimatedImageView.InvalidateEvent e) {
        invalidate();
    }
}
