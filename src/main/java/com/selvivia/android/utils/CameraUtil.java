/*
 * Drives the legacy android.hardware.Camera for a strip-capture screen. It opens the front or back
 * camera, sets focus, stabilization, a near-3:4 preview size and display rotation, and streams the
 * preview into the SurfaceTexture supplied by CameraUI. Opening runs off the main thread through
 * RxJava in onTextureAvailable and switchCamera, and OnTextureReadyListener is then told on the
 * main thread. Capture takes no still picture: onCaptureClicked arms a flag, and the buffered
 * preview callback keeps raw preview frames at a fixed interval in mShutters until
 * SELVIVIA_STRIP_FRAME_COUNT are held, then calls OnImageReadyListener. A capture requested before
 * the camera is open is deferred until initCamera finishes. Flash, tap-to-focus, exposure and
 * pinch zoom act on the open camera.
 */
package com.selvivia.android.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.Area;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.view.Surface;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.constant.GlobalConstants;
import com.selvivia.android.notifications.GlobalMessageEvent;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

/**
 * A class that abstracts away calls to camera apis
 * It can capture images, grab images at a given interval,
 * toggle the front and back camera, toggle flash, and more.
 */
public class CameraUtil {
    private static final String TAG = CameraUtil.class.toString();

    // Strip frame dimensions (Lo = 640x480, Hi = 1000x750, Up = 1000x750, Small buffer = 408x305)
    public static final int SELVIVIA_STRIP_LORES_FRAME_WIDTH = 480;
    public static final int SELVIVIA_STRIP_LORES_FRAME_HEIGHT = 640;
    public static final int SELVIVIA_STRIP_HIRES_FRAME_WIDTH = 750;
    public static final int SELVIVIA_STRIP_HIRES_FRAME_HEIGHT = 1000;
    public static final int SELVIVIA_STRIP_UP_FRAME_WIDTH = 750;
    public static final int SELVIVIA_STRIP_UP_FRAME_HEIGHT = 1000;
    public static final int SELVIVIA_STRIP_SMALL_BUFF_FRAME_WIDTH = 305;
    public static final int SELVIVIA_STRIP_SMALL_BUFF_FRAME_HEIGHT = 408;
    /**
     * Sentinel id returned by getFrontFacingCamera when no front-facing camera exists;
     * prepareTexture and getCameraInstance map it to BACK_CAMERA before any open.
     */
    private static final int CAMERA_NOT_FOUND = 99;

    /**
     * Null whenever no camera is held; initCamera opens a new camera only while this is null, so a
     * camera switch must release first.
     */
    private Camera mCamera;
    /**
     * Camera id used by the next initCamera; the switch methods and prepareTexture set it before
     * opening.
     */
    private int mCurrentCamId = 0;
    private static final int BACK_CAMERA = 0;
    private Size mCameraPreviewSize; // supported preview size

    /**
     * Built lazily the first time they are requested and never cleared, so they survive camera
     * switches and releases.
     */
    private Size mLowResCameraSize;
    private Size mHiResCameraSize;
    
    /**
     * One slot per strip frame; each slot holds a preview callback buffer itself, not a copy,
     * filled in order by the preview callback.
     */
    private byte[][] mShutters = new byte[GlobalConstants.SELVIVIA_STRIP_FRAME_COUNT][];

    /**
     * onCaptureClicked sets mStartTime and mLastCaptureTime to the same instant, and while they
     * stay equal the next preview frame is kept unconditionally, so the first strip frame needs no
     * wait.
     */
    private long mStartTime;
    private long mLastCaptureTime;
    private int mNumberOfCapturedImages;
    /**
     * True from onCaptureClicked until the strip is full or the camera is released; read inside
     * the preview callback to decide whether frames are kept.
     */
    private boolean mCapturingFrames;
    /**
     * Set when capture is requested with no open camera; initCamera clears it and starts the
     * capture once the preview callback is installed.
     */
    private boolean mCaptureWhenReady;
    private int mPreviewFormat;
    private OnImageReadyListener mOnImageReadyListener;
    
    /**
     * Cumulative pinch scale kept between 1 and 10; reset to 1 whenever a camera is opened.
     */
    private float scaleFactor = 1f;
    private int maxZoom;
    private boolean isZoomSupported;
    
    private final OnTextureReadyListener mOnTextureReadyListener;
    private final Activity mContext;
    private final CameraUI mUIBuilder;

    /**
     * True from construction and after any release, false only once initCamera has opened a
     * camera; exposure and zoom changes are skipped while it is true.
     */
    private boolean isReleased;
    
    /**
     * True selects BACK_CAMERA in prepareTexture; false selects the first front-facing camera,
     * falling back to the back one.
     */
    private boolean useDefaultCamera;

    /**
     * Uses the camera choice stored in the shared preferences
     */
    public CameraUtil(Activity context, CameraUI uiBuilder, OnTextureReadyListener listener) {
        this.mContext = context;
        isReleased = true;
        this.mUIBuilder = uiBuilder;
        this.mOnTextureReadyListener = listener;
        // The stored preference is read once here; later switches update only the field, not the
        // stored value.
        this.useDefaultCamera = SharedPrefsManager.getInstance(mContext).getDefaultCamera();
    }

    /**
     * Uses the given camera choice instead of the stored one
     */
    public CameraUtil(Activity context, CameraUI uiBuilder, OnTextureReadyListener listener, boolean useDefaultCamera) {
        this.mContext = context;
        isReleased = true;
        this.mUIBuilder = uiBuilder;
        this.mOnTextureReadyListener = listener;
        this.useDefaultCamera = useDefaultCamera;
    }

    /**
     * Initializes the camera to stream the camera to the {@link SurfaceTexture} provided
     * by the {@link CameraUI}
     */
    private void initCamera() {
        if (mCamera == null) { // open new only if was released or not created
	        try {
	            // getCameraInstance releases any held instance before opening, so isReleased is
	            // cleared only after the new one is obtained.
	            mCamera = getCameraInstance(mCurrentCamId);
            	isReleased = false;
            	// Zoom starts unzoomed on every newly opened camera, matching the device default
            	// zoom of 0.
            	scaleFactor = 1f;
	
	            Parameters parameters = mCamera.getParameters();
	
	            isZoomSupported = parameters.isZoomSupported();
	            if (isZoomSupported) {
	                // maxZoom is only refreshed when zoom is supported; setZoom checks
	                // isZoomSupported before using it.
	                maxZoom = parameters.getMaxZoom();
	            }
	
	            // setting the camera size for highres and lowres
	            getLowResSize();
	            // Both calls are made only to fill the size caches; Size is an inner class of
	            // Camera, so they need mCamera to be non-null, which holds at this point.
	            getHiResSize();
	
	            // Stored for getPreviewFormat so callers can decode the raw frames left in
	            // mShutters.
	            mPreviewFormat = parameters.getPreviewFormat();
	
	            // set the focus mode
	            List<String> modes = parameters.getSupportedFocusModes();
	            boolean supportsContinuousPictureMode = false;
	            // Continuous-picture focus is chosen only when listed; otherwise the camera keeps
	            // its default focus mode.
	            for ( String mode : modes )
	            	if (mode.equals(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
	            	{
	            		supportsContinuousPictureMode = true;
	            		break;
	            	}
	            
	            if (supportsContinuousPictureMode)
	            	parameters.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
	
	            // Set video stabilization.
	            if (parameters.isVideoStabilizationSupported()) {
	                parameters.setVideoStabilization(true);
	            }
	
	            // Set a preview size that has the right aspect ratio.
	            mCameraPreviewSize = getBestPreviewSize(parameters);
	            parameters.setPreviewSize(mCameraPreviewSize.width, mCameraPreviewSize.height);
	
	            mCamera.setParameters(parameters);
	
	            int format = parameters.getPreviewFormat();
	            int bitsperpixel = ImageFormat.getBitsPerPixel(format);
	            // The byte count is truncated, and each buffer is then doubled to make up for it;
	            // for a 12-bit format such as NV21 at 640x480, 12/8 gives 1, so frame_bytesize is
	            // 307200 and each buffer is 614400 bytes, above the 460800 a frame needs.
	            int byteperpixel = (int)(((float)bitsperpixel)/8.0);
	            Size camerasize = parameters.getPreviewSize();
	            final int frame_bytesize = camerasize.width * camerasize.height * byteperpixel;
	
	            // Rotation is applied before the preview starts so the first frames are already
	            // oriented for the current display.
	            setCameraDisplayOrientation(mContext, mCurrentCamId, mCamera);
	
	            // bind the camera to surfacetexture
	            mCamera.setPreviewTexture(mUIBuilder.getTexture());
	
	            // start the preview
	            mCamera.startPreview();
	
	            // create buffer for the preview callback
	            mCamera.addCallbackBuffer(new byte[frame_bytesize * 2]);
	            // Five buffers circulate; with setPreviewCallbackWithBuffer the camera drops
	            // preview frames whenever none is queued, so every buffer not kept must be handed
	            // back.
	            mCamera.addCallbackBuffer(new byte[frame_bytesize * 2]);
	            mCamera.addCallbackBuffer(new byte[frame_bytesize * 2]);
	            mCamera.addCallbackBuffer(new byte[frame_bytesize * 2]);
	            mCamera.addCallbackBuffer(new byte[frame_bytesize * 2]);
	
	            // set the callbackbuffer
	            mCamera.setPreviewCallbackWithBuffer(new PreviewCallback() {
	                public void onPreviewFrame(byte[] data, Camera camera) {
	                	
	                	// A null frame carries nothing to store or return, so it is ignored.
	                	if (data == null) return;
	
	                	if (mCapturingFrames) {
	                        long time = System.currentTimeMillis();
	                      
	                        // A frame is kept once more than the capture interval minus 15 ms has
	                        // passed since the last kept one; with a 500 ms interval a frame
	                        // arriving 490 ms after the previous capture is kept, one at 480 ms is
	                        // returned to the camera.
	                        if (time - mLastCaptureTime > getCaptureFrequency() - 15 || mLastCaptureTime == mStartTime ) {
	                            // The kept buffer is not returned to the camera, so it stays owned
	                            // by mShutters until the strip is consumed.
	                            mShutters[mNumberOfCapturedImages] = data;
	
	                            // The index passed to the UI is zero-based, as it is read before
	                            // the increment.
	                            mUIBuilder.onFlash(mNumberOfCapturedImages);
	
	                            mNumberOfCapturedImages++;
	                            mLastCaptureTime = time;
	                        }
	                        else {
	                        	// add the buffer back
	                        	camera.addCallbackBuffer(data);	
	                        }
	
	                        // The count check comes after the increment, so capture stops exactly
	                        // when every slot of mShutters is filled and the index never passes
	                        // the array end.
	                        if (mNumberOfCapturedImages >= GlobalConstants.SELVIVIA_STRIP_FRAME_COUNT) {
	                            mCapturingFrames = false;
	
	                            // mOnImageReadyListener was stored by onCaptureClicked before
	                            // capturing began, and is called from inside the preview callback.
	                            mOnImageReadyListener.onImageReady();
	                            // the captured buffers are kept, so hand fresh ones to the camera
	                            mCamera.addCallbackBuffer(new byte[frame_bytesize * 2]);
	                            mCamera.addCallbackBuffer(new byte[frame_bytesize * 2]);
	                            mCamera.addCallbackBuffer(new byte[frame_bytesize * 2]);
	                            mCamera.addCallbackBuffer(new byte[frame_bytesize * 2]);
	                            mCamera.addCallbackBuffer(new byte[frame_bytesize * 2]);
	                        }
	                    }
	                    else {
	                    	// While not capturing, every frame's buffer is returned at once so the
	                    	// preview keeps flowing.
	                    	camera.addCallbackBuffer(data);	
	                    }
	                }
	            });
	
	            // Runs after the callback is installed, so a deferred capture starts with frames
	            // already arriving.
	            if (mCaptureWhenReady) {
	                mCaptureWhenReady = false;
	
	                onCaptureClicked(mOnImageReadyListener);
	            }
	        } catch (IOException ioe) {
	            // Only an out-of-space failure posts a sticky user-facing message on the EventBus;
	            // every IOException is logged below.
	            if (ioe != null && ioe.getMessage() != null && ioe.getMessage().contains("ENOSPC")) {
	                GlobalMessageEvent event = new GlobalMessageEvent(App.getInstance().getString(R.string.no_storage_space_error), false);
	                EventBus.getDefault().postSticky(event);
	            }

	            Crashlytics.getInstance().core.logException(ioe);
	        }
        }
    }

    /**
     * After connecting to the webcam, orient the image correctly
     *
     * @param activity the current activity
     * @param cameraId the id representing the camera
     * @param camera   the {@link Camera} instance created from connecting to the camera
     */
    private void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {
        // The camera's mounting angle combined with the display rotation gives the angle passed to
        // setDisplayOrientation.
        CameraInfo info = new CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;

        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int result;
        // do front camera
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // For a front camera mounted at 270 with the display at 90, (270 + 90) % 360 is 0 and
            // (360 - 0) % 360 stays 0.
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            // For a back camera mounted at 90 with the display at 0, (90 - 0 + 360) % 360 gives
            // 90; adding 360 keeps the result non-negative.
            result = (info.orientation - degrees + 360) % 360;
        }

        camera.setDisplayOrientation(result);
    }

    public void releaseCamera() {
    	// Marked released first so exposure and zoom calls stop even if the teardown below throws.
    	isReleased = true;

        try {
            if (mCamera != null) {
                // Autofocus and the preview callback are stopped before the preview and the device
                // are released; a RuntimeException in this sequence is swallowed.
                mCamera.cancelAutoFocus();
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
            }
        } catch (RuntimeException e) {
        }

        // Capture state is reset whether or not a camera was held, so a capture in progress is
        // abandoned.
        mNumberOfCapturedImages = 0;
        mCapturingFrames = false;
    }

    public Size getLowResSize() {
        if (mLowResCameraSize == null) {
            // Camera.Size takes width then height, so passing the HEIGHT constant first gives a
            // 640-wide, 480-high size.
            mLowResCameraSize = mCamera.new Size(SELVIVIA_STRIP_LORES_FRAME_HEIGHT, SELVIVIA_STRIP_LORES_FRAME_WIDTH);
        }

        return mLowResCameraSize;
    }

    public Size getHiResSize() {
        if (mHiResCameraSize == null) {
            // The same ordering gives a 1000-wide, 750-high size.
            mHiResCameraSize = mCamera.new Size(SELVIVIA_STRIP_HIRES_FRAME_HEIGHT, SELVIVIA_STRIP_HIRES_FRAME_WIDTH);
        }

        return mHiResCameraSize;
    }


    public void onTextureAvailable() {
        // prepareTexture, which opens the camera, runs on the io scheduler, and the listener fires
        // on the main thread after it returns.
        Observable
                .defer(new Func0<Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call() {
                        return Observable.just(prepareTexture());
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {
                        // The Boolean result is ignored; reaching here means prepareTexture
                        // returned, not that a camera opened.
                        mOnTextureReadyListener.onTextureReady();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // On error the failure is only logged and the texture listener is not
                        // called.
                        Crashlytics.logException(throwable);
                    }
                });
    }

    public Boolean prepareTexture() {
        // The stored camera choice is turned into an id here, just before opening.
        if (useDefaultCamera)
            mCurrentCamId = BACK_CAMERA;
        else {
            // With no front camera the back one is opened, and the id must say so.
            int frontCameraId = getFrontFacingCamera(mContext);
            mCurrentCamId = frontCameraId == CAMERA_NOT_FOUND ? BACK_CAMERA : frontCameraId;
        }

        // initCamera swallows IOException, so true is returned even when setup failed partway.
        initCamera();

        return true;
    }

    public void onCaptureClicked(OnImageReadyListener onImageReadyListener) {
        // Stored before any branch so a deferred capture reuses the same listener once the camera
        // opens.
        mOnImageReadyListener = onImageReadyListener;
        if (mCamera == null)
        {
        	isReleased = true;
            // With no camera, capture waits for initCamera to pick up mCaptureWhenReady.
            mCaptureWhenReady = true;
        } else {
        	if (!isReleased())
        	{
        		// Stops any touch-focus cycle in progress before frames start being kept.
        		mCamera.cancelAutoFocus();
        	}
            // Both times are taken together so the first frame check in the preview callback
            // passes.
            mStartTime = System.currentTimeMillis();
            mLastCaptureTime = System.currentTimeMillis();
            mNumberOfCapturedImages = 0;
            mCapturingFrames = true;
        }
    }

    /**
     * @return the preview size chosen when the camera was initialized
     */
    public Size getCameraPreviewSize() {
        return mCameraPreviewSize;
    }

    /**
     * Picks the largest supported preview size whose aspect ratio is close to 3:4
     */
    private Size getBestPreviewSize(Parameters parameters) {
        // The target ratio is 480 / 640 = 0.75, compared against height / width of landscape
        // preview sizes.
        double desired_ratio = (double)SELVIVIA_STRIP_LORES_FRAME_WIDTH/(double)SELVIVIA_STRIP_LORES_FRAME_HEIGHT;
        Size bestsize = null;
        double bestaspectratio_diff = Double.MAX_VALUE;

        List<Size> sizes = parameters.getSupportedPreviewSizes();
        // largest sizes first
        Collections.sort(sizes, Collections.reverseOrder(new SizeComparator()));

        for (Size s: sizes) {
            Crashlytics.log("supported size: w=" + s.width + " h=" + s.height);
        }

        // find the size closest to the desired aspect ratio
        for (Size s: sizes) {
            // For 1280x960 the ratio is 960 / 1280 = 0.75, a difference of 0; 1920x1080 gives
            // 0.5625, a difference of 0.1875.
            float aspectratio = (float)s.height/(float)s.width;
            if (Math.abs(aspectratio - desired_ratio) < bestaspectratio_diff) {
                bestsize = s;
                bestaspectratio_diff = Math.abs(aspectratio - desired_ratio);
            }

            // A difference under 0.03 is accepted at once; otherwise the closest ratio over all
            // sizes wins.
            if (bestaspectratio_diff < 0.03)
                break;
        }

        if (bestsize == null) {
            bestsize = sizes.get(0);
            Crashlytics.log("optimalsize ======= null!");
        }

        Crashlytics.log("chosen size: w=" + bestsize.width + " h=" + bestsize.height);

        return bestsize;
    }

    private Camera getCameraInstance(int id) {
        Camera c = null;

        // The sentinel becomes the back camera before opening.
        if (id == CAMERA_NOT_FOUND)
            id = BACK_CAMERA;

        try {
            // Any held instance is released first, because the device can only be opened once.
            releaseCameraInstance();
            c = Camera.open(id); // attempt to get a Camera instance
        } catch (Exception e) {
            Crashlytics.getInstance().core.logException(e);
            // Camera is not available (in use or does not exist)
        }

        // When opening by id fails, Camera.open() with no id opens the first back-facing camera.
        if (c == null)
            c = Camera.open();

        return c; // returns null if camera is unavailable
    }

    private void releaseCameraInstance() {
    	// Marks the state released even when no camera is held.
    	isReleased = true;
        if (mCamera != null) {
            mCamera.release(); // release the camera for other applications
            mCamera = null;
        }
    }

    private int getFrontFacingCamera(Context c) {
        int cameraId = CAMERA_NOT_FOUND;

        try {
            // Search for the front facing camera
            CameraInfo cameraInfo = new CameraInfo();
            int numberOfCameras = Camera.getNumberOfCameras();
            for (int i = 0; i < numberOfCameras; i++) {
                Camera.getCameraInfo(i, cameraInfo);
                // The first front-facing camera wins when several exist.
                if (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
                    cameraId = i;
                    break;
                }
            }
        } catch (RuntimeException e) {
            Crashlytics.logException(e);
            
            if( c != null )
                Toast.makeText(c, R.string.general_contact_error_message, Toast.LENGTH_LONG);
        }

        return cameraId;
    }

    private Boolean switchCameraSynchronous() {
        // mCurrentCamId has already been updated by the caller, so initCamera opens the newly
        // chosen camera.
        releaseCamera();
        Crashlytics.log("RELEASE CAMERA 6");
        initCamera();
        return true;
    }

    private void switchCamera() {
        Observable
                .defer(new Func0<Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call() {
                        return Observable.just(switchCameraSynchronous());
                    }
                })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {
                        mOnTextureReadyListener.onTextureReady();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Crashlytics.logException(throwable);
                    }
                });
    }

    public void turnFlashOff() {
        try {
            // Does nothing without an open camera, since cameraSupportsFlash then returns false.
            if (cameraSupportsFlash()) {
                Camera.Parameters p = mCamera.getParameters();
                p.setFlashMode(Parameters.FLASH_MODE_OFF);
                mCamera.setParameters(p);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);

            if( mContext != null )
                Toast.makeText(mContext, R.string.general_contact_error_message, Toast.LENGTH_LONG);
        }
    }

    public void turnFlashOn() {
        try {
            if (cameraSupportsFlash()) {
                Camera.Parameters p = mCamera.getParameters();
                // Torch mode keeps the light on continuously while preview frames are being
                // captured.
                p.setFlashMode(Parameters.FLASH_MODE_TORCH);
                mCamera.setParameters(p);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);

            if( mContext != null )
                Toast.makeText(mContext, R.string.general_contact_error_message, Toast.LENGTH_LONG);
        }
    }

    public boolean cameraSupportsFlash() {
        boolean cameraSupportsFlash = false;

        if (mCamera != null) {
            Camera.Parameters params = mCamera.getParameters();
            List<String> flashModes = params.getSupportedFlashModes();

            if (flashModes != null) {
                for (String flashMode : flashModes) {
                    // Support is judged only by FLASH_MODE_ON being listed; a null list, as for a
                    // camera without flash, gives false.
                    if (Camera.Parameters.FLASH_MODE_ON.equals(flashMode)) {
                        cameraSupportsFlash = true;
                        break;
                    }
                }
            }
        }

        return cameraSupportsFlash;
    }

    public int getPreviewFormat() {
        return mPreviewFormat;
    }

    /**
     * The array itself is returned, and its slots are overwritten by the next capture.
     */
    public byte[][] getShutterData() {
        return mShutters;
    }

    public boolean isUsingBackCamera() {
        // True whenever the current id is 0, whichever way that camera faces.
        return mCurrentCamId == BACK_CAMERA;
    }

    public void useFrontFacingCamera() {
        // The preference flag changes even when no front camera exists, but the id and the open
        // camera then stay as they were.
        useDefaultCamera = false;
        int frontCameraId = getFrontFacingCamera(mContext);

        if (frontCameraId != CAMERA_NOT_FOUND) {
            mCurrentCamId = frontCameraId;
            switchCamera();
        }
        else
            Crashlytics.logException(new RuntimeException("id = camera not found"));
    }

    public void useBackFacingCamera() {
        // Selects id 0 and reopens the camera asynchronously.
        useDefaultCamera = true;
        mCurrentCamId = BACK_CAMERA;
        switchCamera();
    }

    public void doTouchFocus(final Rect tfocusRect) {
        if (mCamera != null) {
            try {
                final List<Area> focusList = new ArrayList<Camera.Area>();
                // One area with weight 1000, the highest weight Camera.Area accepts, is shared by
                // the focus and metering settings; the Rect is expected in Camera.Area's -1000 to
                // 1000 coordinate space.
                Area focusArea = new Area(tfocusRect, 1000);
                focusList.add(focusArea);

                // Any running focus cycle is cancelled before the focus mode and areas change.
                mCamera.cancelAutoFocus();

                Parameters param = mCamera.getParameters();
                boolean focusAreaSupported = (param.getMaxNumFocusAreas() > 0);
                boolean meteringSupported = (param.getMaxNumMeteringAreas() > 0);
                // Auto focus mode is set only when the camera accepts focus or metering areas;
                // otherwise autofocus runs with the current settings.
                if(focusAreaSupported || meteringSupported){
                	param.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                	if(focusAreaSupported)
	                    param.setFocusAreas(focusList);
                	
                	if(meteringSupported)
	                	param.setMeteringAreas(focusList);
                	
                    mCamera.setParameters(param);
                }

                mCamera.autoFocus(new AutoFocusCallback() {
                    public void onAutoFocus(boolean success, Camera camera) {
                        try {
                            mCamera.cancelAutoFocus();

                            mCamera.setParameters(camera.getParameters());

                            Camera.Parameters params = mCamera.getParameters();
	                        List<String> modes = params.getSupportedFocusModes();
	        	            boolean supportsContinuousPictureMode = false;
	        	            for ( String mode : modes )
	        	            	if (mode.equals(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
	        	            	{
	        	            		supportsContinuousPictureMode = true;
	        	            		break;
	        	            	}
	        	            
	        	            // After the tap focus completes, continuous-picture focus is restored
	        	            // when supported so the preview keeps refocusing.
	        	            if (supportsContinuousPictureMode)
	        	            	params.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);

                            mCamera.setParameters(params);
                            // Exposure may have shifted with the new metering area, so the UI
                            // re-reads it.
                            mUIBuilder.updateExposureBar();
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                    }
                });
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }

    private long getCaptureFrequency() {
        // The constant is scaled by 1000 and truncated to whole milliseconds, the unit the preview
        // callback compares against.
        return (long) (GlobalConstants.SELVIVIA_CAPTURE_FRAME_RATE * 1000);
    }

    public int getMinExposureCompensation() {
        int exposure = 0;

        // Returns 0 when no camera is open.
        if (mCamera != null && mCamera.getParameters() != null)
            exposure = mCamera.getParameters().getMinExposureCompensation();

        return exposure;
    }

    public int getMaxExposureCompensation() {
        int exposure = 0;

        try {
            if (mCamera != null && mCamera.getParameters() != null)
                exposure = mCamera.getParameters().getMaxExposureCompensation();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        return exposure;
    }

    public void setExposureCompensation(int exposureCompensation) {
        try {
            // Skipped after release so a late seek-bar event cannot touch a freed camera.
            if (mCamera != null && mCamera.getParameters() != null && !isReleased) {
                Camera.Parameters params = mCamera.getParameters();
                params.setExposureCompensation(exposureCompensation);
                mCamera.setParameters(params);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    public int getCurrentExposureCompensation() {
        // Reads mCamera with no null check, so it requires an open camera.
        Camera.Parameters params = mCamera.getParameters();
        return params.getExposureCompensation();
    }

    public void setZoom(float scale) {
    	try
    	{
    		if (mCamera != null && mCamera.getParameters() != null && isZoomSupported && !isReleased) {
    			// Each pinch scale multiplies the running factor, which is then clamped to the
    			// range 1 to 10.
    			scaleFactor *= scale;
    			scaleFactor = Math.min(10f, scaleFactor);
    			scaleFactor = Math.max(1f, scaleFactor);
    			
    			Camera.Parameters params = mCamera.getParameters();
    			
    			// The factor is mapped linearly onto 0 to maxZoom; with maxZoom 60 and a factor of
    			// 2.5, (1.5 / 9) * 60 gives zoom 10, and a factor of 10 gives 60.
    			int zoom = (int)(((scaleFactor - 1.0) / 9.0) * (double)maxZoom);
    			zoom = Math.min(maxZoom, zoom);
    			params.setZoom(zoom);
    	        mCamera.setParameters(params);
    		}
    	}
    	catch (Exception e)
    	{
            // Any failure is logged together with the release flag and maxZoom, and the zoom is
            // left unchanged.
            Crashlytics.logException(new RuntimeException("Failed to set zoom level. Was camera released? = " + isReleased + ";" + maxZoom));
    	}
    }
    
    public boolean isReleased() {
        return this.isReleased;
    }

    /**
     * Orders sizes by pixel count, smallest first; getBestPreviewSize reverses it to try the
     * largest first.
     */
    private static class SizeComparator implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            int lhsPixelNumber = lhs.width * lhs.height;
            int rhsPixelNumber = rhs.width * rhs.height;

            if (lhsPixelNumber < rhsPixelNumber)
                return -1;
            else if (lhsPixelNumber > rhsPixelNumber)
                return 1;
            else
                return 0;
        }
    }

    /**
     * Told on the main thread after a camera open or switch has run.
     */
    public interface OnTextureReadyListener {
        void onTextureReady();
    }

    /**
     * Implemented by the screen that owns the preview texture; getTexture must be ready before
     * initCamera binds it.
     */
    public interface CameraUI {
        /**
         * Updates the ui of the progress bar
         *
         * @param index of shutter
         */
        public void onFlash(int index);

        /**
         * @return an instance of the {@link SurfaceTexture} that is being used for mCamera streaming
         */
        public SurfaceTexture getTexture();

        /**
         * Updates ui for exposure seek bar
         */
        public void updateExposureBar();
    }

    /**
     * Called once per strip, when mShutters has been filled.
     */
    public interface OnImageReadyListener {
        public void onImageReady();
    }
}
