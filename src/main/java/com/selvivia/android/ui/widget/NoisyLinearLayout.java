/*
 * Linear layout that paints animated noise behind its children through a
 * NoisyBackgroundImageStrip. The four noise frames are decoded on a new thread at construction and
 * passed to the strip on the main thread; until then the strip paints plain black. The layout's
 * size goes to the strip on every change, and each InvalidateEvent posted to the default EventBus
 * while attached redraws it, advancing the noise one frame.
 */
package com.selvivia.android.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.R;

import de.greenrobot.event.EventBus;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

public class NoisyLinearLayout extends LinearLayout {

    private NoisyBackgroundImageStrip mImageStrip;

    public NoisyLinearLayout(Context context) {
        super(context);
        init();
    }

    public NoisyLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NoisyLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    private void init() {
        // ViewGroups skip onDraw by default when they have no background, so without this the
        // noise would never be drawn.
        setWillNotDraw(false);
        mImageStrip = new NoisyBackgroundImageStrip();
        getNoiseBitmaps();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mImageStrip == null || getVisibility() != VISIBLE) return;
        // Children are drawn after onDraw, so the noise sits beneath them.
        mImageStrip.onDraw(canvas);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w,h,oldw,oldh);
        // Gives the strip its frame rectangle; before the first size change the strip falls back
        // to the canvas bounds.
        if (mImageStrip != null)
            mImageStrip.setSize(w, h);
    }

    private void getNoiseBitmaps() {
        Observable.defer(new Func0<Observable<Bitmap[]>>() {
            @Override
            public Observable<Bitmap[]> call() {
                // Deferred so the decoding runs on the subscribe thread, not the constructing
                // thread.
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
                        Crashlytics.logException(throwable);
                    }
                });
    }

    private Bitmap[] getNoiseBitmapsSyncronously() {
        Bitmap[] nB = new Bitmap[4];
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Quarter width and height, a sixteenth of the pixels, coarser than NoisyImageView's 2: a
        // 1000×1000 image becomes 250×250.
        opts.inSampleSize = 4;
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
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            // ignored
        }
        super.onDetachedFromWindow();
    }

    public void onEventMainThread(NewAnimatedImageView.InvalidateEvent e) {
        // Each redraw also moves the strip to its next noise frame.
        invalidate();
    }
}
