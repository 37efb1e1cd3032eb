/*
 * Draws a bitmap stretched into a frame rectangle and, if noise bitmaps are set, one noise frame
 * over it using a blend paint, moving to the next frame after each draw. Callers set the image,
 * noise frames and size before onDraw.
 */
package com.selvivia.android.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.selvivia.android.camera.filter.FilterBlendManager;

public class NoisyImageStrip {

    private Bitmap bmp;
    private Bitmap[] noiseB;
    private int width;
    private int height;
    private int currentFrame = 0;

    private Rect mFrameRect;

    public void setImage(Bitmap i) {
        bmp = i;
    }
    
    public void setNoiseBitmaps(Bitmap[] b) {
        noiseB = b;
    }

    public void clear() {
        bmp = null;
    }

    private void update() {

        // cycle through the four noise frames
        currentFrame = ++currentFrame % 4;

    }

    public void onDraw(Canvas c) {

        if (bmp != null && c != null) {

            // Without setSize, the whole canvas is the target area.
            Rect dst = mFrameRect != null ? mFrameRect : new Rect(0, 0, c.getWidth(), c.getHeight());

            c.drawBitmap(bmp, null, dst, null);

            if(noiseB != null)
                c.drawBitmap(noiseB[currentFrame], null, dst, FilterBlendManager.getAdNoisePaint());

            update();
        }

    }

    public void setSize(int _w, int _h) {
        mFrameRect = new Rect(0, 0, _w, _h);
    }


}
