/*
 * Turns a burst of raw camera preview frames into two vertical five-frame strips in the
 * background. Each frame is JPEG-encoded, decoded, rotated and optionally mirrored. Scaled copies
 * are stacked into a preview strip with noise drawn over it, which is posted on EventBus before
 * the heavier work. The full frames are then stabilized, stacked into a 750x5000 strip and passed
 * to getUploadUrl. copy() builds a new task from the same captured camera state and frame arrays.
 */
package com.selvivia.android.parties;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;

import com.selvivia.android.App;
import com.selvivia.android.camera.PartyPreviewUploadReadyEvent;
import com.selvivia.android.camera.PartyUploadReadyEvent;
import com.selvivia.android.camera.filter.BaseFilter;
import com.selvivia.android.camera.filter.FilterBlendManager;
import com.selvivia.android.camera.stabilization.ImageStabilizer;
import com.selvivia.android.utils.CameraUtil;
import com.selvivia.android.utils.CompatUtil;
import com.selvivia.android.utils.ViewUtil;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PartyImageUploadTask extends PartyUploadTask {

    private final boolean mIsUsingBackCamera;
    private final int mPreviewFormat;
    private final Camera.Size mCameraPreviewSize;
    /**
     * One row per captured frame, in mPreviewFormat at the camera preview size. Both stacking
     * loops read exactly five frames, so fewer than five fail and any extra frames are decoded but
     * never drawn.
     */
    private final byte[][] mShutterData;
    private List<Bitmap> mPreviewFrames;
    private List<Bitmap> mFullFrames;

    public PartyImageUploadTask(Context context, CameraUtil cameraUtil, String uploadID, long partyID) {
        super(uploadID, partyID, context);
        mIsUsingBackCamera = cameraUtil.isUsingBackCamera();
        mPreviewFormat = cameraUtil.getPreviewFormat();
        mCameraPreviewSize = cameraUtil.getCameraPreviewSize();
        mShutterData = cameraUtil.getShutterData();
    }

    public PartyImageUploadTask(WeakReference<Context> context, boolean usingBackCam, int format,
                                Camera.Size size, byte[][] shutterData,
                                String uploadID, long partyID) {
        super(uploadID, partyID, context);
        mIsUsingBackCamera = usingBackCam;
        mPreviewFormat = format;
        mCameraPreviewSize = size;
        mShutterData = shutterData;
    }

    @Override
    public PartyUploadTask copy() {
        return new PartyImageUploadTask(mAppContext, mIsUsingBackCamera, mPreviewFormat,
                mCameraPreviewSize, mShutterData, mUploadID, mPartyID);
    }

    @Override
    protected PartyUploadReadyEvent doInBackground(Integer... params) {

        // flip on y axis and rotate 270 degrees for raw front cam frames
        int rotation;
        boolean flipImageOnYAxis = false;
        // Back-camera frames, or front frames on devices flagged as reversed, turn 90 degrees, or
        // 270 when rear frames are flagged reversed. Any other front frame is mirrored and turned
        // 270.
        if (mIsUsingBackCamera || CompatUtil.reverseRawFrontCameraFrames()) {
            rotation = CompatUtil.reverseRawRearCameraFrames() ? 270 : 90;
        } else {
            flipImageOnYAxis = true;
            rotation = 270;
        }

        mPreviewFrames = new ArrayList<>();
        mFullFrames = new ArrayList<>();
        Paint paint = new Paint();

        // Populate LIST of PREVIEW FRAMES
        for (byte[] data : mShutterData) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The raw preview bytes become a Bitmap by encoding a JPEG at quality 90 and decoding
            // it again.
            YuvImage yuv = new YuvImage(data, mPreviewFormat, mCameraPreviewSize.width, mCameraPreviewSize.height, null);
            yuv.compressToJpeg(new Rect(0, 0, mCameraPreviewSize.width, mCameraPreviewSize.height), 90, out);
            byte[] imageBytes = out.toByteArray();
            BitmapFactory.Options options = new BitmapFactory.Options();
            Bitmap image = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
            Bitmap rotatedImage = ViewUtil.rotateBitmap(image, rotation, flipImageOnYAxis);
            mFullFrames.add(rotatedImage);

            // Add a scaled-down copy for the preview strip
            if (App.SMALL_GL_BUFFER) {
                // Each preview frame is forced to a fixed size whatever its aspect ratio: 305x408
                // with the small buffer, otherwise 480x640.
                mPreviewFrames.add(Bitmap.createScaledBitmap(rotatedImage, 100 * 3 + 5, 136 * 3, true));
            } else {
                mPreviewFrames.add(Bitmap.createScaledBitmap(rotatedImage, 480, 640, true));
            }
            image.recycle();
        }

        // Mash List<Bitmap> into one PREVIEW bitmap
        Bitmap src;
        if (App.SMALL_GL_BUFFER) {
            // The strip is one frame wide and five frames tall, and RGB_565 keeps it at two bytes
            // per pixel. Frame i is drawn at y equal to frame height times i, so the third 480x640
            // frame starts at 1280.
            src = Bitmap.createBitmap(100 * 3 + 5, 136 * 3 * 5, Bitmap.Config.RGB_565);
        } else {
            src = Bitmap.createBitmap(480, 640 * 5, Bitmap.Config.RGB_565);
        }
        Canvas stackedPreviewFrames = new Canvas(src);

        for (int i = 0; i < 5; i++) {
            stackedPreviewFrames.drawBitmap(mPreviewFrames.get(i), 0, mPreviewFrames.get(i).getHeight() * i, paint);
            mPreviewFrames.get(i).recycle();
        }

        // Draw noise over the preview image strip
        Bitmap noise = BaseFilter.getNoise(src.getConfig(), src.getWidth(), src.getHeight());
        stackedPreviewFrames.drawBitmap(noise, 0, 0, FilterBlendManager.getNoisePaint());
        noise.recycle();

        // Post the live preview strip
        PartyPreviewUploadReadyEvent partyPreviewUploadReadyEvent = new PartyPreviewUploadReadyEvent();
        partyPreviewUploadReadyEvent.previewBitmap = src;
        partyPreviewUploadReadyEvent.uploadID = mUploadID;
        partyPreviewUploadReadyEvent.uploadTask = this;
        // The preview strip is posted before stabilization so subscribers can show it early; this
        // task leaves that bitmap unrecycled.
        EventBus.getDefault().post(partyPreviewUploadReadyEvent);

        mFullFrames = ImageStabilizer.stabilizeFrames(mFullFrames, UUID.randomUUID().toString());

        // Mash full-sized List<Bitmap> into one Bitmap
        src = Bitmap.createBitmap(750, 1000 * 5, Bitmap.Config.ARGB_8888);

        // Each stabilized frame is scaled to 750x1000 and drawn at y = i*1000. The scaled copy and
        // the source are recycled right after drawing, so the frames cannot be reused.
        Canvas stackedFrames = new Canvas(src);

        for (int i = 0; i < 5; i++) {
            Bitmap full = Bitmap.createScaledBitmap(mFullFrames.get(i), 750, 1000, true);
            stackedFrames.drawBitmap(full, 0, i * 1000, paint);
            full.recycle();
            mFullFrames.get(i).recycle();
        }

        getUploadUrl(src, "");
        return null;
    }

    @Override
    protected void onPostExecute(PartyUploadReadyEvent photoReadyEvent) {
    }
}
