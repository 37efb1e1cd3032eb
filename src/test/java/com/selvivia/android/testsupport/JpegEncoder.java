/*
 * A Robolectric shadow of YuvImage whose compressToJpeg writes the luma inside rect as a greyscale
 * JPEG through ImageIO, ignoring quality and colour.
 */
package com.selvivia.android.testsupport;

import android.graphics.Rect;
import android.graphics.YuvImage;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/** The device's JPEG encoder for camera frames (Robolectric has none): grey levels from NV21's Y plane. */
@Implements(YuvImage.class)
public class JpegEncoder {
    @RealObject
    private YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        BufferedImage image = new BufferedImage(rect.width(), rect.height(), BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < rect.height(); y++) {
            for (int x = 0; x < rect.width(); x++) {
                // Rows of the Y plane are width bytes apart, and & 0xff turns the signed byte into
                // 0 to 255; example: width 640, top 1, left 2 gives index 642 for the rect's first
                // pixel.
                int luma = real.getYuvData()[(rect.top + y) * real.getWidth() + rect.left + x] & 0xff;
                image.getRaster().setSample(x, y, 0, luma);
            }
        }
        try {
            // ImageIO.write returns false when it finds no JPEG writer.
            return ImageIO.write(image, "jpg", stream);
        } catch (IOException e) {
            return false;
        }
    }
}
