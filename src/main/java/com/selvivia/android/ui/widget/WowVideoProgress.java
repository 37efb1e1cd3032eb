/*
 * Two-pixel-high bar that fills a share of its width set by progress and draws the rest in a
 * darkened paint. Nothing is drawn until setColor has created the paints; setProgress stores the
 * fraction and requests a redraw.
 */
package com.selvivia.android.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.selvivia.android.R;

public class WowVideoProgress extends View {

    private float progress;
    private Paint paintProgress;
    private Paint paintVoid;

    public WowVideoProgress(Context context) {
        super(context);
    }

    public WowVideoProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WowVideoProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setColor(String color) {
        if(paintProgress == null) {
            paintProgress = new Paint();
        }

        if(paintVoid == null) {
            paintVoid = new Paint();
        }

        // Null or empty falls back to the hyper_green resource; otherwise Color.parseColor reads
        // the string and throws IllegalArgumentException for an unknown colour.
        if(color == null || color.isEmpty()) {
            paintProgress.setColor(getResources().getColor(R.color.hyper_green));
            paintVoid.setColor(getResources().getColor(R.color.hyper_green));
        } else {
            paintProgress.setColor(Color.parseColor(color));
            paintVoid.setColor(Color.parseColor(color));
        }

        // Lays the half_black colour over the void paint only, so the unfilled part is tinted
        // while the filled part keeps the plain colour.
        paintVoid.setColorFilter(new PorterDuffColorFilter(
                getContext().getResources().getColor(R.color.half_black),
                PorterDuff.Mode.SRC_ATOP));
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if(paintProgress != null) {
            // Progress is a fraction of the width: 0.25 on a 400px canvas gives border 100, so the
            // bar fills 0 to 100 and the void fills 100 to 400.
            int border = (int) (canvas.getWidth() * progress);
            Rect progressRect = new Rect(0, 0, border, 2);
            canvas.drawRect(progressRect, paintProgress);
            if(paintVoid != null) {
                Rect voidRect = new Rect(border, 0, canvas.getWidth(), 2);
                canvas.drawRect(voidRect, paintVoid);
            }
        }
    }
}
