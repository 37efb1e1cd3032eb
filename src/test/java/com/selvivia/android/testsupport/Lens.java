/*
 * A Robolectric camera shadow that remembers the last camera whose preview started, and builds
 * synthetic NV21 preview frames for tests to deliver to it.
 */
package com.selvivia.android.testsupport;

import android.hardware.Camera;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/** The device's camera: keeps the one whose preview runs, so frames can be delivered to it. */
@Implements(Camera.class)
public class Lens extends ShadowCamera {
    public static Camera current;
    @RealObject
    private Camera real;

    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        // Static and set on every start, so with several cameras it holds the latest; nothing here
        // clears it.
        current = real;
    }

    /** An NV21 preview frame of a checkerboard, moved right by shift pixels. */
    public static byte[] frame(int width, int height, int shift) {
        byte[] data = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Luma alternates every 24 pixels between 20 and 220; example: shift 24 moves x=0
                // into the next column of squares, so pixel (0,0) becomes 220.
                data[y * width + x] = (byte) ((((x + shift) / 24 + y / 24) % 2) * 200 + 20);
            }
        }
        // The chroma half after the Y plane is filled with 128, the neutral value, so the frame is
        // grey.
        Arrays.fill(data, width * height, data.length, (byte) 128);
        return data;
    }
}
