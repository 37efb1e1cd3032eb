package com.selvivia.android.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.selvivia.android.R;

/**
 * Frame layout that can draw a half-size shutter bitmap on top of its children.
 */
public class CustomFrameLayout extends FrameLayout {
    private Bitmap mBitmap;
    private Paint mPaint;
    private boolean mDrawDot;

    public CustomFrameLayout(Context context) {
        super(context);
    }

    /**
     * Only this constructor creates the paint and bitmap; the one-argument constructor leaves them
     * null, and drawDot then fails in onDraw.
     */
    public CustomFrameLayout(Context context, AttributeSet attr) {
        super(context, attr);
        mPaint = new Paint();
        init();
    }

    private void init() {
        // ViewGroups skip onDraw by default; this turns it on.
        setWillNotDraw(false);
        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.shutter_one);
        mBitmap = Bitmap.createScaledBitmap(mBitmap, mBitmap.getWidth() / 2, mBitmap.getHeight() / 2, true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mDrawDot) {
            // The bitmap's top-left corner, not its centre, is placed at the view centre.
            canvas.drawBitmap(mBitmap, canvas.getWidth() / 2, canvas.getHeight() / 2, mPaint);
        }
    }

    public void drawDot() {
        mDrawDot = true;
        invalidate();
    }
}
