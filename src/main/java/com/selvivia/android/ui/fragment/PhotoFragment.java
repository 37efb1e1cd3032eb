/*
 * Camera control overlay that binds the capture, flash, grid, timer, flip and exit buttons, keeps
 * their on/off state, stores the grid, timer and camera choices in SharedPrefsManager and reports
 * each action to a CaptureEvent listener. Pressing capture either plays a countdown animation,
 * which a Handler polls until its last frame, or starts UpdateUITask at once. That task splits a
 * burst into five 250 ms slots, showing one shutter dot and calling onFlash per slot, then
 * re-enables the buttons a second after it ends. onCreateView must run before onResume or any
 * public setter, since they all touch the bound views, and the listener must be set before any
 * click because every handler calls it directly.
 */
package com.selvivia.android.ui.fragment;

import android.support.v4.app.Fragment;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.R;
import com.selvivia.android.ui.widget.typeface.TypefaceButton;
import com.selvivia.android.utils.SharedPrefsManager;

public class PhotoFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "PhotoFragment";

    /**
     * Sets both the number of shutter dots and the number of 250 ms slots in one burst.
     */
    static final int NUMBER_OF_IMAGES_TO_TAKE = 5;

    private int mFrontCamId;
    private int mCameraCurrentlyLocked;

    private boolean mGridOn;
    private boolean mFlashOn;
    private boolean mTimerOn;
    private boolean mFlipOn;

    private RelativeLayout mContainer;
    private ImageButton mCaptureButton;
    TypefaceButton mFlashButton;
    TypefaceButton mGridButton;
    TypefaceButton mTimerButon;
    TypefaceButton mFlipButton;
    TypefaceButton mExitButton;
    ImageView mTimerImage;
    AnimationDrawable mTimerAnimation;


    private SharedPrefsManager mManager;
    /**
     * True when the front camera is chosen; the flip button toggles it and onResume reloads it
     * from preferences.
     */
    private boolean mUseFrontCamera;

    private AnimationDrawable mShutterAnimation;
    private ImageView mShutterView;
    private ImageView[] mShutters;
    /**
     * Holds the latest burst task so the exit button can cancel it.
     */
    private UpdateUITask mUpdateUITask;
    /**
     * Main-thread handler that runs the countdown polling; exit clears every callback on it so a
     * pending poll cannot start a burst.
     */
    private final Handler mTimerHandler = new Handler();
    private View mFlashOverlay;
    CaptureEvent mCaptureListener;

    public interface CaptureEvent {

        void onCaptureClicked();

        void onCaptureFinished();

        void onCaptureExit();

        void onFlashClicked();

        void onGridClicked(boolean isOn);

        void onFlipClicked(boolean useFront);

        void onTimerClicked();

        void onFlash(int shutterNum);
    }

    /**
     * The listener is kept in a plain field, not in the arguments bundle, so a fragment rebuilt
     * through the empty constructor has none until setCaptureListener is called.
     */
    public static PhotoFragment newInstance(CaptureEvent event) {
        PhotoFragment pf = new PhotoFragment();
        pf.setCaptureListener(event);
        return pf;
    }

    public void setCaptureListener(CaptureEvent event) {
        mCaptureListener = event;
    }

    /**
     * Starts on the rear camera; onResume overwrites this from the stored default.
     */
    public PhotoFragment() {
        mUseFrontCamera = false;
        // One slot for each of the shutter views bound in onCreateView.
        mShutters = new ImageView[NUMBER_OF_IMAGES_TO_TAKE];
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_camera, container, false);
        mCaptureButton = (ImageButton) root.findViewById(R.id.ibCapture);
        mContainer = (RelativeLayout) root.findViewById(R.id.rlControl);
        mFlashButton = (TypefaceButton) root.findViewById(R.id.bFlash);
        mFlashButton.setOnClickListener(this);
        mGridButton = (TypefaceButton) root.findViewById(R.id.bGrid);
        mGridButton.setOnClickListener(this);
        mTimerButon = (TypefaceButton) root.findViewById(R.id.bTimer);
        mTimerButon.setOnClickListener(this);
        mFlipButton = (TypefaceButton) root.findViewById(R.id.bFlip);
        mFlipButton.setOnClickListener(this);
        mExitButton = (TypefaceButton) root.findViewById(R.id.bExit);
        mExitButton.setOnClickListener(this);
        mFlashOverlay = root.findViewById(R.id.flash_overlay);

        mCaptureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With the timer on, capture stays disabled while the one-shot countdown plays;
                // the burst is then started by checkIfAnimationDone, not here.
                if (mTimerOn) {
                    mCaptureButton.setEnabled(false);
                    mTimerImage.setVisibility(View.VISIBLE);
                    mTimerAnimation.start();
                    mTimerAnimation.setOneShot(true);
                    checkIfAnimationDone(mTimerAnimation);
                } else {
                    mUpdateUITask = (UpdateUITask) new UpdateUITask().execute();
                }
            }
        });

        mShutterView = new ImageView(getActivity());
        mShutterView.setBackgroundResource(R.drawable.shutter_animation);
        mShutterAnimation = (AnimationDrawable) mShutterView.getBackground();

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.bottomMargin = 20;
        lp.rightMargin = 20;
        mShutterView.setLayoutParams(lp);

        mTimerImage = (ImageView) root.findViewById(R.id.timerImage);
        mTimerImage.setBackgroundResource(R.drawable.timer_animation);
        mTimerImage.setVisibility(View.INVISIBLE);
        mTimerAnimation = (AnimationDrawable) mTimerImage.getBackground();

        mShutters[0] = (ImageView) root.findViewById(R.id.shutter1);
        mShutters[1] = (ImageView) root.findViewById(R.id.shutter2);
        mShutters[2] = (ImageView) root.findViewById(R.id.shutter3);
        mShutters[3] = (ImageView) root.findViewById(R.id.shutter4);
        mShutters[4] = (ImageView) root.findViewById(R.id.shutter5);
        // Restores grid and timer from preferences; flash is not restored, and the camera choice
        // is left to onResume. Any exception is logged and the view is still returned.
        mManager = SharedPrefsManager.getInstance(getActivity());
        try {
            if (mManager.getCameraGridMode()) {
                mGridOn = true;
                setButtonActive(mGridButton);
            }
            if (mManager.wasTimerSet()) {
                mTimerOn = true;
                setButtonActive(mTimerButon);
            }
        } catch (Exception e) {
            Crashlytics.getInstance().core.logException(e);
        }
        return root;
    }

    @Override
    public void onClick(View view) {
        int vId = view.getId();
        switch (vId) {
            case R.id.bExit:
                // Exit undoes both capture paths: it drops the pending countdown poll, hides the
                // countdown and re-enables capture, then cancels a running burst, whose
                // onCancelled re-enables the buttons.
                mTimerHandler.removeCallbacksAndMessages(null);
                mTimerAnimation.stop();
                mTimerImage.setVisibility(View.GONE);
                mCaptureButton.setEnabled(true);
                if(mUpdateUITask != null){
                    mUpdateUITask.cancel(true);
                }
                mCaptureListener.onCaptureExit();
                break;
            case R.id.bFlash:
                // Flash state lives only in this field and is never stored; the listener is told
                // of the toggle without the new value.
                if (!mFlashOn) {
                    mFlashOn = true;
                    setButtonActive(mFlashButton);
                } else {
                    mFlashOn = false;
                    setButtonInActive(mFlashButton);
                }
                mCaptureListener.onFlashClicked();
                break;
            case R.id.bFlip:
                // The stored value is the inverse of the choice: switching to front stores false
                // for rear default, which onResume later reads back as front.
                mUseFrontCamera = !mUseFrontCamera;
                mManager.setRearCamDefault(!mUseFrontCamera);
                mCaptureListener.onFlipClicked(mUseFrontCamera);
                if (mUseFrontCamera) {
                    setButtonActive(mFlipButton);
                } else {
                    setButtonInActive(mFlipButton);
                }
                break;
            case R.id.bTimer:
                if (!mTimerOn) {
                    setButtonActive(mTimerButon);
                    mTimerOn = true;
                    mManager.setTimerWasSet(true);
                } else {
                    setButtonInActive(mTimerButon);
                    mTimerOn = false;
                    mManager.setTimerWasSet(false);
                }
                mCaptureListener.onTimerClicked();
                break;
            case R.id.bGrid:
                if (!mGridOn) {
                    setButtonActive(mGridButton);
                    mGridOn = true;
                    mManager.setCameraGridMode(true);
                } else {
                    setButtonInActive(mGridButton);
                    mGridOn = false;
                    mManager.setCameraGridMode(false);
                }
                mCaptureListener.onGridClicked(mGridOn);
                break;
            default:
                break;
        }
    }

    /**
     * Valid indexes are 0 to 4; any other index throws inside the try and is only logged.
     */
    public void setShutterVisible(int num) {
        try {
            mShutters[num].setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Crashlytics.getInstance().core.logException(e);
        }
    }

    /**
     * Hides all five dots; the array entries stay null until onCreateView has bound them.
     */
    public void resetShutterDots() {
        for (ImageView image : mShutters) {
            image.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Polls every 300 ms, reposting itself until the current frame equals the last frame, then
     * stops the countdown, hides it and starts the burst. Each pass posts exactly one runnable, so
     * a chain has one pending poll at a time.
     */
    private void checkIfAnimationDone(AnimationDrawable anim){
        final AnimationDrawable animation = anim;
        int timeBetweenChecks = 300;
        mTimerHandler.postDelayed(new Runnable() {
            public void run(){
                if (animation.getCurrent() == animation.getFrame(animation.getNumberOfFrames() - 1)){
                    //animation is finished
                    mTimerAnimation.stop();
                    mTimerImage.setVisibility(View.GONE);
                    mUpdateUITask = (UpdateUITask) new UpdateUITask().execute();
                } else {
                    checkIfAnimationDone(animation);
                }
            }
        }, timeBetweenChecks);
    }

    @Override
    public void onResume() {
        super.onResume();
        // On first launch the flag is set and rear is stored as default; after that a stored rear
        // default of true means the rear camera and false the front.
        if (mManager.hasLaunchedPrior().equals("launched")) {
            if (mManager.getDefaultCamera()) {
                mUseFrontCamera = false;
            } else {
                mUseFrontCamera = true;
            }
        } else {
            mUseFrontCamera = false;
            mManager.setLaunched();
            mManager.setRearCamDefault(true);
        }
        if (mUseFrontCamera) {
            setButtonActive(mFlipButton);
        } else {
            setButtonInActive(mFlipButton);
        }
    }

    /**
     * Replaces the control strip's layout with full width, the given height in pixels and bottom
     * alignment, then shows it; for example 300 gives a 300 px strip at the bottom.
     */
    public void setCaptureButtonSectionHeight(int height) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mContainer.setLayoutParams(lp);
        mContainer.setVisibility(View.VISIBLE);
    }

    private void setButtonActive(TypefaceButton button) {
        button.setTextColor(getResources().getColor(R.color.white));
    }

    private void setButtonInActive(TypefaceButton button) {
        button.setTextColor(getResources().getColor(R.color.common_cursor_color));
    }

    /**
     * Uses its own green and gray colours, which a later setButtonActive or setButtonInActive on
     * the flash button will replace.
     */
    public void setFlashSupported(boolean isSupported) {
        mFlashButton.setEnabled(isSupported);
        mFlashButton.setClickable(isSupported);
        if (isSupported) {
            mFlashButton.setTextColor(getResources().getColor(R.color.hyper_green));
        } else {
            mFlashButton.setTextColor(getResources().getColor(R.color.dark_gray_color));
        }
    }

    /**
     * Runs one timed burst: the background loop only measures time, and the UI work happens in the
     * progress and finish callbacks on the main thread.
     */
    class UpdateUITask extends AsyncTask<Integer, Integer, Integer> {
        @Override
        protected void onPreExecute() {
            // Disables capture and flip before the listener starts capturing, so no second burst
            // or camera switch can begin mid-burst.
            mCaptureButton.setEnabled(false);
            mFlipButton.setEnabled(false);
            mCaptureListener.onCaptureClicked();
        }

        @Override
        protected Integer doInBackground(final Integer... params) {

            int numberOfCapturedImages = 0;
            long startTime = System.currentTimeMillis();
            boolean captureIsRunning = true;
            int shutterAnimationTime = 250;
            // Total burst length: 5 × 250 = 1250 ms.
            int capetureTime = NUMBER_OF_IMAGES_TO_TAKE * shutterAnimationTime;
            while (captureIsRunning && !isCancelled()) {
                long endTime = System.currentTimeMillis();
                long runTime = endTime - startTime;
                // When elapsed time enters a new slot, the slot just left is published. At 260 ms
                // the index is 1, so 0 is published; at 1250 ms it is 5 and 4 is published. If a
                // check lands two slots later, the skipped index is never published.
                int currentImageIndex = (int) (runTime / shutterAnimationTime);
                if (numberOfCapturedImages != currentImageIndex) {
                    publishProgress(numberOfCapturedImages);
                    numberOfCapturedImages = currentImageIndex;
                }
                // The loop ends in the same pass that publishes the final slot, because both
                // happen once 1250 ms have passed.
                if (runTime >= capetureTime) {
                    captureIsRunning = false;
                }
            }
            return 0;
        }

        @Override
        protected void onCancelled(Integer integer) {
            // A cancelled burst re-enables the buttons at once but leaves any shown dots visible.
            mCaptureButton.setEnabled(true);
            mFlipButton.setEnabled(true);
        }

        @Override
        protected void onProgressUpdate(final Integer... shutterNum) {
            // The argument is the slot index from doInBackground, used both for the dot to show
            // and for the listener's flash.
            setShutterVisible(shutterNum[0]);
            mCaptureListener.onFlash(shutterNum[0]);
        }

        @Override
        protected void onPostExecute(Integer a) {
            // The one second delay keeps the final dot on screen before the buttons come back and
            // all dots are cleared.
            Handler finishHandler = new Handler();
            finishHandler.postDelayed(new Runnable() {
                public void run() {
                    mCaptureButton.setEnabled(true);
                    mFlipButton.setEnabled(true);
                    resetShutterDots();
                }
            }, 1000);
        }
    }
}
