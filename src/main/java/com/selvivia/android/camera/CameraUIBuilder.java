/*
 * Builds and drives the camera screen's three phases: live capture, a swipeable strip of filtered
 * drafts, and the share layout. It reports user actions up to the owning CameraActivity, and sends
 * view work down to the capture, filter and share sub-builders, which all receive this instance.
 * Touches, drags and key input arrive here and are turned into draft selection and preview
 * geometry. Filtered images come back through onFilterReady and are shown only if they still match
 * the selected draft. Fields such as scrollDelta, currentDraftSelected and the resting preview
 * values are shared state that many methods read and reset, so the order of calls matters.
 */
package com.selvivia.android.camera;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.camera.filter.BaseFilter;
import com.selvivia.android.constant.GlobalConstants;
import com.selvivia.android.model.FetchRemoteFiltersResponse;
import com.selvivia.android.model.SelviviaDraft;
import com.selvivia.android.service.FetchRemoteFiltersService;
import com.selvivia.android.service.GifDownloadService;
import com.selvivia.android.service.VideoDownloadService;
import com.selvivia.android.sharing.SocialUtils.FacebookUtil;
import com.selvivia.android.ui.Animations;
import com.selvivia.android.ui.widget.InfiniteSwitchView;
import com.selvivia.android.ui.widget.InterceptingRelativeLayout;
import com.selvivia.android.ui.widget.SelviviaImage;
import com.selvivia.android.ui.widget.TXTInterceptingEditText;
import com.selvivia.android.ui.widget.TXTTool;
import com.selvivia.android.utils.BackgroundProgressListener;
import com.selvivia.android.utils.BlurBuilder;
import com.selvivia.android.utils.CameraFilePathHelper;
import com.selvivia.android.utils.CameraUtil;
import com.selvivia.android.utils.CompatUtil;
import com.selvivia.android.utils.FileUtil;
import com.selvivia.android.utils.Note;
import com.selvivia.android.utils.SharedPrefsManager;
import com.selvivia.android.utils.TXTRenderingUtil;
import com.selvivia.android.utils.ViewUtil;
import com.selvivia.android.utils.references.RunnableCompleteListener;
import com.selvivia.android.utils.references.WeakRunnable;
import com.selvivia.android.volley.toolbox.NetworkImageView;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import java.io.Serializable;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

public class CameraUIBuilder implements BackgroundProgressListener , FilterListener, TXTInterceptingEditText.BackInterceptListener, CameraUtil.CameraUI, RunnableCompleteListener {
    /**
     * Screen-state values compared with mContext.getCurrentState(); most touch and scroll handling
     * branches on CAPTURE versus FILTER.
     */
    public static final int CAPTURE = 0;
    public static final int FILTER = 1;
    public static final int SHARE = 2;
    public static final int TUMBLR = 3;

    /**
     * Alpha of the dark shield over the live preview while it is parked at the left edge behind
     * the draft strip; drags fade it from here.
     */
    public static final float MAX_SHIELD_ALHPA = .7f;
    /**
     * Pixels of accumulated horizontal drag needed to move to another draft, or to leave or enter
     * the camera; smaller drags snap back.
     */
    private static final int SCROLL_THRESHOLD = 330;
    /**
     * Ids tagged onto WeakRunnable callbacks; onRunableComplete dispatches on them to tell the
     * flash end, the delayed filter transition and the intro display apart.
     */
    private static final String FLASH_ANIMATION_RUNNABLE_ID = "FLASH_ANIMATION_RUNNABLE_ID";
    private static final String TRANSITION_TO_FILTER_RUNNABLE_ID = "TRANSITION_TO_FILTER_RUNNABLE_ID";
    private static final String SHOW_FILTER_INTRO_RUNNABLE_ID = "SHOW_FILTER_INTRO_RUNNABLE_ID";
    /**
     * Secret-menu slider bounds: progress runs 0..FRAME_MAX and the value used is FRAME_MIN +
     * progress, so the range is 5..120.
     */
    private static final int FRAME_MIN = 5;
    private static final int FRAME_MAX = 115;

    /**
     * Views below are bound by ButterKnife.inject in the constructor, so none of them may be
     * touched before that call.
     */
    @InjectView(R.id.animatedImageFrame)
     View mAnimatedImageFrame;
    @InjectView(R.id.animatedImage)
     SelviviaImage mAnimatedImage;
    @InjectView(R.id.loadingzz)
     ProgressBar mProgressBar;
    @InjectView(R.id.hold_still_progress_background)
     FrameLayout mHoldStillProgressBackground;
    @InjectView(R.id.txt_edit_text)
     TXTInterceptingEditText mTextToolEditText;
    @InjectView(R.id.txt_tool_screen)
     InterceptingRelativeLayout mTextViewScreen;
    @InjectView(R.id.txt_tool)
     TXTTool mTextTool;
    /**
     * Text-tool lines, one list per line; null after returning to the camera or when no text was
     * entered, and passed to every filter run.
     */
    private List<List<String>>mText;
    @InjectView(R.id.drafts_nav_info)
     TextView mDraftsNavInfo;
    @InjectView(R.id.drafts_size_estimate)
     TextView mDraftsSizeEstimate;
    @InjectView(R.id.filter_button_container)
     View mFilterButtonContainer;
    @InjectView(R.id.camera_sheild)
     View mCameraSheild;
    @InjectView(R.id.testImageView)
     ImageView mTestImageView;
    @InjectView(R.id.draftPreviewView)
     ImageView mDraftPreviewView;
    @InjectView(R.id.camera_preview)
     FrameLayout mPreviewLayout;
    @InjectView(R.id.flash)
     View mFlashOverlay;
    @InjectView(R.id.secret_menu)
     View secretMenu;
    @InjectView(R.id.screenshot_drafts_switch)
     InfiniteSwitchView mDraftsSwitch;
    @InjectView(R.id.secret_menu_slider)
     SeekBar mFrameRateSlider;
    @InjectView(R.id.secret_menu_frame_rate_label)
     TextView mFrameRateLabel;
    @InjectView(R.id.camera_container)
     View mCameraContainer;
    @InjectView(R.id.cancelImageView)
     View cancelView;
    @InjectView(R.id.downloadImageView)
     View downloadView;
    @InjectView(R.id.new_filter_intro)
     NetworkImageView filterIntroImageView;
    @InjectView(R.id.download_format_menu)
    View downloadFormatMenu;

    private CameraUtil mCameraUtil;

    private final CaptureUIBuilder mCaptureUIBuilder;
    private final FilterUIBuilder mFilterUIBuilder;
    private final ShareUIBuilder mShareUIBuilder;
    private final CameraActivity mContext;
    private final SharedPrefsManager mSharedPrefsManager;
    private final Resources mResources;
    private final int mToolbarHeight;
    private final int mTopGapHeight;
    private final int mBottomGapHeight;

    private final TextureView.SurfaceTextureListener mListener;
    private int mProgressHeight;
    private float sliderValue;
    private ImageView mShutterView;
    private int mOriginalPreviewHeight;
    private int mOriginalPreviewWidth;
    /**
     * Vertical offset (the top gap) saved by calculatePreviewValues; delete and download hit boxes
     * use it when the filter view was prepared offscreen.
     */
    private int transV;
    /**
     * Set by prepareFilterOffscreen, which never computes restingPreviewTranslationY; this flag
     * makes later code derive the offset from layout tops instead.
     */
    private boolean mPreparedOffscreen;
    /**
     * Negative x translation that parks the live preview so only an overlap-wide sliver shows at
     * the left; e.g. screen 1080 and frame 900 give overlap 90 and -990.
     */
    private int restingPreviewOverlapX;
    /**
     * Resting y translation and y scale of the parked preview; drag maths interpolates between
     * these and the full-screen values of 0 and 1.
     */
    private float restingPreviewTranslationY;
    private float restingPreviewScaleY;
    /**
     * Horizontal gap on each side of the centered, scaled draft frame: (screen width - frame
     * width) / 2.
     */
    private int overlap;
    /**
     * Accumulated drag since the last release; onScrolled subtracts each scroll amount, so
     * dragging toward the next draft makes it negative.
     */
    private int scrollDelta;
    /**
     * One-based index of the shown draft, used as mDrafts.get(currentDraftSelected - 1); 0 means
     * the live camera with no draft selected.
     */
    private int currentDraftSelected;
    /**
     * Two halves of a handshake: the filter transition starts only after both the capture side and
     * the flash animation have signalled, in either order.
     */
    private boolean mReadyToTransitionToFilter;
    private boolean mFlashAnimationComplete;
    private String mSelectedFilter;
    /**
     * Frozen frame of the live preview from getPreviewBitmap, shown in mTestImageView until the
     * first filtered image replaces it.
     */
    private Bitmap textureBitmap;
    /**
     * Shield from the previous image that stays visible until the next filtered image is shown,
     * then showImage hides it.
     */
    private View mLastOldSheild;
    private FetchRemoteFiltersService.RemoteFilterEvent mRemoteFilterEvent;
    private Point mScreenSize;
    private List<SelviviaDraft> mDrafts;
    private final View mRootView;
    boolean no = true;
    /**
     * Handler on its own HandlerThread, so work posted to it runs off the main thread.
     */
    private Handler mGifScheduler;
    /**
     * Turns edits of the hidden text field into key events for the text tool; it compares the
     * lengths before and after each change, not the position of the change.
     */
    private TextWatcher txtWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence s, int i, int before, int count) {

            // Net character change: positive for typing or pasting, negative for deletion, zero
            // for a same-length replace, which is ignored.
            int adjust = count - before;

            if (adjust > 0) {
                if (s.length() - adjust >= 0) {
                    // Takes the last adjust characters of the whole text; e.g. typing "a" at the
                    // end gives before 0, count 1, adjust 1 and ch "a".
                    String ch = s.subSequence(s.length() - adjust, s.length()).toString();
                    if (ch != null && !ch.isEmpty()) {
                        // A typed newline becomes an enter key with an empty string, while any
                        // other insertion is sent as text with key code 0.
                        if (ch.equalsIgnoreCase("\n")) {
                            onKeyReceived("", KeyEvent.KEYCODE_ENTER);
                        } else {
                            onKeyReceived(ch, 0);
                        }
                    }
                }
            } else if (adjust < 0) {
                // Removing four or more characters sends one delete per character (adjust -5 loops
                // j = 0..-4, five deletes); removing one to three sends a single delete.
                if (adjust < -3) {
                    for (int j = 0; j > adjust; j--) {
                        onKeyReceived("del", KeyEvent.KEYCODE_DEL);
                    }
                } else {
                    onKeyReceived("del", KeyEvent.KEYCODE_DEL);
                }

            }


        }

        @Override
        public void afterTextChanged(Editable s) {


        }
    };
    /**
     * Set once the blurred backdrop has been applied, so later openings of the text tool reuse it
     * instead of blurring again.
     */
    private boolean setBlur = false;

    /**
     * Needs rootView to contain every injected id. Sub-builders are created after injection
     * because they receive this instance, and mListener must be set before initTextureView passes
     * it on.
     */
    public CameraUIBuilder(final View rootView, final CameraActivity context, final TextureView.SurfaceTextureListener listener, SensorManager sensorManager) {
        mContext = context;
        mResources = context.getResources();
        mSharedPrefsManager = SharedPrefsManager.getInstance(context);
        // Binds the @InjectView fields and @OnClick methods; the text button tint on the next line
        // already depends on it.
        ButterKnife.inject(this, rootView);
        mTextButton.getBackground().setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP);
        mAnimatedImage.setShowProgressSpinner(false);

        // Starts the background thread whose looper backs mGifScheduler.
        HandlerThread thr = new HandlerThread("GIF PROCESSOR");
        thr.start();
        mGifScheduler = new Handler(thr.getLooper());

        // Reads the display size once; mScreenSize supplies the widths and heights used by every
        // later layout calculation.
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        mScreenSize = new Point();
        display.getSize(mScreenSize);

        mAnimatedImage.useCrop(true);
        mRootView = rootView;
        mShareUIBuilder = new ShareUIBuilder(this);
        mFilterUIBuilder = new FilterUIBuilder(this);
        mCaptureUIBuilder = new CaptureUIBuilder(this, sensorManager);
        mListener = listener;
        mToolbarHeight = mResources.getDimensionPixelOffset(R.dimen.new_nav_bar_height);
        mTopGapHeight = mResources.getDimensionPixelOffset(R.dimen.camera_top_gap_height);
        mBottomGapHeight = mResources.getDimensionPixelOffset(R.dimen.camera_bottom_gap_height);
        mProgressHeight = mResources.getDimensionPixelSize(R.dimen.loading_spinner_height);
        // Hands the stored surface listener to the capture builder's texture view, so camera
        // frames can start once the surface exists.
        initTextureView();
        mAnimatedImageFrame.setVisibility(View.INVISIBLE);
        mShutterView = new ImageView(mContext);
        mShutterView.setBackgroundResource(R.drawable.shutter_animation);
        // Builds the shutter animation view pinned to the bottom-right corner with 20-pixel
        // margins.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.bottomMargin = 20;
        lp.rightMargin = 20;
        mShutterView.setLayoutParams(lp);
        // The screen opens in the capture phase, so the capture controls are shown forward and the
        // size label filled at once.
        mCaptureUIBuilder.showForward();
        setupEstimate();
    }

    /**
     * Shows the draft cache size with three characters of precision; e.g. 250,000,000 bytes gives
     * 0.25 GB, shown as "250MB", and 2,500,000,000 bytes gives "2.5GB".
     */
    public void setupEstimate(){
        if(mContext != null){
            long estimate = FileUtil.getEstimatedDirectorySize(CameraFilePathHelper.getStripCacheFileDirectory(mContext));

            // Converts bytes to decimal gigabytes; values under 1 are shown in megabytes.
            float g = ((float)estimate) / ((float)1000000000);

            if(g < 1){
                float m = g * 1000;
                mDraftsSizeEstimate.setText(String.valueOf(m).substring(0, 3) +"MB");
            } else {
                mDraftsSizeEstimate.setText(String.valueOf(g).substring(0, 3) + "GB");
            }
        }
    }


    /**
     * Replaces the draft list and refreshes the counter label; the one-argument form also slides
     * the labels into view.
     */
    public void setDrafts(final List<SelviviaDraft> drafts) {
        setDrafts(drafts, true);
    }

    public void setDrafts(final List<SelviviaDraft> drafts, boolean updateVisibilityOfNavInfo) {
        mDrafts = drafts;
        updateNavbar(updateVisibilityOfNavInfo);
    }

    /**
     * Lays out the filter strip's drafts while it is still off screen, before any transition.
     */
    public void showFilterOffscreen(){
        mFilterUIBuilder.showOffscreen(mDrafts);
    }

    /**
     * Both methods keep mDrafts in step with the list given to the filter builder, so later index
     * lookups use the same list.
     */
    public void showFutureDrafts(final List<SelviviaDraft> drafts) {
        mDrafts = drafts;
        mFilterUIBuilder.showFutureDrafts(drafts);
    }

    public void showCurrentAnimated(final List<SelviviaDraft> drafts, Bitmap b) {
        mDrafts = drafts;
        mFilterUIBuilder.showCurrentAnimated(drafts, b);
    }

    /**
     * Does nothing with no drafts. Otherwise it parks the counter and size labels one screen width
     * to the right (hidden), or at 0 (shown), then rewrites the counter.
     */
    private void updateNavbar(boolean updateVisiblity) {
        if (mDrafts == null || mDrafts.isEmpty()) {
            return;
        }
        if(!updateVisiblity){
            mDraftsNavInfo.setTranslationX(mScreenSize.x);
            mDraftsSizeEstimate.setTranslationX(mScreenSize.x);
        }
        else {
            mDraftsSizeEstimate.setTranslationX(0);
            mDraftsNavInfo.setTranslationX(0);
        }
        setDraftInfo();

    }

    private void updateNavbarAfterDelete() {
        setDraftInfo();
    }

    private void setDraftInfo() {
        Note.log("CameraActivity", "setDraftInfo1: " + currentDraftSelected);
        setDraftInfo(currentDraftSelected);
        setDraftInfo(currentDraftSelected);
    }

    /**
     * Formats "current/total" with current at least 1; e.g. current 0 and four drafts give "1/4".
     */
    private void setDraftInfo(final int current){
        Note.log("CameraActivity", "setDraftInfo2: " + current);
        final int total = mDrafts.size();
        final int cur = Math.max(1, current);
        final String s = String.format("%s/%s", cur, total);
        mDraftsNavInfo.setText(s);
    }

    private void updateNavbarSelection(int nextDraftSelected) {
        setDraftInfo(nextDraftSelected);
    }

    /**
     * True while a draft exists to the right of the selection; e.g. selection 2 of 3 gives true
     * and 3 of 3 gives false.
     */
    public boolean canScrollToRight(){
        if(mDrafts != null && currentDraftSelected < mDrafts.size()){
            return true;
        }

        return false;
    }

    /**
     * Called during a drag. It ignores drags with no drafts or on the share screen, and adds the
     * drag to scrollDelta before updating the views.
     */
    public void onScrolled(int scrollAmount){
        if(mDrafts == null || mDrafts.isEmpty()){
            return;
        } else if (mContext.getCurrentState() == SHARE) {
            return;
        }
        // Subtracting makes a drag toward the next draft push scrollDelta negative; see
        // nextDraftSelected for how the sign picks a draft.
        scrollDelta -= scrollAmount;
        if(mContext.getCurrentState() == CAPTURE){
            if(mContext.captureInProgress()){
                return;
            } else if (scrollDelta > 0){
                scrollDelta = 0;
                return;
            }
        }

        adjustToScroll();
    }

    /**
     * Sends the current drag to every view that follows the finger. isFirstDraft tells them
     * whether a positive drag pulls the parked camera back in.
     */
    private void adjustToScroll(){
        final boolean isFirstDraft = currentDraftSelected == 1;
        adjustPreview(isFirstDraft);
        adjustDraftNavBarScroll(isFirstDraft);
        mCaptureUIBuilder.reactToScroll(isFirstDraft, scrollDelta);
        mFilterUIBuilder.reactToScroll(isFirstDraft, scrollDelta);

    }

    /**
     * At draft 1 with a positive drag, both labels slide with the finger. On the camera, the
     * counter slides in from the right edge as scrollDelta goes negative, e.g. screen 1080 and
     * delta -300 put it at 780.
     */
    private void adjustDraftNavBarScroll(boolean isFirstDraft) {
        if(isFirstDraft && scrollDelta > 0){
            mDraftsSizeEstimate.setVisibility(View.VISIBLE);
            mDraftsNavInfo.setTranslationX(scrollDelta);
            mDraftsSizeEstimate.setTranslationX(scrollDelta);
        } else if(getCurrentState() == CAPTURE){
            mDraftsSizeEstimate.setVisibility(View.GONE);
            mDraftsNavInfo.setVisibility(View.VISIBLE);
            mDraftsNavInfo.setTranslationX((mScreenSize.x + scrollDelta));
        }
    }

    /**
     * Picks the draft to settle on at release; e.g. selection 2 with delta -400 gives 3 (capped at
     * the draft count), delta 400 gives 1, and delta -200 stays at 2.
     */
    private int nextDraftSelected(){
        if(mDrafts == null){
            return 0;
        } else if(scrollDelta > SCROLL_THRESHOLD){
            return currentDraftSelected - 1;
        } else if(scrollDelta < -SCROLL_THRESHOLD){
            return Math.min(mDrafts.size(), currentDraftSelected + 1);
        }else {
            return currentDraftSelected;
        }
    }

    /**
     * Main release handler for the touch overlay. It tests, in order: secret menu open (ignored),
     * delete corner, download corner, side tap, then a camera-phase swipe, then a filter-phase
     * swipe.
     */
    public void onSecretTouch(MotionEvent event){


        if(event.getAction() == MotionEvent.ACTION_UP){
            if(!isSecretMenuOn()) {
                // Corner hit tests come first, so a tap on the delete or download corner never
                // counts as a swipe or side tap.
                if (isDeleteTouch(event)) {
                    handleDelete();
                } else if(isDownloadTouch(event)){
                    handleDownload();
                } else {
                    // Worked out once and shared by the side-tap test and the swipe branch below.
                    int nextDraftSelected = nextDraftSelected();
                    // A side tap only counts when the release would not change the selection and
                    // the drag was at most 30 pixels.
                    if(isSideTouch(event, nextDraftSelected)) {
                        handleSideTouch(event);
                    } else if (getCurrentState() == CAPTURE) {
                        if (!mContext.captureInProgress()) {
                            // On the camera, a long enough drag toward the drafts opens the strip;
                            // a shorter one in that direction animates back to the camera.
                            if (scrollDelta < -SCROLL_THRESHOLD && mDrafts != null && !mDrafts.isEmpty()) {
                                swipeForwardFromCamera();
                            } else if(scrollDelta < 0 && scrollDelta > -SCROLL_THRESHOLD){
                                transitionBackToCamera(false);
                            }
                        }
                    } else {
                        // Filter phase: nothing can be resolved without drafts on both this side
                        // and the filter builder's side.
                        if (mDrafts == null || mDrafts.isEmpty() || mFilterUIBuilder.getDrafts() == null) {
                            return;
                        }
                        // At draft 1, a positive drag past the threshold leaves for the camera
                        // through onBackPressed and selection becomes 0; a smaller positive drag
                        // springs the parked camera back.
                        if (currentDraftSelected == 1) {
                            if (scrollDelta > SCROLL_THRESHOLD) {
                                onBackPressed();
                            } else if(scrollDelta > 0){//bounce back to resting camera state
                                bounceBackToRestCamera(scrollDelta);
                            }
                            // The selection tests still run after the camera checks above; a
                            // negative drag from draft 1 past the threshold gives next 2 and
                            // bounces the strip right.
                            if (nextDraftSelected > 1) {
                                mContext.clearStableStrip();
                                mFilterUIBuilder.bounceRight(nextDraftSelected, scrollDelta);
                                updateNavbarSelection(nextDraftSelected);
                            } else if (nextDraftSelected == 1) {
                                CameraAnimations.translateX(mPreviewLayout, mPreviewLayout.getTranslationX(), restingPreviewOverlapX).start();
                                mFilterUIBuilder.bounceBackToCenter(scrollDelta);

                            }
                        } else if (currentDraftSelected < nextDraftSelected) {
                            mContext.clearStableStrip();
                            mFilterUIBuilder.bounceRight(nextDraftSelected, scrollDelta);
                            updateNavbarSelection(nextDraftSelected);

                        } else if (currentDraftSelected > nextDraftSelected) {
                            mContext.clearStableStrip();
                            mFilterUIBuilder.bounceLeft(nextDraftSelected, scrollDelta);
                            updateNavbarSelection(nextDraftSelected);

                        } else {
                            mFilterUIBuilder.bounceBackToCenter(scrollDelta);

                        }
                        // Commits the selection, reports it to the activity and resets the drag,
                        // so the next gesture starts from zero.
                        currentDraftSelected = nextDraftSelected;
                        mContext.setCurrentlySelectedDraft(currentDraftSelected, true);
                        scrollDelta = 0;
                    }
                }
            }
        }
    }


    /**
     * Animates the live preview back to its parked place at the left with full shield, and slides
     * the labels home. With mPreparedOffscreen, restingPreviewTranslationY is first derived from
     * layout tops because prepareFilterOffscreen never set it.
     */
    private void bounceBackToRestCamera(int scrollDelta) {
        int transAmnt;
        if(mPreparedOffscreen){
            // Offset between the preview's and frame's tops plus the top gap; e.g. preview top 0,
            // frame top 150 and gap 70 give a resting y of -150 + 70 = -80.
            transAmnt = (mPreviewLayout.getTop() - mAnimatedImageFrame.getTop()) * -1;
            int t = transV + transAmnt;
            restingPreviewTranslationY = t;
        }
       CameraAnimations.cameraPreviewForwardAnimation(mPreviewLayout, restingPreviewOverlapX, restingPreviewTranslationY,restingPreviewScaleY).start();
       CameraAnimations.animateAlpha(mCameraSheild, mCameraSheild.getAlpha(), MAX_SHIELD_ALHPA).start();
       mDraftsNavInfo.setVisibility(View.VISIBLE);
        mDraftsSizeEstimate.setVisibility(View.VISIBLE);
       CameraAnimations.translateX(mDraftsNavInfo, mDraftsNavInfo.getTranslationX(), 0).start();
        CameraAnimations.translateX(mDraftsSizeEstimate, mDraftsSizeEstimate.getTranslationX(), 0).start();
       mFilterUIBuilder.bounceBackToRestCamera(scrollDelta);
       mCaptureUIBuilder.bounceBackToRestOffscreen();
    }

    /**
     * Tapping the draft thumbnail on the camera opens the strip the same way a full swipe does,
     * after moving the previews to position 0.
     */
    @OnClick(R.id.draftPreviewView)
    public void draftPreviewClick(){
        if(getCurrentState() == CAPTURE){
            if(mDrafts == null || mDrafts.isEmpty()){
                return;
            }
            mFilterUIBuilder.translatePreviewsCapture(0);
            swipeForwardFromCamera();
        }
    }

    /**
     * Order matters: scrollDelta is copied before it is reset, because the filter builder and the
     * bounce animation start from the release point.
     */
    private void swipeForwardFromCamera(){
        final int scrollAmount = scrollDelta;
        mCaptureUIBuilder.hideGrid(true);
        mCaptureUIBuilder.hideFocusLock();
        mCaptureUIBuilder.hideHoldStillView();
        scrollDelta = 0;
        //scrolled from camera preview
        currentDraftSelected = 1;
        // Selection becomes the newest draft (1) and the state switches to FILTER before recording
        // stops and the strip animates in.
        mContext.setCurrentlySelectedDraft(currentDraftSelected, false);
        mContext.setCurrentState(FILTER);
        mContext.finishRecording();
        mFilterUIBuilder.showCurrentAndFutureAnimated(mDrafts, scrollAmount);
        bounceBackToRestCamera(scrollAmount);
        updateNavbarSelection(currentDraftSelected);
    }

    /**
     * The filter builder removes the draft at the old selection first; the activity then deletes
     * it and returns an index, and adding 1 turns that index into the one-based selection.
     */
    private void handleDelete() {
        mFilterUIBuilder.removeCurrentDraft(currentDraftSelected);
        currentDraftSelected = mContext.deleteCurrentDraft() + 1;
        mDrafts = mContext.getDrafts();
        // With no drafts left, the camera's draft thumbnail is cleared and hidden.
        if(mDrafts.size() == 0){
            mDraftPreviewView.setImageBitmap(null);
            mDraftPreviewView.setVisibility(View.GONE);
        }
        updateNavbarAfterDelete();
    }


    /**
     * Hit box around the top-right corner of the scaled frame, FILTER only: y in (top-50, top+200)
     * and x in (right-200, right+50). E.g. top 220 and right 990 accept y 171..419 and x
     * 791..1039.
     */
    private boolean isDeleteTouch(final MotionEvent event){
        if(mContext.getCurrentState() != FILTER){
            return false;
        }
        float top;
        // Uses transV when the view was prepared offscreen, because restingPreviewTranslationY is
        // not filled in on that path.
        if(mPreparedOffscreen){
            top = transV + mToolbarHeight;
        } else {
            top = restingPreviewTranslationY + mToolbarHeight;
        }
        final int right = mScreenSize.x - overlap;
        return event.getY() > (top - 50) && event.getY() < (top + 200) && event.getX() < (right + 50) && event.getX() > (right - 200);
    }
    
    /**
     * Same vertical band as the delete box, centered on the frame's left edge: x in (overlap-100,
     * overlap+90); e.g. overlap 90 accepts x -9..179.
     */
    private boolean isDownloadTouch(MotionEvent event){
        if(mContext.getCurrentState() != FILTER){
            return false;
        }
        float top;
        if(mPreparedOffscreen){
            top = transV + mToolbarHeight;
        } else {
            top = restingPreviewTranslationY + mToolbarHeight;
        }
        final int left = overlap;
        return event.getY() > (top - 50) && event.getY() < (top + 200) && event.getX() < (left + 90) && event.getX() > (left - 100);
    }





    /**
     * A side tap needs FILTER state and a near-still release (at most 30 pixels of drag); it is
     * then tested against both screen edges.
     */
    private boolean isSideTouch(final MotionEvent event, int nextSelection){
        if(getCurrentState() != FILTER || Math.abs(scrollDelta) > 30){
            return false;
        }
        return isLeftSideTouch(event, nextSelection) || isRightSideTouch(event, nextSelection);
    }

    /**
     * A tap within 50dp of the left edge, between the frame top and the bottom of the test image's
     * height, while the release keeps the selection.
     */
    private boolean isLeftSideTouch(final MotionEvent event, int nextSelection){
        if(currentDraftSelected == nextSelection){
            float top = restingPreviewTranslationY + mToolbarHeight;
            float bottom = restingPreviewTranslationY + mTestImageView.getHeight();
            final int left = ViewUtil.convertToPx(50, mResources);
            return event.getY() > top && event.getY() < bottom && event.getX() < left;
        }

        return false;
    }
    private boolean isRightSideTouch(final MotionEvent event, int nextSelection){
        // Right edge mirror of the left test, which also requires a draft after the current one so
        // the tap can move forward.
        if(currentDraftSelected == nextSelection && mDrafts != null && !mDrafts.isEmpty() && mDrafts.size() > currentDraftSelected){
            float top = restingPreviewTranslationY + mToolbarHeight;
            float bottom = restingPreviewTranslationY + mTestImageView.getHeight();
            final int right = mScreenSize.x - ViewUtil.convertToPx(50, mResources);
            return event.getY() > top && event.getY() < bottom && event.getX() > right;
        }
        return false;
    }


    /**
     * Splits at x = 300 pixels, not at the 50dp edges used to detect the tap. A left tap on draft
     * 1 goes back to the camera, other left taps step back one, and right taps step forward one.
     */
    private void handleSideTouch(MotionEvent event) {
        if(currentDraftSelected == 1 && event.getX() < 300){
            onBackPressed();
        } else if (event.getX() < 300){
            mFilterUIBuilder.bounceLeft(currentDraftSelected -1, 0);
            currentDraftSelected--;
            mContext.setCurrentlySelectedDraft(currentDraftSelected, true);

            updateNavbarSelection(currentDraftSelected);
            scrollDelta = 0;
        } else {
            mFilterUIBuilder.bounceRight(currentDraftSelected + 1, 0);
            currentDraftSelected++;
            mContext.setCurrentlySelectedDraft(currentDraftSelected, true);

            updateNavbarSelection(currentDraftSelected);
            scrollDelta = 0;
        }

    }

    /**
     * Returns the live preview to full size and position and removes the shield; run when the
     * reverse animation to the camera ends.
     */
    private void clearPreviewLayout() {
        mPreviewLayout.setScaleY(1.0f);
        mPreviewLayout.setTranslationX(0);
        mCaptureUIBuilder.hideGrid(false);
        mPreviewLayout.setTranslationY(0);
        mCameraSheild.setAlpha(0);
    }

    /**
     * Drives the live preview from the drag in three cases: pulling the parked camera back in from
     * draft 1, pushing the camera away toward the drafts, and sliding the parked preview left in
     * FILTER with more than one draft.
     */
    private void adjustPreview(boolean scrolledFromCamera){
        if(scrolledFromCamera && scrollDelta > 0){
            // restingPreviewOverlapX is negative, so perc is positive. With -900, delta 450 and
            // resting scale 0.8, perc is 0.5: scaleY 0.9, x -450, shield 0.7 - 0.25 = 0.45, and y
            // drops by half.
            float perc = (scrollDelta) / (-1.0f * restingPreviewOverlapX);
            float diff = 1.0f - restingPreviewScaleY;
            float scale = perc * diff;
            float transY = restingPreviewTranslationY * perc;
            mPreviewLayout.setScaleY(restingPreviewScaleY + scale);
            mPreviewLayout.setTranslationX(restingPreviewOverlapX + scrollDelta);
            mCameraSheild.setAlpha(MAX_SHIELD_ALHPA - (perc * .5f));
            mCaptureUIBuilder.hideGrid(true);
            mPreviewLayout.setTranslationY(restingPreviewTranslationY - transY);

        }  else if(mContext.getCurrentState() == CAPTURE && mDrafts != null && mDrafts.size() > 0 && scrollDelta < 0){
            // Camera being pushed away: with screen 1080 and delta -540, perc is 0.5, so scaleY
            // goes from 1 to 0.9 (resting 0.8), x -540, shield 0.25, and y moves half way to rest.
            float perc = (scrollDelta) / (-1.0f * mScreenSize.x);
            float diff = 1.0f - restingPreviewScaleY;
            float scale = perc * diff;
            float transY = restingPreviewTranslationY * perc;
            mCaptureUIBuilder.hideGrid(true);
            mCaptureUIBuilder.hideHoldStillView();
            mPreviewLayout.setScaleY(1.0f - scale);
            mPreviewLayout.setTranslationX(scrollDelta);
            mCameraSheild.setAlpha(perc * .5f);
            mPreviewLayout.setTranslationY(0 + transY);

        }  else if (mContext.getCurrentState() == FILTER && scrollDelta < 0 && mDrafts.size() > 1){
            mPreviewLayout.setTranslationX(restingPreviewOverlapX + scrollDelta);
        }
    }

    /**
     * Snapshots the live texture into textureBitmap; the filter transitions show this frame while
     * the first filtered image loads.
     */
    public Bitmap getPreviewBitmap(){
        textureBitmap = mCaptureUIBuilder.getTextureView().getBitmap();
        return textureBitmap;
    }




    /**
     * Animates from capture into the filter view. The frozen preview frame shrinks to sit under
     * the toolbar; when it lands, the future drafts and a spinner appear and the live preview is
     * parked at the left edge.
     */
    private void transitionToFilter() {
        scrollDelta = 0;
        // Without a texture view there is no frame to animate, so the failure is logged and the
        // transition abandoned; scrollDelta was already reset.
        if(mCaptureUIBuilder.getTextureView() == null){
            Crashlytics.logException(new RuntimeException("error transitioning to filter - no textureview"));
            return;
        }

        mDraftsNavInfo.setVisibility(View.VISIBLE);
        mDraftsSizeEstimate.setVisibility(View.VISIBLE);
        currentDraftSelected = 1;
        mContext.setCurrentlySelectedDraft(currentDraftSelected, false);
        mCaptureUIBuilder.hide();
        mFilterUIBuilder.showForward();
        final int screenH = mScreenSize.y;

        // Height left for the frame. E.g. screen 1920, toolbar 150, capture section 400 and gaps
        // 100 and 70 give 1200; a 1440-high preview scales by 0.833 to 1200 x 900 on a 1080
        // screen.
        final int adjustedPreviewHeight = screenH - mToolbarHeight - mCaptureUIBuilder.getCaptureButtonSectionHeight() - mBottomGapHeight - mTopGapHeight;
        mOriginalPreviewHeight = mCaptureUIBuilder.getPreviewHeight();
        mOriginalPreviewWidth = mScreenSize.x;
        final float scale = (float)(1.0 *  adjustedPreviewHeight / mOriginalPreviewHeight *1.0);
        final int newHeight = (int)(mOriginalPreviewHeight * scale);
        RelativeLayout.LayoutParams animatedImageParams = (RelativeLayout.LayoutParams)mAnimatedImageFrame.getLayoutParams();
        animatedImageParams.setMargins(0, mToolbarHeight, 0, 0);
        // Both the frame and the test image start at the preview's full height just under the
        // toolbar; scale factors, not layout size, shrink them.
        animatedImageParams.height = mOriginalPreviewHeight;
        mAnimatedImageFrame.setLayoutParams(animatedImageParams);

        RelativeLayout.LayoutParams testImageParams = (RelativeLayout.LayoutParams)mTestImageView.getLayoutParams();
        testImageParams.setMargins(0, mToolbarHeight, 0, 0);
        testImageParams.height = mOriginalPreviewHeight;
        mTestImageView.setLayoutParams(testImageParams);
        mTestImageView.clearColorFilter();
        // The frozen camera frame stands in for the live preview, which is hidden so only the
        // animated copy is seen.
        mTestImageView.setImageBitmap(textureBitmap);
        mTestImageView.setVisibility(View.VISIBLE);
        mPreviewLayout.setVisibility(View.INVISIBLE);
        // Pivot at top-center, so scaling keeps the top edge fixed under the toolbar and shrinks
        // the width evenly from both sides.
        mTestImageView.setPivotY(0);
        mTestImageView.setPivotX(mScreenSize.x / 2);

        mAnimatedImageFrame.setPivotY(0);
        mAnimatedImageFrame.setPivotX(mScreenSize.x/2);


        final int transAmnt = mTopGapHeight;
        final int newWidth = (int)(mOriginalPreviewWidth * scale);
        final float h = (float)(newHeight * 1.0 / mOriginalPreviewHeight * 1.0);
        final float w = (float)(newWidth * 1.0 / mOriginalPreviewWidth * 1.0);
        // Centers the spinner on the scaled frame; e.g. newHeight 1200, toolbar 150, gap 70 and
        // spinner 100 give 150 + 600 + 70 - 50 = 770.
        mProgressBar.setTranslationY(newHeight / 2 + mToolbarHeight + transAmnt - (mProgressBar.getHeight() / 2));
        mHoldStillProgressBackground.setTranslationY(mToolbarHeight + transAmnt + newHeight / 2 - ViewUtil.convertToPx(14, mResources) );
        // Places the filter buttons in the middle of the bottom gap under the scaled frame.
        mFilterButtonContainer.setTranslationY(mToolbarHeight + mTopGapHeight + newHeight + mBottomGapHeight / 2 - (mFilterButtonContainer.getHeight() / 2 ));
        final int dip = ViewUtil.convertToPx(70, mResources);
        // Centers a 70dp band in the top gap, just under the toolbar, for the counter and size
        // labels.
        mDraftsNavInfo.setTranslationY(mToolbarHeight + transAmnt / 2 - (dip / 2));
        mDraftsSizeEstimate.setTranslationY(mToolbarHeight + transAmnt / 2 - (dip / 2));


        mAnimatedImageFrame.setScaleX(w);
        mAnimatedImageFrame.setScaleY(h);
        mAnimatedImageFrame.setTranslationY(transAmnt);

        mFilterUIBuilder.setPreviewSize(newWidth, newHeight, mToolbarHeight, transAmnt);
        mTestImageView.setScaleX(1);
        mTestImageView.setScaleY(1);
        // Scale down and move the preview to under the toolbar
        final Animator scaleAnim = Animations.scaleDownAndTranslateView(225, mTestImageView, w, h, transAmnt, new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Runs only once the shrink finishes, so the strip and the parked live preview
                // appear around a frame already at its final size.
                mFilterUIBuilder.showFutureDrafts(mDrafts);
                showLoadingIndicator();
                offsetAndShowPreview(h, w, newWidth, newHeight, transAmnt, mAnimatedImageFrame.getTop());

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        scaleAnim.start();
    }


    /**
     * Moves the camera screen offscreen and lays out the secondary preview
     * in front of it, with everything right above it.
     *
     * the secondary preview should be in the following state
     *
     * top: toolbar height
     * width: scaled and cropped based on loading thumbnails
     * */
    public void prepareFilterOffscreen(){
        // Gives the same geometry as transitionToFilter, but applied at once with no animation and
        // no live-preview parking.
        scrollDelta = 0;
        mPreparedOffscreen = true;
        final int screenH = mScreenSize.y;
        final int adjustedPreviewHeight = screenH - mToolbarHeight - mCaptureUIBuilder.getCaptureButtonSectionHeight() - mBottomGapHeight - mTopGapHeight;
        mOriginalPreviewHeight = mCaptureUIBuilder.getPreviewHeight();
        mOriginalPreviewWidth = mScreenSize.x;
        final float scale = (float)(1.0 *  adjustedPreviewHeight / mOriginalPreviewHeight *1.0);
        int newHeight = (int)(mOriginalPreviewHeight * scale);
        int newWidth = (int)(mOriginalPreviewWidth * scale);
        RelativeLayout.LayoutParams animatedImageParams = (RelativeLayout.LayoutParams)mAnimatedImageFrame.getLayoutParams();
        animatedImageParams.setMargins(0, mToolbarHeight, 0, 0);
        animatedImageParams.height = mOriginalPreviewHeight;
        mAnimatedImageFrame.setLayoutParams(animatedImageParams);

        RelativeLayout.LayoutParams testImageParams = (RelativeLayout.LayoutParams)mTestImageView.getLayoutParams();
        testImageParams.setMargins(0, mToolbarHeight, 0, 0);
        testImageParams.height = mOriginalPreviewHeight;
        mTestImageView.setLayoutParams(testImageParams);
        mTestImageView.clearColorFilter();
        mTestImageView.setImageBitmap(textureBitmap);
        mTestImageView.setVisibility(View.VISIBLE);


        final int transAmnt = mTopGapHeight;
        final float h = (float)(newHeight * 1.0 / mOriginalPreviewHeight * 1.0);
        final float w = (float)(newWidth * 1.0 / mOriginalPreviewWidth * 1.0);
        mProgressBar.setTranslationY(newHeight / 2 + mToolbarHeight + transAmnt - (mProgressBar.getHeight() / 2));
        int dip = ViewUtil.convertToPx(70, mResources);
        mDraftsNavInfo.setTranslationY(mToolbarHeight + transAmnt / 2 - (dip / 2));
        mDraftsSizeEstimate.setTranslationY(mToolbarHeight + transAmnt / 2 - (dip / 2));
        mHoldStillProgressBackground.setTranslationY(mToolbarHeight + transAmnt + newHeight / 2 - ViewUtil.convertToPx(14, mResources));
        mFilterButtonContainer.setTranslationY(mToolbarHeight + mTopGapHeight + newHeight + mBottomGapHeight / 2 - (mFilterButtonContainer.getHeight() / 2 ));

        mTestImageView.setPivotY(0);
        mTestImageView.setPivotX(mScreenSize.x / 2);

        mAnimatedImageFrame.setPivotY(0);
        mAnimatedImageFrame.setPivotX(mScreenSize.x/2);

        mAnimatedImageFrame.setScaleX(w);
        mAnimatedImageFrame.setScaleY(h);
        mAnimatedImageFrame.setTranslationY(transAmnt);

        // Scales the test image straight to its final size, in place of the animation
        // transitionToFilter runs.
        mTestImageView.setScaleX(w);
        mTestImageView.setScaleY(h);
        mTestImageView.setTranslationY(transAmnt);


        mFilterUIBuilder.setPreviewSize(newWidth, newHeight, mToolbarHeight, transAmnt);
        // Fills overlap, restingPreviewOverlapX, restingPreviewScaleY and transV, but not
        // restingPreviewTranslationY; callers use mPreparedOffscreen to make up for it.
        calculatePreviewValues(newWidth, h, transAmnt, mAnimatedImageFrame.getTop());
    }

    /**
     * Parks the live preview at its resting place: scaled to the frame's height ratio, shifted
     * left so only the overlap sliver shows, shielded, and aligned with the frame's top.
     */
    private void offsetAndShowPreview(float scaleY, float scaleX, int width, int height, int top, int transY) {
        calculatePreviewValues(width, scaleY, top,  transY);

        mPreviewLayout.setScaleY(scaleY);
        // With screen 1080 and width 900, overlap is 90 and translationX is -990, the same value
        // calculatePreviewValues stores in restingPreviewOverlapX.
        int overlap = (mScreenSize.x - width) / 2;
        mPreviewLayout.setTranslationX((mScreenSize.x - overlap) * -1);
        mCameraSheild.setAlpha(MAX_SHIELD_ALHPA);

        mCaptureUIBuilder.hideGrid(true);
        // Lifts the preview's top to the frame's top, then adds the gap; e.g. preview top 0, frame
        // top 150 and gap 70 give 150 + 70 = 220.
        int transAmnt = (mPreviewLayout.getTop() - transY) * -1;
        int t = top + transAmnt;
        mPreviewLayout.setTranslationY(t);
        mPreviewLayout.setVisibility(View.VISIBLE);
        // Stored so drags, bounces and the side-tap bounds can return to this exact y.
        restingPreviewTranslationY = t;
        mTestImageView.setTranslationX(0);
        mAnimatedImageFrame.setTranslationX(0);
    }

    /**
     * this is from the perspective of the camera preview that is moving over to show the filter strip thumbnails
     *
     * */
    private void calculatePreviewValues(final int newWidth, final float h, final int translateAmnt, final int dir){
        mPreviewLayout.setScaleY(1.0f);

        mPreviewLayout.setPivotY(0);
        // Also resets the preview's scale to 1 and its pivot to the top, so later drag scaling
        // grows from the top edge.
        overlap = (mScreenSize.x - newWidth) / 2;
        restingPreviewOverlapX = (mScreenSize.x - overlap)*-1;
        restingPreviewScaleY = h;
        transV  = translateAmnt;
    }


    /**
     * transition the filter preview view back to the camera preview view
     * */
    public void transitionBackToCamera(final boolean readyForAnotherCapture) {
        // Leaving the drafts drops any entered text and restores the dark text-button tint.
        mText = null;
        if(mTextTool !=null) {
            mTextTool.clearText();
        }
        if(mTextButton != null) {
            mTextButton.getBackground().setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP);
        }

        // Selection 0 marks the camera. Both handshake flags are cleared, so the next capture must
        // again wait for both the flash and the capture signal.
        currentDraftSelected = 0;
        final int scrollAmount = scrollDelta;
        scrollDelta = 0;
        mReadyToTransitionToFilter = false;
        mFlashAnimationComplete = false;
        // Only callers passing true reopen capture; the secret menu and a short drag back pass
        // false.
        if(readyForAnotherCapture){
            mContext.canCaptureAgain();
        }

        // When the reverse animation ends, the preview and filter state are cleared and the newest
        // draft's preview is loaded for the camera thumbnail.
        Animator anim = CameraAnimations.cameraPreviewReverseAnimation(mPreviewLayout, new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mAnimatedImageFrame.setVisibility(View.GONE);
                clearPreviewLayout();
                mFilterUIBuilder.clearAfterScroll();
                mAnimatedImage.clearImage();
                // requestID guards the async load: if the first draft has changed by the time the
                // image arrives, the stale image is dropped.
                if(mDrafts != null && !mDrafts.isEmpty()){
                    final String requestID = mDrafts.get(0).draftID;
                    getImage(mDrafts.get(0), DraftCache.PREVIEW, new DraftCache.ImageLoadListener() {
                        @Override
                        public void onImageReady(Bitmap bitmap) {
                            if (requestID.equals(mDrafts.get(0).draftID)) {
                                showImageWithCurrentFilter(bitmap, mDrafts.get(0).draftID);
                            }
                        }
                    });


                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        anim.start();
        // These run at the same time as the reverse animation: the shield fades out, capture
        // controls return, and both labels are reset and hidden.
        CameraAnimations.animateAlpha(mCameraSheild, mCameraSheild.getAlpha(), 0).start();
        mCaptureUIBuilder.showBackward();
        mFilterUIBuilder.hideBackward(scrollAmount);
        mProgressBar.setVisibility(View.GONE);
        mFilterUIBuilder.enableNextButton(true);
        mDraftsNavInfo.setTranslationX(0);
        mDraftsNavInfo.setVisibility(View.GONE);
        mDraftsSizeEstimate.setTranslationX(0);
        mDraftsSizeEstimate.setVisibility(View.GONE);
        mCaptureUIBuilder.hideGrid(false);
    }

    /**
     * Moves from the filter view to sharing: draft chrome and the live preview are hidden, and the
     * frame scales to a 3:4 box centered in the space above the share controls.
     */
    public void transitionToShareScreen(){
        // Pan mode keeps the layout in place when the keyboard opens for the description field.
        mContext.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        mDraftsNavInfo.setVisibility(View.GONE);
        mDraftsSizeEstimate.setVisibility(View.GONE);
        cancelView.setVisibility(View.GONE);
        downloadView.setVisibility(View.GONE);
        mPreviewLayout.setVisibility(View.GONE);
        mFilterUIBuilder.hideForward();
        mShareUIBuilder.show();
        final int screenH = mScreenSize.y;
        final int dip = mResources.getDimensionPixelOffset(R.dimen.share_dimen);
        final int adjustedPreviewHeight = screenH - mToolbarHeight - dip;
        // E.g. screen 1920, toolbar 150, share area 200, bottom bar 150 and privacy bar 100 leave
        // 1320. The frame is then 1056 high and 792 wide, with a top margin of 100 + 132 = 232.
        final int adjustedShareViewHeight = screenH - mToolbarHeight - dip - mResources.getDimensionPixelOffset(R.dimen.camera_bottom_bar_min_height) - mResources.getDimensionPixelOffset(R.dimen.privacy_switch_bar_height);
        final float r = .8f;
        float newHeight = r * adjustedShareViewHeight;
        float ar = .75f;
        int newWidth = (int)(newHeight * ar);
        int marg = (adjustedShareViewHeight - (int) newHeight) / 2;
        int topMarg = mResources.getDimensionPixelOffset(R.dimen.privacy_switch_bar_height) + marg;

        mAnimatedImageFrame.setPivotY(0);
        mAnimatedImageFrame.setTranslationY(topMarg);
        // Scales are relative to the full preview size saved at the last transition; e.g. 1056 /
        // 1440 = 0.733.
        final float h = (float)(newHeight * 1.0 / mOriginalPreviewHeight * 1.0);
        final float w = (float)(newWidth * 1.0 / mOriginalPreviewWidth * 1.0);


        CameraAnimations.scaleView(mAnimatedImageFrame, w, h).start();
    }

    public int getSelectedDraft(){
         return currentDraftSelected;
    }
    /**
     * Returns from sharing to the filter view. It measures the test image as the original size,
     * scales the frame back to the filter height and shows the live preview once the scale
     * finishes.
     */
    public void transitionBackToFilter(){
        mContext.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        final int screenH = mScreenSize.y;
        cancelView.setVisibility(View.VISIBLE);
        downloadView.setVisibility(View.VISIBLE);
        final int adjustedPreviewHeight = screenH - mToolbarHeight - mCaptureUIBuilder.getCaptureButtonSectionHeight() - mBottomGapHeight - mTopGapHeight;
        // Overwrites the saved original size with the test image's measured size; later share
        // transitions scale against these values.
        mOriginalPreviewHeight = mTestImageView.getHeight();
        mOriginalPreviewWidth = mTestImageView.getWidth();

        // Ratio of the target height to the measured height; h and w below come out at about this
        // same ratio after integer rounding.
        float r = (float)(1.0 *  adjustedPreviewHeight / mOriginalPreviewHeight *1.0);
        int newHeight = (int)(mOriginalPreviewHeight * r);
        int newWidth = (int)(mOriginalPreviewWidth * r);

        int topMarg = mTopGapHeight;

        mAnimatedImageFrame.setTranslationY(topMarg);
        final float h = (float)(newHeight * 1.0 / mOriginalPreviewHeight * 1.0);
        final float w = (float)(newWidth * 1.0 / mOriginalPreviewWidth * 1.0);

        mShareUIBuilder.hideBackward();
        mFilterUIBuilder.showBackward();
        // The counter slides in from one screen width to the left, and both neighbour strips are
        // refilled.
        CameraAnimations.translateX(mDraftsNavInfo, getScreenSize().x * -1, 0).start();
        mDraftsNavInfo.setVisibility(View.VISIBLE);
        mDraftsSizeEstimate.setVisibility(View.VISIBLE);
        mFilterUIBuilder.showFutureDrafts(mDrafts);
        mFilterUIBuilder.showPreviousDrafts(mDrafts);

        // The live preview stays hidden until the frame has finished scaling, so it is not seen
        // over a frame still changing size.
        CameraAnimations.scaleView(mAnimatedImageFrame, w, h, new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mPreviewLayout.setVisibility(View.VISIBLE);

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).start();
    }

    /**
     * Drops filter results for drafts no longer selected: it shows the image if no request id came
     * with it, if the camera is selected (0), or if the id matches the current draft.
     */
    private void showImage(Bitmap bitmap, String draftID, String requestID) {
        if((currentDraftSelected != 0) && mDrafts != null) {
              draftID = mDrafts.get(currentDraftSelected - 1).draftID;
        }
        if(mContext != null && (requestID == null || currentDraftSelected == 0 || requestID.equals(mDrafts.get(currentDraftSelected - 1).draftID))) {
            showImage(bitmap);
        }
    }

    /**
     * Replaces the loading state with a finished image: hides the old shield and spinner,
     * re-enables Next, and clears the frozen frame and its bitmap.
     */
    private void showImage(Bitmap bitmap) {
        if(mLastOldSheild != null){
            mLastOldSheild.setVisibility(View.GONE);
            mLastOldSheild = null;
        }
        mProgressBar.setVisibility(View.GONE);
        mFilterUIBuilder.enableNextButton(true);
        mTestImageView.setVisibility(View.GONE);
        mTestImageView.setImageBitmap(null);
        textureBitmap = null;
        // The frame is made visible only in FILTER; in other states the image is loaded into it
        // without being shown.
        if(mContext.getCurrentState() == FILTER) {
            mAnimatedImageFrame.setVisibility(View.VISIBLE);
            mFilterButtonContainer.setTranslationX(0);
        }
        mAnimatedImage.animate(bitmap, "", true, true);

    }

    /**
     * Runs the raw strip through whichever filter is selected, default or remote; the result comes
     * back through onFilterReady. Stabilization is always passed as off here.
     */
    public void showImageWithCurrentFilter(Bitmap rawStrip, final String draftID) {
        showImageWithCurrentFilter(rawStrip, null, draftID);
    }

    public void showImageWithCurrentFilter(Bitmap rawStrip, View oldSheild, final String draftID) {
        mLastOldSheild = oldSheild;
        if (mContext.isDefaultFilterSelected()) {
            //If default Filter selected use default Filter
            BaseFilter filter = mContext.getCurrentlySelectedDefaultFilter();
            showImage(rawStrip, filter, mContext.getSelectedFilterID(), false,  draftID);
        } else {
            //If remote Filter selected use remote Filter
            FetchRemoteFiltersResponse remoteFilter = mContext.getCurrentlySelectedRemoteFilter();
            showImage(rawStrip, remoteFilter, false,  draftID);
        }
    }

    /**
     * Attaches the current text to the default filter before the background task starts, so text
     * is drawn into the filtered frames.
     */
    public void showImage(final Bitmap imageStrip,final BaseFilter baseFilter,final String selectedFilter, final  boolean stabIsOn, final String draftID) {
        mSelectedFilter = selectedFilter;
        baseFilter.setText(mText, mContext);
        new ApplyBaseFilterTask(imageStrip, baseFilter, selectedFilter, draftID, stabIsOn, this, mContext).execute();
    }

    /**
     * Remote filters get the text as a task argument instead, and the filter id becomes
     * mSelectedFilter.
     */
    public void showImage(final Bitmap imageStrip,final FetchRemoteFiltersResponse remoteFilter,final boolean stabIsOn, final  String draftID) {
        this.mSelectedFilter = remoteFilter.id;
        new ApplyFilterTask(imageStrip, remoteFilter, draftID, stabIsOn, this, mContext, mText).execute();
    }

    /**
     * Callback from the filter tasks; the draft id is passed on as the request id, so showImage
     * can drop a result for a draft no longer selected.
     */
    @Override
    public void onFilterReady(Bitmap fs, String selectedFilter, String draftid, boolean stabIsOn) {
        if (mContext != null) {
            showImage(fs, selectedFilter, draftid);
        }
    }


    /**
     * Capture's half of the handshake: it transitions at once if the flash has already ended, or
     * else leaves it to onRunableComplete.
     */
    public void transitionToFilterWhenReady(){
        mReadyToTransitionToFilter = true;
        if(mFlashAnimationComplete){
            transitionToFilter();
        }
    }

    public boolean isSecretMenuOn(){
        return secretMenu != null && secretMenu.getVisibility() == View.VISIBLE;
    }

    /**
     * Opens the hidden settings only in capture, with a live camera and the menu not already open.
     */
    public void onSecretActivated(){
        if(getCurrentState() == CAPTURE && !mCameraUtil.isReleased() && !isSecretMenuOn()) { //not already on
            turnSecretMenuOn();
        }


    }

    /**
     * Fills the hidden settings panel with the current frame setting and the screenshot-to-drafts
     * switch, then returns to the camera view.
     */
    private void turnSecretMenuOn(){
        App.getInstance().trackScreenName("Camera Hidden Features");
        int mult = 1000;
        // Shows the frame setting as 1000 / (rate x 100); e.g. a rate of 0.1 shows 100.
        int readValue = Math.round(mult / (GlobalConstants.SELVIVIA_CAPTURE_FRAME_RATE*100));
        mFrameRateLabel.setText(String.valueOf(readValue));
        secretMenu.setVisibility(View.VISIBLE);
        mFrameRateSlider.setMax(FRAME_MAX);
        // The listener is removed before setProgress, so setting the start value does not fire
        // onProgressChanged and overwrite sliderValue.
        mFrameRateSlider.setOnSeekBarChangeListener(null);
        mFrameRateSlider.setProgress(readValue);
        // -1 means the user has not moved the slider; onClickSecreteApply then leaves the rate
        // unchanged.
        sliderValue = -1;
        mFrameRateSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0..115 maps to 5..120, and the label shows that value.
                sliderValue = FRAME_MIN + progress;
                mFrameRateLabel.setText(String.valueOf((int) (sliderValue)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        mDraftsSwitch.setChecked(SharedPrefsManager.getInstance(mContext).getSaveScreenshotsToDrafts());
        transitionBackToCamera(false);
    }


    @OnClick(R.id.secret_menu_cancel_button)
    public void onClickSecreteCancel(){
        secretMenu.setVisibility(View.GONE);
    }

    /**
     * Sets the rate to 10 / value; e.g. progress 15 gives value 20 and a rate of 0.5. It always
     * saves the switch and closes the panel.
     */
    @OnClick(R.id.secret_menu_apply_button)
    public void onClickSecreteApply(){
        if(sliderValue != -1){
            GlobalConstants.SELVIVIA_CAPTURE_FRAME_RATE = 10.0f /sliderValue;
        }
        SharedPrefsManager.getInstance(mContext).setSaveScreenshotsToDrafts(mDraftsSwitch.isChecked());
        secretMenu.setVisibility(View.GONE);
    }

    /**
     * Loads the intro image, which the user can tap to dismiss, and shows it after 400 ms through
     * the SHOW_FILTER_INTRO id.
     */
    public void showFilterIntro(final String imageUrl){
        filterIntroImageView.setImageUrl(imageUrl, App.getApiController().getLegacyImageLoader());
        filterIntroImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterIntroImageView.setVisibility(View.GONE);
                mCameraContainer.setVisibility(View.VISIBLE);
            }
        });

        // new Handler() binds to the calling thread's looper, so this must be called on a thread
        // with a Looper; onRunableComplete also checks for the main thread before touching views.
        Handler h = new Handler();
        h.postDelayed(new WeakRunnable(SHOW_FILTER_INTRO_RUNNABLE_ID, this), 400);

    }


    /**
     * Capture view actions below
     * */
    public void requestTextureLayout(){
        mCaptureUIBuilder.getTextureView().requestLayout();
    }

    @Override
    public SurfaceTexture getTexture(){
        return mCaptureUIBuilder.getTextureView().getSurfaceTexture();
    }

    /**
     * Shows the spinner and disables Next only while in FILTER with no filtered image visible yet;
     * showImage reverses both.
     */
    private void showLoadingIndicator(){
        if(getCurrentState() == FILTER && mAnimatedImageFrame.getVisibility() != View.VISIBLE) {
            mProgressBar.setVisibility(View.VISIBLE);
            mFilterUIBuilder.enableNextButton(false);
        }
    }

    @Override
    public void onProgressUpdated(int progress) {

    }

    /**
     * Plays the flash overlay for the flash type and sets the shutter visibility to match.
     */
    @Override
    public void onFlash(int flashType) {
        performFlashAnimation(flashType);
        mCaptureUIBuilder.setShutterVisible(flashType);
    }

    /**
     * Only type 4 attaches the completion callback that sets mFlashAnimationComplete; other types
     * below 5 flash with no callback, and 5 or higher do nothing.
     */
    private void performFlashAnimation(int flashType){
        if(flashType == 4){
            mFlashOverlay.startAnimation(Animations.getFlashAlphaAnimation(mFlashOverlay, 260, new WeakRunnable(FLASH_ANIMATION_RUNNABLE_ID, CameraUIBuilder.this)));
        } else if (flashType < 5){
            mFlashOverlay.startAnimation(Animations.getFlashAlphaAnimation(mFlashOverlay, 260, null));
        }
    }

    /**
     * Installs the stored surface listener on the capture texture view; the constructor calls it
     * after mListener is set.
     */
    public void initTextureView() {
        mCaptureUIBuilder.initTextureView(mListener);
    }

    public Point getScreenSize(){
        return mScreenSize;
    }

    public void doTouchFocus(final Rect rect){
        mContext.doTouchFocus(rect);
    }

    public boolean isInstagramInstalled(){
        return CompatUtil.isInstagramInstalled(mContext);
    }

    public void onTumblerSwitched(){
        mContext.onTumblerSwitched();
    }

    public void onBackPressed(){
        mContext.onBackPressed();
    }

    public View getRootView(){
        return mRootView;
    }

    public void loginToFacebook(){
        mContext.noteLoginToFacebook();
        FacebookUtil.loginToFacebook(mContext, mShareUIBuilder);

    }

    public TwitterLoginButton getTwitterLoginButton(){
        return mContext.getTwitterLoginButton();
    }

    public void onPost(final String description, final boolean sendIg, final boolean sendFb, boolean sendTwitter, boolean sendTumblr){
        mContext.onPost(description, sendIg, sendFb, sendTwitter, sendTumblr);
    }

    public void onFilterCancel(){
        mContext.onFilterCancel();
    }

    public void onFilterNext(){
        mContext.onFilterNext();
    }

    /**
     * Stabilization is not started while the spinner shows, so a draft that is still loading is
     * not processed twice.
     */
    public void stabilize(){
        if(mProgressBar.getVisibility() != View.VISIBLE){
            mContext.stabilize();
        }
    }

    public void toggleAudio(boolean on){
        mContext.toggleAudio(on);
    }

    public void onDazeClicked() {
        mContext.onDazeClicked();
    }

    public void onSoloClicked(){
        mContext.onSoloClicked();
    }

    public void onRemoteFilterClicked(FetchRemoteFiltersResponse remoteFilter){
        mContext.onRemoteFilterClicked(remoteFilter);
    }
    public void clearThumbnails(){
        mFilterUIBuilder.clearBitmapThumbnails();
    }

    /**
     * Clears the capture shutter and hands the first captured frame to the filter strip.
     */
    public void setFirstFrame(final Bitmap bitmap){
        mCaptureUIBuilder.clearShutter();
        mFilterUIBuilder.setFirstFrame(bitmap);
    }

    /**
     * Shows the newest draft's thumbnail over the camera; tapping it runs draftPreviewClick.
     */
    public void showDraftPreview(final Bitmap previewBitmap) {
        mDraftPreviewView.setVisibility(View.VISIBLE);
        mDraftPreviewView.setImageBitmap(previewBitmap);
    }

    public void clearFilters() {
        mFilterUIBuilder.clearFilters();
    }

    public void loadBitmapThumbnails(){
        mFilterUIBuilder.loadBitmapThumbnails();
    }

    public void onRemoteFiltersEvent(final FetchRemoteFiltersService.RemoteFilterEvent remoteFilterEvent) {
        mRemoteFilterEvent = remoteFilterEvent;
        mFilterUIBuilder.onRemoteFiltersEvent(remoteFilterEvent);
    }

    public void useStabilization(boolean stabilize){
        mFilterUIBuilder.useStabilization(stabilize);
    }

    public void setCaptureAreaHeight(final int captureAreaHeight){
        mFilterUIBuilder.setCaptureAreaHeight(captureAreaHeight);
    }

    /**
     * Hides the draft thumbnail before the activity starts a capture.
     */
    public void onCaptureClicked(){
        mDraftPreviewView.setVisibility(View.GONE);
        mContext.onCaptureClicked();

    }

    public void onCaptureExit(){
        mContext.onCaptureExit();
    }

    public void onFlashClicked(final boolean isOn){
        mContext.onFlashClicked(isOn);
    }

    public void onFlipClicked(boolean usingFront){
        mContext.onFlipClicked(usingFront);
    }

    public boolean isCapturing(){
        return mContext.captureInProgress();
    }

    public void showHoldStillViewProgress(boolean visible) {
        mFilterUIBuilder.showHoldStillViewProgress(visible);
    }

    public void showHoldStillViewImmediate(final boolean visible){
        mFilterUIBuilder.showHoldStillViewImmediate(visible);
    }

    public void setCaptureButtonSectionHeight(final int h){
        mCaptureUIBuilder.setCaptureButtonSectionHeight(h);

    }

    public void setFlashSupported(final boolean flashSupported){
        mCaptureUIBuilder.setFlashSupported(flashSupported);
    }

    public void setCameraUtil(CameraUtil cameraUtil){
        mCameraUtil = cameraUtil;
    }

    public void cleanupMotionDetectors(){
        mCaptureUIBuilder.cleanupMotionDetectors();
    }

    public void restoreMotionDetectors(){
        mCaptureUIBuilder.restoreMotionDetectors();
    }

    private boolean isCameraVisible(){
        return mCaptureUIBuilder.isCameraVisible();
    }

    /**
     * These methods forward to mCameraUtil, which setCameraUtil must have set before any of them
     * is called.
     */
    public boolean isCameraReleased(){
        return mCameraUtil.isReleased();
    }

    public int getMinExposureCompensation(){
        return mCameraUtil.getMinExposureCompensation();
    }

    public int getMaxExposureCompensation(){
        return mCameraUtil.getMaxExposureCompensation();

    }

    public int getCurrentExposureCompensation(){
        return mCameraUtil.getCurrentExposureCompensation();
    }

    public void setExposureCompensation(int val){
        mCameraUtil.setExposureCompensation(val);
    }

    /**
     * Pinch scale goes straight to the camera's zoom.
     */
    public void onScaleChanged(float scaleFactor){
        mCameraUtil.setZoom(scaleFactor);
    }

    public void showCamera(Camera.Size optimalPreviewSize, int cameraSectionHeight){
        mCaptureUIBuilder.showCamera(optimalPreviewSize, cameraSectionHeight);
    }

    public int getCurrentState() {
        return mContext.getCurrentState();
    }

    public void onGifReady(final SelviviaDraft draftId) {
        mFilterUIBuilder.onGifReady(draftId);
    }

    /**
     * The download menu opens only when a draft is selected (index 1 or more), since the download
     * handlers read mDrafts.get(currentDraftSelected - 1).
     */
    private void handleDownload(){
        if(currentDraftSelected >= 1) {
            downloadFormatMenu.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the GIF export service for the selected draft, passing its strip path, id, the
     * selected filter, the text and the stabilization setting.
     */
    @OnClick(R.id.download_gif_button)
    public void onDownloadGifClicked(){
        mFilterUIBuilder.startDownload();
        // The draft is flagged as downloading before the service starts; the flag lives on the
        // shared draft object.
        SelviviaDraft selviviaDraft = mDrafts.get(currentDraftSelected-1);
        selviviaDraft.downloadingInProgress = true;
        Intent intent = new Intent(mContext, GifDownloadService.class);
        intent.putExtra(GifDownloadService.IS_STABILIZATION_ON, isStabilizationOn());
        intent.putExtra(GifDownloadService.DRAFT_FILE_PATH_LOCATION, selviviaDraft.uploadStripFilePath);
        intent.putExtra(GifDownloadService.DRAFT_ID, selviviaDraft.draftID);
        intent.putExtra(GifDownloadService.SELECTED_FILTER, mContext.getSelectedFilterID());
        // The text list is passed to the service as a Serializable extra, and may be null when no
        // text was entered.
        intent.putExtra(GifDownloadService.TEXT, (Serializable) getText());
        // Remote filter definitions are included only after a remote filter event has arrived.
        if(mRemoteFilterEvent != null) {
            intent.putExtra(GifDownloadService.REMOTE_FILTERS, (Serializable) mRemoteFilterEvent.mFilters);
        }
        mContext.startService(intent);
        downloadFormatMenu.setVisibility(View.GONE);
    }

    @OnClick(R.id.download_video_button)
    public void onDownloadVideoClicked(){
        mFilterUIBuilder.startDownload();

        SelviviaDraft selviviaDraft = mDrafts.get(currentDraftSelected-1);
        selviviaDraft.downloadingInProgress = true;
        Intent intent = new Intent(mContext, VideoDownloadService.class);
        intent.putExtra(VideoDownloadService.IS_STABILIZATION_ON, isStabilizationOn());
        intent.putExtra(VideoDownloadService.DRAFT_FILE_PATH_LOCATION, selviviaDraft.uploadStripFilePath);
        intent.putExtra(VideoDownloadService.DRAFT_ID, selviviaDraft.draftID);
        intent.putExtra(VideoDownloadService.SELECTED_FILTER, mContext.getSelectedFilterID());
        intent.putExtra(VideoDownloadService.TEXT, (Serializable) getText());
        // The audio path is included only when audio is on, otherwise null; the rest mirrors the
        // GIF export.
        intent.putExtra(VideoDownloadService.AUDIO_PATH, getUseAudio() ? selviviaDraft.audioFilePath : null);
        if(mRemoteFilterEvent != null) {
            intent.putExtra(GifDownloadService.REMOTE_FILTERS, (Serializable) mRemoteFilterEvent.mFilters);
        }
        mContext.startService(intent);
        downloadFormatMenu.setVisibility(View.GONE);
    }

    @OnClick(R.id.cancel_download_button)
    public void onCancelDownloadButtonClicked(){
        downloadFormatMenu.setVisibility(View.GONE);
    }

    public void onGifStatusEvent(int status) {
        mFilterUIBuilder.onGifStatusEvent(status);
    }

    @OnClick(R.id.hold_still_progress_background)
    public void onFilterScrollClick(){
        mContext.onFilterScrollClick();
    }

    public void useCrop(boolean crop){
        mAnimatedImage.useCrop(crop);
    }

    @Override
    public void updateExposureBar() {
        mCaptureUIBuilder.updateExposureBar();
    }

    public boolean isStabilizationOn() {
        return mFilterUIBuilder.isStabilizationOn();
    }


    /**
     * Loads a draft image of the given cache type from the activity's draft cache; the result
     * arrives through the listener.
     */
    public void getImage(SelviviaDraft draft, int cacheType, final DraftCache.ImageLoadListener listener) {
        mContext.getDraftCache().getImage(draft, cacheType, listener);
    }


    /**
     * Opens the text tool: pads the hidden field, starts the watcher, starts the blur if needed,
     * shows the screen and forces the keyboard. The tool itself appears once the keyboard is
     * measured.
     */
    @OnClick(R.id.text_button)
    public void onTextButtonClicked(){
            // The padding gives a backspace characters to remove, so it still changes the text and
            // reaches the watcher as a delete; with the cursor at the end, additions arrive at the
            // end.
            mTextToolEditText.setText("                                                                          ");
            mTextToolEditText.setSelection(mTextToolEditText.length());
        // The watcher is added after the padding is set, so the padding itself is not sent as
        // keystrokes; cancel and done remove it again.
        mTextToolEditText.addTextChangedListener(txtWatcher);
        mTextToolEditText.setBackInterceptListener(this);
        if(!setBlur) {
            createBlurInBackground();
        }

        // Waits for a layout in which the visible frame has shrunk by more than 300 pixels; that
        // height then sizes the text tool.
        mTextViewScreen.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                //r will be populated with the coordinates of your view that area still visible.
                mTextViewScreen.getWindowVisibleDisplayFrame(r);

                int heightDiff = mTextViewScreen.getRootView().getHeight() - (r.bottom - r.top);
                if (heightDiff > 300) { // if more than 300, means keyboard is open
                    // The listener removes itself, so sizing happens once per opening.
                    mTextViewScreen.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    setKeyboardHeight(heightDiff);
                    if(mTextToolBlurGradient != null){
                        mTextToolBlurGradient.setVisibility(View.VISIBLE);
                    }
                    if(mTextTool != null) {
                        mTextTool.setVisibility(View.VISIBLE);
                    }
                    if(mTextToolButtons != null) {
                        mTextToolButtons.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        // Forces the soft keyboard onto the focused hidden field so keystrokes reach the watcher.
        InputMethodManager imgr = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        mTextViewScreen.setVisibility(View.VISIBLE);
        mTextToolEditText.setFocusable(true);
        mTextToolEditText.setFocusableInTouchMode(true);
        mTextToolEditText.requestFocus();
        imgr.showSoftInput(mTextToolEditText, InputMethodManager.SHOW_FORCED);

    }
    @InjectView(R.id.txt_tool_blur_gradient)
    View mTextToolBlurGradient;

    @InjectView(R.id.txt_tool_buttons)
    View mTextToolButtons;

    @InjectView(R.id.text_button)
    View mTextButton;

    /**
     * Blurs a screenshot for the text screen backdrop: the capture runs on the calling thread, the
     * blur on a new thread, and the result is applied on the main thread.
     */
    private void createBlurInBackground(){
        // The screenshot is taken before the deferred work, so view drawing stays on the calling
        // thread and only the blur moves to the background.
        final Bitmap screenshot = takeScreenshot();
        Observable.defer(new Func0<Observable<Bitmap>>() {
            @Override
            public Observable<Bitmap> call() {

                return Observable.just(BlurBuilder.blur(screenshot));
            }
        }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Bitmap>() {

                               // Applies the blur as the text screen background and marks it done,
                               // so later openings skip the work.
                               @Override
                               public void call(Bitmap bitmap) {
                                   if(mTextViewScreen != null) {
                                       mTextViewScreen.setBackground(new BitmapDrawable(mResources, bitmap));
                                   }
                                   setBlur = true;
                               }
                           },
                        new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                // On failure the text tool is made visible without a blurred
                                // backdrop, and the error is logged.
                                if (mTextTool != null) {
                                    mTextTool.setVisibility(View.VISIBLE);
                                }
                               Crashlytics.logException(throwable);
                            }
                        });
    }

    /**
     * Rebuilds the root view's drawing cache and copies it, so the blur works on a bitmap the
     * view's cache does not own; returns null if no cache could be built.
     */
    private Bitmap takeScreenshot() {
        mRootView.destroyDrawingCache();
        mRootView.setDrawingCacheEnabled(true);
        mRootView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_AUTO);
        mRootView.buildDrawingCache();
        Bitmap screenshot = mRootView.getDrawingCache();
        return screenshot == null ? null : Bitmap.createBitmap(screenshot);
    }

    /**
     * Sizes the text tool to a 3:4 box above the keyboard. E.g. screen 1920 and keyboard 800 leave
     * 1120; minus a 100 profile button and two 50 info rows gives 920 x 690.
     */
    private void setKeyboardHeight(int keyboardHeight){
        int txtLayerHeight = mScreenSize.y -keyboardHeight;
        int profileBtnH = mResources.getDimensionPixelSize(R.dimen.share_profile_button_height);
        int infoH = mResources.getDimensionPixelSize(R.dimen.common_button_height);
        ViewGroup.LayoutParams p = mTextTool.getLayoutParams();
        p.height = (txtLayerHeight - profileBtnH - infoH*2);
        p.width = (int)((txtLayerHeight - profileBtnH - infoH*2) * .75f);
        mTextTool.heightSet();
        mTextTool.setTranslationY(infoH);
        mTextTool.setLayoutParams(p);
    }

    /**
     * Keys reach the text tool only while the text screen is showing.
     */
    public void onKeyReceived(char s, int p){
        if(mTextViewScreen != null && mTextViewScreen.getVisibility() == View.VISIBLE) {
            mTextTool.onKeyReceived(s, p);
        }
    }

    public void onKeyReceived(String s, int p){
        if(mTextViewScreen != null && mTextViewScreen.getVisibility() == View.VISIBLE) {
            mTextTool.onKeyReceived(s, p);
        }
    }

    public boolean isTextToolOn(){
        return mTextViewScreen.getVisibility() == View.VISIBLE;
    }

    /**
     * Closes the text tool and keeps the previous text. The watcher is removed so later edits to
     * the hidden field are not sent as keystrokes.
     */
    @OnClick(R.id.txt_cancel)
    public void textCancelButtonClicked(){
        mTextToolEditText.removeTextChangedListener(txtWatcher);
        mContext.hideKeyboard(mTextViewScreen);
        mContext.hideStatusBar();
        mTextViewScreen.setVisibility(View.GONE);
    }

    /**
     * Saves the text and tints the text button white if any text is present, dark if not, then
     * re-filters the selected draft so the text is drawn into it.
     */
    @OnClick(R.id.txt_done)
    public void getTextTruncateLastLine(){
        mTextToolEditText.removeTextChangedListener(txtWatcher);
        mContext.hideKeyboard(mTextViewScreen);
        mTextViewScreen.setVisibility(View.GONE);
        mContext.hideStatusBar();
        mText = mTextTool.getTextTruncateLastLine();
        // The text counts as present only if it has lines and its flattened content is not empty.
        if(mText != null && mText.size() > 0 && !TXTRenderingUtil.flattenText(mText).isEmpty()) {
            mTextButton.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        } else {
            mTextButton.getBackground().setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP);
        }
        // Only when a draft is selected: with stabilization on and a stable strip ready it uses
        // that strip, otherwise it loads the preview from the cache.
        if (currentDraftSelected - 1 >=0) {
            final String requestID = mDrafts.get(currentDraftSelected - 1).draftID;

            if(isStabilizationOn() && mDrafts.get(currentDraftSelected - 1).stableStrip != null) {
                showImageWithCurrentFilter(mDrafts.get(currentDraftSelected - 1).stableStrip, mDrafts.get(currentDraftSelected - 1).draftID);
            } else {
                getImage(mDrafts.get(currentDraftSelected - 1), DraftCache.PREVIEW, new DraftCache.ImageLoadListener() {
                    @Override
                    public void onImageReady(Bitmap bitmap) {
                        // The async result is used only if the selection is still that draft.
                        if (currentDraftSelected > 0 && requestID.equals(mDrafts.get(currentDraftSelected - 1).draftID)) {
                            showImageWithCurrentFilter(bitmap, mDrafts.get(currentDraftSelected - 1).draftID);
                        }
                    }
                });
            }
        }
    }

    public List<List<String>> getText(){
        return mText;
    }

    /**
     * A back press in the hidden field acts like Cancel.
     */
    @Override
    public void backEventIntercepted(){
        textCancelButtonClicked();
    }

    public boolean isDownloadingOptionOn(){
        return downloadFormatMenu.getVisibility() == View.VISIBLE;
    }

    public void turnOffDownloadingOption(){
        downloadFormatMenu.setVisibility(View.GONE);
    }

    public int getPrivacy(){
        return mShareUIBuilder.getPrivacy();
    }

    public boolean getUseAudio(){
        return mFilterUIBuilder.getUseAudio();
    }


    /**
     * Dispatches delayed callbacks by id. When the flash ends, the filter transition is scheduled
     * 120 ms later if capture is ready. The intro is shown only on the main thread.
     */
    @Override
    public void onRunableComplete(final String id, Object param) {
        if(FLASH_ANIMATION_RUNNABLE_ID.equals(id)){
            mFlashAnimationComplete = true;
            mFlashOverlay.setVisibility(View.GONE);
            mFlashOverlay.postInvalidateOnAnimation();
            // If capture is not ready yet, transitionToFilterWhenReady starts the transition later
            // because mFlashAnimationComplete is now true.
            if(mReadyToTransitionToFilter){
                Handler h = new Handler();
                h.postDelayed(new WeakRunnable(TRANSITION_TO_FILTER_RUNNABLE_ID, this), 120);
            }
        } else if(TRANSITION_TO_FILTER_RUNNABLE_ID.equals(id)){
            transitionToFilter();
        } else if(SHOW_FILTER_INTRO_RUNNABLE_ID.equals(id)){
            if(Looper.myLooper() == Looper.getMainLooper()) {
                filterIntroImageView.setVisibility(View.VISIBLE);
                mCameraContainer.setVisibility(View.GONE);
            } else {
               Crashlytics.logException(new RuntimeException("filterIntroImageView.setVisibility(View.VISIBLE); from background thread"));
            }
        }
    }

    public void resetAudio() {
        mContext.resetAudio();
    }

    public void stopRecordingAndDiscard() {
        mContext.stopRecordingAndDiscard();
    }

    public void stopRecordingAndUseForDraft() {
        mContext.stopRecordingAndUseForDraft();
    }


}
