/*
 * Drives the filter screen of the camera flow: it binds the filter, draft-preview and control
 * views from the root view of a CameraUIBuilder, sends button and touch events back to that
 * builder, and animates a carousel of drafts. The centre draft is drawn in mAnimatedImageFrame and
 * mTestImageView. Previous and next drafts use five ImageViews handed out in rotation by
 * getNextImageView, and each is partly covered by a translucent shield whose alpha follows the
 * scroll. Filter thumbnails come from a CreateFilterThumbnailTask run on the preview frame, and
 * onRemoteFiltersEvent adds one SingleFilterItem for each remote filter. setPreviewSize must run
 * once before the carousel methods, because it computes the overlap and resting translations they
 * all use.
 */
package com.selvivia.android.camera;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.OnTouch;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.model.FetchRemoteFiltersResponse;
import com.selvivia.android.model.SelviviaDraft;
import com.selvivia.android.service.FetchRemoteFiltersService;
import com.selvivia.android.ui.activity.DownloadAllDraftsActivity;
import com.selvivia.android.ui.widget.SelviviaImage;
import com.selvivia.android.ui.widget.typeface.TypefaceButton;
import com.selvivia.android.utils.CompatUtil;
import com.selvivia.android.utils.Note;
import com.selvivia.android.utils.SharedPrefsManager;
import com.selvivia.android.utils.ViewUtil;
import com.selvivia.android.utils.references.RunnableCompleteListener;
import com.selvivia.android.utils.references.WeakRunnable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

/**
 * Implements RunnableCompleteListener because the WeakRunnables posted on mFlashHandler are built
 * with this object and an id, and onRunableComplete acts on that id.
 */
public class FilterUIBuilder implements RunnableCompleteListener {


    @InjectView(R.id.bDaze) Button mDazeFilterThumbnailView;
    @InjectView(R.id.dazeHighlight) View mDazeFilterHighlight;
    @InjectView(R.id.daze) View mDazeContainer;
    @InjectView(R.id.solo) View mSoloContainer;
    @InjectView(R.id.bSolo) Button mSoloFilterThumbnailView;
    @InjectView(R.id.soloHighlight) View mSoloFilterHighlight;
    /**
     * Shows the current draft; useStabilization switches its crop, and the bounce methods clear it
     * before a new draft loads.
     */
    @InjectView(R.id.animatedImage) SelviviaImage mAnimatedImage;
    /**
     * The five draft views A to E form the pool that getNextImageView hands out in rotation for
     * the previous and next slots.
     */
    @InjectView(R.id.image_view_draft_a) ImageView draftImageViewA;
    @InjectView(R.id.image_view_draft_b) ImageView draftImageViewB;
    @InjectView(R.id.image_view_draft_c) ImageView draftImageViewC;
    @InjectView(R.id.image_view_draft_d) ImageView draftImageViewD;
    @InjectView(R.id.image_view_draft_e) ImageView draftImageViewE;
    /**
     * Shields A, B and C are translucent covers over the previews; their alpha runs from 0 to 0.7
     * with the scroll, and the bounce methods move each shield to whichever slot is changing.
     */
    @InjectView(R.id.image_view_shield_a) ImageView draftShieldA;
    @InjectView(R.id.image_view_shield_b) ImageView draftShieldB;
    @InjectView(R.id.image_view_shield_c) ImageView draftShieldC;
    /**
     * Covers the centre slot while a draft is still downloading; it is placed at translation
     * mOverlap, the left edge of the centred preview.
     */
    @InjectView(R.id.downloading_shield) View downloadingSheild;
    /**
     * bounceLeft and removeCurrentDraft slide this into the previous slot when no earlier draft
     * exists.
     */
    @InjectView(R.id.camera_preview) FrameLayout cameraPreviewLayout;
    @InjectView(R.id.testImageView) ImageView mTestImageView;
    /**
     * One label serves the hold-still, recording and sound on/off messages, so showing one message
     * replaces any other.
     */
    @InjectView(R.id.hold_still_progress) TextView mHoldStillProgress;
    @InjectView(R.id.hold_still_progress_background) FrameLayout mHoldStillProgressBackground;
    /**
     * While either flag is true, flashHoldStill keeps reposting itself; once both are false, the
     * loop stops after its next tick.
     */
    private boolean flashHoldStill;
    private boolean flashRecording;
    /**
     * Ids carried by the posted WeakRunnables and matched in onRunableComplete: one for the next
     * blink tick, one for hiding the label.
     */
    private final String HOLD_STILL_RUNNABLE_ID = "HOLD_STILL_RUNNABLE_ID";
    private final String HIDE_HOLD_STILL_RUNNABLE_ID = "HIDE_HOLD_STILL_RUNNABLE_ID";
    /**
     * Created with the no-argument Handler constructor, so it posts to the looper of the thread
     * that builds this object; the audio touch handler clears all its pending posts on ACTION_UP.
     */
    private Handler mFlashHandler;
    /**
     * Time of the last ACTION_DOWN on the audio button, compared on ACTION_UP to tell a tap from a
     * hold.
     */
    private long audioDown;
    /**
     * Maps a filter id to its thumbnail bitmap once the thumbnail task finishes; entries are only
     * added or overwritten by id.
     */
    private Map<String, Bitmap> mRemoteThumbs = new HashMap<>();

    /**
     * Last daze thumbnail from the task; it is also set on ivDaze.
     */
    private Bitmap mDazeThumbnail;

    /**
     * Last solo thumbnail from the task; it is also set on ivSolo.
     */
    private Bitmap mSoloThumbnail;

    /**
     * The button container, scroll container, launch button and nav bar make up the filter chrome,
     * which the scroll and slide methods move together.
     */
    @InjectView(R.id.filter_button_container) View mFilterButtonContainer;
    @InjectView(R.id.filter_scroll_container_include) View mFilterContainerView;
    @InjectView(R.id.filters_scroll_launch) View mFilterScrollLaunch;
    @InjectView(R.id.filter_nav_bar_root) View mFilterNavBar;

    /**
     * Row that holds the filter thumbnails; clearFilters keeps its first three children and
     * removes every later child as a remote filter item.
     */
    @InjectView(R.id.filters_container) ViewGroup mFiltersContainer;

    /**
     * Maps a filter id to its SingleFilterItem. It stays null until the first
     * onRemoteFiltersEvent, which is why the selection methods check it for null.
     */
    private Map<String, SingleFilterItem> mRemoteFilterViews;
    /**
     * Maps a filter id to its server response and is passed to the thumbnail task; a later filter
     * with the same id replaces the earlier one.
     */
    private Map<String, FetchRemoteFiltersResponse> mRemotefilters;

    /**
     * While this bar is visible the Next button is ignored; the bounce methods hide it.
     */
    @InjectView(R.id.loadingzz) ProgressBar mProgressBar;
    @InjectView(R.id.video_creation_progress) ProgressBar mGifProgressBar;
    @InjectView(R.id.stable_button) View mStabilizeButton;

    @InjectView(R.id.text_button) View mTextButton;
    @InjectView(R.id.audio_button) View audioButton;

    /**
     * Views currently assigned to the next and previous slots; they point into the five-view pool
     * and are reassigned on every bounce.
     */
    ImageView mNextDraftPreview;
    ImageView mPreviousDraftPreview;

    @InjectView(R.id.filters_scroll_view)
    HorizontalScrollView mFilterScrollView;
    @InjectView(R.id.animatedImageFrame)
    View mAnimatedImageFrame;
    private final CameraUIBuilder mMainUIBuilder;
    private final Context mContext;
    private final Resources mResources;

    /**
     * Thumbnail size, 60 by 80 dp converted to pixels, passed to the thumbnail task.
     */
    private final int thumbW;
    private final int thumbH;
    private final int centerButtonsOffsetLeft;
    private final int centerButtonsOffsetRight;
    /**
     * Only the latest thumbnail task is kept, because loadBitmapThumbnails cancels the previous
     * one before starting another.
     */
    private AsyncTask<Void, Void, String> mInitialLoadTask;
    /**
     * Horizontal gap on each side of the centred preview, (screen width - preview width) / 2; the
     * centre slot sits at translation mOverlap.
     */
    private int mOverlap;
    private int previewW;
    private int previewH;
    /**
     * Resting X of the next and previous previews, set once in setPreviewSize: the next starts at
     * screen width minus mOverlap, and the previous ends mOverlap into the screen.
     */
    private int nextDraftPreviewRestingTranslation;
    private int previousPreviewRestingTranslation;
    /**
     * Last capture-area height. Zero means none has been set, and showForward then leaves the
     * filter area height alone.
     */
    private int mCaptureHeight;

    /**
     * The frame is stored before reloading because loadBitmapThumbnails builds its task from
     * mPreviewFrame; each call clears the current thumbnails and cancels any running task.
     */
    public void setFirstFrame(Bitmap mFirstFrame) {
        this.mPreviewFrame = mFirstFrame;
        loadBitmapThumbnails();
    }

    private Bitmap mPreviewFrame;

    @InjectView(R.id.bNext) Button nextButton;

    /**
     * Injection must come first, because every following line uses a bound view. The stabilize
     * button starts dark gray (off) and the audio button white, which matches useAudio starting as
     * true. mContext comes from the root view, and the SHUTDOWN path of onFilterNextClicked casts
     * it to Activity.
     */
    public FilterUIBuilder(CameraUIBuilder mainUIBuilder) {
        mMainUIBuilder = mainUIBuilder;
        ButterKnife.inject(this, mMainUIBuilder.getRootView());
        initNextButton();
        mStabilizeButton.getBackground().setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY);
        audioButton.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        mContext = mMainUIBuilder.getRootView().getContext();
        mResources = mContext.getResources();

        // 60 and 80 dp converted to pixels for the filter thumbnails.
        thumbW = ViewUtil.convertToPx(60, mResources);
        thumbH = ViewUtil.convertToPx(80, mResources);

        mRemotefilters = new HashMap<>();
        mFlashHandler = new Handler();

        centerButtonsOffsetLeft = ViewUtil.convertToPx(34, mResources);
        centerButtonsOffsetRight = ViewUtil.convertToPx(28, mResources);
        // Adds overscroll bounce to the horizontal filter row.
        OverScrollDecoratorHelper.setUpOverScroll(mFilterScrollView);
    }

    /**
     * In SHUTDOWN mode the Next button is relabelled as a save-all action; onFilterNextClicked and
     * enableNextButton also branch on App.SHUTDOWN.
     */
    private void initNextButton() {
        if (App.SHUTDOWN) {
            nextButton.setText("SAVE ALL");
        }
    }

    /**
     * previewH == 0 marks the first call. Only then are the slot positions, sizes, top margins and
     * Y offsets of every draft view and shield set, so later calls update previewW and previewH
     * but move nothing.
     */
    public void setPreviewSize(int w, int h, int toolbarH, int transY) {
        boolean firstLayout = previewH == 0;
        previewW = w;
        previewH = h;
        if (firstLayout) {

            // Example: a 1080 px screen and a 900 px preview give an overlap of 90. The next
            // preview rests at 990 and shows 90 px at the right edge, and the previous rests at 90
            // - 900 = -810, so its last 90 px show at the left.
            int overlap = (mMainUIBuilder.getScreenSize().x - w) / 2;
            nextDraftPreviewRestingTranslation = mMainUIBuilder.getScreenSize().x - overlap;
            previousPreviewRestingTranslation = overlap - w;

            mOverlap = overlap;

            // Every draft view and shield gets the same width, height and top margin below the
            // toolbar, so any pooled view can stand in any slot and all shields share one width.
            RelativeLayout.LayoutParams testImageParams = (RelativeLayout.LayoutParams) draftImageViewA.getLayoutParams();
            testImageParams.setMargins(0, toolbarH, 0, 0);
            testImageParams.height = h;
            testImageParams.width = w;
            draftImageViewA.setLayoutParams(testImageParams);

            RelativeLayout.LayoutParams testImageParams2 = (RelativeLayout.LayoutParams) draftImageViewB.getLayoutParams();
            testImageParams2.setMargins(0, toolbarH, 0, 0);
            testImageParams2.height = h;
            testImageParams2.width = w;
            draftImageViewB.setLayoutParams(testImageParams2);

            RelativeLayout.LayoutParams testImageParams3 = (RelativeLayout.LayoutParams) draftImageViewC.getLayoutParams();
            testImageParams3.setMargins(0, toolbarH, 0, 0);
            testImageParams3.height = h;
            testImageParams3.width = w;
            draftImageViewC.setLayoutParams(testImageParams3);


            RelativeLayout.LayoutParams testImageParams4 = (RelativeLayout.LayoutParams) draftImageViewD.getLayoutParams();
            testImageParams4.setMargins(0, toolbarH, 0, 0);
            testImageParams4.height = h;
            testImageParams4.width = w;
            draftImageViewD.setLayoutParams(testImageParams4);

            RelativeLayout.LayoutParams testImageParams5 = (RelativeLayout.LayoutParams) draftImageViewE.getLayoutParams();
            testImageParams5.setMargins(0, toolbarH, 0, 0);
            testImageParams5.height = h;
            testImageParams5.width = w;
            draftImageViewE.setLayoutParams(testImageParams5);


            RelativeLayout.LayoutParams downloadImageParams = (RelativeLayout.LayoutParams) downloadingSheild.getLayoutParams();
            downloadImageParams.setMargins(0, toolbarH, 0, 0);
            downloadImageParams.height = h;
            downloadImageParams.width = w;
            downloadingSheild.setLayoutParams(downloadImageParams);


            RelativeLayout.LayoutParams sAParams = (RelativeLayout.LayoutParams) draftShieldA.getLayoutParams();
            sAParams.setMargins(0, toolbarH, 0, 0);
            sAParams.height = h;
            sAParams.width = w;
            draftShieldA.setLayoutParams(sAParams);


            RelativeLayout.LayoutParams sBParams = (RelativeLayout.LayoutParams) draftShieldB.getLayoutParams();
            sBParams.setMargins(0, toolbarH, 0, 0);
            sBParams.height = h;
            sBParams.width = w;
            draftShieldB.setLayoutParams(sBParams);


            RelativeLayout.LayoutParams sCParams = (RelativeLayout.LayoutParams) draftShieldC.getLayoutParams();
            sCParams.setMargins(0, toolbarH, 0, 0);
            sCParams.height = h;
            sCParams.width = w;
            draftShieldC.setLayoutParams(sCParams);

            // transY moves all these views to the preview's vertical position; downloadingSheild
            // also starts over the centre slot.
            draftImageViewA.setTranslationY(transY);
            draftImageViewB.setTranslationY(transY);
            draftImageViewC.setTranslationY(transY);
            draftImageViewD.setTranslationY(transY);
            draftImageViewE.setTranslationY(transY);

            draftShieldA.setTranslationY(transY);
            draftShieldB.setTranslationY(transY);
            draftShieldC.setTranslationY(transY);
            downloadingSheild.setTranslationY(transY);
            downloadingSheild.setTranslationX(mOverlap);
        }
    }


    @OnClick(R.id.bCancel)
    public void onFilterCancelClicked() {
        mMainUIBuilder.onFilterCancel();
    }

    /**
     * In SHUTDOWN mode this opens DownloadAllDraftsActivity; otherwise Next does nothing while
     * mProgressBar is visible.
     */
    @OnClick(R.id.bNext)
    public void onFilterNextClicked() {
        if (App.SHUTDOWN) {
            DownloadAllDraftsActivity.launch((Activity) mContext);
        } else if (mProgressBar.getVisibility() != View.VISIBLE) {
            mMainUIBuilder.onFilterNext();
        }
    }

    @OnClick(R.id.stable_button)
    public void onStableButtonClicked() {
        mMainUIBuilder.stabilize();
    }

    /**
     * Starts as true to match the white audio tint set in the constructor.
     */
    private boolean useAudio = true;
    /**
     * Flips the flag, tells the main builder, and tints the button white for on or dark gray for
     * off. The new value is returned so the touch handler can show SOUND ON or SOUND OFF.
     */
    public boolean toggleAudio() {
        useAudio = !useAudio;
        mMainUIBuilder.toggleAudio(useAudio);
        Note.log("audioT", "toggleAudio: " + useAudio);
        // adjust UI.
        if (useAudio) {
            audioButton.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        } else {
            audioButton.getBackground().setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP);
        }
        return useAudio;

    }
    /**
     * A press shorter than 325 ms is a tap that toggles sound and discards the recording; a longer
     * hold keeps the recording for the draft. Example: down at 1000 ms and up at 1200 ms gives 200
     * < 325, a tap; up at 1500 ms gives 500, a hold. Returning true consumes every event, which is
     * needed for ACTION_UP to reach this handler.
     */
    @OnTouch(R.id.audio_button)
    public boolean onTouchedAudio(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Note.log("audioT", "DOWN");
            audioDown = System.currentTimeMillis();
            // Recording state is reset on every press. The RECORDING label appears only if the
            // finger is still down when the 325 ms post runs.
            mMainUIBuilder.resetAudio();
            flashRecording = true;
            mFlashHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (flashRecording) {
                        showRecordingProgress(true);
                    }
                }
            }, 325);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            Note.log("audioT", "UP");
            // Removes every pending post on the shared handler before the press length is judged,
            // including the delayed RECORDING display and any blink or hide ticks.
            mFlashHandler.removeCallbacksAndMessages(null);
            flashRecording = false;
            showRecordingProgress(false);
            if (System.currentTimeMillis() - audioDown < 325) {
                boolean audioOn = toggleAudio();
                audioDown = 0;
                mMainUIBuilder.stopRecordingAndDiscard();
                // show audio on/off
                String soundText = audioOn ? "SOUND ON" : "SOUND OFF";
                mHoldStillProgress.setText(soundText);
                mHoldStillProgress.setVisibility(View.VISIBLE);
                mHoldStillProgressBackground.setVisibility(View.VISIBLE);
                // The sound message is hidden 250 ms later through onRunableComplete.
                mFlashHandler.postDelayed(new WeakRunnable(HIDE_HOLD_STILL_RUNNABLE_ID, this), 250);
            } else {
                // After a hold, sound is set back on by writing the field directly.
                useAudio = true;
                mMainUIBuilder.stopRecordingAndUseForDraft();
            }
        }
        return true;
    }

    /**
     * A selected item has alpha 1 and a visible highlight, and an unselected one has alpha 0.5 and
     * a hidden highlight. This dims solo and every remote filter before it marks daze as selected.
     */
    @OnClick(R.id.bDaze)
    public void onDazeThumbnailClicked() {
        mSoloContainer.setAlpha(.5f);
        mSoloFilterHighlight.setVisibility(View.GONE);
        if (mRemoteFilterViews!=null) {
            for (SingleFilterItem filter : mRemoteFilterViews.values()) {
                filter.mRootView.setAlpha(.5f);
                filter.mFilterHighlight.setVisibility(View.GONE);
            }
        }

        mDazeContainer.setAlpha(1.0f);
        mDazeFilterHighlight.setVisibility(View.VISIBLE);

        if (mMainUIBuilder != null) {
            mMainUIBuilder.onDazeClicked();
        }
    }

    /**
     * Mirrors the daze handler with the daze and solo roles swapped.
     */
    @OnClick(R.id.bSolo)
    public void onSoloThumbnailClicked() {
        mDazeContainer.setAlpha(.5f);
        mDazeFilterHighlight.setVisibility(View.GONE);
        if (mRemoteFilterViews!=null) {
            for (SingleFilterItem filter : mRemoteFilterViews.values()) {
                filter.mRootView.setAlpha(.5f);
                filter.mFilterHighlight.setVisibility(View.GONE);
            }
        }

        mSoloContainer.setAlpha(1.0f);
        mSoloFilterHighlight.setVisibility(View.VISIBLE);

        if (mMainUIBuilder != null) {
            mMainUIBuilder.onSoloClicked();
        }
    }

    @OnClick(R.id.filters_scroll_launch)
    public void onFilterScrollClick() {
        mMainUIBuilder.onFilterScrollClick();
    }

    /**
     * The height is kept for showForward even when the container view is not bound yet.
     */
    public void setCaptureAreaHeight(final int height) {
        mCaptureHeight = height;
        if (mFilterContainerView != null) {
            setFilterAreaHeight(height);
        }
    }

    /**
     * Replaces the layout params outright with full width, the given height and alignment to the
     * parent bottom, so any other rule the container had is dropped.
     */
    private void setFilterAreaHeight(final int height) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, height);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mFilterContainerView.setLayoutParams(lp);
    }

    /**
     * Crop is turned off while stabilization is on. The tint shows the state, white for on and
     * dark gray for off. The bounce methods call this with false after every draft change.
     */
    public void useStabilization(final boolean useStabilization) {
        mUseStabilization = useStabilization;
        mAnimatedImage.useCrop(!useStabilization);
        if (useStabilization) {
            mStabilizeButton.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        } else {
            mStabilizeButton.getBackground().setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY);
        }
    }

    public boolean isStabilizationOn(){
        return mUseStabilization;

    }

    private boolean mUseStabilization;

    /**
     * Makes the same visual change as a daze click but does not notify the main builder; it runs
     * when the filter scroll bar finishes sliding in.
     */
    public void showDazeSelection() {
        mSoloContainer.setAlpha(.5f);
        mSoloFilterHighlight.setVisibility(View.GONE);
        if (mRemoteFilterViews!=null) {
            for (SingleFilterItem filter : mRemoteFilterViews.values()) {
                filter.mRootView.setAlpha(.5f);
                filter.mFilterHighlight.setVisibility(View.GONE);
            }
        }
        mDazeContainer.setAlpha(1.0f);
        mDazeFilterHighlight.setVisibility(View.VISIBLE);
    }

    /**
     * The intro plays only for a filter that has an intro asset and whose id is not in
     * viewedFilterIntros. The id is then saved to shared preferences and to the set, so the intro
     * plays once per filter. After that, the clicked item is highlighted and daze, solo and every
     * other remote item are dimmed.
     */
    private void remoteFilterClicked(FetchRemoteFiltersResponse filter, SingleFilterItem filterView) {
        if (filter.intro_750x1334 != null) {
        // Show filter animation if not viewed before
             if (viewedFilterIntros == null || !viewedFilterIntros.contains(filter.id)) {
                 if (mContext != null) {
                     // The set is created here if it is missing, so the id can be recorded.
                     if (viewedFilterIntros == null) {
                         viewedFilterIntros = new HashSet<>();
                     }
                     mMainUIBuilder.showFilterIntro(filter.intro_750x1334);
                     SharedPrefsManager.getInstance(mContext).setFilterViewed(filter.id);
                     viewedFilterIntros.add(filter.id);
                 }
             }
        }
        filterView.mRootView.setAlpha(1.0f);
        filterView.mFilterHighlight.setVisibility(View.VISIBLE);

        mDazeContainer.setAlpha(0.5f);
        mDazeFilterHighlight.setVisibility(View.GONE);

        mSoloContainer.setAlpha(.5f);
        mSoloFilterHighlight.setVisibility(View.GONE);

        // SingleFilterItem does not override equals, so this compares identity and skips only the
        // clicked holder.
        for (SingleFilterItem filterItem : mRemoteFilterViews.values()) {
            if (!filterItem.equals(filterView)) {
                filterItem.mRootView.setAlpha(0.5f);
                filterItem.mFilterHighlight.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Does nothing until remote filter views exist. Remote items whose filter has a
     * watermark_thumb keep their image; the other items and the daze and solo views are blanked
     * until the new task delivers.
     */
    public void clearBitmapThumbnails() {
        if (mRemoteFilterViews != null) {
            ivDaze.setImageBitmap(null);
            ivSolo.setImageBitmap(null);
            for (SingleFilterItem item : mRemoteFilterViews.values()) {
                if (mRemotefilters.get(item.id)!=null) {
                    if (mRemotefilters.get(item.id).watermark_thumb == null) {
                        item.mImageView.setImageBitmap(null);
                    }
                }
            }
        }
    }

    @InjectView(R.id.ivDaze) ImageView ivDaze;
    @InjectView(R.id.ivSolo) ImageView ivSolo;
    /**
     * Clears the current thumbnails, cancels the running task, then starts a new one on
     * mPreviewFrame with the thumbnail size and the remote filter map.
     */
    public void loadBitmapThumbnails() {
        clearBitmapThumbnails();
        if (mInitialLoadTask != null) {
            mInitialLoadTask.cancel(true);
        }
        mInitialLoadTask = new CreateFilterThumbnailTask(mContext, mPreviewFrame, thumbW, thumbH, mRemotefilters, new CreateFilterThumbnailTask.ApplyFilterTaskListener() {
            @Override
            public void onFilterApplied(Bitmap dazeBitmap, Bitmap soloBitmap, Map<String, Bitmap> remoteFilterBitmaps) {
                // On completion the daze and solo thumbnails are stored and shown, and each remote
                // bitmap is recorded in mRemoteThumbs and set on its item. Then the filter row,
                // text button, filter button container and, where the device supports it, the
                // stabilize button are shown.
                if (mContext != null) {
                    mDazeThumbnail = dazeBitmap;
                    mSoloThumbnail = soloBitmap;
                    ivDaze.setImageBitmap(dazeBitmap);
                    ivSolo.setImageBitmap(soloBitmap);
                    mDazeContainer.setBackgroundColor(mResources.getColor(R.color.white));
                    mDazeFilterThumbnailView.setTextColor(mResources.getColor(R.color.white));
                    for (String id : remoteFilterBitmaps.keySet()) {
                        Bitmap remoteBitmap = remoteFilterBitmaps.get(id);
                        mRemoteThumbs.put(id, remoteBitmap);
                        // hasLoadedThumb is set only for watermarked filters that received a
                        // bitmap; it was reset to false when the filter arrived.
                        if (mRemotefilters.get(id).watermark_thumb != null && remoteBitmap != null) {
                            mRemotefilters.get(id).hasLoadedThumb = true;
                        }
                        SingleFilterItem item = mRemoteFilterViews.get(id);
                        if (item != null) {
                            item.mImageView.setImageBitmap(remoteBitmap);
                        } else {
                            Crashlytics.logException(new RuntimeException("Null filter view for id: " + id));
                        }
                    }
                    mFiltersContainer.setVisibility(View.VISIBLE);

                    if (CompatUtil.supportsStabilization()) {
                        mStabilizeButton.setVisibility(View.VISIBLE);
                    }

                    mTextButton.setVisibility(View.VISIBLE);
                    mFilterButtonContainer.setVisibility(View.VISIBLE);
                }
            }
        });
        mInitialLoadTask.execute();
    }

    /**
     * Acts on delayed callbacks by id. A blink tick calls flashHoldStill, which may post the next
     * tick, and the hide id hides the label and its background; other ids are ignored.
     */
    @Override
    public void onRunableComplete(String id, Object object) {
        if (HOLD_STILL_RUNNABLE_ID.equals(id)) {
            flashHoldStill();
        } else if (HIDE_HOLD_STILL_RUNNABLE_ID.equals(id)) {
            mHoldStillProgress.setVisibility(View.GONE);
            mHoldStillProgressBackground.setVisibility(View.GONE);
        }
    }

    /**
     * Ids of filters whose intro has already been shown, reloaded from shared preferences on every
     * filter event.
     */
    Set<String> viewedFilterIntros;
    /**
     * Each filter is stored by id with hasLoadedThumb cleared, and one item is added per filter in
     * event order. The view map is replaced by a fresh one, but views from an earlier event stay
     * in mFiltersContainer until clearFilters removes them. If two filters share an id, both get
     * views, but the maps keep the later one.
     */
    public void onRemoteFiltersEvent(FetchRemoteFiltersService.RemoteFilterEvent remoteFilterEvent) {
        viewedFilterIntros = SharedPrefsManager.getInstance(mContext).getFiltersViewedSet();
        for (FetchRemoteFiltersResponse response : remoteFilterEvent.mFilters) {
            response.hasLoadedThumb = false;
            mRemotefilters.put(response.id, response);
        }
        LayoutInflater inflater = LayoutInflater.from(mContext);
        mRemoteFilterViews = new HashMap<>();
        if (mRemotefilters != null) {
            for (final FetchRemoteFiltersResponse filter : remoteFilterEvent.mFilters) {
                addFilter(filter, inflater);
            }
        }
    }

    /**
     * Keeps the first three children of the row, removes the rest, then empties both filter maps;
     * mRemoteFilterViews must already exist and mRemoteThumbs is left as it is. Example: with
     * three fixed children and four remote items, removeViews(3, 4) removes the four items.
     */
    public void clearFilters() {
        mRemoteFilterViews.clear();
        int children = mFiltersContainer.getChildCount();
        mFiltersContainer.removeViews(3, children - 3);
        mRemotefilters.clear();
    }

    /**
     * Add a new remote filter thumbnail as selectable.
     */
    private void addFilter(final FetchRemoteFiltersResponse filter, final LayoutInflater layoutInflater) {
        // Items start dimmed at alpha 0.5 as unselected. Layout params are set after addView, from
        // the filter_width and filter_height dimensions, because the item was inflated with no
        // parent.
        final SingleFilterItem filterViewHolder = new SingleFilterItem(layoutInflater, filter.id);
        filterViewHolder.mText.setText(filter.name);
        filterViewHolder.mRootView.setAlpha(0.5f);
        mFiltersContainer.addView(filterViewHolder.mRootView);
        filterViewHolder.mRootView.setLayoutParams(new LinearLayout.LayoutParams(
                mResources.getDimensionPixelSize(R.dimen.filter_width),
                mResources.getDimensionPixelSize(R.dimen.filter_height)));
        mRemoteFilterViews.put(filter.id, filterViewHolder);
        // A click notifies the main builder first, then updates the highlights and may play the
        // filter's intro.
        filterViewHolder.mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMainUIBuilder != null) {
                    mMainUIBuilder.onRemoteFilterClicked(filter);
                    remoteFilterClicked(filter, filterViewHolder);
                }
            }
        });
    }

    /**
     * Shows the label at full alpha for 400 ms without blinking. "HOLD STILL " is 11 characters,
     * so the colour span from index 11 covers only ON or OFF, in hyper green for on and grey for
     * off.
     */
    public void showHoldStillViewImmediate(final boolean stabilized) {
        if (mFlashHandler == null) {
            mFlashHandler = new Handler();
        }

        int start;
        String text;
        if (stabilized) {
            start = 11;
            text = "HOLD STILL ON";
        } else {
            start = 11;
            text = "HOLD STILL OFF";
        }

        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        int colorRes = stabilized ? R.color.hyper_green : R.color.common_grey_text;
        int color = mResources.getColor(colorRes);
        ssb.setSpan(new ForegroundColorSpan(color), start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mHoldStillProgress.setText(ssb);
        mHoldStillProgress.setAlpha(1.0f);
        mHoldStillProgress.setVisibility(View.VISIBLE);
        mHoldStillProgressBackground.setVisibility(View.VISIBLE);
        mFlashHandler.postDelayed(new WeakRunnable(HIDE_HOLD_STILL_RUNNABLE_ID, this), 400);
    }

    /**
     * The loop starts only while the background is hidden, so a second blink loop cannot start
     * while one is running. Hiding stops the loop, restores full alpha so the label is not left
     * half faded, and hides it 400 ms later.
     */
    public void showHoldStillViewProgress(final boolean show) {
        if (mFlashHandler == null) {
            mFlashHandler = new Handler();
        }

        if (show && mHoldStillProgressBackground.getVisibility() == View.GONE) {
            SpannableStringBuilder ssb = new SpannableStringBuilder("HOLD STILL ON");
            ssb.setSpan(new ForegroundColorSpan(mResources.getColor(R.color.hyper_green)), 11, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mHoldStillProgress.setText(ssb);
            mHoldStillProgress.setVisibility(View.VISIBLE);
            mHoldStillProgressBackground.setVisibility(View.VISIBLE);
            flashHoldStill = true;
            flashHoldStill();
        } else if (!show) {
            flashHoldStill = false;
            mHoldStillProgress.setAlpha(1.0f);
            mFlashHandler.postDelayed(new WeakRunnable(HIDE_HOLD_STILL_RUNNABLE_ID, this), 400);
        }
    }

    /**
     * Switches alpha between 1.0 and 0.5 and reposts itself every 75 ms while either flag is set,
     * giving a full blink every 150 ms. Any alpha other than exactly 1.0 becomes 1.0 on the next
     * tick.
     */
    private void flashHoldStill() {
        mHoldStillProgress.setAlpha(mHoldStillProgress.getAlpha() == 1.0f ? 0.5f : 1.0f);
        if (flashHoldStill || flashRecording) {
            mFlashHandler.postDelayed(new WeakRunnable(HOLD_STILL_RUNNABLE_ID, this), 75);
        }
    }

    /**
     * Draft list used by the carousel. Here the current draft is at index getSelectedDraft() - 1,
     * the next at getSelectedDraft() and the previous at getSelectedDraft() - 2. Example:
     * selection 3 puts index 2 in the centre, 3 on the right and 1 on the left.
     */
    private List<SelviviaDraft> mDrafts;

    /**
     * drafts must not be empty, since index 0 is read without a check. With no bitmap, the preview
     * loads asynchronously and is shown only if the first draft is still the same when it arrives.
     */
    public void showCurrentAnimated(List<SelviviaDraft> drafts, Bitmap preview) {
        mDrafts = drafts;
        if (preview != null) {
            mMainUIBuilder.showImageWithCurrentFilter(preview, mDrafts.get(0).draftID);
        } else {
            final String id = mDrafts.get(0).draftID;
            mMainUIBuilder.getImage(mDrafts.get(0), DraftCache.PREVIEW, new DraftCache.ImageLoadListener() {
                @Override
                public void onImageReady(Bitmap preview) {
                    if (id.equals(mDrafts.get(0).draftID)) {
                        mMainUIBuilder.showImageWithCurrentFilter(preview, mDrafts.get(0).draftID);
                    }
                }
            });
        }
    }

    /**
     * Shows the first draft, then slides the second in from scrollAmnt beyond the right edge.
     */
    public void showCurrentAndFutureAnimated(List<SelviviaDraft> drafts, int scrollAmnt) {
        mDrafts = drafts;
        showCurrentAnimated(drafts, null);
        showFutureAnimated(scrollAmnt);
    }
    /**
     * Needs at least two drafts. The next view starts one screen width plus its own width plus
     * scrollDistance to the right and animates to rest: with a 1080 px screen, a 900 px view and
     * no scroll it moves from 1980 to 990. The image is set only if the selection has not changed
     * in the meantime.
     */
    private void showFutureAnimated(int scrollDistance) {
        if (mDrafts.size() > 1) {
            mNextDraftPreview = getNextImageView();
            mNextDraftPreview.setTranslationX(mMainUIBuilder.getScreenSize().x + mNextDraftPreview.getWidth() + scrollDistance);
            mNextDraftPreview.setVisibility(View.VISIBLE);
            CameraAnimations.translateX(mNextDraftPreview, mNextDraftPreview.getTranslationX(), nextDraftPreviewRestingTranslation).start();
            final int selected = mMainUIBuilder.getSelectedDraft();
            mMainUIBuilder.getImage(mDrafts.get(1), DraftCache.FIRST_FRAME, new DraftCache.ImageLoadListener() {
                @Override
                public void onImageReady(Bitmap preview) {
                    if (selected == mMainUIBuilder.getSelectedDraft()) {
                        mNextDraftPreview.setImageBitmap(preview);
                    }
                }
            });
        }
    }

    /**
     * Places the next draft at rest without animation when one exists at index getSelectedDraft(),
     * with shield B over it at 0.7.
     */
    public void showFutureDrafts(List<SelviviaDraft> drafts) {
        mDrafts = drafts;
        if (mDrafts.size() > mMainUIBuilder.getSelectedDraft()) {
            mNextDraftPreview = getNextImageView();
            mNextDraftPreview.setTranslationX(nextDraftPreviewRestingTranslation);
            mNextDraftPreview.setVisibility(View.VISIBLE);
            draftShieldB.setTranslationX(nextDraftPreviewRestingTranslation);
            draftShieldB.setAlpha(0.7f);
            final int selected = mMainUIBuilder.getSelectedDraft();
            mMainUIBuilder.getImage(mDrafts.get(mMainUIBuilder.getSelectedDraft()), DraftCache.FIRST_FRAME, new DraftCache.ImageLoadListener() {
                @Override
                public void onImageReady(Bitmap preview) {
                    if (selected == mMainUIBuilder.getSelectedDraft()) {
                        mNextDraftPreview.setImageBitmap(preview);
                    }
                }
            });
        }
    }

    /**
     * Does the same for the previous slot, which needs getSelectedDraft() to be at least 2, with
     * shield A at 0.7.
     */
    public void showPreviousDrafts(List<SelviviaDraft> drafts) {
        mDrafts = drafts;
        if (mMainUIBuilder.getSelectedDraft() - 2 >= 0) {
            mPreviousDraftPreview = getNextImageView();
            mPreviousDraftPreview.setTranslationX(previousPreviewRestingTranslation);
            mPreviousDraftPreview.setVisibility(View.VISIBLE);
            draftShieldA.setTranslationX(previousPreviewRestingTranslation);
            draftShieldA.setAlpha(0.7f);
            final int selected = mMainUIBuilder.getSelectedDraft();
            mMainUIBuilder.getImage(mDrafts.get(mMainUIBuilder.getSelectedDraft() - 2), DraftCache.FIRST_FRAME, new DraftCache.ImageLoadListener() {
                @Override
                public void onImageReady(Bitmap preview) {
                    if (selected == mMainUIBuilder.getSelectedDraft()) {
                        mPreviousDraftPreview.setImageBitmap(preview);
                    }
                }
            });
        }
    }

    /**
     * Reapplies the stored capture height, resets the stabilize tint to dark gray where supported,
     * and dims solo. It then puts the nav bar and scroll container one screen width to the right
     * and slides them to 0; when the scroll container lands, daze is reselected if the state is
     * still FILTER.
     */
    public void showForward() {

        if (mCaptureHeight != 0) {
            setFilterAreaHeight(mCaptureHeight);
        }
        if (CompatUtil.supportsStabilization()) {
            mStabilizeButton.getBackground().setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY);
        }
        mSoloContainer.setAlpha(.5f);

        mFilterNavBar.setTranslationX(mMainUIBuilder.getScreenSize().x);
        animateNavbarInFromRight();

        mFilterContainerView.setTranslationX(mMainUIBuilder.getScreenSize().x);
        animateScrollBarInFromRight(true);
    }

    /**
     * Parks the filter chrome off screen to the right: the button container at one and a half
     * screen widths (1620 on a 1080 px screen) and the scroll container at one. Both are made
     * visible so a later scroll can drag them in, and the first draft's image is loaded.
     */
    public void showOffscreen(List<SelviviaDraft> drafts) {
        mFilterButtonContainer.setTranslationX(mMainUIBuilder.getScreenSize().x + (mMainUIBuilder.getScreenSize().x / 2));
        Note.log("CameraActivity", "setTranslationX0 = " + mFilterButtonContainer.getTranslationX());
        mFilterContainerView.setTranslationX(mMainUIBuilder.getScreenSize().x);
        mFilterContainerView.setVisibility(View.VISIBLE);
        mFilterButtonContainer.setVisibility(View.VISIBLE);
        mDrafts = drafts;
        showCurrentAnimated(mDrafts, null);
    }



    /**
     * showDaze decides whether the daze selection is reapplied when the slide ends;
     * bounceBackToRestCamera passes false so the current filter selection is kept.
     */
    private void animateScrollBarInFromRight(final boolean showDaze) {
        mFilterContainerView.setVisibility(View.VISIBLE);
        CameraAnimations.translateX(mFilterContainerView, mFilterContainerView.getTranslationX(), 0, new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The buttons come back only if the state is still FILTER when the slide ends.
                if (mMainUIBuilder.getCurrentState() == CameraUIBuilder.FILTER) {
                    mFilterButtonContainer.setVisibility(View.VISIBLE);
                    if (showDaze) {
                        showDazeSelection();
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).start();
    }
    private void animateNavbarInFromRight() {
        mFilterNavBar.setVisibility(View.VISIBLE);
        CameraAnimations.translateX(mFilterNavBar, mFilterNavBar.getTranslationX(), 0).start();
    }

    /**
     * Clears all pooled previews and slides the filter chrome, current image and test image out to
     * the right. Shield C moves with them and fades up from its scroll fraction to 0.7. Example:
     * scrollDistance 300 on a 900 px view starts the shield at 300 * 0.7 / 900, about 0.23.
     */
    public void hideBackward(final int scrollDistance) {
        clearAllImageViews();
        animateNavbarOffToTheRight();
        animateScrollBarOffToRight();

        CameraAnimations.translateX(mAnimatedImageFrame, mAnimatedImageFrame.getTranslationX(), mMainUIBuilder.getScreenSize().x).start();
        CameraAnimations.translateX(mTestImageView, mTestImageView.getTranslationX(), mMainUIBuilder.getScreenSize().x).start();

        CameraAnimations.translateX(draftShieldC, mTestImageView.getTranslationX() + mOverlap, mMainUIBuilder.getScreenSize().x).start();
        draftShieldC.setAlpha(((float) scrollDistance * 0.7f) / (float) mTestImageView.getWidth());
        CameraAnimations.animateAlpha(draftShieldC, draftShieldC.getAlpha(), 0.7f).start();

        mHoldStillProgress.setVisibility(View.GONE);
        mHoldStillProgressBackground.setVisibility(View.GONE);

        mFilterButtonContainer.setVisibility(View.GONE);

    }
    /**
     * Visibility is set first so the slide can be seen even if the bar was hidden.
     */
    private void animateNavbarOffToTheRight() {
        mFilterNavBar.setVisibility(View.VISIBLE);
        CameraAnimations.translateX(mFilterNavBar, mFilterNavBar.getTranslationX(), mMainUIBuilder.getScreenSize().x).start();
    }

    private void animateScrollBarOffToRight() {
        mFilterContainerView.setVisibility(View.VISIBLE);
        CameraAnimations.translateX(mFilterContainerView, mFilterContainerView.getTranslationX(), mMainUIBuilder.getScreenSize().x).start();
    }

    /**
     * Slides the scroll container and nav bar from 0 to one screen width to the left, and hides
     * the label and button container at once.
     */
    public void hideForward() {

        clearAllImageViews();

        CameraAnimations.translateX(mFilterContainerView, 0, mMainUIBuilder.getScreenSize().x * -1).start();
        CameraAnimations.translateX(mFilterNavBar, 0, mMainUIBuilder.getScreenSize().x * -1).start();

        mHoldStillProgress.setVisibility(View.GONE);
        mHoldStillProgressBackground.setVisibility(View.GONE);

        mFilterButtonContainer.setVisibility(View.GONE);
    }

    /**
     * Reverses hideForward: both parts slide in from one screen width to the left, and the button
     * container reappears only after the scroll container has landed.
     */
    public void showBackward() {
        // Slide in the nav bar.
        CameraAnimations.translateX(mFilterNavBar, mMainUIBuilder.getScreenSize().x * -1, 0).start();
        // Slide in the scroll bar.
        CameraAnimations.translateX(mFilterContainerView, mMainUIBuilder.getScreenSize().x * -1, 0, new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mFilterButtonContainer.setVisibility(View.VISIBLE);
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
     * In capture state amnt is the negative scroll, so each part of the chrome sits amnt in from
     * the right edge. With a 1080 px screen and amnt -200, each part is at 880.
     */
    private void translateButtons(int amnt) {
        final int xOffset = mMainUIBuilder.getScreenSize().x + amnt;
        mFilterButtonContainer.setVisibility(View.VISIBLE);
        mFilterContainerView.setVisibility(View.VISIBLE);
        mFilterNavBar.setVisibility(View.VISIBLE);

        mFilterButtonContainer.setTranslationX(mMainUIBuilder.getScreenSize().x + amnt);

        Note.log("CameraActivity", "setTranslationX1 = " + mFilterButtonContainer.getTranslationX());
        mFilterContainerView.setTranslationX(mMainUIBuilder.getScreenSize().x + amnt);
        mFilterNavBar.setTranslationX(mMainUIBuilder.getScreenSize().x + amnt);
    }

    /**
     * On the first draft, a rightward scroll drags the filter chrome with the finger. In CAPTURE,
     * a leftward scroll with drafts present pulls the centre draft views and the filter chrome in
     * from the right. In FILTER, a rightward scroll, or any scroll that canScrollToRight allows,
     * moves the carousel.
     */
    public void reactToScroll(boolean isFirstDraft, int totalScrolled) {
        if (isFirstDraft && totalScrolled > 0) {
            mFilterButtonContainer.setTranslationX(totalScrolled);

            Note.log("CameraActivity", "setTranslationX2 = " + mFilterButtonContainer.getTranslationX());
            mFilterContainerView.setTranslationX(totalScrolled);
            mFilterNavBar.setTranslationX(totalScrolled);
        }
            if (mMainUIBuilder.getCurrentState() == CameraUIBuilder.CAPTURE && totalScrolled < 0 && mDrafts != null && !mDrafts.isEmpty()) {
                translatePreviewsCapture(totalScrolled);
                translateButtons(totalScrolled);
            } else if (totalScrolled > 0 || mMainUIBuilder.canScrollToRight()) {
                if (mMainUIBuilder.getCurrentState() == CameraUIBuilder.FILTER) {
                    translatePreviews(totalScrolled);
                }
            }

    }

    /**
     * Places the centre views one screen width plus the negative scroll from the left, and fades
     * shield C as the draft comes in: 0.7 with no scroll and 0 after a full width. Example: a 900
     * px shield at -450 gets 0.7 - 0.5 * 0.7 = 0.35.
     */
    public void translatePreviewsCapture(int totalScrolled) {
        mAnimatedImageFrame.setVisibility(View.VISIBLE);
        mAnimatedImage.setVisibility(View.VISIBLE);
        mTestImageView.setTranslationX(mMainUIBuilder.getScreenSize().x + totalScrolled);
        mAnimatedImageFrame.setTranslationX(mMainUIBuilder.getScreenSize().x + totalScrolled);
        draftShieldC.setTranslationX(mMainUIBuilder.getScreenSize().x + totalScrolled);
        draftShieldC.setAlpha(0.7f - (Math.abs((float) totalScrolled)/(float) draftShieldC.getWidth()) * 0.7f);
    }

    /**
     * Move the existing image views and their shield views to the new translation.
     */
    private void translatePreviews(int totalScrolled) {

        // Shield C over the centre grows with |totalScrolled| / width times 0.7, so half a width
        // in either direction gives 0.35. Shields A and B follow their previews and fade as those
        // move toward the centre, and a slot with no visible preview gets alpha 0.
        mTestImageView.setTranslationX(totalScrolled);
        mAnimatedImageFrame.setTranslationX(totalScrolled);
        downloadingSheild.setTranslationX(mOverlap + totalScrolled);

        draftShieldC.setTranslationX(mOverlap + totalScrolled);
        draftShieldC.setAlpha((Math.abs((float) totalScrolled)/(float) draftShieldC.getWidth()) * 0.7f);


        if (mPreviousDraftPreview != null && mPreviousDraftPreview.getVisibility() == View.VISIBLE) {
            mPreviousDraftPreview.setTranslationX(previousPreviewRestingTranslation + totalScrolled);
            draftShieldA.setTranslationX(previousPreviewRestingTranslation + totalScrolled);
            draftShieldA.setAlpha(0.7f - (((float) totalScrolled) / (float) draftShieldA.getWidth()) * 0.7f);
         } else {
            draftShieldA.setAlpha(0f);
        }

        if (mNextDraftPreview != null && mNextDraftPreview.getVisibility() == View.VISIBLE) {
            mNextDraftPreview.setTranslationX(nextDraftPreviewRestingTranslation + totalScrolled);
            draftShieldB.setTranslationX(nextDraftPreviewRestingTranslation + totalScrolled);
            draftShieldB.setAlpha(0.7f - (((float) -1*totalScrolled) / (float) draftShieldB.getWidth()) * 0.7f);
        } else {
            draftShieldB.setAlpha(0f);
        }
    }




    /**
     * Once a scroll has settled, returns the chrome and centre views to translation 0 and hides
     * the scroll container, nav bar and test image.
     */
    public void clearAfterScroll() {

        mFilterButtonContainer.setTranslationX(0);
        mFilterContainerView.setTranslationX(0);
        mFilterContainerView.setVisibility(View.GONE);
        mFilterNavBar.setTranslationX(0);
        mFilterNavBar.setVisibility(View.GONE);
        mTestImageView.setVisibility(View.GONE);
        mTestImageView.setTranslationX(0);
        mAnimatedImageFrame.setTranslationX(0);
    }

    /**
     * The main builder handles this like a back press.
     */
    @OnClick(2131689612)
    public void cancelDraft() {
        mMainUIBuilder.onBackPressed();
    }


    /**
     * Animates everything back to rest after a scroll that did not change the draft. The chrome
     * and centre views return to 0 and shield C fades out. The next preview returns to rest, with
     * shield B fading from its scroll fraction up to 0.7. Daze is not reselected.
     */
    public void bounceBackToRestCamera(int scrollDistance) {
        animateNavbarInFromRight();
        animateScrollBarInFromRight(false);

        CameraAnimations.translateX(mTestImageView, mTestImageView.getTranslationX(), 0).start();
        CameraAnimations.translateX(mAnimatedImageFrame, mAnimatedImageFrame.getTranslationX(), 0).start();
        CameraAnimations.translateX(draftShieldC, mAnimatedImageFrame.getTranslationX() - mOverlap, 0).start();
        CameraAnimations.animateAlpha(draftShieldC, draftShieldC.getAlpha(), 0).start();
        CameraAnimations.translateX(mFilterButtonContainer, mFilterButtonContainer.getTranslationX(), 0).start();
        Note.log("CameraActivity", "setTranslationX3 = " + ((mFilterButtonContainer.getWidth()/2) * -1) + " ;;" + mFilterButtonContainer.getWidth());
        if (mNextDraftPreview != null) {
            CameraAnimations.translateX(mNextDraftPreview, mNextDraftPreview.getTranslationX(), nextDraftPreviewRestingTranslation).start();
            CameraAnimations.translateX(draftShieldB, mNextDraftPreview.getTranslationX(), nextDraftPreviewRestingTranslation).start();
            draftShieldB.setAlpha(((float) scrollDistance * 0.7f) / (float) mNextDraftPreview.getWidth());
            CameraAnimations.animateAlpha(draftShieldB, draftShieldB.getAlpha(), 0.7f).start();
        }
    }

    /**
     * Completes a move to the next draft: nextDraft - 1 becomes the centre, nextDraft - 2 the
     * previous, and nextDraft the new next if it exists. Example: with five drafts and nextDraft
     * 3, indices 1, 2 and 3 fill the slots. A pooled view takes the previous slot from where the
     * centre stood, and the old right preview slides into the centre.
     */
    public void bounceRight(int nextDraft, int distanceScrolled) {
        if (mDrafts != null && nextDraft - 2 < mDrafts.size() && nextDraft - 2 >= 0 && draftShieldB != null && mNextDraftPreview!=null) {
            mProgressBar.setVisibility(View.GONE);
            enableNextButton(true);
            mAnimatedImage.clearImage();
            hideHoldStill();

            // Save a reference to the oldPreviousPreview
            final View oldPrevious = mPreviousDraftPreview;
            // Take a fresh image view as the previous preview, starting at the current position.
            mPreviousDraftPreview = getNextImageView();
            // mOverlap + distanceScrolled is where the centre image is at this moment, so the swap
            // to the pooled view does not show.
            mPreviousDraftPreview.setTranslationX(mOverlap + distanceScrolled);
            mPreviousDraftPreview.setTranslationY(mAnimatedImageFrame.getTranslationY());
            draftShieldC.setTranslationX(mOverlap + distanceScrolled);
            // distanceScrolled is negative here, so shield C starts at its fraction of a width
            // times 0.7; -450 on a 900 px shield gives 0.35.
            draftShieldC.setAlpha((((float) (distanceScrolled) * -1.0f) / (float) draftShieldB.getWidth()) * 0.7f);
            final int selected = mMainUIBuilder.getSelectedDraft();
            mMainUIBuilder.getImage(mDrafts.get(nextDraft - 2), DraftCache.FIRST_FRAME, new DraftCache.ImageLoadListener() {
                @Override
                public void onImageReady(Bitmap preview) {
                    mPreviousDraftPreview.setImageBitmap(preview);
                }
            });
            mPreviousDraftPreview.setVisibility(View.VISIBLE);
            // The animated frame is hidden while mTestImageView shows the new draft's first frame
            // in the centre, until the old right preview lands and the frame is shown again.
            mAnimatedImageFrame.setTranslationX(0);
            mAnimatedImageFrame.setVisibility(View.GONE);

            mTestImageView.setVisibility(View.VISIBLE);
            mTestImageView.setTranslationX(0);
            mMainUIBuilder.getImage(mDrafts.get(nextDraft - 1), DraftCache.FIRST_FRAME, new DraftCache.ImageLoadListener() {
                @Override
                public void onImageReady(Bitmap preview) {
                    if (selected == mMainUIBuilder.getSelectedDraft()) {
                        mTestImageView.setImageBitmap(preview);
                    }
                }
            });
            mAnimatedImage.clearImage();
            // showDraft returns false while the draft is still downloading; the end callback then
            // shows the download shield instead.
            final boolean didShow = showDraft(nextDraft - 1);

            final ImageView oldRightPreview = mNextDraftPreview;

            draftShieldB.setTranslationX(oldRightPreview.getTranslationX());
            draftShieldB.setAlpha(0.7f - (((float) (distanceScrolled) * -1.0f) / (float) draftShieldB.getWidth()) * 0.7f);
            // A new next preview is added only when index nextDraft is in the list. It enters one
            // view width past the old right preview, with shield A following it.
            if (nextDraft < mDrafts.size()) {

                mNextDraftPreview = getNextImageView();
                mNextDraftPreview.setTranslationX(oldRightPreview.getTranslationX() + mNextDraftPreview.getWidth());
                mNextDraftPreview.setVisibility(View.VISIBLE);
                draftShieldA.setTranslationX(oldRightPreview.getTranslationX() + mNextDraftPreview.getWidth());
                draftShieldA.setAlpha(0.7f);
                CameraAnimations.translateX(mNextDraftPreview, mNextDraftPreview.getTranslationX(), nextDraftPreviewRestingTranslation).start();
                CameraAnimations.translateX(draftShieldA, draftShieldA.getTranslationX(), nextDraftPreviewRestingTranslation).start();
                mMainUIBuilder.getImage(mDrafts.get(nextDraft), DraftCache.FIRST_FRAME, new DraftCache.ImageLoadListener() {
                    @Override
                    public void onImageReady(Bitmap preview) {
                        mNextDraftPreview.setImageBitmap(preview);
                    }
                });
            } else {
                draftShieldA.setAlpha(0f);
            }

            // Animate the oldPreviousPreview to offscreen.
            if (oldPrevious != null) {
                // The previous preview leaves to -screen width + mOverlap, fully off the left
                // edge; on a 1080 px screen with a 900 px view its right edge ends at -90.
                CameraAnimations.translateX(oldPrevious, oldPrevious.getTranslationX(), mMainUIBuilder.getScreenSize().x * -1 + mOverlap).start();
            }
            // All slot moves run together. Shield B travels with the old right preview to the
            // centre and fades to 0, while shield C goes to the previous slot and fades to 0.7.
            AnimatorSet transforms = new AnimatorSet();
            transforms.playTogether(CameraAnimations.translateX(oldRightPreview, oldRightPreview.getTranslationX(), mOverlap, new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (!didShow) {
                                showDownloadShield();
                            }
                            // Stabilization is switched off for each newly centred draft before
                            // the animated frame is shown again.
                            useStabilization(false);
                            oldRightPreview.setVisibility(View.GONE);
                            mAnimatedImageFrame.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    }),
                    CameraAnimations.translateX(mPreviousDraftPreview, mPreviousDraftPreview.getTranslationX(), previousPreviewRestingTranslation),
                    CameraAnimations.translateX(draftShieldB, draftShieldB.getTranslationX(), mOverlap),
                    CameraAnimations.animateAlpha(draftShieldB, draftShieldB.getAlpha(), 0),
                    CameraAnimations.translateX(draftShieldC, draftShieldC.getTranslationX(), previousPreviewRestingTranslation),
                    CameraAnimations.animateAlpha(draftShieldC, draftShieldC.getAlpha(), 0.7f));
            transforms.start();
        }
    }

    /**
     * Snaps back after a scroll too short to change the draft. The centre views return to 0, and
     * downloadingSheild and shield C return to mOverlap, with shield C fading from |distance| /
     * width * 0.7 to 0. Each side preview returns to rest.
     */
    public void bounceBackToCenter(int distanceScrolled) {
        CameraAnimations.translateX(mAnimatedImageFrame, mAnimatedImageFrame.getTranslationX(), 0).start();
        CameraAnimations.translateX(mTestImageView, mAnimatedImageFrame.getTranslationX(), 0).start();
        downloadingSheild.setTranslationX(mAnimatedImageFrame.getTranslationX() + mOverlap);
        CameraAnimations.translateX(downloadingSheild, mAnimatedImageFrame.getTranslationX(), mOverlap).start();
        draftShieldC.setTranslationX(mAnimatedImageFrame.getTranslationX() + mOverlap);
        draftShieldC.setAlpha((Math.abs((float) distanceScrolled) / (float) draftShieldC.getWidth()) * 0.7f);
        CameraAnimations.translateX(draftShieldC, draftShieldC.getTranslationX(), mOverlap).start();
        CameraAnimations.animateAlpha(draftShieldC, draftShieldC.getAlpha(), 0).start();
        if (mPreviousDraftPreview != null) {
            CameraAnimations.translateX(mPreviousDraftPreview, mPreviousDraftPreview.getTranslationX(), previousPreviewRestingTranslation).start();
            // A shield moves only when its preview is visible, and it then fades back up to 0.7.
            if (mPreviousDraftPreview.getVisibility() == View.VISIBLE) {
                draftShieldA.setTranslationX(mPreviousDraftPreview.getTranslationX());
                CameraAnimations.translateX(draftShieldA, draftShieldA.getTranslationX(), previousPreviewRestingTranslation).start();
                draftShieldA.setAlpha(0.7f - (Math.abs((float) distanceScrolled) / (float) draftShieldA.getWidth()) * 0.7f);
                CameraAnimations.animateAlpha(draftShieldA, draftShieldA.getAlpha(), 0.7f).start();
            }
        }
        if (mNextDraftPreview != null) {
            CameraAnimations.translateX(mNextDraftPreview, mNextDraftPreview.getTranslationX(), nextDraftPreviewRestingTranslation).start();
            if (mNextDraftPreview.getVisibility() == View.VISIBLE) {
                draftShieldB.setTranslationX(mNextDraftPreview.getTranslationX());
                CameraAnimations.translateX(draftShieldB, draftShieldB.getTranslationX(), nextDraftPreviewRestingTranslation).start();
                draftShieldB.setAlpha(0.7f - (Math.abs((float) distanceScrolled) / (float) draftShieldB.getWidth()) * 0.7f);
                CameraAnimations.animateAlpha(draftShieldB, draftShieldB.getAlpha(), 0.7f).start();
            }
        }

    }




    /**
     * Shows the given index in the centre with no shield to hand over.
     */
    private boolean showDraft(int draft) {
        return showDraft(draft, null);
    }

    /**
     * Id of the last draft sent to showDraft; image callbacks for any other draft are dropped so
     * that a slow load cannot replace a newer one.
     */
    private String lastDraftShown;
    /**
     * A draft that is still downloading is skipped and false is returned. Otherwise the download
     * shield is hidden, the id is recorded and the preview is loaded. If A and then B are
     * requested and A's bitmap arrives last, it is ignored because lastDraftShown is B. oldSheild
     * is passed to the main builder together with the image.
     */
    private boolean showDraft(int draft, final View oldSheild) {
        boolean shown = false;
        final SelviviaDraft d = mDrafts.get(draft);
        if (!d.downloadingInProgress) {
            downloadingSheild.setVisibility(View.GONE);
            lastDraftShown = d.draftID;
            final String thisDraftID = d.draftID;
            mMainUIBuilder.getImage(d, DraftCache.PREVIEW, new DraftCache.ImageLoadListener() {
                @Override
                public void onImageReady(Bitmap animatedFrame) {
                    if (lastDraftShown == null || lastDraftShown.equals(thisDraftID)) {
                        mMainUIBuilder.showImageWithCurrentFilter(animatedFrame, oldSheild, thisDraftID);
                    }
                }
            });
            shown = true;
        }
        return shown;
    }

    /**
     * Places the shield over the centre slot and shows it.
     */
    private void showDownloadShield() {
        downloadingSheild.setTranslationX(mOverlap);
        downloadingSheild.setVisibility(View.VISIBLE);
    }

    /**
     * Stops the blink loop and hides the label at once. A tick that is already posted still runs
     * once and, with the flag false, does not repost unless recording is flashing.
     */
    private void hideHoldStill() {
        flashHoldStill = false;
        mHoldStillProgress.setVisibility(View.GONE);
        mHoldStillProgressBackground.setVisibility(View.GONE);
    }

    /**
     * Changes only the text colour, the common colour for enabled and grey for disabled; in
     * SHUTDOWN mode the button is left alone.
     */
    public void enableNextButton(boolean enable) {
        if (!App.SHUTDOWN) {
            nextButton.setTextColor(enable ? mResources.getColorStateList(R.color.common_color_selector) : mResources.getColorStateList(R.color.common_grey_selector));
        }
    }

    /**
     * Completes a move to the previous draft: nextDraft - 1 becomes the centre, nextDraft the new
     * next, and nextDraft - 2 the previous. A pooled view takes the next slot from where the
     * centre stood, and the old previous preview slides into the centre.
     */
    public void bounceLeft(final int nextDraft, final int distanceScrolled) {
        if (mDrafts != null && nextDraft - 1 >= 0 && draftShieldC!=null) {
            mProgressBar.setVisibility(View.GONE);
            if (!App.SHUTDOWN) {
                // Here Next is re-enabled through setEnabled rather than through the colour change
                // of enableNextButton.
                nextButton.setEnabled(true);
            }
            mAnimatedImage.clearImage();
            hideHoldStill();
            // Save a reference to the old next preview
            final View oldNext = mNextDraftPreview;
            // Take a fresh image view as the next preview, starting at the current position.
            mNextDraftPreview = getNextImageView();
            mNextDraftPreview.setTranslationX(mOverlap + distanceScrolled);
            mNextDraftPreview.setTranslationY(mAnimatedImageFrame.getTranslationY());
            draftShieldC.setTranslationX(mOverlap + distanceScrolled);
            // distanceScrolled is positive here, so shield C starts at distance / width * 0.7 over
            // the view that is leaving the centre.
            draftShieldC.setAlpha(((float) distanceScrolled / (float) draftShieldC.getWidth())*0.7f);
            final int selected = mMainUIBuilder.getSelectedDraft();
            mMainUIBuilder.getImage(mDrafts.get(nextDraft), DraftCache.FIRST_FRAME, new DraftCache.ImageLoadListener() {
                @Override
                public void onImageReady(Bitmap preview) {
                    if (selected == mMainUIBuilder.getSelectedDraft()) {
                        mNextDraftPreview.setImageBitmap(preview);
                    }

                }
            });
            mNextDraftPreview.setVisibility(View.VISIBLE);
            mAnimatedImageFrame.setTranslationX(0);
            mAnimatedImageFrame.setVisibility(View.GONE);
            mTestImageView.setTranslationX(0);
            mTestImageView.setVisibility(View.VISIBLE);
            mMainUIBuilder.getImage(mDrafts.get(nextDraft - 1), DraftCache.FIRST_FRAME, new DraftCache.ImageLoadListener() {
                @Override
                public void onImageReady(Bitmap preview) {
                    if (selected == mMainUIBuilder.getSelectedDraft()) {
                        mTestImageView.setImageBitmap(preview);
                    }
                }
            });
            mAnimatedImage.clearImage();
            // As in bounceRight, a draft that is still downloading leaves the download shield to
            // the end callback.
            final boolean didShow = showDraft(nextDraft - 1);
            // Save a reference to the oldPreviousPreview
            final ImageView oldPreviousPreview = mPreviousDraftPreview;
            // oldPreviousPreview must be set here, since its translation is read without a null
            // check.
            draftShieldA.setTranslationX(oldPreviousPreview.getTranslationX());
            draftShieldA.setAlpha(0.7f-(((float) distanceScrolled / (float) draftShieldA.getWidth())*0.7f));
            // The new previous slot has three cases. An earlier draft may exist; nextDraft may be
            // 1, so the camera preview takes the slot; or the value is lower, and shield B is only
            // hidden.
            if (nextDraft - 2 >= 0) {
                mPreviousDraftPreview = getNextImageView();
                mPreviousDraftPreview.setTranslationX(oldPreviousPreview.getTranslationX() - mPreviousDraftPreview.getWidth());
                mMainUIBuilder.getImage(mDrafts.get(nextDraft - 2), DraftCache.FIRST_FRAME, new DraftCache.ImageLoadListener() {
                    @Override
                    public void onImageReady(Bitmap preview) {
                        if (selected == mMainUIBuilder.getSelectedDraft()) {
                            mPreviousDraftPreview.setImageBitmap(preview);
                        }
                    }
                });

                draftShieldB.setTranslationX(oldPreviousPreview.getTranslationX() - mPreviousDraftPreview.getWidth());
                draftShieldB.setAlpha(0.7f);
                mPreviousDraftPreview.setVisibility(View.VISIBLE);
                CameraAnimations.translateX(mPreviousDraftPreview, mPreviousDraftPreview.getTranslationX(), previousPreviewRestingTranslation).start();
                CameraAnimations.translateX(draftShieldB, draftShieldB.getTranslationX(), previousPreviewRestingTranslation).start();

            } else if (nextDraft - 2 == -1) {
                draftShieldB.setAlpha(0);
                // The camera preview starts one view width to the left of the old previous preview
                // and slides to -(screen width - mOverlap), which is -990 on a 1080 px screen with
                // an overlap of 90.
                cameraPreviewLayout.setTranslationX((cameraPreviewLayout.getWidth() * -1) + oldPreviousPreview.getTranslationX());
                CameraAnimations.translateX(cameraPreviewLayout, cameraPreviewLayout.getTranslationX(), (mMainUIBuilder.getScreenSize().x - mOverlap) * -1).start();
            } else {
                draftShieldB.setAlpha(0f);
            }
            // Animate the old next preview to offscreen.
            if (oldNext != null) {
                // The old next preview leaves to one screen width plus its own width, past the
                // right edge.
                CameraAnimations.translateX(oldNext, oldNext.getTranslationX(), mMainUIBuilder.getScreenSize().x + oldNext.getWidth()).start();
            }
            AnimatorSet transforms = new AnimatorSet();
            // Shield A travels with the old previous preview into the centre and fades to 0, while
            // shield C moves to the next slot and fades to 0.7.
            transforms.playTogether(CameraAnimations.translateX(oldPreviousPreview, oldPreviousPreview.getTranslationX(), mOverlap, new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (!didShow) {
                                showDownloadShield();
                            }
                            useStabilization(false);
                            oldPreviousPreview.setVisibility(View.GONE);
                            mAnimatedImageFrame.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    }),
                    CameraAnimations.translateX(mNextDraftPreview, mNextDraftPreview.getTranslationX(), nextDraftPreviewRestingTranslation),
                    CameraAnimations.translateX(draftShieldA, draftShieldA.getTranslationX(), mOverlap),
                    CameraAnimations.animateAlpha(draftShieldA, draftShieldA.getAlpha(), 0),
                    CameraAnimations.translateX(draftShieldC, draftShieldC.getTranslationX(), nextDraftPreviewRestingTranslation),
                    CameraAnimations.animateAlpha(draftShieldC, draftShieldC.getAlpha(), 0.7f));

            transforms.start();
        }
    }

    /**
     * Grows by one on each call; only its value modulo 5 matters.
     */
    int imageIndex = 0;
    /**
     * Hands out the five draft views in rotation, so the same view comes back after five calls.
     * Example: on the seventh call imageIndex is 6, 6 % 5 = 1, and draftImageViewB is returned.
     * The final null is reached only if the index falls outside 0 to 4.
     */
    public ImageView getNextImageView() {
        int index = imageIndex%5;
        imageIndex++;
        switch (index) {
            case 0: return draftImageViewA;
            case 1:return draftImageViewB;
            case 2:return draftImageViewC;
            case 3:return draftImageViewD;
            case 4:return draftImageViewE;
        }
        return null;
    }

    /**
     * Hides the pooled views, the test view and the download shield, and sets the shield alphas to
     * zero; translations are not reset.
     */
    public void clearAllImageViews() {
        mTestImageView.setVisibility(View.GONE);
        draftImageViewA.setVisibility(View.GONE);
        draftImageViewB.setVisibility(View.GONE);
        draftImageViewC.setVisibility(View.GONE);
        draftImageViewD.setVisibility(View.GONE);
        draftImageViewE.setVisibility(View.GONE);
        draftShieldA.setAlpha(0);
        draftShieldB.setAlpha(0);
        draftShieldC.setAlpha(0);
        mTestImageView.setVisibility(View.GONE);
        downloadingSheild.setVisibility(View.GONE);
    }

    /**
     * A negative index does nothing. If a draft sits at index currentlySelectedDraft, it is shown
     * in the centre while the old next view slides in under a fading shield C, and index + 1, if
     * present, becomes the new next. If the index is 1 and no draft is there, the views are
     * cleared and a back press is sent. If the index equals the list size, index - 2 is shown and
     * the old previous view slides into the centre.
     */
    public void removeCurrentDraft(int currentlySelectedDraft) {
        if (currentlySelectedDraft >= 0) {
            mAnimatedImageFrame.setVisibility(View.GONE);
            mAnimatedImage.clearImage();
            final int selected = mMainUIBuilder.getSelectedDraft();
            if (mDrafts.size() > currentlySelectedDraft) {
                final View oldNextView = mNextDraftPreview;
                if (mDrafts.size() > currentlySelectedDraft + 1) {
                    mNextDraftPreview = getNextImageView();
                    mNextDraftPreview.setTranslationX(nextDraftPreviewRestingTranslation + mNextDraftPreview.getWidth());
                    mMainUIBuilder.getImage(mDrafts.get(currentlySelectedDraft + 1), DraftCache.FIRST_FRAME, new DraftCache.ImageLoadListener() {
                        @Override
                        public void onImageReady(Bitmap preview) {
                            if (selected == mMainUIBuilder.getSelectedDraft()) {
                                mNextDraftPreview.setImageBitmap(preview);
                            }
                        }
                    });
                    mNextDraftPreview.setVisibility(View.VISIBLE);

                    draftShieldB.setTranslationX(nextDraftPreviewRestingTranslation + mNextDraftPreview.getWidth());
                    draftShieldB.setAlpha(0.7f);
                    CameraAnimations.translateX(draftShieldB, draftShieldB.getTranslationX(), nextDraftPreviewRestingTranslation).start();
                    CameraAnimations.translateX(mNextDraftPreview, mNextDraftPreview.getTranslationX(), nextDraftPreviewRestingTranslation).start();
                } else {
                    draftShieldB.setAlpha(0);
                }
                mAnimatedImageFrame.setTranslationX(0);
                showDraft(currentlySelectedDraft, oldNextView);
                if (oldNextView != null) {
                    if (draftShieldC != null) {
                        draftShieldC.setTranslationX(oldNextView.getTranslationX());
                        draftShieldC.setAlpha(0.7f);
                        CameraAnimations.translateX(draftShieldC, draftShieldC.getTranslationX(), mOverlap).start();
                        CameraAnimations.animateAlpha(draftShieldC, draftShieldC.getAlpha(), 0).start();
                    }
                    CameraAnimations.translateX(oldNextView, oldNextView.getTranslationX(), mOverlap).start();
                }
            } else if (currentlySelectedDraft == 1) {
                clearAllImageViews();
                mMainUIBuilder.onBackPressed();
            } else if (currentlySelectedDraft == mDrafts.size()) {
                final View oldPreviousView = mPreviousDraftPreview;
                // Index - 3 fills the previous slot when it exists; at exactly -1, the camera
                // preview takes the slot instead.
                if (currentlySelectedDraft - 3 > -1) {
                    mPreviousDraftPreview = getNextImageView();
                    mPreviousDraftPreview.setTranslationX(previousPreviewRestingTranslation - mPreviousDraftPreview.getWidth());
                    mMainUIBuilder.getImage(mDrafts.get(currentlySelectedDraft - 3), DraftCache.FIRST_FRAME, new DraftCache.ImageLoadListener() {
                        @Override
                        public void onImageReady(Bitmap preview) {
                            if (selected == mMainUIBuilder.getSelectedDraft()) {
                                mPreviousDraftPreview.setImageBitmap(preview);
                            }
                        }
                    });
                    mPreviousDraftPreview.setVisibility(View.VISIBLE);
                    CameraAnimations.translateX(mPreviousDraftPreview, mPreviousDraftPreview.getTranslationX(), previousPreviewRestingTranslation).start();
                } else if (currentlySelectedDraft - 3 == -1) {
                    // Example: index 2 with two drafts left shows index 0, and since no earlier
                    // draft exists the camera preview slides into the previous slot.
                    cameraPreviewLayout.setTranslationX((cameraPreviewLayout.getWidth() * -1) + oldPreviousView.getTranslationX());
                    CameraAnimations.translateX(cameraPreviewLayout, cameraPreviewLayout.getTranslationX(), (mMainUIBuilder.getScreenSize().x - mOverlap) * -1).start();
                }
                mAnimatedImageFrame.setTranslationX(0);
                showDraft(currentlySelectedDraft - 2, oldPreviousView);

                // This branch needs a previous view, because oldPreviousView is read without a
                // null check.
                draftShieldA.setTranslationX(oldPreviousView.getTranslationX());
                draftShieldA.setAlpha(0.7f);
                CameraAnimations.translateX(oldPreviousView, oldPreviousView.getTranslationX(), mOverlap).start();
                CameraAnimations.translateX(draftShieldA, draftShieldA.getTranslationX(), mOverlap).start();
                CameraAnimations.animateAlpha(draftShieldA, draftShieldA.getAlpha(), 0).start();
            }
        }
    }
    /** Gif events. **/

    public void onGifReady(SelviviaDraft selviviaDraft) {
        // Acts only when the ready draft has the same id as the current draft at
        // getSelectedDraft() - 1, after every index and null has been checked. It then hides the
        // download shield and shows the draft.
        if (mDrafts != null  && mMainUIBuilder!=null && (mMainUIBuilder.getSelectedDraft() - 1 >= 0  && mDrafts.size() > mMainUIBuilder.getSelectedDraft() - 1
                && (mDrafts.get(mMainUIBuilder.getSelectedDraft() - 1) != null
                && mDrafts.get(mMainUIBuilder.getSelectedDraft() - 1).draftID != null && selviviaDraft !=null
                && mDrafts.get(mMainUIBuilder.getSelectedDraft() - 1).draftID.equals(selviviaDraft.draftID)))) {
            if (downloadingSheild!=null) {
                downloadingSheild.setVisibility(View.GONE);
            }
            showDraft(mMainUIBuilder.getSelectedDraft() - 1, null);
        }
    }

    /**
     * Resets the progress bar and shows the download shield over the centre slot.
     */
    public void startDownload() {
        mGifProgressBar.setProgress(0);
        downloadingSheild.setTranslationX(mOverlap);
        downloadingSheild.setVisibility(View.VISIBLE);
    }

    public void onGifStatusEvent(int gifStatusEvent) {
        // The event value is used directly as the progress.
        mGifProgressBar.setProgress(gifStatusEvent);
    }

    public List<SelviviaDraft> getDrafts() {
        return mDrafts;
    }

    public boolean getUseAudio() {
        return useAudio;
    }

    /**
     * Shows RECORDING with no colour span and starts blinking; the loop continues while
     * flashRecording is true, which the audio touch handler sets on press. Hiding restores full
     * alpha and hides the label at once, without the 400 ms delay used for the hold-still label.
     */
    public void showRecordingProgress(boolean show) {
        if (mFlashHandler == null) {
            mFlashHandler = new Handler();
        }
        if (show && mHoldStillProgressBackground.getVisibility() == View.GONE) {
            SpannableStringBuilder ssb = new SpannableStringBuilder("RECORDING");
            mHoldStillProgress.setText(ssb);
            mHoldStillProgress.setVisibility(View.VISIBLE);
            mHoldStillProgressBackground.setVisibility(View.VISIBLE);
            flashHoldStill();
        } else if (!show) {
            mHoldStillProgress.setAlpha(1.0f);
            mHoldStillProgress.setVisibility(View.GONE);
            mHoldStillProgressBackground.setVisibility(View.GONE);
        }
    }

    /**
     * View holder pattern for single item filter thumbs.
     */
    public static class SingleFilterItem {

        /**
         * The filter id, used as the key in both filter maps.
         */
        public final String id;
        @InjectView(R.id.filter_text) public TypefaceButton mText;
        @InjectView(R.id.filter_highlight) public View mFilterHighlight;
        @InjectView(R.id.filter_image) public ImageView mImageView;
        public View mRootView;

        /**
         * Inflated with no parent, so the root has no layout params until addFilter sets them;
         * ButterKnife binds the text, highlight and image views inside it.
         */
        public SingleFilterItem(LayoutInflater layoutInflater, String filterId) {
            mRootView = layoutInflater.inflate(R.layout.filter_item, null);
            ButterKnife.inject(this, mRootView);
            id = filterId;
        }
    }
}
