/*
 * Draws a horizontal bar split at a point set by a percentage: the part left of the split is
 * filled with one paint and the rest with another. setProgress stores the value and requests a
 * redraw, and onDraw reads it to place the split. Each constructor builds both paints first, so
 * drawing can rely on them.
 */
package com.selvivia.android.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.selvivia.android.R;

public class AudioUploadProgressView extends View {
    private Paint paintProgress;
    private Paint paintVoid;

    private float progress;

    public AudioUploadProgressView(Context context) {
        super(context);
        setColor();

    }

    public AudioUploadProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setColor();

    }

    public AudioUploadProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setColor();
    }

    /**
     * Rebuilds both paints from colour resources: the right-hand remainder uses hyper_green and
     * the filled part uses half_white.
     */
    public void setColor() {
        paintProgress = new Paint();
        paintVoid = new Paint();
        paintVoid.setColor(getResources().getColor(R.color.hyper_green));
        paintProgress.setColor(getResources().getColor(R.color.half_white));
    }

    public void setProgress(float progress){
        this.progress = progress;

        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if(paintProgress != null) {
            // Progress is on a 0–100 scale: with a 300 px wide canvas and progress 40, border is
            // 300 * 40 / 100 = 120, so 0–120 is filled and 120–300 gets the remainder paint.
            int border = (int)(canvas.getWidth() * progress / 100);
            if(paintVoid != null) {
                Rect voidRect = new Rect(border, 0, canvas.getWidth(), canvas.getHeight());
                canvas.drawRect(voidRect, paintVoid);
            }

            Rect progressRect = new Rect(0, 0, border, canvas.getHeight());
            canvas.drawRect(progressRect, paintProgress);
        }
    }
}
