/*
 * Runs OpenCV's TwoPassStabilizer over an ImageFrameSource and returns the stabilized frames as
 * Bitmaps. The public overloads only build the source, from a strip or from a list. The private
 * method sets up keypoint motion estimation with GFTT features and RANSAC, smooths the motion with
 * a Gaussian filter, then pulls six frames and drops the first, returning five. Before each frame
 * and again at the end it checks for cancellation; a cancelled job returns null. In both paths the
 * source's Mats are released.
 */
package com.selvivia.android.camera.stabilization;

import android.graphics.Bitmap;

import com.selvivia.android.camera.CameraActivity;

import java.util.ArrayList;
import java.util.List;

import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.opencv.opencv_core.Mat;
import org.bytedeco.opencv.opencv_features2d.GFTTDetector;
import org.bytedeco.opencv.opencv_videostab.GaussianMotionFilter;
import org.bytedeco.opencv.opencv_videostab.IOutlierRejector;
import org.bytedeco.opencv.opencv_videostab.KeypointBasedMotionEstimator;
import org.bytedeco.opencv.opencv_videostab.MotionEstimatorRansacL2;
import org.bytedeco.opencv.opencv_videostab.NullOutlierRejector;
import org.bytedeco.opencv.opencv_videostab.RansacParams;
import org.bytedeco.opencv.opencv_videostab.TwoPassStabilizer;
import org.bytedeco.javacv.AndroidFrameConverter;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.OpenCVFrameConverter;

public class ImageStabilizer {
    public static List<Bitmap> stabilizeFrames(Bitmap strip, String myID) {
        ImageFrameSource source = new ImageFrameSource(strip, myID);
        return stabilizeFrames(source, myID);
    }

    public static List<Bitmap> stabilizeFrames(List<Bitmap> frames, String myID) {
        ImageFrameSource source = new ImageFrameSource(frames, myID);
        return stabilizeFrames(source, myID);
    }

    private static List<Bitmap> stabilizeFrames(ImageFrameSource source, String myID) {
        final float min_inlier_ratio = 0.1f;

        TwoPassStabilizer stabilizer = new TwoPassStabilizer();
        stabilizer.setFrameSource(source);

        // Configure the RANSAC motion estimator
        MotionEstimatorRansacL2 est = new MotionEstimatorRansacL2(5);
        // RANSAC draws samples of 3 points, counts a match as an inlier within a threshold of 3,
        // and assumes half the matches may be outliers, which sets how many iterations run;
        // setMinInlierRatio turns down any estimate with fewer than 10% inliers.
        RansacParams ransac = est.ransacParams();
        ransac = ransac.size(3);
        ransac = ransac.thresh(3f);
        ransac = ransac.eps(0.5f);
        est.setRansacParams(ransac);
        est.setMinInlierRatio(min_inlier_ratio);

        // Both the stabilizer and the Gaussian filter look 15 frames each way, more than the
        // source's seven, so the whole clip is smoothed as one; the filter's standard deviation is
        // 4.
        final int radius_pass = 15;
        final int radius = 15;
        // With inclusion correction off, warped frames can show uncovered edges, and
        // BORDER_REPLICATE fills them by repeating the nearest edge pixels.
        final boolean incl_constr = false;
        stabilizer.setRadius(radius);
        stabilizer.setCorrectionForInclusion(incl_constr);
        stabilizer.setBorderMode(opencv_core.BORDER_REPLICATE);

        // estimate motions
        GFTTDetector feature2D = GFTTDetector.create();
        KeypointBasedMotionEstimator motionEstBuilder = new KeypointBasedMotionEstimator(est);
        motionEstBuilder.setDetector(feature2D);
        // NullOutlierRejector keeps every keypoint match, so outlier removal is left to RANSAC.
        IOutlierRejector outlierRejector = new NullOutlierRejector();
        motionEstBuilder.setOutlierRejector(outlierRejector);
        GaussianMotionFilter motionFilter = new GaussianMotionFilter(radius_pass, 4.f);
        stabilizer.setMotionStabilizer(motionFilter);
        stabilizer.setMotionEstimator(motionEstBuilder);

        List<Bitmap> result = new ArrayList<>();
        Frame frame;
        Bitmap b;
        // The outputs follow the source order 4,0,1,2,3,4,0. Six pulls give 4,0,1,2,3,4, and
        // skipping i == 0 drops the leading copy of frame 4, so result holds frames 0 to 4 in
        // order.
        for (int i = 0; i < 6; ++i) {
            AndroidFrameConverter mAndroidFrameConverter = new AndroidFrameConverter();
            OpenCVFrameConverter.ToMat mMatConverter = new OpenCVFrameConverter.ToMat();
            // Checked before each pull, so a cancelled job stops within one frame; its Mats are
            // freed and no partial list comes back.
            if (CameraActivity.LAST_CANCELED_STABILIZATION_JOB != null &&
                    CameraActivity.LAST_CANCELED_STABILIZATION_JOB.equalsIgnoreCase(myID)) {
                cleanupFrames(source);
                return null;
            }

            Mat m = stabilizer.nextFrame();
            if (i > 0) {
                // Skip the first stabilized frame
                frame = mMatConverter.convert(m);
                b = mAndroidFrameConverter.convert(frame);
                result.add(b);
            }
        }

        cleanupFrames(source);
        // A cancel that arrives during the last pull is caught here, so the caller gets null
        // instead of a finished list.
        if (CameraActivity.LAST_CANCELED_STABILIZATION_JOB != null &&
                CameraActivity.LAST_CANCELED_STABILIZATION_JOB.equalsIgnoreCase(myID)) {
            result = null;
        }

        return result;
    }

    private static void cleanupFrames(ImageFrameSource source) {
        source.cleanup();
    }
}
