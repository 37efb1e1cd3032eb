/*
 * A View that performs only the base drawing; drawDot sets a flag and requests a redraw. The paint
 * is created only by the constructor that takes attributes.
 */
package com.selvivia.android.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class GradientView extends View {
    private Bitmap mBitmap;
    private Paint mPaint;
    private boolean mDrawDot;

    public GradientView(Context context) {
        super(context);
    }

    public GradientView(Context context, AttributeSet attr) {
        super(context, attr);
        mPaint = new Paint();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
    }

    public void drawDot() {
        mDrawDot = true;
        invalidate();
    }
}
