/*
 * Turns camera images into OpenCV Mats and hands them one at a time to the videostab pipeline
 * through nextFrame. Either constructor fills mFrames: one splits a vertical strip into five
 * bands, the other takes a list of Bitmaps, and both store a clone of each converted Mat.
 * nextFrame walks frameIndex through a fixed seven-step order and returns null after it; reset
 * rewinds that order. A cancel check against CameraActivity.LAST_CANCELED_STABILIZATION_JOB frees
 * every Mat and ends the sequence early.
 */
package com.selvivia.android.camera.stabilization;

import android.graphics.Bitmap;

import com.selvivia.android.camera.CameraActivity;

import java.util.ArrayList;
import java.util.List;

import org.bytedeco.opencv.opencv_core.Mat;
import org.bytedeco.opencv.opencv_videostab.IFrameSource;
import org.bytedeco.javacv.AndroidFrameConverter;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.OpenCVFrameConverter;

public class ImageFrameSource extends IFrameSource {
    private final List<Mat> mFrames;
    private int frameIndex;
    private final String id;

    /**
     * Cuts the strip into five equal-height bands, top to bottom, and stores each one as its own
     * Mat copy.
     */
    public ImageFrameSource(Bitmap strip, String myID) {
        super();
        this.id = myID;
        this.frameIndex = 0;
        mFrames = new ArrayList<>();

        List<Bitmap> frames = getFramesFromStrip(strip);

        for (Bitmap b : frames) {
            AndroidFrameConverter mAndroidFrameConverter = new AndroidFrameConverter();
            OpenCVFrameConverter.ToMat mMatConverter = new OpenCVFrameConverter.ToMat();
            Frame f = mAndroidFrameConverter.convert(b);
            Mat m = mMatConverter.convert(f);

            // Copied: the converted Mat only borrows the frame's pixels, which are freed with it.
            mFrames.add(m.clone());
        }
    }

    /**
     * Frames are kept in list order, and nextFrame reads indices 0 to 4, so the list needs at
     * least five entries.
     */
    public ImageFrameSource(List<Bitmap> frames, String myID) {
        super();
        this.id = myID;
        this.frameIndex = 0;
        mFrames = new ArrayList<>();

        for (Bitmap b : frames) {
            AndroidFrameConverter mAndroidFrameConverter = new AndroidFrameConverter();
            OpenCVFrameConverter.ToMat mMatConverter = new OpenCVFrameConverter.ToMat();
            Frame f = mAndroidFrameConverter.convert(b);
            Mat m = mMatConverter.convert(f);

            mFrames.add(m.clone());
        }
    }

    /**
     * Yields seven frames: index 4, then 0 through 4, then 0 again, and null once frameIndex
     * passes 6. For example, the third call sees frameIndex 2 and returns mFrames.get(1).
     */
    @Override
    public Mat nextFrame() {
        Mat mat = null;

        // A job whose ID matches the last cancelled one, ignoring case, has its Mats released and
        // gets null, which tells the stabilizer there are no more frames.
        if (CameraActivity.LAST_CANCELED_STABILIZATION_JOB != null &&
                CameraActivity.LAST_CANCELED_STABILIZATION_JOB.equalsIgnoreCase(id)) {
            cleanup();
        } else if (frameIndex <= 6) {
            if (frameIndex == 0) {
                mat = mFrames.get(4);
            } else if (frameIndex == 6) {
                mat = mFrames.get(0);
            } else {
                mat = mFrames.get(frameIndex - 1);
            }
            frameIndex++;
        }

        return mat;
    }

    @Override
    public void reset() {
        frameIndex = 0;
    }

    /**
     * Frees the native memory of every stored Mat; clearing the list afterwards keeps a later call
     * from releasing them twice.
     */
    public void cleanup() {
        for (Mat m : mFrames) {
            m.release();
        }
        mFrames.clear();
    }

    private List<Bitmap> getFramesFromStrip(Bitmap strip) {
        List<Bitmap> bitmaps = new ArrayList<>();

        // Integer division drops leftover rows: a 1003-pixel strip gives 200-pixel bands, and its
        // last 3 rows are never used.
        int frameHeight = strip.getHeight() / 5;

        for (int i = 0; i < 5; i++) {
            bitmaps.add(Bitmap.createBitmap(strip, 0, i*frameHeight, strip.getWidth(), frameHeight));
        }

        return bitmaps;
    }
}
