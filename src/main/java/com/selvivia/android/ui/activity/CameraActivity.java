/*
 * Runs a photo flow inside one activity: a capture screen, a filter screen and a share screen are
 * swapped in one container, and mCurrentFrag records which one is showing. A capture fires
 * mOnImageReadyListener, which moves the UI to the filter step and starts
 * CreateImagesForPreviewAndUpload on the thread pool. That task turns the raw preview buffers into
 * rotated frames, a vertical strip and a filtered preview, then posts a sticky event back to
 * onEvent. When the user moves on, generateJpeg hands the kept frames to GenerateJpegFileTask,
 * which renders and saves a JPEG and then either starts the profile upload service or posts a
 * completion event. onPost posts a sticky upload request and returns to MainActivity, and EventBus
 * registration follows onResume and onPause, so results that arrive while paused wait as sticky
 * events.
 */
package com.selvivia.android.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.analytics.HHAnalytics;
import com.selvivia.android.constant.FragmentTag;
import com.selvivia.android.model.FetchRemoteFiltersResponse;
import com.selvivia.android.service.FetchRemoteFiltersService;
import com.selvivia.android.service.ProfilePhotoUploadSvc;
import com.selvivia.android.ui.CameraUIBuilder;
import com.selvivia.android.ui.activity.base.BaseActivity;
import com.selvivia.android.ui.filter.BaseFilter;
import com.selvivia.android.ui.fragment.AuthFragment;
import com.selvivia.android.ui.fragment.FilterFragment;
import com.selvivia.android.ui.fragment.ImageStripRenderView;
import com.selvivia.android.ui.fragment.PhotoFragment;
import com.selvivia.android.ui.fragment.ShareFragment;
import com.selvivia.android.utils.BackgroundProgressListener;
import com.selvivia.android.utils.CameraUtil;
import com.selvivia.android.utils.CompatUtil;
import com.selvivia.android.utils.FileUploadManager;
import com.selvivia.android.utils.SharedPrefsManager;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * Serves as the listener for the texture view and for the capture, filter and share fragments, so
 * each of their callbacks lands here and is routed according to mCurrentFrag.
 */
public class CameraActivity extends BaseActivity implements TextureView.SurfaceTextureListener, PhotoFragment.CaptureEvent, FilterFragment.FilterFragmentEventListener, ShareFragment.ShareFragmentEventListener {
    /**
     * Number of frames stacked in the preview strip; the strip height is this many low-res widths,
     * so 5 frames of width 640 give a height of 3200.
     */
    public static final int SELVIVIA_STRIP_FRAME_COUNT = 5;
    private static final String TAG = CameraActivity.class.toString();

    /**
     * Static and re-read from CompatUtil in every onCreate; while it is true, doTouchFocus does
     * nothing.
     */
    public static boolean LOG_ISSUE = false;

    /**
     * Intent extra key; when the extra is true, onFilterNext saves the photo for the profile
     * upload service instead of opening the share screen.
     */
    public static String TAKING_PROFILE_PICTURE_KEY = "taking_profile_picture_key";

    /**
     * Height returned by the UI builder once the texture exists; it is handed to the filter and
     * share fragments when they are created.
     */
    private int mCaptionAreaHeight;
    /**
     * Decides whether the capture-screen buttons act, how onBackPressed steps back, and whether
     * onEvent applies a finished preview.
     */
    private FragmentTag mCurrentFrag;
    /**
     * Fragments are held weakly; each read checks get() for null, and goToShare and
     * transitionToFilter create a new fragment when the old one is gone.
     */
    private WeakReference<PhotoFragment> mPhotoFragmentRef;
    private WeakReference<FilterFragment> mFilterFragmentRef;
    private WeakReference<ShareFragment> mShareFragmentRef;
    private CameraUIBuilder mUIBuilder;


    /**
     * Copy of the intent extra, set once in onCreate and passed on to GenerateJpegFileTask.
     */
    private boolean TAKING_PROFILE_PICTURE = false;
    /**
     * Holds "filter_daze", "filter_solo" or a remote filter id; goToFilter resets it to
     * "filter_daze" and onPost falls back to that value when it is null.
     */
    private String mFilterSelection;
    /**
     * Set only by remote filters and passed to GenerateJpegFileTask together with the selection.
     */
    private String mFilterAssetName;
    private String mFilterName;
    /**
     * This key and mSoloCacheKey are redrawn on every capture; onPost copies one of them into
     * selviviaCacheKey depending on the chosen filter.
     */
    private String mDazeCacheKey;
    private String mSoloCacheKey;

    /**
     * Also redrawn on every capture; it is given to a newly created FilterFragment and to
     * GenerateJpegFileTask, and onPost overwrites it.
     */
    private String selviviaCacheKey;
    /**
     * Full strip delivered by onEvent; onDestroy recycles it only after the user backed out of the
     * capture screen.
     */
    private Bitmap mPreviewImageStrip;
    private Bitmap mImageStripFirstFrame;
    /**
     * Rotated full-size frames delivered by onEvent; while this is null, generateJpeg logs an
     * error and saves nothing.
     */
    private List<Bitmap> mFrames;

    /**
     * Set only when back is pressed on the capture screen, and read in onDestroy.
     */
    boolean mDidExitWithoutPosting;

    private CameraUtil mCameraUtil;
    /**
     * Kept so that onDestroy can cancel a preview task that is still running.
     */
    private CreateImagesForPreviewAndUpload previewCreationTask;
    private SensorManager mSensorManager;
    /**
     * Last remote-filter event received; it is replayed into any FilterFragment created later.
     */
    private FetchRemoteFiltersService.RemoteFilterEvent mFetchRemoteFiltersEvent;
    /**
     * A new UUID is drawn before each generateJpeg call; it travels in both the upload request and
     * the file completion event.
     */
    private String mPhotoID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);


        // Read before CameraUtil is created, so touch focus is already governed by the current
        // device check.
        LOG_ISSUE = CompatUtil.logIssue();
        TAKING_PROFILE_PICTURE = getIntent().getBooleanExtra(TAKING_PROFILE_PICTURE_KEY, false);


        mSensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
        // Created before CameraUtil, which needs it in its constructor; the sensor manager is
        // passed for the motion detectors started in onResume.
        mUIBuilder = new CameraUIBuilder(findViewById(android.R.id.content), this, this, mSensorManager);

        mCameraUtil = new CameraUtil(this, mUIBuilder, mOnImageReadyListener);

        // The activity is passed as the capture fragment's listener, so button presses come back
        // to onFlashClicked, onCaptureClicked and the others.
        PhotoFragment photoFragment = PhotoFragment.newInstance(this);


        mPhotoFragmentRef = new WeakReference<>(photoFragment);

        // commitAllowingStateLoss commits even if the activity state was already saved, instead of
        // throwing.
        getSupportFragmentManager().beginTransaction()
                .addToBackStack(FragmentTag.CAMERA_CAPTURE.name())
                .replace(R.id.container, photoFragment, FragmentTag.CAMERA_CAPTURE.name())
                .commitAllowingStateLoss();
        mCurrentFrag = FragmentTag.CAMERA_CAPTURE;


        // Keeps the display on for as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Crashlytics.log(TAG + " ON CREATE");

        App.getInstance().trackScreenName("Camera");
    }


    @Override
    public void onBackPressed() {
        // Marks a plain exit, so onDestroy recycles the preview strip.
        if (mCurrentFrag == FragmentTag.CAMERA_CAPTURE) {
            mDidExitWithoutPosting = true;
        }

        // mCurrentFrag steps back one screen before super pops the fragment back stack; the
        // capture state itself stays unchanged.
        if (mCurrentFrag == FragmentTag.CAMERA_FILTER) {
            mCurrentFrag = FragmentTag.CAMERA_CAPTURE;
            mUIBuilder.transitionBackToCamera();
        } else if (mCurrentFrag == FragmentTag.CAMERA_SHARE) {
            mCurrentFrag = FragmentTag.CAMERA_FILTER;
            mUIBuilder.transitionBackToFilter();
        } else if (mCurrentFrag == FragmentTag.CAMERA_SHARE_TUMBLR) {
            mCurrentFrag = FragmentTag.CAMERA_SHARE;
        }
        super.onBackPressed();
    }

    @Override
    public void finish() {
        super.finish();
        // This slide-down exit animation applies to every finish, including the ones after onPost
        // and after the profile photo path.
        overridePendingTransition(R.anim.anim_no_change, R.anim.anim_slide_down);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // registerSticky also delivers sticky events posted earlier, such as a preview result that
        // finished while the activity was paused.
        EventBus.getDefault().registerSticky(this);
        if (mUIBuilder != null) mUIBuilder.restoreMotionDetectors();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Crashlytics.log("RELEASE CAMERA 3");
        // After unregistering, sticky events posted in the meantime are kept until the next
        // registerSticky.
        EventBus.getDefault().unregister(this);
        if (mUIBuilder != null) mUIBuilder.cleanupMotionDetectors();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so no preview
        // event is posted for a destroyed activity.
        if (previewCreationTask != null)
            previewCreationTask.cancel(true);

        if (mDidExitWithoutPosting && mPreviewImageStrip != null) mPreviewImageStrip.recycle();

        mCameraUtil.releaseCamera();
        Crashlytics.log("RELEASE CAMERA 1");
        // Nulled after release, so later callbacks such as doTouchFocus, onSurfaceTextureDestroyed
        // and onCaptureClicked skip camera work.
        mCameraUtil = null;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The UI builder lays out the view and returns the height of the capture button area,
        // which is stored and passed to the capture fragment.
        int captionButtonHeight = mUIBuilder.onSurfaceTextureAvailable();
        if (mPhotoFragmentRef.get() != null)
            mPhotoFragmentRef.get().setCaptureButtonSectionHeight(captionButtonHeight);
        mCaptionAreaHeight = captionButtonHeight;

        // The camera is started only after the texture surface exists.
        mCameraUtil.onTextureAvailable();
    }


    /**
     * Forwards a touch focus area to the camera; nothing happens once the camera util is gone or
     * while LOG_ISSUE is set.
     */
    public void doTouchFocus(final android.graphics.Rect tfocusRect) {
        if (mCameraUtil != null) {
            if (!LOG_ISSUE) {
                mCameraUtil.doTouchFocus(tfocusRect);
            }
        }
    }


    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    /**
     * Returning true tells TextureView that it may release the SurfaceTexture; the camera is
     * released first.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (mCameraUtil != null) {
            mCameraUtil.releaseCamera();
            Crashlytics.log("RELEASE CAMERA 4");
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }


    @Override
    public void onFlashClicked() {
        if (mCurrentFrag == FragmentTag.CAMERA_CAPTURE) {
            boolean on = mUIBuilder.onFlashClicked();
            if (on) {
                mCameraUtil.turnFlashOn();
            } else {
                mCameraUtil.turnFlashOff();
            }
        }
    }

    @Override
    public void onGridClicked(boolean on) {
        // Grid, timer and flip act only while the capture screen is showing.
        if (mCurrentFrag == FragmentTag.CAMERA_CAPTURE) {
            mUIBuilder.onGridClicked(on);
        }
    }

    @Override
    public void onTimerClicked() {
        if (mCurrentFrag == FragmentTag.CAMERA_CAPTURE) {
            mUIBuilder.onTimerClicked();
        }
    }

    @Override
    public void onFlipClicked(boolean on) {
        if (mCurrentFrag == FragmentTag.CAMERA_CAPTURE) {
            // The direction comes from the UI builder's return value rather than from the
            // argument, and the texture view is re-initialised after the camera switch.
            boolean flipToFront = mUIBuilder.onFlipClicked();
            if (flipToFront) {
                mCameraUtil.useFrontFacingCamera();
            } else {
                mCameraUtil.useBackFacingCamera();
            }
            mUIBuilder.initTextureView();
        }
    }

    @Override
    public void onCaptureFinished() {
        goToFilter();
    }

    @Override
    public void onFlash(int flashID) {
        mUIBuilder.onFlash(flashID);
    }

    /**
     * Given to CameraUtil in onCreate; its methods are called back once the shot data or the
     * preview texture is ready.
     */
    private CameraUtil.OnImageReadyListener mOnImageReadyListener = new CameraUtil.OnImageReadyListener() {
        @Override
        public void onImageReady() {
            Crashlytics.log("aassaa START PREVIEW CREATION TASK");
            // The UI moves to the filter step first, and the background task then reads the camera
            // data in its constructor on this thread.
            onCaptureFinished();
            previewCreationTask =  new CreateImagesForPreviewAndUpload(CameraActivity.this, mCameraUtil, mUIBuilder);
            // The thread pool lets this task run alongside GenerateJpegFileTask, which uses the
            // default serial executor through execute().
            previewCreationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        @Override
        public void onTextureReady() {
            // A failing flash query is only logged, leaving the flag false, and the fragment is
            // updated only while it is visible.
            mUIBuilder.showCamera();
            boolean cameraSupportsFlash = false;

            try {
                if (mCameraUtil != null) cameraSupportsFlash = mCameraUtil.cameraSupportsFlash();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
            final PhotoFragment photoFragment = mPhotoFragmentRef == null ? null : mPhotoFragmentRef.get();
            if (photoFragment != null && photoFragment.isVisible()) photoFragment.setFlashSupported(cameraSupportsFlash);
        }
    };

    @Override
    public void onCaptureClicked() {
        if (mCameraUtil != null) {
            // Each capture draws three new random cache keys and clears old previews and
            // thumbnails before CameraUtil takes the shot.
            selviviaCacheKey = randomString();
            mDazeCacheKey = randomString();
            mSoloCacheKey = randomString();
            if (mUIBuilder != null) {
                mUIBuilder.clearPreviews();
            }
            if (mFilterFragmentRef != null && mFilterFragmentRef.get() != null) {
                mFilterFragmentRef.get().clearThumbnails();
            }

            mCameraUtil.onCaptureClicked();
        } else {
            // A missing camera util is logged only when the activity is not already finishing.
            if (!isFinishing()) {
                Crashlytics.logException(new RuntimeException("null CameraUtil"));
            }
        }

    }

    @Override
    public void onCaptureExit() {
        onBackPressed();
    }


    @Override
    public void onDazeClicked() {
        mUIBuilder.showImage(mPreviewImageStrip, new BaseFilter(this, R.drawable.filter_haze), "filter_daze");
        mFilterSelection = "filter_daze";
        mFilterName = "DAZE";
    }

    @Override
    public void onSoloClicked() {
        mUIBuilder.showImage(mPreviewImageStrip, new BaseFilter(this, R.drawable.filter_mono), "filter_solo");
        mFilterSelection = "filter_solo";
        mFilterName = "SOLO";
    }

    @Override
    public void onRemoteFilterClicked(FetchRemoteFiltersResponse filterResponse) {
        mUIBuilder.showImage(mPreviewImageStrip, filterResponse);
        mFilterSelection = filterResponse.id;
        // A remote filter without an id is logged but still applied; mFilterSelection then stays
        // null, and onPost later turns it into "filter_daze".
        if (mFilterSelection == null) {
            String message = "Error setting remote filter, id = " + 0 + "; " + SharedPrefsManager.getInstance(this).getUserId();
            RuntimeException runtimeException = new RuntimeException(message);

            Crashlytics.logException(runtimeException);
        }
        mFilterAssetName = filterResponse.watermark;
        mFilterName = filterResponse.name;
    }

    @Override
    public void onFilterCancel() {
        onBackPressed();
    }

    @Override
    public void showFilterIntro(String filterName) {
        mUIBuilder.showFilterIntro(filterName);
    }

    /**
     * Empty marker posted sticky when a profile photo is finished, so a receiver that registers
     * later still sees it.
     */
    public static class ProfileUploadEvent {

    }

    @Override
    public void onFilterNext() {
        if (TAKING_PROFILE_PICTURE) {
            mPhotoID = UUID.randomUUID().toString();
            generateJpeg();

            MainActivity.PROFILE_UPDATE_PENDING = true;
            EventBus.getDefault().postSticky(new ProfileUploadEvent());
            finish();
        } else {
            goToShare();
        }
    }

    @Override
    public void onTumblerSwitched() {
        Fragment frag = new AuthFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.addToBackStack(FragmentTag.CAMERA_SHARE_TUMBLR.name());
        fragmentTransaction.setCustomAnimations(R.anim.anim_slide_in_from_right, R.anim.anim_slide_out_to_left);

        fragmentTransaction.replace(R.id.container, frag, FragmentTag.CAMERA_SHARE_TUMBLR.name()).commitAllowingStateLoss();
        mCurrentFrag = FragmentTag.CAMERA_SHARE_TUMBLR;
    }

    @Override
    public void onShareBackClicked() {
        onBackPressed();
    }

    @Override
    public void onShareViewCreated(View rootView) {
        mUIBuilder.onShareViewCreated(rootView);
    }

    @Override
    public void onPost(String caption, boolean shareToIG, boolean shareToFB, boolean shareToTwtr, boolean shareToTumblr) {
        trackPost(caption);

        if (mFilterSelection == null) mFilterSelection = "filter_daze";

        // Only "filter_solo" selects the solo key; "filter_daze" and every remote id use the daze
        // key.
        if (mFilterSelection.equals("filter_solo")) {
            selviviaCacheKey = mSoloCacheKey;
        } else {
            selviviaCacheKey = mDazeCacheKey;
        }

        FileUploadManager.UploadFileRequest request = new FileUploadManager.UploadFileRequest();
        request.photoID = mPhotoID;
        request.caption = caption;
        request.selviviaCacheKey = selviviaCacheKey;
        request.shareToFacebook = shareToFB;
        request.shareToTwitter = shareToTwtr;
        request.shareToTumblr = shareToTumblr;
        request.shareToInstagram = shareToIG;
        request.filterSelection = mFilterSelection;
        request.filterName = mFilterName;
        request.sourceType = 5;
        // Posted sticky so that a receiver registering after this activity finishes still gets the
        // request.
        EventBus.getDefault().postSticky(request);


        Intent intent = new Intent(CameraActivity.this, MainActivity.class);
        // CLEAR_TOP reuses a MainActivity already in the task and removes the activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        finish();
    }


    private void goToShare() {
        // Set before the transaction, so the back handling already treats share as the current
        // step.
        mCurrentFrag = FragmentTag.CAMERA_SHARE;


        // Reuses a share fragment that is still reachable; only a new one needs the height and a
        // fresh weak reference.
        ShareFragment shareFragment = mShareFragmentRef == null ? null : mShareFragmentRef.get();
        if (shareFragment == null) {
            shareFragment = ShareFragment.newInstance(this);
            shareFragment.setCaptureAreaHeight(mCaptionAreaHeight);
            mShareFragmentRef = new WeakReference<>(shareFragment);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.addToBackStack(FragmentTag.CAMERA_SHARE.name());
        fragmentTransaction.setCustomAnimations(R.anim.anim_slide_in_from_right, R.anim.anim_slide_out_to_left);


        fragmentTransaction.replace(R.id.container, shareFragment, FragmentTag.CAMERA_SHARE.name());
        fragmentTransaction.commitAllowingStateLoss();

        // A new photo id is drawn and the JPEG is generated as soon as share opens; onPost sends
        // this same id.
        mPhotoID = UUID.randomUUID().toString();
        generateJpeg();
    }

    private void generateJpeg() {
        Crashlytics.log("aassaa GENERATE JPEG");
        // Frames arrive only through onEvent, so a call before the preview task delivers is logged
        // and skipped.
        if (mFrames == null) {
            Crashlytics.logException(new RuntimeException("generateJpeg called with null frames!!"));
            return;
        }

        // Needs mCameraUtil, so this must run before onDestroy nulls it.
        final int previewWidth =  mCameraUtil.getCameraPreviewSize().width;


        // The task gets a snapshot of the current filter, strip, cache key and photo id, and only
        // the application context, so it can finish after the activity is gone.
        GenerateJpegFileTask task = new GenerateJpegFileTask(previewWidth, getApplicationContext(), mFilterSelection, mFilterAssetName, mPreviewImageStrip, selviviaCacheKey, mPhotoID, TAKING_PROFILE_PICTURE, mFrames);
        task.execute();
    }

    public FragmentTag getCurrentFragment() {
        return mCurrentFrag;
    }

    private void goToFilter() {
        // Resets the filter to daze for each new capture; the fragment swap itself happens in
        // transitionToFilter.
        mCurrentFrag = FragmentTag.CAMERA_FILTER;
        mFilterSelection = "filter_daze";
        mUIBuilder.transitionToFilterWhenReady();
    }

    public void transitionToFilter() {
        FragmentManager fragmentManager = getSupportFragmentManager();

        // A newly created filter fragment gets the current cache key and height, and the last
        // remote-filter event is replayed into it.
        FilterFragment filterFragment = mFilterFragmentRef == null ? null : mFilterFragmentRef.get();
        if (filterFragment == null) {
            filterFragment = FilterFragment.newInstance(selviviaCacheKey, this);
            filterFragment.setCaptureAreaHeight(mCaptionAreaHeight);
            mFilterFragmentRef = new WeakReference<>(filterFragment);

            if (mFetchRemoteFiltersEvent != null) {
                filterFragment.onRemoteFiltersEvent(mFetchRemoteFiltersEvent);
            }
        }


        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.addToBackStack(FragmentTag.CAMERA_FILTER.name());
        fragmentTransaction.setCustomAnimations(R.anim.anim_slide_in_from_right, R.anim.anim_slide_out_to_left);


        fragmentTransaction.replace(R.id.container, filterFragment, FragmentTag.CAMERA_FILTER.name()).commitAllowingStateLoss();
    }


    /**
     * The flip is applied before the rotation because preScale runs first; rotating a 640x480
     * image by 90 gives 480x640.
     */
    public static Bitmap rotateBitmap(Bitmap source, float angle, boolean inverse) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        if (inverse) matrix.preScale(1.0f, -1.0f);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }


    /**
     * The length is 0 to 39, and each char is in the range 32 to 127, because nextInt(96) yields 0
     * to 95 before 32 is added.
     */
    private static String randomString() {
        Random r = new Random();
        StringBuilder sb = new StringBuilder();
        final int len = r.nextInt(40);
        for (int i = 0; i < len; i++) {
            char c = (char) (r.nextInt(96) + 32);
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Carries the task's bitmaps from onPostExecute to onEvent over EventBus.
     */
    private static class UploadPreviewCompleteEvent {
        public Bitmap imageStripFirstFrame;
        public Bitmap previewImageStrip;
        public Bitmap dazeStrip;
        public Bitmap soloStrip;
        public List<Bitmap> frames;
    }

    /**
     * Static, holding the context and progress listener weakly; every camera value is read in the
     * constructor on the main thread, so doInBackground never calls CameraUtil.
     */
    private static class CreateImagesForPreviewAndUpload extends AsyncTask<Integer, Integer, Integer> {

        private final WeakReference<Context> mAppContext;
        private final WeakReference<BackgroundProgressListener> mProgressListener;
        private final Camera.Size mLowResSize;
        private final Camera.Size mHiResSize;
        private final boolean mIsUsingBackCamera;
        private final Camera.Size mCameraPreviewSize;
        private final int mPreviewFormat;
        /**
         * One raw preview buffer per captured frame; a null entry stops the task early.
         */
        private final byte[][] mShutterData;
        private Bitmap mImageStripFirstFrame;
        private Bitmap mPreviewImageStrip;
        private List<Bitmap> mFrames;
        private Bitmap mFinalStripDaze;
        private Bitmap mFinalStripSolo;

        public CreateImagesForPreviewAndUpload(Context context, CameraUtil cameraUtil, BackgroundProgressListener progressListener) {
            mAppContext = new WeakReference<Context>(context);
            mProgressListener = new WeakReference<BackgroundProgressListener>(progressListener);

            mIsUsingBackCamera = cameraUtil.isUsingBackCamera();
            mLowResSize = cameraUtil.getLowResSize();
            mHiResSize = cameraUtil.getHiResSize();
            mPreviewFormat = cameraUtil.getPreviewFormat();
            mCameraPreviewSize = cameraUtil.getCameraPreviewSize();
            mShutterData = cameraUtil.getShutterData();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            // The back camera rotates by 90 with no flip; the front camera rotates by 270 with a
            // vertical flip unless CompatUtil reports that its raw frames are already reversed.
            int degrees = 90;
            boolean inverse = false;

            if (!mIsUsingBackCamera && !CompatUtil.reverseRawFrontCameraFrames()) {
                degrees = 270;
                inverse = true;
            }

            mFrames = new ArrayList<>();
            // Width and height are swapped because each frame is rotated a quarter turn. The strip
            // stacks SELVIVIA_STRIP_FRAME_COUNT frames vertically, so a 640x480 low-res size gives
            // a 480x3200 bitmap.
            mPreviewImageStrip = Bitmap.createBitmap(mLowResSize.height, mLowResSize.width * CameraActivity.SELVIVIA_STRIP_FRAME_COUNT, Bitmap.Config.ARGB_8888);
            // Progress runs 7, 14, then 28 + 7 per frame, so 5 frames reach 63, followed by 90 and
            // 100.
            publishProgress(7);
            Canvas canvas = new Canvas(mPreviewImageStrip);

            publishProgress(14);


            Paint paint = new Paint();
            int index = 0;
            for (byte[] shutterData  : mShutterData) {
                // Returning here still runs onPostExecute, which posts the frames so far with no
                // daze strip, and onEvent then shows nothing.
                if (shutterData == null) return 0;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Each buffer is turned into a Bitmap by compressing it to JPEG in memory at
                // quality 100 and decoding the bytes again.
                YuvImage yuvImage = new YuvImage(shutterData, mPreviewFormat, mCameraPreviewSize.width, mCameraPreviewSize.height, null);
                yuvImage.compressToJpeg(new Rect(0, 0, mCameraPreviewSize.width, mCameraPreviewSize.height), 100, baos);
                byte[] rawImage = baos.toByteArray();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                Bitmap image = BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length, options);
                Bitmap imageRotated = rotateBitmap(image, degrees, inverse);
                mFrames.add(imageRotated);

                if (index==0) mImageStripFirstFrame = imageRotated;

                // Each frame is scaled to 480x640 and drawn at y = low-res width × index; with a
                // width of 640 the frames start at 0, 640, 1280, 1920 and 2560.
                Bitmap scaledImageRotated = Bitmap.createScaledBitmap(imageRotated, 480, 640, true);
                canvas.drawBitmap(scaledImageRotated, 0, mLowResSize.width * index, paint);
                index++;
                publishProgress(28 + 7 * index);
                // The cancel check runs after each frame, so cancelling stops the loop early.
                if (isCancelled()) break;
            }

            // Stops without filtering if the context has been collected or the task was cancelled.
            if (mAppContext.get() == null || isCancelled()) return 0;

            BaseFilter dazeFilter = new BaseFilter(mAppContext.get(), R.drawable.filter_haze);

            publishProgress(90);

            Bitmap previewStrip;
            // With SMALL_GL_BUFFER set, only the copy that gets filtered is halved in height; the
            // full strip is still delivered as previewImageStrip.
            if (App.SMALL_GL_BUFFER) {
                previewStrip = Bitmap.createScaledBitmap(mPreviewImageStrip, mPreviewImageStrip.getWidth(), mPreviewImageStrip.getHeight() / 2, true);
            } else {
                previewStrip = mPreviewImageStrip;
            }

            mFinalStripDaze = dazeFilter.filterImage(previewStrip, mAppContext.get());
            publishProgress(100);

            return 0;
        }

        @Override
        protected void onCancelled(Integer result) {

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Progress goes to the UI builder only while it is still reachable through the weak
            // reference.
            if (mProgressListener.get() != null) {
                mProgressListener.get().onProgressUpdated(values[0]);
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            Crashlytics.log("aassaa UploadPreviewCompleteEvent POSTED");
            UploadPreviewCompleteEvent event = new UploadPreviewCompleteEvent();
            event.imageStripFirstFrame = mImageStripFirstFrame;
            event.previewImageStrip = mPreviewImageStrip;
            event.dazeStrip = mFinalStripDaze;
            event.soloStrip = mFinalStripSolo;
            event.frames = mFrames;
            // The event is not posted after cancel. It is posted sticky so a paused activity still
            // receives it through onEvent when it registers again on resume.
            if (!isCancelled()) EventBus.getDefault().postSticky(event);
        }
    }

    /**
     * Delivered on the posting thread, which is the main thread because onPostExecute posts it;
     * removing the sticky event stops it from being delivered again on the next registerSticky.
     */
    public void onEvent(UploadPreviewCompleteEvent event) {

        Crashlytics.log("aassaa UploadPreviewCompleteEvent RECEIVED");
        EventBus.getDefault().removeStickyEvent(event);

        // ignore the result if the user already went back to the camera while the preview was being created
        if (mCurrentFrag != FragmentTag.CAMERA_CAPTURE) {
            // The result is applied only when the screen is no longer capture: the camera is
            // released and the frames and strip are stored for generateJpeg.
            mCameraUtil.releaseCamera();
            Crashlytics.log("RELEASE CAMERA 2");

            if (mFilterFragmentRef != null && mFilterFragmentRef.get() != null) {
                mFilterFragmentRef.get().setFirstFrame(event.imageStripFirstFrame);
            }

            mImageStripFirstFrame = event.imageStripFirstFrame;
            mPreviewImageStrip = event.previewImageStrip;
            mFrames = event.frames;

            // The daze preview is shown only when the first frame, the strip and the daze strip
            // are all present.
            if (mImageStripFirstFrame != null && mPreviewImageStrip != null) {
                if (event.dazeStrip != null) {
                    mUIBuilder.showInitialImage(event.dazeStrip, mDazeCacheKey, "filter_daze");
                }

            }
        }
    }

    /**
     * Renders the kept frames with the chosen filter into one image, writes it as a JPEG, and then
     * hands the file on according to mIsProfilePhoto.
     */
    private static class GenerateJpegFileTask extends AsyncTask<Void, Void, Boolean> {

        private final WeakReference<Context> mAppContext;
        private final String mFilterSelection;
        private final String mFilterAssetName;
        private final Bitmap mPreviewImageStrip;
        private final String mCacheKey;
        private final String mPhotoId;
        private String mFinalStripPath;
        private final boolean mIsProfilePhoto;
        private final int mPreviewWidth;
        private final List<Bitmap> mFrames;


        public GenerateJpegFileTask(int previewWidth, Context applicationContext, String filterSelection, String filterAssetName, Bitmap previewImageStrip, String cacheKey, String photoId, boolean isProfilePhoto, List<Bitmap> frames) {
            mPreviewWidth = previewWidth;
            mAppContext = new WeakReference<>(applicationContext);
            mFilterSelection = filterSelection;
            mFilterAssetName = filterAssetName;
            mPreviewImageStrip = previewImageStrip;
            mCacheKey = cacheKey;
            mPhotoId = photoId;
            mIsProfilePhoto = isProfilePhoto;
            mFrames = frames;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (mAppContext.get() == null) return false;

            ImageStripRenderView imageStripRenderView = new ImageStripRenderView(mAppContext.get(), mFrames);
            // A software layer lets the view draw onto a Canvas backed by a plain Bitmap instead
            // of a hardware surface.
            imageStripRenderView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            imageStripRenderView.setFilterSelection(mFilterSelection, mFilterAssetName);


            Bitmap bmOverlay = Bitmap.createBitmap(750, 5000, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmOverlay);
            imageStripRenderView.draw(canvas);

            return saveBitmapToFile(bmOverlay);
        }

        private Boolean saveBitmapToFile(Bitmap bmOverlay) {
            boolean success = false;

            // Written under the public Pictures directory in a Selvivia folder, named selvivia_
            // followed by the current milliseconds and .jpeg.
            File image = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/Selvivia" + File.separator + "selvivia_" + System.currentTimeMillis() + ".jpeg");
            mFinalStripPath = image.toString();
            FileOutputStream out = null;
            try {
                if (!image.exists()) {
                    // Missing parent folders are created on first use.
                    image.getParentFile().mkdirs();
                    image.createNewFile();
                }
                out = new FileOutputStream(image.getPath());

                // Success is true only if compress reports it; any exception is logged and leaves
                // it false.
                success = bmOverlay.compress(Bitmap.CompressFormat.JPEG, 100, out);

            } catch (Exception e) {
                Crashlytics.logException(e);
            } finally {
                // The stream is closed even after a failure; an error on close is only logged.
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        Crashlytics.logException(e);
                    }
                }
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {

            if (success) {
                // A profile photo starts the upload service with the path, source type and cache
                // key; otherwise a sticky FileCompleteEvent carries the path and the photo id that
                // onPost puts in its request.
                if (mIsProfilePhoto) {
                    if (mAppContext.get() != null) {
                        Intent profileUploadIntent = new Intent(mAppContext.get(), ProfilePhotoUploadSvc.class);
                        profileUploadIntent.putExtra("com.selvivia.android.service.extra.FILE_PATH", mFinalStripPath);
                        profileUploadIntent.putExtra("com.selvivia.android.service.extra.SOURCE_TYPE", 3);
                        profileUploadIntent.putExtra("com.selvivia.android.service.extra.TEMP_PHOTO_CACHE_KEY", mCacheKey);
                        mAppContext.get().startService(profileUploadIntent);
                    }
                } else {
                    FileUploadManager.FileCompleteEvent fileCompleteEvent = new FileUploadManager.FileCompleteEvent(mFinalStripPath, mPhotoId);
                    EventBus.getDefault().postSticky(fileCompleteEvent);
                }
            } else {
                Crashlytics.log("ERROR GENERATING JPEG");

            }

        }
    }


    private void trackPost(String caption) {
        // Every post is tracked, and profile photos add a second user event.
        HHAnalytics.trackContentEventWithAction("Uploaded", "");

        if (TAKING_PROFILE_PICTURE) {
            HHAnalytics.trackUserEventWithAction("Updated Profile Pic", "with new");
        }
    }

    /**
     * EventBus calls this on the main thread; the event is cached so that a filter fragment
     * created later still receives it.
     */
    public void onEventMainThread(FetchRemoteFiltersService.RemoteFilterEvent remoteFilterEvent) {
        mFetchRemoteFiltersEvent = remoteFilterEvent;
        if (mFilterFragmentRef != null && mFilterFragmentRef.get() != null) mFilterFragmentRef.get().onRemoteFiltersEvent(remoteFilterEvent);
    }

}
