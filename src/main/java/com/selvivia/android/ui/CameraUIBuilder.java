/*
 * Drives the on-screen camera UI for CameraActivity: the live TextureView preview, the flash
 * overlay, the grid, the tap-to-focus marker, the "hold still" hint and the animated move between
 * capturing and the filter preview. After onFlash(4), transitionToFilter runs once both the flash
 * animation and transitionToFilterWhenReady have happened, whichever comes second.
 * transitionToFilter freezes the current frame into an image view, discards the texture view and
 * scales the frame into the filter area. Filtered images come from AsyncTasks. They are shown or
 * cached only while their filter is still selected and their filter session ID is still current.
 * transitionBackToCamera clears that session and builds a new preview.
 */
package com.selvivia.android.ui;

import android.animation.Animator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.android.volley.toolbox.NetworkImageView;
import com.crashlytics.android.Crashlytics;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.constant.FragmentTag;
import com.selvivia.android.model.FetchRemoteFiltersResponse;
import com.selvivia.android.ui.activity.AutoFitTextureView;
import com.selvivia.android.ui.activity.CameraActivity;
import com.selvivia.android.ui.filter.BaseFilter;
import com.selvivia.android.ui.widget.CameraGridView;
import com.selvivia.android.ui.widget.SelviviaImage;
import com.selvivia.android.utils.BackgroundProgressListener;
import com.selvivia.android.utils.CompatUtil;
import com.selvivia.android.utils.SelviviaRotationDetector;
import com.selvivia.android.utils.SharedPrefsManager;
import com.selvivia.android.utils.ViewUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Rotation events arrive through hearRotate, and onProgressUpdated is left empty.
 */
public class CameraUIBuilder implements BackgroundProgressListener, SelviviaRotationDetector.Listener {
    /**
     * All injected views are filled by CameraUIBuilder$$ViewInjector inside the constructor and
     * cannot be used before ButterKnife.inject has run.
     */
    @InjectView(R.id.flash) View mFlashOverlay;
    @InjectView(R.id.camera_preview)
    FrameLayout mPreviewLayout;

    @InjectView(R.id.animatedImage)
    SelviviaImage mAnimatedImage;

    @InjectView(R.id.grid)
    CameraGridView mCameraGrid;

    @InjectView(R.id.new_filter_intro)
    NetworkImageView filterIntroImageView;

    @InjectView(R.id.camera_container)
    View mCameraContainer;

    /**
     * Holds the frozen frame copied from the texture view during transitionToFilter, shown until a
     * filtered image replaces it.
     */
    @InjectView(R.id.testImageView) ImageView mTestImageView;
    @InjectView(R.id.loadingzz) ProgressBar mProgressBar;
    @InjectView(R.id.focus_area) View mFocusArea;
    @InjectView(R.id.hold_still) TextView mHoldStillView;

    private final CameraActivity mContext;
    private final SharedPrefsManager mSharedPrefsManager;

    /**
     * mFlashOn and mFlipOn are flipped by their click handlers and returned to the caller, which
     * acts on them.
     */
    private boolean mFlashOn;
    /**
     * Together with mFlashAnimationComplete this gates transitionToFilter: it runs only once both
     * are true, triggered by whichever becomes true second.
     */
    private boolean mReadyToTransitionToFilter;
    private boolean mFlipOn;
    private boolean mTimerOn;

    private boolean mGridOn;

    /**
     * The filter most recently requested; async results for any other filter id are not shown.
     */
    private String mSelectedFilter;

    private boolean mFlashAnimationComplete;

    /**
     * Preview caches: results for "filter_solo" and "filter_daze" go to their own fields and every
     * other filter id goes to this map. All are filled by cachePreview and emptied by
     * clearPreviews.
     */
    private Map<String, Bitmap> mRemotePreviews;
    private Bitmap mSoloPreview;
    private Bitmap mDazePreview;

    private final int mToolbarHeight;
    /**
     * Height of the area below the preview, set in onSurfaceTextureAvailable and reused by the
     * layout maths of both filter transitions.
     */
    private int mCaptureButtonSectionHeight;
    private int mHeightOffset;

    /**
     * Preview size at the last transition to the filter screen. onShareViewCreated scales relative
     * to it, so it is 0 until transitionToFilter or transitionBackToFilter has run.
     */
    private int mOriginalPreviewHeight;
    private int mOriginalPreviewWidth;

    private final TextureView.SurfaceTextureListener mListener;
    /**
     * Null from transitionToFilter until transitionBackToCamera, because the view is removed and a
     * fresh one is created on return.
     */
    private AutoFitTextureView mTextureView;

    private final Resources mResources;
    private Point mScreenSize;
    private final SensorManager mSensorManager;
    private SelviviaRotationDetector rotationDetector;
    /**
     * ignoreNext and count throttle hearRotate; the trace is at that method.
     */
    private boolean ignoreNext = true;
    int count = 0;

    private boolean mHoldStillVisible;
    private final Drawable mHoldStillDrawable;

    /**
     * A fresh UUID on each entry to the filter screen and null while the camera shows. Each filter
     * task keeps the ID it started with, and its result is shown or cached only while that ID
     * still matches.
     */
    private String mLastFilterSessionID;
    private int mProgressHeight;

    /**
     * The order of steps matters. Views must be injected before initTextureView adds the texture
     * to mPreviewLayout, and before mAnimatedImage copies the preview's layout params. The
     * rotation detector starts here only when CameraActivity.LOG_ISSUE is false.
     */
    public CameraUIBuilder(View view, final CameraActivity act, final TextureView.SurfaceTextureListener listener, SensorManager sensorManager) {
        mContext = act;
        mResources = act.getResources();
        mSharedPrefsManager = SharedPrefsManager.getInstance(mContext);

        ButterKnife.inject(this, view);

        mRemotePreviews = new HashMap<>();
        mListener = listener;
        mToolbarHeight = mResources.getDimensionPixelOffset(R.dimen.nav_bar_height);
        mProgressHeight = mResources.getDimensionPixelSize(R.dimen.loading_spinner_height);
        mSensorManager = sensorManager;

        mHoldStillDrawable = ContextCompat.getDrawable(act, R.drawable.hold_still_shape);

        initTextureView();

        if (!CameraActivity.LOG_ISSUE) {
            rotationDetector = new SelviviaRotationDetector(this);
            rotationDetector.start(sensorManager);
        }

        // Gives the animated image the preview's layout params so the two overlap exactly; it
        // stays hidden until a filtered image is shown.
        mAnimatedImage.setLayoutParams(mPreviewLayout.getLayoutParams());
        mAnimatedImage.setVisibility(View.INVISIBLE);

        // Grid visibility starts from the saved preference.
        if (mSharedPrefsManager.getCameraGridMode()) {
            mGridOn = true;
            mCameraGrid.setVisibility(View.VISIBLE);
        } else {
            mCameraGrid.setVisibility(View.INVISIBLE);
        }

        final WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        mScreenSize = new Point();
        // Full display size in px, the base for every layout calculation below.
        display.getSize(mScreenSize);
    }

    /**
     * Fits the animated image above the share options. The target height is 80% of the screen
     * height minus the toolbar, share options and bottom bar. The width is 0.75 of that height,
     * and the image moves down by half the leftover. For example, a 1920 screen with toolbar 168,
     * share 300 and bottom bar 312 gives 1140, a target of 912 x 684 and a shift of 114. The scale
     * factors divide by mOriginalPreviewHeight and Width, so a transition to the filter screen
     * must have happened first.
     */
    public void onShareViewCreated(final View mShareOption) {
        final int screenH = mScreenSize.y;
        final int shareOptionHeight = mResources.getDimensionPixelOffset(R.dimen.share_dimen);
        final int previewWithToolbarHeight = screenH - mToolbarHeight - shareOptionHeight;
        final int adjustedPreviewHeight = screenH - shareOptionHeight - mToolbarHeight - mResources.getDimensionPixelOffset(R.dimen.camera_bottom_bar_height);
        final float newHeight = adjustedPreviewHeight * .8f;
        float imageAspectRatio = .75f;
        final int newWidth = (int) (newHeight*imageAspectRatio) ;

        int transAmnt = (adjustedPreviewHeight - (int)newHeight) / 2;

        // A pivot at the top makes scaling shrink toward the top edge, so the translation alone
        // sets the vertical position.
        mAnimatedImage.setPivotY(0);
        mAnimatedImage.setTranslationY(transAmnt);
        final float heightScaleFactor = (float) ((newHeight * 1.0) / (mOriginalPreviewHeight * 1.0));
        final float widthScaleFactor = (float) ((newWidth * 1.0) / (mOriginalPreviewWidth * 1.0));
        // scale the preview to fit above the share options
        Animations.scaleDownView(200, mAnimatedImage, widthScaleFactor, heightScaleFactor).start();
    }


    /**
     * Measures the space left below the texture view and enforces a minimum. For example, screen
     * 1920, texture 1440 and toolbar 168 give 312; with a minimum of 400, mHeightOffset becomes 88
     * and 400 is returned. mTextureView must already be laid out, since getHeight is 0 before
     * layout.
     */
    public int onSurfaceTextureAvailable() {
        int textureHeight = mTextureView.getHeight();
        mCaptureButtonSectionHeight = mScreenSize.y - textureHeight - mToolbarHeight;

        int minHeight = mResources.getDimensionPixelOffset(R.dimen.camera_bottom_bar_min_height);
        mHeightOffset = 0;
        if (mCaptureButtonSectionHeight <= minHeight) {
            mHeightOffset = minHeight - mCaptureButtonSectionHeight;
            mCaptureButtonSectionHeight = minHeight;
        }

        // Sizes mAnimatedImage to the texture so that later scale factors, computed against the
        // texture size, apply to the same dimensions.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mAnimatedImage.getLayoutParams();
        params.height = mTextureView.getHeight();
        params.width = mTextureView.getWidth();
        mAnimatedImage.setLayoutParams(params);
        return mCaptureButtonSectionHeight;
    }

    /**
     * Transitions immediately if the flash animation has already ended; otherwise
     * performFlashAnimation does it when the flash ends.
     */
    public void transitionToFilterWhenReady() {
        mReadyToTransitionToFilter = true;
        if (mFlashAnimationComplete) {
            transitionToFilter();
        }
    }

    /**
     * Notifies the activity before the texture view is checked, so the activity switches screens
     * even when there is no texture view to animate.
     */
    private void transitionToFilter() {
        mContext.transitionToFilter();

        if (mTextureView == null) {
            Crashlytics.logException(new RuntimeException("error transitioning to filter - no textureview"));
            return;
        }

        // stop motion detection if currently in use as screen transitions away from camera capture
        if (!CameraActivity.LOG_ISSUE && rotationDetector != null) {
            // The detector stays stopped until transitionBackToCamera or restoreMotionDetectors
            // restarts it.
            rotationDetector.stop();
        }

        // reset and hide hold still
        mHoldStillView.setVisibility(View.INVISIBLE);
        mHoldStillVisible = false;

        mFocusArea.setVisibility(View.GONE);

        // new filter session; the loading indicator only shows while one is active
        mLastFilterSessionID = UUID.randomUUID().toString();

        if (mGridOn) {
            mCameraGrid.setVisibility(View.INVISIBLE);
        }
        final int screenH = mScreenSize.y;
        // The target height is the preview area minus the px value ViewUtil.convertToPx returns
        // for 100.
        final int adjustedPreviewHeight = screenH - mToolbarHeight - mCaptureButtonSectionHeight - ViewUtil.convertToPx(100,mResources); // px

        mOriginalPreviewHeight = mTextureView.getHeight();
        mOriginalPreviewWidth = mTextureView.getWidth();
        final float scale = (float) ((adjustedPreviewHeight * 1.0) / (mOriginalPreviewHeight * 1.0));
        final int newHeight = (int) (mOriginalPreviewHeight * scale);
        // The frame has to be copied before the texture view is removed and nulled below.
        Bitmap textureBitmap = mTextureView.getBitmap();

        // Matching mAnimatedImage's params, sized in onSurfaceTextureAvailable, puts the frozen
        // frame exactly where the live preview was.
        mTestImageView.setLayoutParams(mAnimatedImage.getLayoutParams());
        mTestImageView.setImageBitmap(textureBitmap);
        mTestImageView.setVisibility(View.VISIBLE);
        mTextureView.setVisibility(View.GONE);

        mPreviewLayout.removeView(mTextureView);
        mTextureView = null;

        final int previewH = screenH - mToolbarHeight - mCaptureButtonSectionHeight;

        mTestImageView.setPivotY(0);
        // A top-centre pivot keeps the image horizontally centred while scaling, so the
        // translation controls only the top offset.
        mTestImageView.setPivotX(mScreenSize.x / 2);

        mAnimatedImage.setPivotY(0);
        mAnimatedImage.setPivotX(mScreenSize.x / 2);


        // Example: screen 1920, toolbar 168, capture section 312 and a convertToPx result of 300
        // give a target of 1140. With a 1080 x 1440 texture, scale is about 0.79, the new size is
        // 855 x 1140, previewH is 1440 and transAmnt is 150, which centres the frame vertically.
        int transAmnt = (previewH - (int)newHeight) / 2;

        final int newWidth = (int) (mOriginalPreviewWidth * scale);
        final float heightScaleFactor = (float) ((newHeight * 1.0) / (mOriginalPreviewHeight * 1.0));
        final float widthScaleFactor = (float) ((newWidth * 1.0) / (mOriginalPreviewWidth * 1.0));

        // Centres the spinner in the preview area below the toolbar; previewH 1440, toolbar 168
        // and spinner 96 give 720 + 168 - 48 = 840.
        mProgressBar.setTranslationY((previewH/2) + mToolbarHeight - (mProgressHeight/2));

        // Resets the scale so a repeated transition starts from full size and not from the last
        // scaled state.
        mTestImageView.setScaleX(1.0f);
        mTestImageView.setScaleY(1.0f);

        // scale the captured frame down into the filter preview area
        Animations.scaleDownAndTranslateView(200, mTestImageView, widthScaleFactor, heightScaleFactor, transAmnt, new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Asks for the spinner only after the frame has settled. showLoadingIndicator
                // still skips it if a filtered image has already appeared or the session has
                // ended.
                showLoadingIndicator();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        }).start();

        // mAnimatedImage jumps straight to the end state, so the first filtered image appears
        // exactly where the frozen frame finishes.
        mAnimatedImage.setScaleX(widthScaleFactor);
        mAnimatedImage.setScaleY(heightScaleFactor);

        mAnimatedImage.setTranslationY(transAmnt);

        // Hides the now empty live preview container; initTextureView makes it visible again.
        mPreviewLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Undoes transitionToFilter. Resetting both gates makes the next capture wait for its own
     * flash. Clearing the session suppresses late filter results and the spinner.
     */
    public void transitionBackToCamera() {
        // start motion detection again as spinner transitions back to camera capture
        if (!CameraActivity.LOG_ISSUE && rotationDetector != null) {
            rotationDetector.start(mSensorManager);
        }

        mReadyToTransitionToFilter = false;
        mFlashAnimationComplete = false;

        mProgressBar.setVisibility(View.GONE);
        mLastFilterSessionID = null;

        // Has to come before the setVisibility call below, because mTextureView is null until a
        // new view is built here.
        initTextureView();
        if (mGridOn) {
            mCameraGrid.setVisibility(View.VISIBLE);
        }

        mTextureView.setVisibility(View.VISIBLE);
        mTestImageView.setVisibility(View.INVISIBLE);
        mAnimatedImage.setTranslationY(0f);
        mTestImageView.setTranslationY(0f);
        // Clears the old filtered image so it cannot show on the next entry to the filter screen.
        mAnimatedImage.clearImage();
        mAnimatedImage.setVisibility(View.INVISIBLE);
    }

    /**
     * Re-enters the filter screen without a new capture, using the same maths as
     * transitionToFilter. The texture view is gone, so sizes come from mTestImageView, whose
     * params match the old preview, and only mAnimatedImage is moved and scaled.
     */
    public void transitionBackToFilter() {
        // new filter session
        mLastFilterSessionID = UUID.randomUUID().toString();

        final int screenH = mScreenSize.y;
        final int adjustedPreviewHeight = screenH - mToolbarHeight - mCaptureButtonSectionHeight - ViewUtil.convertToPx(100,mResources); // px

        mOriginalPreviewHeight = mTestImageView.getHeight();
        mOriginalPreviewWidth = mTestImageView.getWidth();
        final float scale = (float) ((adjustedPreviewHeight * 1.0) / (mOriginalPreviewHeight * 1.0));
        final int newHeight = (int) (mOriginalPreviewHeight * scale);

        final int newWidth = (int) (mOriginalPreviewWidth * scale);

        final int previewH = screenH - mToolbarHeight - mCaptureButtonSectionHeight;
        int transAmnt = (previewH - (int)newHeight) / 2;
        mAnimatedImage.setTranslationY(transAmnt);
        final float heightScaleFactor = (float) ((newHeight * 1.0) / (mOriginalPreviewHeight * 1.0));
        final float widthScaleFactor = (float) ((newWidth * 1.0) / (mOriginalPreviewWidth * 1.0));
        // scale the preview back down into the filter preview area
        Animations.scaleDownView(200, mAnimatedImage, widthScaleFactor, heightScaleFactor).start();
    }

    /**
     * Changes visibility for this session only; the preference read in the constructor is not
     * written here.
     */
    public void onGridClicked(final boolean isChecked) {
        mGridOn = isChecked;
        mCameraGrid.setVisibility(mGridOn ? View.VISIBLE : View.INVISIBLE);
    }

    private void showImage(final Bitmap imageResult, String filterId, String filterSessionId) {
        // Guard for async results: the image shows only while the filter fragment is current and
        // filterSessionId matches mLastFilterSessionID. filterSessionId must be non-null because
        // equals is called on it.
        if (mContext != null && mContext.getCurrentFragment() == FragmentTag.CAMERA_FILTER && filterSessionId.equals(mLastFilterSessionID)) {
            showImage(imageResult, filterId);
        }
    }

    /**
     * Swaps the spinner and the frozen frame for the animated filtered image.
     */
    private void showImage(final Bitmap imageResult, final String filterId) {
        mProgressBar.setVisibility(View.GONE);
        mTestImageView.setVisibility(View.GONE);
        mAnimatedImage.setVisibility(View.VISIBLE);
        mAnimatedImage.animate(imageResult, filterId);
    }

    public void showInitialImage(Bitmap imageResult, String slug, String filterId) {
        mSelectedFilter = filterId;

        // Passes the slug and the extra true flag to SelviviaImage.animate for this first result.
        // The result is also cached under filterId, so returning to this filter skips the work.
        mAnimatedImage.animate(imageResult, slug, true);
        mProgressBar.setVisibility(View.GONE);
        mAnimatedImage.setVisibility(View.VISIBLE);

        mTestImageView.setVisibility(View.GONE);
        // Removes the frozen frame from mTestImageView now that a filtered image covers it.
        mTestImageView.setImageResource(0);

        cachePreview(imageResult, filterId);
    }


    public void showImage(Bitmap imageStrip, BaseFilter baseFilter, String filterId) {
        mSelectedFilter = filterId;

        // The two built-in filters read their own cached fields. A miss starts a background task
        // tagged with the current session, so leaving the filter screen before it finishes stops
        // its result from showing.
        if (filterId.equals("filter_solo") && mSoloPreview != null) {
            showImage(mSoloPreview, filterId);
        } else if (filterId.equals("filter_daze") && mDazePreview != null) {
            showImage(mDazePreview, filterId);
        } else {
            new ApplyBaseFilterTask(imageStrip, baseFilter, filterId, mLastFilterSessionID, mContext).execute();
        }
    }

    public void showImage(Bitmap imageStrip, FetchRemoteFiltersResponse remoteFilter) {
        mSelectedFilter = remoteFilter.id;


        // A null map entry counts as uncached and starts ApplyFilterTask with the current session.
        if (mRemotePreviews.get(remoteFilter.id) != null) {
            showImage(mRemotePreviews.get(remoteFilter.id), remoteFilter.id);
        } else {
            new ApplyFilterTask(imageStrip, remoteFilter, mLastFilterSessionID).execute();
        }
    }

    private void cachePreview(Bitmap image, String filterId) {
        // filterId must be non-null, since a switch on a null String throws NullPointerException.
        // A later result for the same id replaces the earlier bitmap in its slot.
        switch (filterId) {
            case "filter_solo":
                mSoloPreview = image;
                break;
            case "filter_daze":
                mDazePreview = image;
                break;
            default:
                mRemotePreviews.put(filterId, image);
        }
    }

    @Override
    public void onProgressUpdated(int progress) {
    }

    public void onFlash(int lastFlashState) {
        performFlashAnimation(lastFlashState);
    }

    /**
     * Trace, with ignoreNext starting true and count at 0. Calls 1 and 2 change nothing, and call
     * 3 (count 3) clears ignoreNext. Call 4 shows the hint and sets ignoreNext again, and the
     * cycle repeats. The hint is thus requested on calls 4, 7, 10 and so on.
     */
    @Override
    public void hearRotate  () {
        if (!ignoreNext) {
            showHoldStill();
        }
        count++;
        if (count % 3 == 0 || !ignoreNext) {
            ignoreNext = !ignoreNext;
        }
    }

    /**
     * mHoldStillVisible stops the fade from restarting while one is running. It is cleared when
     * the fade ends; fadeOut is given 250 and 1000 as its timing arguments. transitionToFilter
     * also resets it.
     */
    public void showHoldStill() {
        if (!mHoldStillVisible) {
            mHoldStillVisible = true;
            mHoldStillView.setVisibility(View.VISIBLE);
            mHoldStillView.startAnimation(Animations.fadeOut(mHoldStillView, 250, 1000, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mHoldStillVisible = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            }));
        }
    }


    /**
     * Loads the intro image and swaps it in for the camera container 400 ms later; tapping the
     * image swaps them back.
     */
    public void showFilterIntro(String url) {
        filterIntroImageView.setImageUrl(url, App.getApiController().getLegacyImageLoader());
        filterIntroImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterIntroImageView.setVisibility(View.GONE);
                mCameraContainer.setVisibility(View.VISIBLE);
            }
        });
        // new Handler() binds to the calling thread's Looper and throws if that thread has none.
        // The runnable checks that this is the main thread and only logs when it is not.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Looper.myLooper () == Looper.getMainLooper ()) {
                    filterIntroImageView.setVisibility(View.VISIBLE);
                    mCameraContainer.setVisibility(View.GONE);
                } else {
                    Crashlytics.logException(new RuntimeException("filterIntroImageView.setVisibility(View.VISIBLE); from background thread"));
                }
            }
        }, 400);
    }

    /**
     * Runs a BaseFilter over the strip on a worker thread and hands the result back on the main
     * thread. The constructor stores its third argument as the filter id and its fourth as the
     * session ID.
     */
    private class ApplyBaseFilterTask extends AsyncTask<Void,Void,String> {
        private final Bitmap mPhotoBitmap;
        private Bitmap imageResult;
        private final BaseFilter mBasefilter;
        private final String mFilterId;
        private final String mFilterSessionId;
        private final Context c;

        public ApplyBaseFilterTask(Bitmap photo, BaseFilter basefilter, String id, String filterId, Context c) {
            mPhotoBitmap = photo;
            mFilterSessionId = filterId;
            mBasefilter = basefilter;
            mFilterId = id;
            this.c = c;
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                Bitmap bitmap;
                // With App.SMALL_GL_BUFFER set, the strip is resampled to half its height at full
                // width before filtering; for example, 1080 x 2880 becomes 1080 x 1440.
                if (App.SMALL_GL_BUFFER) {
                    bitmap = Bitmap.createScaledBitmap(mPhotoBitmap, mPhotoBitmap.getWidth(), mPhotoBitmap.getHeight() / 2, true);
                } else {
                    bitmap = mPhotoBitmap;
                }
                imageResult = mBasefilter.filterImage(bitmap, c);
            } catch (Exception ie) {
                // Any failure is logged to Crashlytics and leaves imageResult null, and
                // onPostExecute still runs.
                Crashlytics.getInstance().core.logException(ie);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String x) {
            // A result is shown only if its filter is still the one selected, so switching filters
            // quickly shows just the last one. The result is cached only if its session is current.
            if (mContext != null && mAnimatedImage != null&& mFilterId.equals(mSelectedFilter)) {
                // showImage adds its own checks that the filter fragment is current and the
                // session still matches.
                showImage(imageResult, mFilterId, mFilterSessionId);
            }
            if (mFilterSessionId != null && mFilterSessionId.equals(mLastFilterSessionID)) {
                cachePreview(imageResult, mFilterId);
            }
        }
    }

    /**
     * Same flow for a remote filter. A BaseFilter is built from the response's id and watermark on
     * the worker thread, then applied with FRAMES_ALL and its low-res watermark image.
     */
    private class ApplyFilterTask extends AsyncTask<Void, Void, String> {
        private final Bitmap mPhotoBitmap;
        private Bitmap imageResult;
        private final FetchRemoteFiltersResponse mRemoteFilter;
        private final String mFilterSessionId;

        public ApplyFilterTask(Bitmap photo, FetchRemoteFiltersResponse remoteFilter, String filterId) {
            mPhotoBitmap = photo;
            mRemoteFilter = remoteFilter;
            mFilterSessionId = filterId;
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                final BaseFilter remoteFilter = new BaseFilter(App.getInstance(), mRemoteFilter.id, mRemoteFilter.watermark);
                Bitmap bitmap;
                if (App.SMALL_GL_BUFFER) {
                    bitmap = Bitmap.createScaledBitmap(mPhotoBitmap, mPhotoBitmap.getWidth(), mPhotoBitmap.getHeight() / 2, true);
                } else {
                    bitmap = mPhotoBitmap;
                }
                imageResult = remoteFilter.filterImage(bitmap, BaseFilter.FRAMES_ALL, remoteFilter.getLowResWatermarkImage(), mContext);
            } catch (Exception ie) {
                Crashlytics.getInstance().core.logException(ie);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String x) {
            // Same show and cache rules as ApplyBaseFilterTask.onPostExecute, keyed by the remote
            // filter id.
            if (mContext != null && mAnimatedImage != null && mRemoteFilter.id.equals(mSelectedFilter)) {
                showImage(imageResult, mRemoteFilter.id, mFilterSessionId );
            }
            if (mFilterSessionId != null && mFilterSessionId.equals(mLastFilterSessionID)) {
                cachePreview(imageResult, mRemoteFilter.id);
            }

        }
    }

    /**
     * Only valid while the camera preview is showing, since mTextureView is null between
     * transitionToFilter and transitionBackToCamera.
     */
    public void requestTextureLayout() {
        mTextureView.requestLayout();
    }

    public SurfaceTexture getTexture() {
        return mTextureView.getSurfaceTexture();
    }

    /**
     * Skips the spinner once the session has been cleared by transitionBackToCamera, or once a
     * filtered image became visible before the scale animation ended.
     */
    private void showLoadingIndicator() {
        if (mLastFilterSessionID != null && mAnimatedImage.getVisibility() != View.VISIBLE) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    public void setFlipPosition(final boolean isOn) {
        mFlipOn = isOn;
    }

    public void onTimerClicked() {
        mTimerOn = !mTimerOn;
    }

    /**
     * Hides the preview while the caller switches cameras; showCamera makes it visible again.
     */
    public boolean onFlipClicked() {
        mPreviewLayout.setVisibility(View.INVISIBLE);
        mFlipOn = !mFlipOn;
        return mFlipOn;
    }

    public void showCamera() {
        mPreviewLayout.setVisibility(View.VISIBLE);
    }

    public boolean onFlashClicked() {
        mFlashOn = !mFlashOn;
        return mFlashOn;
    }

    /**
     * Runs a 260 ms flash overlay animation in every case. For any state other than 4 the end
     * callback does nothing, so mFlashAnimationComplete keeps its value.
     */
    private void performFlashAnimation(int lastFlashState) {
        if (lastFlashState == 4) {
            mFlashOverlay.startAnimation(Animations.getFlashAlphaAnimation(mFlashOverlay, 260, new Runnable() {
                @Override
                public void run() {
                    mFlashAnimationComplete = true;
                    mFlashOverlay.setVisibility(View.GONE);
                    mFlashOverlay.postInvalidateOnAnimation();

                    // If transitionToFilterWhenReady was already called, the transition follows
                    // after a further 120 ms; otherwise that later call sees the flag and
                    // transitions at once.
                    if (mReadyToTransitionToFilter) {
                        Handler mHandler = new Handler();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                transitionToFilter();
                            }
                        }, 120);
                    }
                }
            }));
        } else {
            mFlashOverlay.startAnimation(Animations.getFlashAlphaAnimation(mFlashOverlay, 260, new Runnable() {
                @Override
                public void run() {
                    // ignore for now
                }
            }));
        }
    }

    /**
     * Builds a new AutoFitTextureView with the shared surface listener and adds it to
     * mPreviewLayout. It is called from the constructor and from transitionBackToCamera, because
     * transitionToFilter discards the previous view. The 3:4 ratio and focus touch apply only when
     * CameraActivity.LOG_ISSUE is false.
     */
    public void initTextureView() {
        mTextureView = new AutoFitTextureView(mContext);
        if (!CameraActivity.LOG_ISSUE) {
            mTextureView.setAspectRatio(3, 4); // default to 4:3
        }
        mTextureView.setSurfaceTextureListener(mListener);

        if (!CameraActivity.LOG_ISSUE) {
            setupFocusTouch();
        }

        mPreviewLayout.addView(mTextureView);
        mPreviewLayout.setVisibility(View.VISIBLE);
    }

    private void setupFocusTouch() {
        if (CameraActivity.LOG_ISSUE || !CompatUtil.shouldUseFocusTouch()) {
            return; // can't set focus so ignore
        }

        mTextureView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean focused = false;
                // Only ACTION_DOWN is handled; any other action returns false.
                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                    return false;
                }

                int textureW = mTextureView.getWidth();
                int textureH = mTextureView.getHeight();
                // The zero-size check avoids dividing by zero before the view has been laid out.
                if (textureW != 0 && textureH != 0) {

                    // A square of 200 px centred on the touch point.
                    Rect focusRect = new Rect(
                            (int) (event.getX() - 100),
                            (int) (event.getY() - 100),
                            (int) (event.getX() + 100),
                            (int) (event.getY() + 100));

                    // now we pass through the focusRect to apply the focus area
                    // scale focus area -1000 to 1000 for passing through to camera
                    Rect targetFocusRect = new Rect(
                            focusRect.left * 2000 / textureW - 1000,
                            focusRect.top * 2000 / textureH - 1000,
                            focusRect.right * 2000 / textureW - 1000,
                            focusRect.bottom * 2000 / textureH - 1000);

                    // Example: texture 1080 x 1440 with a touch at (540, 720) gives the square
                    // (440, 620, 640, 820), which maps to (-186, -139, 185, 138) with integer
                    // division.
                    mContext.doTouchFocus(targetFocusRect);

                    // The marker's top goes at the touch Y, centred on the touch X; it stays
                    // visible until transitionToFilter hides it.
                    mFocusArea.setTranslationY(event.getY());
                    mFocusArea.setTranslationX(event.getX() - (mFocusArea.getWidth() / 2));
                    mFocusArea.setVisibility(View.VISIBLE);
                    focused = true;
                }

                return focused;
            }
        });
    }

    /**
     * Recycles every cached preview bitmap and empties the caches, so the next showImage for any
     * filter runs its task again.
     */
    public void clearPreviews() {
        if (mDazePreview != null) {
            mDazePreview.recycle();
            mDazePreview = null;
        }

        if (mSoloPreview != null) {
            mSoloPreview.recycle();
            mSoloPreview = null;
        }

        if (mRemotePreviews != null) {
            for (Bitmap b : mRemotePreviews.values()) {
                if (b != null) {
                    b.recycle();
                }
            }
            mRemotePreviews.clear();
        }
    }

    public void cleanupMotionDetectors() {
        if (!CameraActivity.LOG_ISSUE && rotationDetector != null) {
            rotationDetector.stop();
        }
    }

    /**
     * Restarts the detector only while the live preview is visible, so it stays off while the
     * filter screen is up.
     */
    public void restoreMotionDetectors() {
        if (CameraActivity.LOG_ISSUE || !isCameraVisible()) {
            return;
        }

        if (mSensorManager != null && rotationDetector != null) {
            rotationDetector.start(mSensorManager);
        }
    }

    private boolean isCameraVisible() {
        return mTextureView != null && mTextureView.getVisibility() == View.VISIBLE;
    }
}
