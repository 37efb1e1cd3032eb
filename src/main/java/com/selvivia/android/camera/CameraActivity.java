/*
 * Runs the capture screen and moves it through a capture, filter, share and auth-fragment state,
 * held in mCurrentState, with onBackPressed stepping backward through them. While the camera
 * shows, audio records all the time on a background HandlerThread. Pressing capture hands the
 * current audio paths to CameraUtil, and onImageReady turns the shot into a new draft at index 0
 * of mDrafts, starts a preview-building task and switches to the filter state. Draft bitmaps come
 * back through EventBus events into a DraftCache, and each filter click redraws the selected draft
 * from that cache or from its stabilized strip. Stabilization runs as a BackgroundJob whose result
 * is kept only if its job id still matches the selected draft. Posting sends an upload request as
 * a sticky event and returns to MainActivity.
 */
package com.selvivia.android.camera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.analytics.HHAnalytics;
import com.selvivia.android.camera.filter.BaseFilter;
import com.selvivia.android.camera.stabilization.ImageStabilizer;
import com.selvivia.android.camera.stabilization.StabilizationResult;
import com.selvivia.android.constant.FragmentTag;
import com.selvivia.android.constant.GlobalConstants;
import com.selvivia.android.gesture.cream.FSActivity;
import com.selvivia.android.model.FetchRemoteFiltersResponse;
import com.selvivia.android.model.SelviviaDraft;
import com.selvivia.android.model.events.GifDownloadCompleteEvent;
import com.selvivia.android.model.events.GifDownloadErrorEvent;
import com.selvivia.android.model.events.GifStatusEvent;
import com.selvivia.android.model.server.responses.SelviviaError;
import com.selvivia.android.notifications.GlobalMessageEvent;
import com.selvivia.android.service.FetchRemoteFiltersService;
import com.selvivia.android.ui.activity.MainActivity;
import com.selvivia.android.ui.activity.base.BaseActivity;
import com.selvivia.android.ui.fragment.AuthFragment;
import com.selvivia.android.ui.fragment.dialog.DraftsWarningDialog;
import com.selvivia.android.utils.AudioUtils;
import com.selvivia.android.utils.BackgroundJob;
import com.selvivia.android.utils.CameraFilePathHelper;
import com.selvivia.android.utils.CameraUtil;
import com.selvivia.android.utils.CompatUtil;
import com.selvivia.android.utils.FileUploadManager;
import com.selvivia.android.utils.Note;
import com.selvivia.android.utils.SharedPrefsManager;
import com.selvivia.android.utils.ViewUtil;
import com.selvivia.android.utils.references.RunnableCompleteListener;
import com.selvivia.android.utils.references.WeakRunnable;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * @description - A CameraActivity is the activity responsible for injecting
 * selvivia logic into the View of the Camera.
 */
public class CameraActivity
        extends BaseActivity
        implements TextureView.SurfaceTextureListener, BackgroundJob.BackgroundWorker<StabilizationResult>,
        RunnableCompleteListener {

    /**
     * Keys for WeakRunnable; onRunableComplete matches the key to pick which deferred action runs.
     */
    private static final String CAMERA_RESUME_RUNNABLE_ID = "CAMERA_RESUME_RUNNABLE_ID";
    private static final String KEYBOARD_RUNNABLE_ID = "KEYBOARD_RUNNABLE_ID";
    private static final String SHOW_ERROR_RUNNABLE_ID = "SHOW_ERROR_RUNNABLE_ID";
    private static final int MAX_DRAFTS_SIZE = 10;
    private static final String TAG = CameraActivity.class.toString();
    /**
     * Set from CompatUtil.logIssue() in onCreate; while true, doTouchFocus does nothing.
     */
    public static boolean LOG_ISSUE = false;
    /**
     * Static, so it is shared by every instance. cleanupStableFrames sets it to the draft id of
     * the abandoned stabilization job, and stabilizeFrames clears it when a new job starts for
     * that same draft.
     */
    public static String LAST_CANCELED_STABILIZATION_JOB = null;
    /**
     * Boolean intent extra read in onCreate to fill TAKING_PROFILE_PICTURE.
     */
    public static String TAKING_PROFILE_PICTURE_KEY = "taking_profile_picture_key";

    /**
     * When true, onCreate skips draft restore, onFilterNext finishes at once instead of going to
     * share, and onPost skips generating the jpeg.
     */
    private boolean TAKING_PROFILE_PICTURE = false;
    private CameraUIBuilder mUIBuilder;
    private CameraUtil mCameraUtil;
    /**
     * Holds one of CameraUIBuilder's CAPTURE, FILTER, SHARE or TUMBLR values, and it gates touch
     * focus, flash, flip and most draft display.
     */
    private int mCurrentState;
    /**
     * Cleared by the first onResume; every later resume reloads the selected draft's preview and
     * reopens the camera after a delay.
     */
    private boolean isFirstLaunch = true;
    /**
     * Set by noteLoginToFacebook; while true, onTextureReady does no layout and does not restart
     * audio.
     */
    private boolean isFBLaunch = false;

    /**
     * Fresh random UUID made in goToShare or onFilterNext; given to both the jpeg task and the
     * upload request so they refer to the same photo.
     */
    private String mPhotoID;
    /**
     * Created in onResume and dropped in onPause. Recorder and SoundPool work is posted here so it
     * runs in order on one thread.
     */
    private Handler mBackgroundHandler;
    private HandlerThread mBackgroundThread;
    private SensorManager mSensorManager;
    /**
     * True from startRecording until finishRecording.
     */
    private boolean mRecording;
    private MediaRecorder mRecorder;
    /**
     * Path made by resetAudio and captured by the capture listener as the draft's audio path.
     */
    private String mCurrentAudioPath;
    /**
     * File the recorder writes to. resetAudio deletes the file this names, so code that hands the
     * file to a draft sets this to null first.
     */
    private String mTempAudioPath;
    /**
     * Wall-clock time just before the recorder started; passed with each capture.
     */
    private long recordingStart;
    private GenerateJpegFileTask mGenerateJpegFileTask;
    private SharedPrefsManager mSharedPreferencesManager;
    /**
     * Newest first: index 0 is always the latest capture.
     */
    private List<SelviviaDraft> mDrafts;
    DraftCache mDraftCache;
    private SoundPool soundPool;
    /**
     * Stream id returned by the last SoundPool.play, or -1 when nothing is playing.
     */
    private int mLastId = -1;
    /**
     * Token of the latest playback request. Load callbacks carrying any other token are ignored,
     * and setting it to "" drops every pending load.
     */
    private String mLastRequest;
    /**
     * Whether the filter views show the selected draft's stabilized strip instead of its cropped
     * preview.
     */
    private boolean useStableFrames;
    /**
     * Key of the five-minute delayed runnable posted by startRecording.
     */
    private String lastRecordingID;
    /**
     * Milliseconds between recordingStart and finishRecording.
     */
    private long recordingLength;

    //How large the caption tool needs to be when taking a photo
    private int mCaptionAreaHeight;
    /**
     * Lower bound for the capture area, read from a dimension resource in getCaptionButtonHeight.
     */
    private int mMinCaptureButtonHeight;

    //These are the filter assets currently selected by the user
    private String mFilterSelection;
    /**
     * The shader, watermark asset and name come from the last remote filter clicked and are passed
     * on to GenerateJpegFileTask.
     */
    private String mFilterShader;
    private String mFilterName;
    private String mFilterAssetName;
    /**
     * Built once in createDefaultFilters and reused for every draft.
     */
    private BaseFilter mDazeFilter;
    private BaseFilter mSoloFilter;

    /**
     * Set when back is pressed in the capture state, just before the activity closes.
     */
    boolean mDidExitWithoutPosting;
    /**
     * Zero-based index into mDrafts. It can be -1 when the UI selects position 0, or after the
     * last draft is deleted; methods check for a negative value before indexing.
     */
    private int mCurrentSelectedDraft;
    /**
     * Remote filter event currently shown, kept as the one with the most filters seen so far.
     */
    private FetchRemoteFiltersService.RemoteFilterEvent mFetchRemoteFiltersEvent;
    private FetchRemoteFiltersResponse mRemoteFilterSelection;
    /**
     * Guards stabilize against starting a second job while one is running.
     */
    private boolean workingOnStabilization;

    private BackgroundJob stabilizeJob;
    /**
     * Draft id of the most recent stabilization job, recorded in stabilizeFrames.
     */
    private String lastWorkID;
    /**
     * True once persisted drafts were restored; onTextureReady then also prepares the offscreen
     * filter view.
     */
    private boolean isRestore;

    /**
     * Holds the activity weakly so a pending camera callback does not keep a closed activity
     * alive. The audio paths and start time are captured when capture is clicked, so a later
     * resetAudio that replaces the fields does not change what this draft gets.
     */
    private static class CameraImageReadyListener implements CameraUtil.OnImageReadyListener {

        private final WeakReference<CameraActivity> mActivityReference;
        private final String tempAudioPath;
        private final String audioPath;
        private final long recordStart;

        public CameraImageReadyListener(CameraActivity activity, String tempAudioPath, String audioPath, long start) {
            mActivityReference = new WeakReference<>(activity);
            this.tempAudioPath = tempAudioPath;
            this.audioPath = audioPath;
            this.recordStart = start;
        }

        @Override
        public void onImageReady() {
            // If the activity has been collected, the callback is dropped.
            if (mActivityReference.get() != null) {
                mActivityReference.get().onImageReady(tempAudioPath, audioPath, recordStart);
            }
        }
    }

    /**
     * Same weak-reference pattern, forwarding the camera's texture-ready signal to onTextureReady.
     */
    private static class CameraTextureReadyListener implements CameraUtil.OnTextureReadyListener {

        private final WeakReference<CameraActivity> mActivityReference;

        public CameraTextureReadyListener(CameraActivity activity) {
            mActivityReference = new WeakReference<>(activity);
        }

        @Override
        public void onTextureReady() {
            if (mActivityReference.get() != null) {
                mActivityReference.get().onTextureReady();
            }
        }
    }

    /**
     * Carries the request token of one playback request, so onSoundLoaded can ignore loads that a
     * newer request replaced.
     */
    private static class SoundLoadCompleteListener implements SoundPool.OnLoadCompleteListener {

        private final WeakReference<CameraActivity> activityRef;
        private final String requestID;

        public SoundLoadCompleteListener(CameraActivity activity, String id) {
            activityRef = new WeakReference<>(activity);
            requestID = id;
        }

        @Override
        public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
            if (activityRef.get() != null) {
                activityRef.get().onSoundLoaded(sampleId, requestID);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_camera);

        LOG_ISSUE = CompatUtil.logIssue();

        hideStatusBar();

        // Starts with an empty list; restoreDrafts may replace it with persisted drafts.
        mDraftCache = new DraftCache(this);
        mDrafts = new ArrayList<>();

        mSharedPreferencesManager = SharedPrefsManager.getInstance(this);
        TAKING_PROFILE_PICTURE = getIntent().getBooleanExtra(TAKING_PROFILE_PICTURE_KEY, false);

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        createDefaultFilters();
        mUIBuilder = new CameraUIBuilder(findViewById(android.R.id.content), this, this, mSensorManager);

        // CameraUtil and CameraUIBuilder hold each other; the builder is made first, then given
        // the CameraUtil.
        mCameraUtil = new CameraUtil(this, mUIBuilder, new CameraTextureReadyListener(this));

        mUIBuilder.setCameraUtil(mCameraUtil);

        // Every launch starts in the capture state.
        mCurrentState = CameraUIBuilder.CAPTURE;

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Crashlytics.log(TAG + " ON CREATE");

        // Profile picture capture never restores drafts, so it starts with an empty list.
        if (TAKING_PROFILE_PICTURE) {
            App.getInstance().trackScreenName("Profile Pic Capture");
        } else {
            App.getInstance().trackScreenName("Camera");
            restoreDrafts();
        }

        // At most one stream plays at a time, so starting a draft's audio takes the place of
        // whatever played before.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
    }

    /**
     * Loads persisted drafts and, if there are any, marks a restore and preselects the daze
     * filter. It then loads the newest draft's first frame asynchronously into the preview; if the
     * list is null or empty, nothing changes.
     */
    private void restoreDrafts() {
        List<SelviviaDraft> restoredDrafts = DraftsDataManager.restoreDrafts(App.getInstance());
        if (restoredDrafts != null && !restoredDrafts.isEmpty()) {
            mDrafts =  restoredDrafts;
            isRestore = true;
            mUIBuilder.setDrafts(restoredDrafts, false);
            //we gotta pre show the stored filters
            mFilterSelection = "filter_daze";
            mUIBuilder.showFilterOffscreen();

            mDraftCache.getImage(mDrafts.get(0), DraftCache.FIRST_FRAME, new DraftCache.ImageLoadListener() {
                @Override
                public void onImageReady(Bitmap largeTileBitmap) {
                    mUIBuilder.setFirstFrame(largeTileBitmap);
                    mUIBuilder.showDraftPreview(largeTileBitmap);
                }
            });
        }
    }

    /**
     * Touch focus only applies in the capture state; it is ignored after onDestroy has cleared
     * mCameraUtil.
     */
    public void doTouchFocus(final Rect tfocusRect) {
        if (mCurrentState == CameraUIBuilder.CAPTURE && mCameraUtil != null && !LOG_ISSUE) {
            mCameraUtil.doTouchFocus(tfocusRect);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // Do nothing here
    }

    /**
     * Releases the camera when the preview surface goes away. Returning true tells TextureView to
     * release the SurfaceTexture itself.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (mCameraUtil != null) {
            mCameraUtil.releaseCamera();
            Crashlytics.log("RELEASE CAMERA 4");
        }
        return true;
    }

    /**
     * A null selection counts as the default too. Any other id is treated as a remote filter.
     */
    public boolean isDefaultFilterSelected() {
        return mFilterSelection == null
                || mFilterSelection.equals("filter_daze")
                || mFilterSelection.equals("filter_solo");
    }

    /**
     * Null and unknown ids fall back to daze: for example, a remote id "x" returns mDazeFilter,
     * and only "filter_solo" returns mSoloFilter.
     */
    public BaseFilter getCurrentlySelectedDefaultFilter() {
        return
                ((mFilterSelection == null) ?
                        mDazeFilter :
                            ((mFilterSelection.equals("filter_daze")) ?
                                mDazeFilter :
                                    ((mFilterSelection.equals("filter_solo")) ?
                                        mSoloFilter :
                                        mDazeFilter)));
    }

    public FetchRemoteFiltersResponse getCurrentlySelectedRemoteFilter() {
        return mRemoteFilterSelection;
    }

    public String getSelectedFilterID() {
        return mFilterSelection;
    }

    private void createDefaultFilters() {
        mDazeFilter = new BaseFilter(this, R.drawable.filter_haze);
        mSoloFilter = new BaseFilter(this, R.drawable.filter_mono);
    }

    /**
     * When stabilization is on and the draft already has a stable strip, that strip is shown at
     * once. Otherwise the cached preview loads asynchronously and is shown only if the same draft
     * is still selected when it arrives. The selection fields are updated whether or not any draft
     * exists.
     */
    public void onDazeClicked() {
        if (mDrafts.size() > mCurrentSelectedDraft) {
            boolean useStableStrip =
                    useStableFrames && null != mDrafts.get(mCurrentSelectedDraft).stableStrip;
            if (useStableStrip) {
                mUIBuilder.showImage(mDrafts.get(mCurrentSelectedDraft).stableStrip,
                        mDazeFilter,
                        "filter_daze",
                        useStableFrames,
                        mDrafts.get(mCurrentSelectedDraft).draftID);
            } else {
                // Snapshot of the selection; the callback compares against it so a slow load for a
                // draft the user has left is dropped.
                final int selectedDraftOnRequest = mCurrentSelectedDraft;
                mDraftCache.getImage(mDrafts.get(mCurrentSelectedDraft),
                        DraftCache.PREVIEW,
                        new DraftCache.ImageLoadListener() {
                            @Override
                            public void onImageReady(Bitmap bitmap) {
                                if (selectedDraftOnRequest == mCurrentSelectedDraft) {
                                    mUIBuilder.showImage(bitmap,
                                            mDazeFilter,
                                            "filter_daze",
                                            useStableFrames,
                                            mDrafts.get(mCurrentSelectedDraft).draftID);
                                }
                            }
                        }
                );
            }
        }
        mFilterSelection = "filter_daze";
        mFilterName = "DAZE";
    }

    /**
     * Same flow as onDazeClicked, but with the solo filter and id.
     */
    public void onSoloClicked() {
        if (mDrafts.size() > mCurrentSelectedDraft) {
            boolean useStableStrip =
                    useStableFrames &&
                            null != mDrafts.get(mCurrentSelectedDraft).stableStrip;
            if (useStableStrip) {
                mUIBuilder.showImage(
                        mDrafts.get(mCurrentSelectedDraft).stableStrip,
                        mSoloFilter,
                        "filter_solo",
                        useStableFrames,
                        mDrafts.get(mCurrentSelectedDraft).draftID
                );
            } else {
                final int selectedDraftOnRequest = mCurrentSelectedDraft;
                mDraftCache.getImage(mDrafts.get(mCurrentSelectedDraft),
                        DraftCache.PREVIEW,
                        new DraftCache.ImageLoadListener() {
                            @Override
                            public void onImageReady(Bitmap bitmap) {
                                if (selectedDraftOnRequest == mCurrentSelectedDraft) {
                                    mUIBuilder.showImage(
                                            bitmap,
                                            mSoloFilter,
                                            "filter_solo",
                                            useStableFrames,
                                            mDrafts.get(mCurrentSelectedDraft).draftID
                                    );
                                }
                            }
                        }
                );
            }
        }
        mFilterSelection = "filter_solo";
        mFilterName = "SOLO";
    }

    /**
     * Same display flow as the default filters. It also stores the remote filter's id, watermark,
     * shader and name, which generateJpeg and onPost later read.
     */
    public void onRemoteFilterClicked(final FetchRemoteFiltersResponse remoteFilter) {
        if (mDrafts.size() > mCurrentSelectedDraft) {
            boolean useStableStrip =
                    useStableFrames &&
                            null != mDrafts.get(mCurrentSelectedDraft).stableStrip;
            if (useStableStrip) {
                mUIBuilder.showImage(mDrafts.get(mCurrentSelectedDraft).stableStrip,
                        remoteFilter, useStableFrames,
                        mDrafts.get(mCurrentSelectedDraft).draftID);
            } else {
                final int selectedDraftOnRequest = mCurrentSelectedDraft;
                mDraftCache.getImage(
                        mDrafts.get(mCurrentSelectedDraft),
                        DraftCache.PREVIEW,
                        new DraftCache.ImageLoadListener() {
                            @Override
                            public void onImageReady(Bitmap bitmap) {
                                if (selectedDraftOnRequest == mCurrentSelectedDraft) {
                                    mUIBuilder.showImage(
                                            bitmap,
                                            remoteFilter, useStableFrames,
                                            mDrafts.get(mCurrentSelectedDraft).draftID);
                                }
                            }
                        }
                );
            }
        }
        mFilterSelection = remoteFilter.id;
        mRemoteFilterSelection = remoteFilter;
        // A remote filter without an id leaves the selection null and logs a non-fatal exception
        // tagged with the user id. isDefaultFilterSelected then reports a default filter.
        if (mFilterSelection == null) {
            String msg = "Error setting remote filter, id = 0; " + SharedPrefsManager.getInstance(this).getUserId();
            Crashlytics.logException(new RuntimeException(msg));
        }

        mFilterAssetName = remoteFilter.watermark;
        mFilterShader = remoteFilter.fragment_shader;
        mFilterName = remoteFilter.name;
    }

    /**
     * Runs when CameraUtil delivers the captured image. It builds a new draft under a random id,
     * puts it first in mDrafts, starts the background task that makes the preview and upload
     * images, and moves to the filter state.
     */
    public void onImageReady(final String tempAudioPath, final String audioPath, long start) {
        // The temp recording now goes to the preview task, so it is cleared here to keep the next
        // resetAudio from deleting it.
        mTempAudioPath = null;
        final String mID = UUID.randomUUID().toString();
        SelviviaDraft draft = new SelviviaDraft();
        // The current preview bitmap serves as a placeholder first frame until
        // DraftPreviewCompleteEvent caches the real one under the same id.
        mDraftCache.put(mID, DraftCache.FIRST_FRAME, mUIBuilder.getPreviewBitmap());

        draft.draftID = mID;
        // Stopping is posted to the background thread, so the recorder stops after this method
        // returns.
        stopRecordingAndDiscard();
        draft.audioFilePath = audioPath;
        Note.log(TAG, "onImageReady: " + audioPath);
        mDrafts.add(0, draft);
        mUIBuilder.setDrafts(mDrafts);
        CreateImagesForPreviewAndUpload previewCreationTask =
                new CreateImagesForPreviewAndUpload(this, mCameraUtil, mID, audioPath, tempAudioPath, start);
        // Runs on the thread pool so it does not queue behind other AsyncTasks on the default
        // serial executor.
        previewCreationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        //go to filter
        onCaptureFinished();
    }

    /**
     * Sizes the capture area from the preview size, shows the camera with flash support set, and
     * starts a fresh recording unless one is already running.
     */
    public void onTextureReady() {
        if (!isFBLaunch) {
            int captureHeight = getCaptionButtonHeight(mCameraUtil.getCameraPreviewSize());
            if (mUIBuilder != null) {
                mUIBuilder.setCaptureButtonSectionHeight(captureHeight);
            }
            mCaptionAreaHeight = captureHeight;

            mUIBuilder.setCaptureAreaHeight(mCaptionAreaHeight);

            boolean cameraSupportsFlash = false;
            try {
                if (mCameraUtil != null) {
                    cameraSupportsFlash = mCameraUtil.cameraSupportsFlash();
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
            }

            mUIBuilder.setFlashSupported(cameraSupportsFlash);
            mUIBuilder.showCamera(mCameraUtil.getCameraPreviewSize(), captureHeight);
            if (isRestore) {
                mUIBuilder.prepareFilterOffscreen();
            }

            // resetAudio posts to mBackgroundHandler, so this relies on onResume having started
            // the background thread.
            if (mRecorder == null || !mRecording) {
                resetAudio();
            }
        }
    }

    private void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    /**
     * Sticky delivery is removed first so the event is not handled again on re-register. Events
     * for drafts no longer in the list are ignored. Otherwise the real preview strip and first
     * frame replace the placeholder cache entries, and the draft's audio starts.
     */
    public void onEventMainThread(DraftPreviewCompleteEvent event) {
        Crashlytics.log("UploadPreviewCompleteEvent RECEIVED");
        EventBus.getDefault().removeStickyEvent(event);
        SelviviaDraft draftForId = getDraftForId(event.draftID);
        if (draftForId != null) {
            mDraftCache.put(event.draftID, DraftCache.PREVIEW, event.rawPreviewImageStrip);
            mDraftCache.put(event.draftID, DraftCache.FIRST_FRAME, event.rawImageStripFirstFrame);
            mUIBuilder.showCurrentAnimated(mDrafts, event.rawPreviewImageStrip);
            // The large first frame is replaced only outside the capture state, and only when the
            // newest draft, index 0, is the one selected.
            if (mCurrentState != CameraUIBuilder.CAPTURE && mCurrentSelectedDraft == 0) {
                mUIBuilder.setFirstFrame(event.rawImageStripFirstFrame);
                workingOnStabilization = false;
            }
            mUIBuilder.showDraftPreview(event.rawImageStripFirstFrame);


            startLocalPlayback(draftForId.audioFilePath);
        }
    }

    /**
     * Records where the upload strip was written. A positive warningToShow opens a size warning: 1
     * means 250MB, 2 means 500MB and 3 means 1GB; any other positive value shows the dialog with
     * empty text.
     */
    public void onEventMainThread(DraftUploadStripEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        SelviviaDraft draftForId = getDraftForId(event.draftID);
        if (draftForId != null) {
            draftForId.uploadStripFilePath = event.uploadStripFilepath;
            mUIBuilder.setupEstimate();
            if (event.warningToShow > 0) {
                DraftsWarningDialog d = new DraftsWarningDialog();
                String msg = "";
                if (event.warningToShow == 1) {
                    msg = "Your Drafts have exceeded 250MB";
                }
                if (event.warningToShow == 2) {
                    msg = "Your Drafts have exceeded 500MB";
                }
                if (event.warningToShow == 3) {
                    msg = "Your Drafts have exceeded 1GB";
                }
                d.setText(msg);
                d.show(getFragmentManager(), "DRAFT WARNING");
            }
        }
    }

    /**
     * The first event is always shown. A later one replaces it only if it has strictly more
     * filters: with 8 shown, an event with 6, or with 8, is ignored, while one with 9 rebuilds the
     * filter list.
     */
    public void onEventMainThread(FetchRemoteFiltersService.RemoteFilterEvent remoteFilterEvent) {
        if (mFetchRemoteFiltersEvent == null) {
            mFetchRemoteFiltersEvent = remoteFilterEvent;
            mUIBuilder.onRemoteFiltersEvent(mFetchRemoteFiltersEvent);
        } else {
            if (remoteFilterEvent.mFilters.size() > mFetchRemoteFiltersEvent.mFilters.size()) {
                mFetchRemoteFiltersEvent = remoteFilterEvent;
                mUIBuilder.clearFilters();
                mUIBuilder.onRemoteFiltersEvent(mFetchRemoteFiltersEvent);
                mUIBuilder.loadBitmapThumbnails();
            }
        }
    }

    /**
     * Back closes overlays first, in this order: secret menu, text tool, download option. Only
     * after that does it step the state back: capture exits, filter returns to capture, share
     * returns to filter, and the auth fragment returns to share.
     */
    @Override
    public void onBackPressed() {
        if (isSecretMenuOn()) {
            mUIBuilder.onClickSecreteCancel();
        } else {
            if (isTextToolOn()) {
                mUIBuilder.textCancelButtonClicked();
            } else if(mUIBuilder.isDownloadingOptionOn()) {
                mUIBuilder.turnOffDownloadingOption();
            } else {
                if (mCurrentState == CameraUIBuilder.CAPTURE) {
                    mDidExitWithoutPosting = true;
                    super.onBackPressed();
                }

                if (mCurrentState == CameraUIBuilder.FILTER) {
                    Note.log("HUH", "???9: CAPTURE");
                    mCurrentState = CameraUIBuilder.CAPTURE;
                    // Leaving the filter state abandons any stabilization, stops playback and
                    // drops pending loads through the empty request token. It then starts a new
                    // recording for the next capture.
                    cleanupStableFrames();
                    mUIBuilder.transitionBackToCamera(true);
                    mLastRequest = "";
                    if (soundPool != null) {
                        soundPool.stop(mLastId);
                    }
                    resetAudio();
                } else if (mCurrentState == CameraUIBuilder.SHARE) {
                    mCurrentState = CameraUIBuilder.FILTER;
                    if (mGenerateJpegFileTask != null) {
                        // Cancels a jpeg still being built for the share screen being left.
                        mGenerateJpegFileTask.cancel(true);
                    }
                    mUIBuilder.transitionBackToFilter();

                } else if (mCurrentState == CameraUIBuilder.TUMBLR) {
                    mCurrentState = CameraUIBuilder.SHARE;
                    // Pops the AuthFragment that onTumblerSwitched added to the back stack.
                    getSupportFragmentManager().popBackStack();
                }
            }
        }
    }

    /**
     * The UI passes a one-based position: 1 selects index 0, the newest draft, and 0 gives -1,
     * which selects nothing and starts no playback. The first frame loads only when the index is
     * in range, has changed and targetIsCurrent is set. Playback starts for any non-negative
     * index, even an unchanged one.
     */
    public void setCurrentlySelectedDraft(int newSelectedDraft, boolean targetIsCurrent) {
        int oldSelectedDraft = mCurrentSelectedDraft;
        mCurrentSelectedDraft = newSelectedDraft - 1;

        if (mDrafts.size() > mCurrentSelectedDraft && mCurrentSelectedDraft >= 0 && mCurrentSelectedDraft != oldSelectedDraft && targetIsCurrent) {
            final String requestId = mDrafts.get(mCurrentSelectedDraft).draftID;
            mDraftCache.getImage(
                    mDrafts.get(mCurrentSelectedDraft),
                    DraftCache.FIRST_FRAME,
                    new DraftCache.ImageLoadListener() {
                        @Override
                        public void onImageReady(Bitmap largeTileBitmap) {
                            if (mDrafts.size() > mCurrentSelectedDraft && mCurrentSelectedDraft >= 0) {
                                // The selection may have moved while loading, so the frame is used
                                // only if the draft id still matches.
                                if (requestId.equals(mDrafts.get(mCurrentSelectedDraft).draftID)) {
                                    mUIBuilder.setFirstFrame(largeTileBitmap);
                                }
                            }
                        }
                    }
            );
        }

        if (mCurrentSelectedDraft >= 0) {
            startLocalPlayback(mDrafts.get(mCurrentSelectedDraft).audioFilePath);
        }
    }

    /**
     * The camera reports preview sizes in landscape, so width and height are swapped to get the
     * portrait photo height. For a 640x480 preview on a 1080x1920 screen, the photo takes
     * 640*1080/480 = 1440 pixels. If the 40dp margin comes to 120 pixels, 360 pixels are left,
     * which is kept unless the minimum dimension is larger. It also stores that minimum in
     * mMinCaptureButtonHeight.
     */
    private int getCaptionButtonHeight(Camera.Size mPreviewSize) {

        //get the screen height and width
        int screenWidth = getScreenWidth();
        int screenHeight = getScreenHeight();

        //height the preview photo takes up when scaled to the screen width
        int photoHeight = (mPreviewSize.width * screenWidth) / mPreviewSize.height;

        //the area left below the photo is used for the capture section
        int captionHeight = screenHeight - photoHeight - ViewUtil.convertToPx(40, getResources());

        mMinCaptureButtonHeight = (int) getResources().getDimension(R.dimen.camera_bottom_bar_min_height);

        return Math.max(captionHeight, mMinCaptureButtonHeight);
    }

    @Override
    public void finish() {
        super.finish();
        // The exit animation is set right after finish so it applies to this close.
        overridePendingTransition(R.anim.anim_no_change, R.anim.anim_slide_down);
    }

    public void noteLoginToFacebook() {
        isFBLaunch = true;
    }

    /**
     * Each resume starts a new background thread, which onPause stops. Later resumes, but not the
     * first, redraw the selected draft with the current filter and reopen the camera after 500 ms.
     */
    @Override
    protected void onResume() {
        super.onResume();
        startBackgroundThread();
        if (mUIBuilder.isTextToolOn()) {
            // After 550 ms, onRunableComplete refocuses the text view and shows the keyboard
            // again.
            new Handler().postDelayed(new WeakRunnable(KEYBOARD_RUNNABLE_ID, this), 550);
        }

        if (mUIBuilder != null) {
            mUIBuilder.restoreMotionDetectors();
            if (!isFirstLaunch) {
                if (mDrafts != null && mDrafts.size() > 0 && mCurrentSelectedDraft > -1) {
                    mDraftCache.getImage(mDrafts.get(mCurrentSelectedDraft), DraftCache.PREVIEW, new DraftCache.ImageLoadListener() {
                        @Override
                        public void onImageReady(Bitmap bitmap) {
                            if (mCurrentSelectedDraft >= 0 && mCurrentSelectedDraft < mDrafts.size()) {
                                mUIBuilder.showImageWithCurrentFilter(bitmap, mDrafts.get(mCurrentSelectedDraft).draftID);
                            }
                        }
                    });
                }
            }
        }

        if (!isFirstLaunch) {
            new Handler().postDelayed(new WeakRunnable(CAMERA_RESUME_RUNNABLE_ID, this), 500);
        } else {
            isFirstLaunch = false;
        }
        // Hides the status bar again on each resume.
        getWindow().getDecorView().
                setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        if (soundPool != null) {
            // Resumes the streams that onPause paused with autoPause.
            soundPool.autoResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is released first. Stopping the recorder is only posted, and
        // stopBackgroundThread's quitSafely still runs that posted message before the looper
        // exits.
        mCameraUtil.releaseCamera();
        stopRecordingAndDiscard();
        stopBackgroundThread();
        hideKeyboard(mUIBuilder.mTextViewScreen);
        // While unregistered, no onEventMainThread handler here is called.
        EventBus.getDefault().unregister(this);
        if (mUIBuilder != null) {
            mUIBuilder.cleanupMotionDetectors();
        }
        if (soundPool != null) {
            soundPool.autoPause();
        }
    }

    /**
     * Before API 18 only quit exists, and it drops every pending message. quitSafely runs messages
     * already due, but drops delayed ones such as the five-minute recording runnable.
     */
    private void stopBackgroundThread() {
        if (Build.VERSION.SDK_INT < 18) {
            mBackgroundThread.quit();
        } else {
            mBackgroundThread.quitSafely();
        }
        try {
            // Waits for the thread to end. The handler is then cleared, so methods that check
            // mBackgroundHandler for null skip their work until the next onResume.
            mBackgroundThread.join();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        } catch (InterruptedException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mCameraUtil.releaseCamera();
        Crashlytics.log("RELEASE CAMERA 1");
        // Cleared so the null checks in onCaptureClicked, onRunableComplete and similar methods
        // skip the camera after destruction.
        mCameraUtil = null;
        // Releases the SoundPool; nothing may play through it afterwards.
        cleanupAllAudio();
    }

    /**
     * Entering the filter state always selects index 0, the newest draft.
     */
    public void setCurrentState(int state) {
        mCurrentState = state;
        Note.log("HUH", "???2: CAPTURE");
        if (state == CameraUIBuilder.FILTER) {
            mCurrentSelectedDraft = 0;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The camera opens only once the preview surface exists.
        mCameraUtil.onTextureAvailable();
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // Do nothing here
    }

    public boolean isSecretMenuOn() {
        return mUIBuilder == null ? false : mUIBuilder.isSecretMenuOn();
    }

    public boolean isTextToolOn() {
        return mUIBuilder == null ? false : mUIBuilder.isTextToolOn();
    }

    public void onFlashClicked(boolean isFlashOn) {
        // Flash changes apply only in the capture state, with the secret menu closed and the
        // camera still open.
        if (mCurrentState == CameraUIBuilder.CAPTURE && !isSecretMenuOn() && !mCameraUtil.isReleased()) {
            if (isFlashOn) {
                mCameraUtil.turnFlashOn();
            } else {
                mCameraUtil.turnFlashOff();
            }
        }
    }

    public void onFlipClicked(boolean usingFront) {
        if (mCurrentState == CameraUIBuilder.CAPTURE && !isSecretMenuOn()) {
            // The current camera is released before the other one is opened.
            mCameraUtil.releaseCamera();
            if (usingFront) {
                mCameraUtil.useFrontFacingCamera();
            } else {
                mCameraUtil.useBackFacingCamera();
            }
        }
    }

    public void onCaptureFinished() {
        goToFilter();
    }

    /**
     * Set when a capture starts and cleared only through canCaptureAgain, so repeated taps cannot
     * start overlapping captures.
     */
    private boolean isCapturing = false;
    public void canCaptureAgain() {
        isCapturing = false;
    }

    public boolean captureInProgress() {
        return isCapturing;
    }

    /**
     * The listener snapshots the current audio paths and start time, which onImageReady later
     * turns into the new draft's audio.
     */
    public void onCaptureClicked() {
        if (!isSecretMenuOn() && !isCapturing) {
            isCapturing = true;
            if (mCameraUtil != null) {
                mUIBuilder.clearThumbnails();
                Note.log(TAG, "onCaptureClicked: " + mCurrentAudioPath);
                mCameraUtil.onCaptureClicked(new CameraImageReadyListener(this, mTempAudioPath,
                                                                          mCurrentAudioPath, recordingStart));
            } else {
                if (!isFinishing()) {
                    RuntimeException e = new RuntimeException("null CameraUtil");
                    Crashlytics.logException(e);
                }
            }
        }

    }

    public List<SelviviaDraft> getDrafts() {
        return mDrafts;
    }

    /**
     * Removes the selected draft and its stored data and returns the new index. With drafts [A, B,
     * C], deleting index 1 keeps index 1, which now holds C; deleting index 2 removes C and moves
     * to 1; deleting the only draft gives -1. A negative index is returned unchanged.
     */
    public int deleteCurrentDraft() {
        if (mCurrentSelectedDraft < 0) {
            return mCurrentSelectedDraft;
        }

        boolean hasMore = mDrafts.size() > mCurrentSelectedDraft + 1;
        SelviviaDraft removedDraft = mDrafts.remove(mCurrentSelectedDraft);
        if (removedDraft != null) {
            DraftsDataManager.deleteDraft(this, removedDraft.draftID);
        }
        if (!hasMore) {
            mCurrentSelectedDraft--;
        }

        return mCurrentSelectedDraft;
    }

    public void onCaptureExit() {
        if (!isSecretMenuOn()) {
            onBackPressed();
        }
    }

    public void onFilterScrollClick() {
        // The filter screen opens only when no overlay or download option is active.
        if (!isSecretMenuOn() && mUIBuilder != null && !mUIBuilder.isDownloadingOptionOn()) {
            FSActivity.launch(this, "Camera");
        }
    }

    public int getCurrentState() {
        return mCurrentState;
    }

    /**
     * Each entry into the share state makes a new photo id.
     */
    private void goToShare() {
        mCurrentState = CameraUIBuilder.SHARE;
        mUIBuilder.transitionToShareScreen();
        mPhotoID = UUID.randomUUID().toString();
    }

    /**
     * Entering the filter state always resets the selection to the daze filter.
     */
    private void goToFilter() {
        mCurrentState = CameraUIBuilder.FILTER;
        mFilterSelection = "filter_daze";
        mUIBuilder.transitionToFilterWhenReady();
    }

    /**
     * Records an upload event, plus a profile-picture event when taking one.
     */
    private void trackPost(String caption) {
        HHAnalytics.trackContentEventWithAction("Uploaded", "");

        if (TAKING_PROFILE_PICTURE) {
            HHAnalytics.trackUserEventWithAction("Updated Profile Pic", "with new");
        }
    }

    /**
     * The fragment goes on the back stack so onBackPressed can pop it. commitAllowingStateLoss
     * lets the commit go through even after the activity state was saved.
     */
    public void onTumblerSwitched() {
        Fragment frag = new AuthFragment();
        FragmentManager fragManager = getSupportFragmentManager();
        FragmentTransaction fragTransaction = fragManager.beginTransaction();
        fragTransaction.addToBackStack(FragmentTag.CAMERA_SHARE_TUMBLR.name());
        fragTransaction.setCustomAnimations(R.anim.anim_slide_in_from_right, R.anim.anim_slide_out_to_left);
        fragTransaction.replace(R.id.container, frag, FragmentTag.CAMERA_SHARE_TUMBLR.name()).commitAllowingStateLoss();

        mCurrentState = CameraUIBuilder.TUMBLR;
    }

    /**
     * The request is posted sticky so a receiver that registers later still gets it. Then
     * MainActivity is brought forward with the activities above it cleared, and this one finishes.
     */
    public void onPost(String caption, boolean instagramChecked, boolean facebookChecked, boolean twitterChecked, boolean tumblrChecked) {

        //only generate the jpeg if we're not taking a profile pic
        if (!TAKING_PROFILE_PICTURE) {
            generateJpeg();
        }
        trackPost(caption);
        // The null check comes after generateJpeg, so the jpeg task gets the selection as it stood
        // before this default is set.
        if (mFilterSelection == null) {
            mFilterSelection = "filter_daze";
        }

        FileUploadManager.UploadFileRequestP uploadFileRequest = new FileUploadManager.UploadFileRequestP();
        uploadFileRequest.photoID = mPhotoID;
        uploadFileRequest.caption = caption;
        // Sharing to any outside service happens only when privacy is 0, whatever was checked.
        uploadFileRequest.shareToFacebook = facebookChecked && mUIBuilder.getPrivacy() == 0;
        uploadFileRequest.shareToTwitter = twitterChecked && mUIBuilder.getPrivacy() == 0;
        uploadFileRequest.shareToTumblr = tumblrChecked && mUIBuilder.getPrivacy() == 0;
        uploadFileRequest.shareToInstagram = instagramChecked && mUIBuilder.getPrivacy() == 0;
        uploadFileRequest.filterSelection = mFilterSelection;
        uploadFileRequest.filterName = mFilterName;
        uploadFileRequest.numberOfDrafts = mDrafts == null ? 0 : mDrafts.size();
        // Text counts only when the list exists, is not empty and its first entry is not empty.
        uploadFileRequest.hasText = mUIBuilder.getText() != null && !mUIBuilder.getText().isEmpty() && !mUIBuilder.getText().get(0).isEmpty();
        uploadFileRequest.privacy = mUIBuilder.getPrivacy();
        uploadFileRequest.sourceType = 5;
        EventBus.getDefault().postSticky(uploadFileRequest);

        App.DONT_SHOW_NEW_POST = true;
        Intent goToMain = new Intent(this, MainActivity.class);
        goToMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(goToMain);
        finish();
    }

    /**
     * For a profile picture this skips the share screen: it makes the photo id, generates the
     * jpeg, sets MainActivity.PROFILE_UPDATE_PENDING and closes. Otherwise it moves to share.
     */
    public void onFilterNext() {
        if (TAKING_PROFILE_PICTURE) {

            mPhotoID = UUID.randomUUID().toString();
            generateJpeg();

            MainActivity.PROFILE_UPDATE_PENDING = true;

            finish();
        } else {
            goToShare();
        }


    }

    public void onFilterCancel() {
        onBackPressed();
    }

    /**
     * Does nothing if stabilization is unsupported, a job is running or no draft is selected. With
     * no stable strip yet, it starts a job and shows progress. Once a strip exists, each call
     * toggles: false becomes true and shows the strip uncropped, then true becomes false and
     * reloads the cropped preview.
     */
    public void stabilize() {
        if (!CompatUtil.supportsStabilization() || workingOnStabilization || mCurrentSelectedDraft < 0) {
            return;
        }

        if (mDrafts.get(mCurrentSelectedDraft).stableStrip == null) {
            //show hold still view while the stable strip is generated
            mUIBuilder.showHoldStillViewProgress(true);
            mUIBuilder.useStabilization(true);
            useStableFrames = true;
            workingOnStabilization = true;
            stabilizeJob = new BackgroundJob<>(this);
            stabilizeJob.execute();
        } else {
            //we have the stable state
            useStableFrames = !useStableFrames;
            mUIBuilder.useStabilization(useStableFrames);
            if (useStableFrames) {
                mUIBuilder.showHoldStillViewImmediate(true);
                mUIBuilder.useCrop(false);

                mUIBuilder.showImageWithCurrentFilter(mDrafts.get(mCurrentSelectedDraft).stableStrip,
                        mDrafts.get(mCurrentSelectedDraft).draftID);
            } else {
                mUIBuilder.useCrop(true);
                mUIBuilder.showHoldStillViewImmediate(false);
                mDraftCache.getImage(mDrafts.get(mCurrentSelectedDraft), DraftCache.PREVIEW, new DraftCache.ImageLoadListener() {
                    @Override
                    public void onImageReady(Bitmap bitmap) {
                        if (mCurrentSelectedDraft >= 0 && mCurrentSelectedDraft < mDrafts.size()) {
                            mUIBuilder.showImageWithCurrentFilter(
                                    bitmap, mDrafts.get(mCurrentSelectedDraft).draftID);
                        }
                    }
                });
            }
        }
    }

    /**
     * Turning audio off stops the current stream. Turning it on reloads the selected draft's
     * recording, if a draft is selected.
     */
    public void toggleAudio(boolean on) {
        if (!on) {
            cleanupAudioIfPlaying();
        } else {
            if (mCurrentSelectedDraft >= 0) {
                startLocalPlayback(mDrafts.get(mCurrentSelectedDraft).audioFilePath);
            }
        }
    }

    /**
     * Called through doWork. It reads the selected draft when it starts, so the job id it returns
     * names that draft even if the selection changes later. The cached preview strip is scaled to
     * 750x5000, which the inline comment describes as five stacked frames of 750x1000 each.
     */
    private StabilizationResult stabilizeFrames() {
        List<Bitmap> stableFrames = new ArrayList<>();
        Camera.Size lowResSize = mCameraUtil.getLowResSize();
        SelviviaDraft draftToStabilize = mDrafts.get(mCurrentSelectedDraft);
        final String thisJobId = draftToStabilize.draftID;
        lastWorkID = thisJobId;
        // A new job for a draft whose earlier job was cancelled must not be cancelled by it.
        if (thisJobId.equalsIgnoreCase(LAST_CANCELED_STABILIZATION_JOB)) {
            LAST_CANCELED_STABILIZATION_JOB = null;
        }
        Bitmap sourceStrip =
                mDraftCache.getFullImageSynchronously(draftToStabilize, DraftCache.PREVIEW);
        Bitmap scaledSource = Bitmap.createScaledBitmap(
                sourceStrip,
                750,
                5000, //5 stacked frames
                true
        );
        List<Bitmap> stabilizedCameraFrames =
                ImageStabilizer.stabilizeFrames(scaledSource, thisJobId);
        // A null from the stabilizer means failure; receiveResult then turns stabilization off.
        if (stabilizedCameraFrames == null) { //stabilization failed
            return null;
        }
        // The stable strip is five low-res frames stacked vertically in portrait orientation.
        // Frame i starts at y = lowResSize.width * i.
        Bitmap stable = Bitmap.createBitmap(lowResSize.height, lowResSize.width * 5,
                Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(stable);
        Paint bitmapPaint = new Paint();
        Bitmap scaledBitmap;
        for (int i = 0; i < 5; i++) {
            scaledBitmap = Bitmap.createScaledBitmap(stabilizedCameraFrames.get(i), 480, 640, true);
            canvas.drawBitmap(scaledBitmap,
                    0,
                    lowResSize.width * i, bitmapPaint);
        }


        return new StabilizationResult(stable, thisJobId);
    }

    /**
     * The UI's selected draft is one-based and is clamped, so position 0 or 1 both use index 0.
     * Audio goes in only while the UI has audio enabled. The task is kept so leaving the share
     * screen can cancel it.
     */
    private void generateJpeg() {
        Crashlytics.log("CameraActivity: generateJpeg start");
        int selected = mUIBuilder.getSelectedDraft() - 1;
        if (selected < 0) {
            selected = 0;
        }
        final SelviviaDraft selectedDraft = mDrafts.get(selected);
        String audioPath = mUIBuilder.getUseAudio() ? selectedDraft.audioFilePath : null;
        Note.log(TAG, "generate jpeg: " + audioPath + " // " + mUIBuilder.getUseAudio());
        mGenerateJpegFileTask = new GenerateJpegFileTask(getApplicationContext(),
                                                         mFilterSelection,
                                                         mFilterAssetName,
                                                         mFilterShader,
                                                         mPhotoID,
                                                         TAKING_PROFILE_PICTURE,
                                                         selectedDraft.draftID,
                                                         mUIBuilder.isStabilizationOn(),
                                                         mUIBuilder.getText(),
                                                         audioPath);
        // Runs on AsyncTask's default serial executor.
        mGenerateJpegFileTask.execute();
    }

    @Override
    public StabilizationResult doWork() {
        return stabilizeFrames();
    }

    @Override
    public void onError(Throwable e) {
        // A message containing ENOSPC marks a full disk and raises a sticky storage error message;
        // every error is logged.
        if (e != null && e.getMessage() != null && e.getMessage().contains("ENOSPC")) {
            GlobalMessageEvent error = new GlobalMessageEvent(getString(R.string.no_storage_space_error), false);
            EventBus.getDefault().postSticky(error);
        }
        Crashlytics.logException(e);
        // Any failure ends the stabilization state and hides the progress view.
        cleanupStableFrames();
        mUIBuilder.useStabilization(false);
        mUIBuilder.showHoldStillViewProgress(false);
        if (mCurrentState == CameraUIBuilder.FILTER) {
            // A toast appears only if the user is still on the filter screen.
            runOnUiThread(new WeakRunnable<>(SHOW_ERROR_RUNNABLE_ID, this));
        }
    }

    /**
     * A successful strip is kept only when the screen is not in capture and its job id still
     * matches the selected draft. A strip for a draft the user left is not stored. A null result
     * turns stabilization off. Either way, the running flag is cleared.
     */
    @Override
    public void receiveResult(StabilizationResult result) {
        if (result != null) {
            workingOnStabilization = false;
            if (mCurrentState != CameraUIBuilder.CAPTURE &&
                    result.jobID.equals(mDrafts.get(mCurrentSelectedDraft).draftID)) {

                mDrafts.get(mCurrentSelectedDraft).stableStrip = result.previewStrip;
                useStableFrames = true;
                mUIBuilder.showHoldStillViewProgress(false);
                mUIBuilder.useCrop(false);
                mUIBuilder.showImageWithCurrentFilter(mDrafts.get(mCurrentSelectedDraft).stableStrip,
                        mDrafts.get(mCurrentSelectedDraft).draftID);
            }
        } else {
            workingOnStabilization = false;
            useStableFrames = false;
            mUIBuilder.useStabilization(false);
            mUIBuilder.showHoldStillViewProgress(false);
        }
    }

    /**
     * Records the latest job's draft id as cancelled and returns the UI to the normal frames;
     * stabilizeFrames clears that mark when a new job for the same draft starts. The strips
     * already stored on drafts stay.
     */
    private void cleanupStableFrames() {
        LAST_CANCELED_STABILIZATION_JOB = lastWorkID;
        lastWorkID = null;
        //show normal in UI
        useStableFrames = false;
        workingOnStabilization = false;
    }

    /**
     * Drops and recycles the selected draft's strip, so the next stabilize call builds a new one.
     * A recycled bitmap can no longer be drawn.
     */
    public void clearStableStrip() {
        if (mCurrentSelectedDraft >= 0 && mCurrentSelectedDraft < mDrafts.size()) {
            Bitmap b = mDrafts.get(mCurrentSelectedDraft).stableStrip;
            mDrafts.get(mCurrentSelectedDraft).stableStrip = null;
            if (b != null) {
                b.recycle();
            }
        }
    }

    /**
     * Marks the draft's download finished and refreshes it; events for drafts no longer in the
     * list are ignored.
     */
    public void onEventMainThread(GifDownloadCompleteEvent event) {
        SelviviaDraft draftForId = getDraftForId(event.draftID);
        if (draftForId != null) {
            draftForId.downloadingInProgress = false;
            mUIBuilder.onGifReady(draftForId);
        }
    }

    /**
     * Same as the completion handler, and also posts a non-sticky error message.
     */
    public void onEventMainThread(GifDownloadErrorEvent event) {
        SelviviaDraft draftForId = getDraftForId(event.draftID);
        if (draftForId != null) {
            draftForId.downloadingInProgress = false;
            mUIBuilder.onGifReady(draftForId);
            SelviviaError errorMsg = new SelviviaError();
            errorMsg.message = getString(R.string.gif_download_error);
            EventBus.getDefault().post(errorMsg);
        }
    }

    /**
     * Progress is shown only when the event is for the draft currently selected.
     */
    public void onEventMainThread(GifStatusEvent event) {
        if(mCurrentSelectedDraft >= 0 && mCurrentSelectedDraft < mDrafts.size()
                && mDrafts.get(mCurrentSelectedDraft).draftID.equals(event.draftID)) {
            mUIBuilder.onGifStatusEvent(event.percentage);
        }
    }

    /**
     * Linear scan that returns the first draft with a matching id, or null when none matches, for
     * example a deleted draft.
     */
    public SelviviaDraft getDraftForId(String draftId) {
        Iterator<SelviviaDraft> iterator = mDrafts.iterator();
        while (iterator.hasNext()) {
            SelviviaDraft draft = iterator.next();
            if(draft.draftID.equals(draftId)) {
                return draft;
            }
        }
        return null;
    }


    public DraftCache getDraftCache() {
        return mDraftCache;
    }

    /**
     * Only clears the sticky notification so it is not delivered again; nothing else happens.
     */
    public void onEventMainThread(FetchRemoteFiltersService.NewRemoteFilterNotifyEvent newFilter) {
        EventBus.getDefault().removeStickyEvent(
                FetchRemoteFiltersService.NewRemoteFilterNotifyEvent.class);
    }

    @Override
    protected boolean supportsBannerAd() {
        return false;
    }

    @Override
    public void onRunableComplete(String key, Object value) {
        // The text view is made visible, focusable and focused first, because showSoftInput works
        // on the focused view.
        if (KEYBOARD_RUNNABLE_ID.equals(key)) {
            InputMethodManager imgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            mUIBuilder.mTextViewScreen.setVisibility(View.VISIBLE);
            mUIBuilder.mTextViewScreen.setFocusable(true);
            mUIBuilder.mTextViewScreen.setFocusableInTouchMode(true);
            mUIBuilder.mTextViewScreen.requestFocus();
            imgr.showSoftInput(mUIBuilder.mTextViewScreen, InputMethodManager.SHOW_FORCED);
        } else if (CAMERA_RESUME_RUNNABLE_ID.equals(key)) {
            if (mCameraUtil != null) {
                if (mCameraUtil.isUsingBackCamera()) {
                    mCameraUtil.useBackFacingCamera();
                } else {
                    mCameraUtil.useFrontFacingCamera();
                }
            }
        } else if (SHOW_ERROR_RUNNABLE_ID.equals(key)) {
            Toast.makeText(this, R.string.general_contact_error_message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posted to the background thread. It deletes the previous temp recording unless that file was
     * handed to a draft, which clears the path. It then stops playback, makes two new timestamped
     * .m4a paths and starts recording into the temp one. It must be called between onResume and
     * onPause, while the handler exists.
     */
    public void resetAudio() {
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                mCurrentAudioPath = null;
                if (mTempAudioPath != null) {
                    Note.log("recordT", "delete file: " + mTempAudioPath);
                    new File(mTempAudioPath).delete();
                }
                cleanupAudioIfPlaying();

                mTempAudioPath =
                        CameraFilePathHelper.getAudioRecordingFile(CameraActivity.this,
                                "temp_" + System.currentTimeMillis(), ".m4a").toString();
                mCurrentAudioPath =
                        CameraFilePathHelper.getAudioRecordingFile(CameraActivity.this,
                                "camera_recording_"+ System.currentTimeMillis(), ".m4a").toString();
                startRecording();
            }
        });

    }

    /**
     * Runs on the thread that calls it, which is the background thread when reached through
     * resetAudio. new Handler() binds to that thread's looper, so the five-minute runnable is
     * posted there.
     */
    private void startRecording() {
        Note.log(TAG, "startRecording");
        mRecording = true;
        lastRecordingID = UUID.randomUUID().toString();
        new Handler().postDelayed(new WeakRunnable(lastRecordingID, this), GlobalConstants.FIVE_MINUTES);
        // Stops and releases any previous recorder. A recorder that never started throws on stop,
        // and that error is ignored.
        if (mRecorder != null) {
            try {
                mRecorder.stop();
                mRecorder.release();
            } catch (Exception e) {
                //ok could be an illegal state
            }
        }

        mRecorder = AudioUtils.createAudioRecorder();

        mRecorder.setOutputFile(mTempAudioPath);
        try {
            // A failed prepare is logged and shown as a toast, but start is still attempted and
            // its own failure is reported the same way.
            mRecorder.prepare();
        } catch (IOException e) {
            Crashlytics.logException(e);
            Toast.makeText(this, R.string.general_contact_error_message, Toast.LENGTH_LONG).show();
        } catch (IllegalStateException ilse) {
            Crashlytics.logException(ilse);
            Toast.makeText(this, R.string.general_contact_error_message, Toast.LENGTH_LONG).show();
        }
        try {
            recordingStart = System.currentTimeMillis();
            mRecorder.start();
        } catch (IllegalStateException e) {
            Crashlytics.logException(e);
            Toast.makeText(this, R.string.general_contact_error_message, Toast.LENGTH_LONG).show();
        } catch (RuntimeException runtimeError) {
            Crashlytics.log("Runtime error: " + (mRecorder == null));
            Crashlytics.logException(runtimeError);
            Toast.makeText(this, R.string.general_contact_error_message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only drops the reference; callers stop and release the recorder first.
     */
    public void finishRecording() {
        Note.log(TAG, "finishRecording");
        recordingLength = System.currentTimeMillis() - recordingStart;
        mRecorder = null;
        mRecording = false;
    }

    /**
     * Stops the current stream and makes a new request token. It replaces the load listener so
     * only this request's token reaches onSoundLoaded. Playback begins there once loading ends,
     * and a null path only stops playback.
     */
    public void startLocalPlayback(final String audioPath) {
        Note.log(TAG, "audioT startLocalPlayback: " + audioPath);
        cleanupAudioIfPlaying();
        if (audioPath != null) {
            Note.log(TAG, "startLocalPlayback22: " );
            mLastRequest = UUID.randomUUID().toString();
            soundPool.setOnLoadCompleteListener(new SoundLoadCompleteListener(
                    this, mLastRequest));
            soundPool.load(audioPath, 100);
        }
    }

    /**
     * Posted so the stop runs on the same thread as the play in onSoundLoaded. If the background
     * thread is stopped, nothing happens.
     */
    private void cleanupAudioIfPlaying() {
        if (mBackgroundHandler != null) {
            mBackgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    closeSoundpool();
                }
            });
        }
    }

    /**
     * Does nothing unless a stream is playing.
     */
    private void closeSoundpool() {
        if (mLastId != -1 && soundPool != null) {
            soundPool.stop(mLastId);
            mLastId = -1;
        }
    }

    private void cleanupAllAudio() {
        if (soundPool != null) {
            soundPool.release();
        }
    }

    /**
     * The play is posted to the background thread and happens only if this load belongs to the
     * latest request. It stops any stream still playing, then loops the sample forever (loop -1)
     * at full volume and normal rate.
     */
    public void onSoundLoaded(final int sampleId, final String id) {
        if (mBackgroundHandler != null) {
            mBackgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (id.equals(mLastRequest)) {
                        soundPool.stop(mLastId);
                        mLastId = soundPool.play(sampleId, 1, 1, 100, -1, 1);
                    }
                }
            });
        }
    }

    /**
     * Stops and releases the recorder on the background thread and clears it through
     * finishRecording. The file stays on disk; a later resetAudio deletes it unless it was handed
     * to a draft.
     */
    public void stopRecordingAndDiscard() {
        if (mBackgroundHandler != null) {
            mBackgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mRecorder != null) {
                        try {
                            mRecorder.stop();
                        } catch (RuntimeException ignored) {
                            //the recorder may not be recording
                        }
                        mRecorder.release();
                    }
                    finishRecording();
                }
            });
        }
    }

    public void stopRecordingAndUseForDraft() {
        // stopRecordingAndDiscard posts to this same handler, so the recorder is stopped before
        // the runnable below runs.
        stopRecordingAndDiscard();
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                final String audioPath = mTempAudioPath;
                // The kept recording now belongs to the draft, so the next resetAudio must not
                // delete it.
                mTempAudioPath = null;
                // Plays the kept recording right away.
                startLocalPlayback(audioPath);
                // The draft list is updated on the UI thread, for whatever draft is selected when
                // this runs, and the new path is saved so it lasts beyond this activity.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDrafts.get(mCurrentSelectedDraft).audioFilePath = audioPath;
                        DraftsDataManager.updateAudio(mDrafts.get(mCurrentSelectedDraft).draftID,
                                audioPath, CameraActivity.this);
                    }
                });
            }
        });

    }
}
