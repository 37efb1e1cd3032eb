/*
 * Draws a horizontal bar in the half_white colour that fills from the left in proportion to a 0 to
 * 100 progress value. setProgress stores the value and invalidates the view. onDraw then fills
 * that share of the canvas width over the full height.
 */
package com.selvivia.android.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.selvivia.android.R;

public class SimpleProgressView extends View {

    private Paint paintProgress;
    private Paint paintVoid;
    private float progress;

    public SimpleProgressView(Context context) {
        super(context);
        setColor();
    }

    public SimpleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setColor();
    }

    public SimpleProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setColor();
    }

    /**
     * Creates both paints and is called from every constructor; onDraw draws nothing while the
     * progress paint is missing.
     */
    public void setColor() {
        paintProgress = new Paint();
        paintVoid = new Paint();
        paintVoid.setAlpha(0);
        paintProgress.setColor(getResources().getColor(R.color.half_white));
    }

    public void setProgress(float progressIn) {
        this.progress = progressIn;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (paintProgress != null) {
            // Converts percent to pixels and truncates, so 40 on a 300 pixel canvas fills 120
            // pixels.
            int spaceToFill = (int) (((float) canvas.getWidth() * progress) / 100f);
            Rect progressRect = new Rect(0, 0, spaceToFill, canvas.getHeight());
            canvas.drawRect(progressRect, paintProgress);
        }
    }
}
