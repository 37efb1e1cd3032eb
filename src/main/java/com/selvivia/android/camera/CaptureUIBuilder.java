/*
 * Drives the camera capture screen: it owns the capture controls, preview sizing, tap-to-focus,
 * the exposure slider, the self-timer and a hold-still warning, and forwards user actions to the
 * CameraUIBuilder it is given. The constructor injects views from that builder's root view,
 * restores flip and fast-mode state from SharedPrefsManager and starts a rotation detector.
 * showForward then restores grid and timer state and collects the shutter dots, and
 * initTextureView must create the preview before showCamera sizes it. Touches arrive through the
 * SecretFrameLayout callbacks, are forwarded to the main builder and, in the CAPTURE state, become
 * focus areas. hide and showBackward slide the controls off and back on from the left, and
 * reactToScroll moves them with a drag.
 */
package com.selvivia.android.camera;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.R;
import com.selvivia.android.constant.GlobalConstants;
import com.selvivia.android.ui.Animations;
import com.selvivia.android.ui.widget.CameraGridView;
import com.selvivia.android.ui.widget.SelviviaImage;
import com.selvivia.android.ui.widget.SecretFrameLayout;
import com.selvivia.android.ui.widget.typeface.TypefaceButton;
import com.selvivia.android.utils.CompatUtil;
import com.selvivia.android.utils.SelviviaRotationDetector;
import com.selvivia.android.utils.SharedPrefsManager;
import com.selvivia.android.utils.references.RunnableCompleteListener;
import com.selvivia.android.utils.references.WeakRunnable;

public class CaptureUIBuilder implements SecretFrameLayout.SecretListener, SelviviaRotationDetector.Listener, RunnableCompleteListener {
    /**
     * Five shutter-dot slots, all null until showForward looks them up; setShutterVisible,
     * clearShutter and resetShutterDots index into this array.
     */
    private View[] mShutters = new View[5];
    private boolean mFastModeOn;
    private final Context mContext;
    private final Resources mResources;
    private final SharedPrefsManager mSharedPrefsManager;
    private final CameraUIBuilder mMainUIBuilder;
    private TextureView mTextureView;

    @InjectView( R.id.rlControl )
    RelativeLayout mContainer;

    @InjectView( R.id.hold_still )
    TextView mHoldStillView;

    @InjectView( R.id.capture_nav_bar )
    View mNavBar;

    @InjectView( R.id.camera_preview )
    FrameLayout mPreviewLayout;

    @InjectView( R.id.animatedImageFrame )
    FrameLayout mAnimatedImageFrame;

    @InjectView( R.id.timerImage )
    ImageView mTimerImage;
    private AnimationDrawable mTimerAnimation;

    @InjectView( R.id.secret_frame )
    SecretFrameLayout mSecretFrame;


    @InjectView( R.id.grid )
    CameraGridView mCameraGrid;

    @InjectView( R.id.focus_area )
    View mFocusArea;

    @InjectView( R.id.animatedImage )
    SelviviaImage mAnimatedImage;

    @InjectView( R.id.exposure_slider )
    SeekBar mExposureSeekBar;

    @InjectView( R.id.bFlip )
    TypefaceButton mFlipButton;


    @InjectView( R.id.ibCapture )
    ImageButton mCaptureButton;


    @InjectView( R.id.fastButton )
    Button mFastModeButton;
    /**
     * Fast-mode preference as read once in the constructor; mFastModeOn tracks later toggles.
     */
    private boolean initialFastModeState;


    private int mCaptureButtonSectionHeight;
    private boolean mTimerOn;

    /**
     * Set by the first capture tap and cleared only by showBackward, so every further tap is
     * ignored until showBackward runs.
     */
    private boolean captureClickInProgress = false;

    /**
     * Toggles the timer and saves the choice, which showForward restores through wasTimerSet. The
     * countdown itself runs in onClick.
     */
    @OnClick( R.id.bTimer )
    public void onTimerClicked() {
        if( !mTimerOn ) {
            setButtonActive( mTimerButon );
            mTimerOn = true;
            SharedPrefsManager.getInstance( mContext ).setTimerWasSet( true );
        }
        else {
            setButtonInActive( mTimerButon );
            mTimerOn = false;
            SharedPrefsManager.getInstance( mContext ).setTimerWasSet( false );
        }
    }

    @InjectView( R.id.bTimer )
    TypefaceButton mTimerButon;

    /**
     * Ignored while the main builder reports a capture in progress. The stored rear-camera default
     * is written as the inverse of mFlipOn, which is how the constructor reads it back.
     */
    @OnClick( R.id.bFlip )
    public void onFlipClicked() {
        if( mMainUIBuilder.isCapturing() ) {
            return;
        }
        mFlipOn = !mFlipOn;

        SharedPrefsManager.getInstance( mContext ).setRearCamDefault(
                mFlipOn ? false : true );

        mMainUIBuilder.onFlipClicked( mFlipOn );
        if( mFlipOn ) {
            setButtonActive( mFlipButton );
        }
        else {
            setButtonInActive( mFlipButton );
        }
    }

    /**
     * Pins the control container to the bottom of its RelativeLayout parent, full width at the
     * given height, and makes it visible.
     */
    public void setCaptureButtonSectionHeight( int height ) {
        final RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, height );
        p.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM );
        mContainer.setLayoutParams( p );
        mContainer.setVisibility( View.VISIBLE );
    }

    @InjectView( R.id.bFlash )
    Button mFlashButton;


    @InjectView( R.id.bGrid)
    Button mGridButton;

    private boolean mFlipOn;

    /**
     * Injection has to run first because every later step touches injected views. mResources is
     * assigned before the button colors are applied, since setButtonActive reads it.
     */
    public CaptureUIBuilder( CameraUIBuilder uiBuilder, SensorManager sensorManager ) {
        mMainUIBuilder = uiBuilder;
        ButterKnife.inject( this, mMainUIBuilder.getRootView() );

        mContext = mMainUIBuilder.getRootView().getContext();
        mSharedPrefsManager = SharedPrefsManager.getInstance( mContext );
        mResources = mContext.getResources();

        // mFlipOn is true exactly when getDefaultCamera returns false, matching the inverse value
        // that onFlipClicked stores.
        mFlipOn = mSharedPrefsManager.getDefaultCamera() ? false : true;
        initialFastModeState = mSharedPrefsManager.getCameraFastMode();
        mFastModeOn = initialFastModeState;
        if( mFastModeOn ) {
            // Fast mode sets a process-wide static frame rate. Every reader of
            // SELVIVIA_CAPTURE_FRAME_RATE sees the change, not only this screen.
            GlobalConstants.SELVIVIA_CAPTURE_FRAME_RATE = GlobalConstants.SELVIVIA_CAPTURE_FAST_FRAME_RATE;
            setButtonActive( mFastModeButton );
        }
        else {
            GlobalConstants.SELVIVIA_CAPTURE_FRAME_RATE = GlobalConstants.SELVIVIA_CAPTURE_DEFAULT_FRAME_RATE;
            setButtonInActive( mFastModeButton );
        }
        if( mFlipOn ) {
            setButtonActive( mFlipButton );
        }
        else {
            setButtonInActive( mFlipButton );
        }
        mSecretFrame.setSecretListener( this );
        mSensorManager = sensorManager;
        // Rotation sensing starts only when CameraActivity.LOG_ISSUE is false; the same check
        // guards every later start and stop.
        if( !CameraActivity.LOG_ISSUE ) {
            rotationDetector = new SelviviaRotationDetector( this );
            rotationDetector.start( sensorManager );
        }
    }

    /**
     * Active and inactive differ only in text color. On/off state is kept in separate boolean
     * fields, not in the button.
     */
    private void setButtonActive( Button button ) {
        button.setTextColor( mResources.getColor( R.color.common_color_reverse_selector ) );
    }

    public void clearShutter() {
        for( int i = 0; i < 5; i++ ) {
            mShutters[ i ].setVisibility( View.GONE );
        }

    }

    private void setButtonInActive( Button button ) {
        button.setTextColor( ContextCompat.getColorStateList( mContext, R.color.common_color_selector ) );
    }

    /**
     * With the timer on, the countdown image is shown, its animation started, and this object is
     * posted after 3600 ms as the RunnableCompleteListener of a WeakRunnable. Capture then happens
     * in onRunableComplete instead of here. mTimerAnimation is assigned only in showForward and
     * onRunableComplete, so showForward must have run before a timed capture.
     */
    @OnClick( R.id.ibCapture )
    public void onClick( View view ) {
        if( captureClickInProgress ) {
            return;
        }
        captureClickInProgress = true;
        if( mTimerOn ) {
            mTimerImage.setVisibility( View.VISIBLE );
            mTimerAnimation.start();
            mTimerAnimation.setOneShot( true );
            new Handler().postDelayed( new WeakRunnable( "", this ), 3600 );
            return;
        }
        mMainUIBuilder.onCaptureClicked();
    }


    @OnClick( R.id.captureExitButton )
    public void onExitClicked() {
        mMainUIBuilder.onCaptureExit();
    }

    /**
     * Applies the same frame-rate switch as the constructor and also persists the choice, so the
     * next instance starts in this mode.
     */
    @OnClick( R.id.fastButton )
    public void onFastButtonClicked() {

        if( !mFastModeOn ) {
            GlobalConstants.SELVIVIA_CAPTURE_FRAME_RATE = GlobalConstants.SELVIVIA_CAPTURE_FAST_FRAME_RATE;
            mFastModeOn = true;
            setButtonActive( mFastModeButton );
            mSharedPrefsManager.setCameraFastMode( true );
        }
        else {
            GlobalConstants.SELVIVIA_CAPTURE_FRAME_RATE = GlobalConstants.SELVIVIA_CAPTURE_DEFAULT_FRAME_RATE;
            mFastModeOn = false;
            setButtonInActive( mFastModeButton );
            mSharedPrefsManager.setCameraFastMode( false );
        }
    }

    /**
     * Flash state is not persisted; it starts off for each new instance. The main builder gets the
     * new value after the button color changes.
     */
    @OnClick( R.id.bFlash )
    public void onFlashClicked() {

        if( !mFlashOn ) {
            mFlashOn = true;
            setButtonActive( mFlashButton );
        }
        else {
            mFlashOn = false;
            setButtonInActive( mFlashButton );
        }
        mMainUIBuilder.onFlashClicked( mFlashOn );

    }

    private boolean mFlashOn;

    /**
     * Unsupported flash disables the button and greys its text. Supported flash gets a fixed green
     * color rather than the active or inactive color.
     */
    public void setFlashSupported( boolean flashSupported ) {
        mFlashButton.setEnabled( flashSupported );
        mFlashButton.setClickable( flashSupported );


        if( flashSupported ) {
            mFlashButton.setTextColor( mResources.getColor( R.color.hyper_green ) );
        }
        else {
            mFlashButton.setTextColor( mResources.getColor( R.color.dark_gray_color ) );
        }
    }

    /**
     * Toggling off uses INVISIBLE while hideGrid uses GONE. mGridOn and the saved grid mode both
     * follow the toggle.
     */
    @OnClick( R.id.bGrid )
    public void onGridClicked() {
        if( !mGridOn ) {
            setButtonActive( mGridButton );
            mGridOn = true;
        }
        else {
            setButtonInActive( mGridButton );
            mGridOn = false;
        }
        mCameraGrid.setVisibility( mGridOn ? View.VISIBLE : View.INVISIBLE );
        SharedPrefsManager.getInstance( mContext ).setCameraGridMode( mGridOn );
    }

    private boolean mGridOn;

    /**
     * Only the upper bound is checked. A negative index, or a slot still null before showForward,
     * throws inside the try and is logged to Crashlytics instead of propagating.
     */
    public void setShutterVisible( int s ) {
        if( s < mShutters.length ) {
            try {
                mShutters[ s ].setVisibility( View.VISIBLE );
            }
            catch( Exception e ) {
                Crashlytics.getInstance().core.logException(e);
            }
        }
    }
    public void resetShutterDots() {
        for( View dot: mShutters ) {
            dot.setVisibility( View.GONE );
        }
    }

    /**
     * Unhiding shows the grid only if the user has it switched on.
     */
    public void hideGrid( boolean hide ) {
        if( hide ) {
            mCameraGrid.setVisibility( View.GONE );
        }
        else {
            if( mGridOn ) {
                mCameraGrid.setVisibility( View.VISIBLE );
            }
        }
    }

    public void hideFocusLock() {
        mFocusArea.setVisibility( View.GONE );
        mExposureSeekBar.setVisibility( View.GONE );
    }

    /**
     * Relies on calculateSizes having just set mPreviewHeight and mPreviewOffsetY. The grid takes
     * the preview's width, height and top offset, plus a 100-pixel bottom margin.
     */
    private void setupGrid( Camera.Size previewSize ) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mCameraGrid.getLayoutParams();
        layoutParams.width = mMainUIBuilder.getScreenSize().x;
        layoutParams.height = mPreviewHeight;
        layoutParams.setMargins( 0, mPreviewOffsetY, 0, 100 );
        mCameraGrid.setLayoutParams( layoutParams );
    }

    /**
     * Requires initTextureView to have created mTextureView, because its layout params are read
     * below. calculateSizes runs first since every layout that follows reads the height and offset
     * it computes.
     */
    public void showCamera( Camera.Size previewSize, int captureButtonSectionHeight ) {
        calculateSizes( previewSize );
        setupGrid(previewSize);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mPreviewLayout.getLayoutParams();
        layoutParams.width = mMainUIBuilder.getScreenSize().x;
        layoutParams.height = mPreviewHeight;
        layoutParams.setMargins( 0, mPreviewOffsetY, 0, 0 );
        mPreviewLayout.setLayoutParams( layoutParams );

        FrameLayout.LayoutParams previewParams = (FrameLayout.LayoutParams) mTextureView.getLayoutParams();
        previewParams.width = mMainUIBuilder.getScreenSize().x;
        previewParams.height = mPreviewHeight;
        mTextureView.setLayoutParams( previewParams );
        mCaptureButtonSectionHeight = captureButtonSectionHeight;

        // Match the animated image frame to the texture view size
        layoutParams = (RelativeLayout.LayoutParams) mAnimatedImageFrame.getLayoutParams();
        // Uses the texture view's current laid-out size rather than mPreviewHeight, so the frame
        // matches the last completed layout pass.
        layoutParams.height = mTextureView.getHeight();
        layoutParams.width = mTextureView.getWidth();
        mAnimatedImageFrame.setLayoutParams( layoutParams );
        mPreviewLayout.setVisibility( View.VISIBLE );
    }

    /**
     * Restores the grid and timer toggles from preferences and prepares the timer drawable. It
     * must run before a timed capture uses mTimerAnimation and before the shutter methods index
     * mShutters.
     */
    public void showForward() {
        if( mSharedPrefsManager.getCameraGridMode() ) {
            mGridOn = true;
            mCameraGrid.setVisibility( View.VISIBLE );
        }
        else {
            mCameraGrid.setVisibility( View.INVISIBLE );
        }

        mTimerImage.setBackgroundResource( R.drawable.timer_animation );
        mTimerImage.setVisibility( View.INVISIBLE );
        // The background set just above is read back as the AnimationDrawable that onClick starts.
        mTimerAnimation = (AnimationDrawable) mTimerImage.getBackground();

        // Preference failures here are logged rather than thrown, so the shutter lookups below
        // still run.
        try {
            if( mSharedPrefsManager.getCameraGridMode() ) {
                mGridOn = true;
                setButtonActive( mGridButton );
            }
            if( mSharedPrefsManager.wasTimerSet() ) {
                mTimerOn = true;
                setButtonActive( mTimerButon );
            }
        } catch ( Exception e ) {
            Crashlytics.getInstance().core.logException( e );
        }


        mShutters[ 0 ] = mMainUIBuilder.getRootView().findViewById( R.id.shutter_circle_0 );
        mShutters[ 1 ] = mMainUIBuilder.getRootView().findViewById( R.id.shutter_circle_1 );
        mShutters[ 2 ] = mMainUIBuilder.getRootView().findViewById( R.id.shutter_circle_2 );
        mShutters[ 3 ] = mMainUIBuilder.getRootView().findViewById( R.id.shutter_circle_3 );
        mShutters[ 4 ] = mMainUIBuilder.getRootView().findViewById( R.id.shutter_circle_4 );

    }

    /**
     * The fresh TextureView goes in at index 0, below the preview layout's other children. When
     * more than one child is present, index 0 is removed first, so repeated calls replace the old
     * preview instead of stacking another one.
     */
    public void initTextureView( TextureView.SurfaceTextureListener listener ) {
        mTextureView = new TextureView( mContext );
        mTextureView.setSurfaceTextureListener( listener );
        if( mPreviewLayout.getChildCount() > 1 ) {
            mPreviewLayout.removeViewAt( 0 );
        }
        mPreviewLayout.addView( mTextureView, 0 );
        mPreviewLayout.setVisibility( View.VISIBLE );

    }

    @Override
    public void onScaleChanged( float scaleFactor ) {
        mMainUIBuilder.onScaleChanged( scaleFactor );
    }

    public TextureView getTextureView() {
        return mTextureView;
    }

    /**
     * Only drops the reference; the view is not removed from mPreviewLayout here, and
     * isCameraVisible then reports false.
     */
    public void clearTextureView() {
        mTextureView = null;
    }

    public boolean isCameraVisible() {
        return mTextureView != null && mTextureView.getVisibility() == View.VISIBLE;
    }

    private int mPreviewHeight;
    private int mPreviewOffsetY;
    /**
     * Worked example: screen 1080x2160, preview size 1920x1080, minimum bottom bar 300, nav bar
     * 100. The height is 1080*1920/1080 = 1920 and minShutterYPos = 1860. Because 1920+100 > 1860,
     * diff = 160 and the offset becomes 100-80 = 20. On a 2400-tall screen, 2020 fits under 2100
     * and the offset stays at 100.
     */
    private void calculateSizes( Camera.Size previewSize ) {
        // Scale the preview height to the screen width keeping the preview ratio
        mPreviewHeight = mMainUIBuilder.getScreenSize().x * previewSize.width / previewSize.height;
        int minShutterHeight = (int) mResources.getDimension( R.dimen.camera_bottom_bar_min_height );
        int navBarHeight = (int) mResources.getDimension( R.dimen.nav_bar_height );
        int minShutterYPos = mMainUIBuilder.getScreenSize().y - minShutterHeight;
        if( mPreviewHeight + navBarHeight <= minShutterYPos ) {
            mPreviewOffsetY = navBarHeight;
        } else {
            // Shift the preview up by half of the overflow
            int diff = mPreviewHeight + navBarHeight - minShutterYPos;
            mPreviewOffsetY = navBarHeight - diff / 2;
        }
    }

    private float lastDownX=0, lastDownY=0;
    private SelviviaRotationDetector rotationDetector;
    /**
     * Every touch goes to the main builder first. Focus handling follows only when LOG_ISSUE is
     * off, CompatUtil allows focus touch and the state is CAPTURE. A tap counts only when
     * ACTION_UP lands within 10 pixels of the last ACTION_DOWN on both axes.
     */
    @Override
    public void onSecretTouch( MotionEvent event ) {
        mMainUIBuilder.onSecretTouch( event );

        boolean shouldUseFocusTouch = CompatUtil.shouldUseFocusTouch();
        int currentState = mMainUIBuilder.getCurrentState();
        if( !CameraActivity.LOG_ISSUE && shouldUseFocusTouch && currentState == CameraUIBuilder.CAPTURE ) {
            if( event.getAction() == MotionEvent.ACTION_DOWN ) {
                lastDownX = event.getX();
                lastDownY = event.getY();
            }
            else if( event.getAction() == MotionEvent.ACTION_UP ) {
                if( isCloseToLastDownTouch( event ) && mTextureView != null ) {
                    int textureW = mTextureView.getWidth();
                    int textureH = mTextureView.getHeight();
                    // A zero size means the texture view has not been laid out yet, so no focus is
                    // attempted.
                    if(textureW == 0 || textureH == 0) {
                        return;
                    }

                    // A 150-pixel square around the touch point, in view pixels, before scaling.
                    int radius = 75;
                    float x = event.getX();
                    float y = event.getY();
                    Rect touchRect = new Rect( (int) (x - radius), (int) (y - radius), (int) (x + radius), (int) (y + radius) );

                    // These checks keep the divisions below from dividing by zero.
                    if( mMainUIBuilder.getScreenSize().x == 0 ) {
                        Crashlytics.logException( new RuntimeException( "Screen size[x] not set for focus touch" ) );
                        return;
                    }

                    if( mPreviewHeight == 0 ) {
                        Crashlytics.logException( new RuntimeException( "mPreviewHeight not set for focus touch" ) );
                        return;
                    }

                    // Maps the square into the -1000..1000 area space of android.hardware.Camera,
                    // scaling x against the screen width and y against mPreviewHeight. Example
                    // with width 1080, height 1920 and a tap at 540,960: left = 465*2000/1080-1000
                    // = -139, right = 138, top = 885*2000/1920-1000 = -79, bottom = 78. A tap at x
                    // = 20 gives a left of -1101, which clamp pins to -1000.
                    final Rect targetFocusRect =
                            new Rect(
                                    clamp( touchRect.left * 2000 / mMainUIBuilder.getScreenSize().x - 1000 ),
                                    clamp( touchRect.top * 2000 / mPreviewHeight - 1000 ),
                                    clamp( touchRect.right * 2000 / mMainUIBuilder.getScreenSize().x - 1000 ),
                                    clamp( touchRect.bottom * 2000 / mPreviewHeight - 1000 ) );

                    mMainUIBuilder.doTouchFocus( targetFocusRect );


                    // The focus marker is centred horizontally on the touch, with its top at the
                    // touch's y.
                    mFocusArea.setTranslationY( event.getY() );
                    mFocusArea.setTranslationX( event.getX() - ( mFocusArea.getWidth() / 2 ) );
                    mFocusArea.setVisibility( View.VISIBLE );
                    // Set up the exposure slider in the same place than last set focus
                    setupExposureSeekBar( event );

                }
            }
        }
    }

    @Override
    public void onScrolled( int x ) {
        mMainUIBuilder.onScrolled( x );
    }

    private int clamp( int x ) {
        if( x < -1000 ) {
            x = -1000;
        }
        else if( x > 1000 ) {
            x = 1000;
        }
        return x;
    }
    
    /**
     * Resyncs the slider with the camera's current compensation, using the same |min| offset as
     * setupExposureSeekBar. It does so only while the camera is not released and the slider is
     * showing.
     */
    public void updateExposureBar() {
        if( !mMainUIBuilder.isCameraReleased() && mExposureSeekBar.getVisibility() == View.VISIBLE ) {
            final int exposureCompensationMin = mMainUIBuilder.getMinExposureCompensation();
            mExposureSeekBar.setProgress( mMainUIBuilder.getCurrentExposureCompensation() + Math.abs( exposureCompensationMin ) );
        }
    }

    /**
     * Progress runs from 0 to max-min, with progress = compensation + |min|. Example with min -12
     * and max 12: the bar max is 24, compensation 0 shows as 12, and dragging to 5 sets
     * compensation 5-12 = -7. When both bounds are 0, nothing is set up and this call does not
     * show the slider.
     */
    private void setupExposureSeekBar( MotionEvent event ) {
     // Exposure functionality 
        if( !mMainUIBuilder.isCameraReleased() ) {
            final int exposureCompensationMin = mMainUIBuilder.getMinExposureCompensation();
            final int exposureCompensationMax = mMainUIBuilder.getMaxExposureCompensation();
            if( exposureCompensationMin != 0 || exposureCompensationMax != 0 ) {
                mExposureSeekBar.setMax( exposureCompensationMax - exposureCompensationMin );
                mExposureSeekBar.setProgress( mMainUIBuilder.getCurrentExposureCompensation() + Math.abs( exposureCompensationMin ) );
                // Each focus tap replaces the previous listener. The new one captures this tap's
                // minimum and stops writing once the camera is released.
                mExposureSeekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
                        if( !mMainUIBuilder.isCameraReleased() ) {
                            mMainUIBuilder.setExposureCompensation( progress - Math.abs( exposureCompensationMin ) );
                        }
                    }

                    @Override
                    public void onStartTrackingTouch( SeekBar seekBar ) {}

                    @Override
                    public void onStopTrackingTouch( SeekBar seekBar ) {}
                } );
                mExposureSeekBar.setTranslationY( event.getY() );
                // Placed at the tap's y and 15 pixels left of its x.
                mExposureSeekBar.setTranslationX( event.getX() - 15 );
                mExposureSeekBar.setVisibility( View.VISIBLE );
            }
        }
    }

    /**
     * Stops rotation sensing. restoreMotionDetectors restarts it only when the preview is visible
     * and a sensor manager was given.
     */
    public void cleanupMotionDetectors() {
        if( !CameraActivity.LOG_ISSUE && rotationDetector != null ) {
            rotationDetector.stop();
        }
    }

    public void restoreMotionDetectors() {
        if( !CameraActivity.LOG_ISSUE && isCameraVisible() &&  mSensorManager != null && rotationDetector != null ) {
            rotationDetector.start( mSensorManager );
        }
    }

    private final SensorManager mSensorManager;
    private int count = 0;
    private boolean ignoreNext = true;
    /**
     * count and ignoreNext let only some rotation events through. ignoreNext starts true and flips
     * to false when count reaches a multiple of 3, then flips back right after the next event
     * shows the warning. Tracing calls 1 to 7: nothing on 1-3, shown on 4, nothing on 5-6, shown
     * on 7. The warning therefore fires on the fourth event and on every third event after it.
     */
    @Override
    public void hearRotate() {
        if( !ignoreNext ) {
            showHoldStill();
        }
        count++;
        if( count % 3 == 0 || !ignoreNext ) {
            ignoreNext = !ignoreNext;
        }
    }

    private Animation anim;
    private boolean mHoldStillVisible;

    /**
     * mHoldStillVisible blocks restarts while a fade is running. It is cleared when the animation
     * ends or by hide, and the warning is only shown in the CAPTURE state.
     */
    public void showHoldStill() {
        if( !mHoldStillVisible && mMainUIBuilder.getCurrentState() == CameraUIBuilder.CAPTURE ) {
            mHoldStillVisible = true;
            mHoldStillView.setVisibility( View.VISIBLE );
            anim = Animations.fadeOutOld( mHoldStillView, 250, 1000, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart( Animation animation ) {}

                @Override
                public void onAnimationEnd( Animation animation ) {
                    mHoldStillVisible = false;
                }

                @Override
                public void onAnimationRepeat( Animation animation ) {}
            } );
            mHoldStillView.startAnimation( anim );
        }
    }

    @Override
    public void onSecretActivated() {
        mMainUIBuilder.onSecretActivated();
    }

    private boolean isCloseToLastDownTouch( MotionEvent event ) {
        return Math.abs( event.getX() - lastDownX ) < 10 && Math.abs( event.getY() - lastDownY ) < 10;
    }

    public int getPreviewHeight() {
        return mPreviewHeight;
    }

    public int getCaptureButtonSectionHeight() {
        return mCaptureButtonSectionHeight;
    }

    /**
     * Slides the nav bar and the controls left by the screen width and clears the hold-still
     * warning, the exposure slider and the focus marker. Rotation sensing stops. The grid is
     * hidden, but mGridOn is kept so showBackward can bring it back.
     */
    public void hide() {
        animateNavbarOffToTheLeft();
        animateCaptureAreaOffToTheLeft();
        hideHoldStillView();
        mExposureSeekBar.setVisibility( View.GONE );

        if( !CameraActivity.LOG_ISSUE && rotationDetector != null ) {
            rotationDetector.stop();
        }

        mHoldStillVisible = false;

        mFocusArea.setVisibility( View.GONE );

        if( mGridOn ) {
            mCameraGrid.setVisibility( View.INVISIBLE );
        }
    }

    /**
     * The animation is cancelled and dropped, so a later showHoldStill starts a fresh one.
     */
    public void hideHoldStillView() {
        mHoldStillView.clearAnimation();
        if( anim != null )  {
            anim.cancel();
            anim = null;
        }
        mHoldStillView.setVisibility( View.GONE );
    }


    private void animateCaptureAreaOffToTheLeft() {
        CameraAnimations.translateX( mContainer, mContainer.getTranslationX(), mMainUIBuilder.getScreenSize().x * -1 ).start();
    }

    private void animateNavbarOffToTheLeft() {
        mNavBar.setVisibility( View.VISIBLE );
        CameraAnimations.translateX( mNavBar, mNavBar.getTranslationX(), mMainUIBuilder.getScreenSize().x * -1 ).start();
    }

    /**
     * Reverses hide: re-enables the capture button, clears the shutter dots, slides both bars back
     * to translation 0 and restarts rotation sensing. mShutters must already be filled by
     * showForward, because resetShutterDots calls into every slot.
     */
    public void showBackward() {
        captureClickInProgress = false;
        resetShutterDots();
        animateNavbarOnFromTheLeft();
        animateCaptureAreaInFromTheLeft();
        if( !CameraActivity.LOG_ISSUE && rotationDetector != null ) {
            rotationDetector.start( mSensorManager );
        }
        if( mTextureView != null )  {
            mTextureView.setVisibility( View.VISIBLE );
        }
        if(mGridOn) {
            mCameraGrid.setVisibility( View.VISIBLE );
        }
    }

    private void animateNavbarOnFromTheLeft() {
        mNavBar.setVisibility( View.VISIBLE );
        CameraAnimations.translateX( mNavBar, mNavBar.getTranslationX(), 0 ).start();
    }

    private void animateCaptureAreaInFromTheLeft() {
        CameraAnimations.translateX( mContainer, mContainer.getTranslationX(), 0 ).start();
    }

    /**
     * On the first drag, the bars follow the finger in from off-screen left: with width 1080 and
     * totalScrolled 300, both sit at -780. After that, in the CAPTURE state only a negative scroll
     * moves them, by that amount to the left; positive values leave them where they are.
     */
    public void reactToScroll( boolean firstDraft, int totalScrolled ) {
        if( firstDraft ) {
            mNavBar.setTranslationX( mMainUIBuilder.getScreenSize().x * -1 + totalScrolled );
            mContainer.setTranslationX( mMainUIBuilder.getScreenSize().x * -1 + totalScrolled );
            return;
        }

        if( mMainUIBuilder.getCurrentState() == CameraUIBuilder.CAPTURE ) {
            if( totalScrolled < 0 ) {
                mNavBar.setTranslationX( totalScrolled );
                mContainer.setTranslationX( totalScrolled );
            }
        }
    }

    /**
     * Only the slide-off half of hide; overlays, the grid and rotation sensing are left as they
     * are.
     */
    public void bounceBackToRestOffscreen() {
        animateNavbarOffToTheLeft();
        animateCaptureAreaOffToTheLeft();
    }

    /**
     * Runs when the timer countdown ends: hides the countdown image and triggers the capture that
     * onClick deferred. The drawable is read back so the field matches the image's current
     * background.
     */
    @Override
    public void onRunableComplete( String name, Object data ) {
        mTimerImage.setVisibility( View.GONE );
        mTimerAnimation = (AnimationDrawable) mTimerImage.getBackground();
        // Trigger capture
        mMainUIBuilder.onCaptureClicked();
    }

}
