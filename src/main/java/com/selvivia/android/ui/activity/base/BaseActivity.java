/*
 * Base activity that wraps each subclass layout in a shared frame with a message strip and a
 * banner ad container, and records a short screen video when the screen is touched while
 * volume-down is held. onResume configures the banner and registers for sticky EventBus events,
 * and onPause unregisters and detaches the shared ad view, so the main-thread event handlers only
 * run while the activity is in the foreground. Those handlers show temporary or permanent
 * messages, switch ads on or off, and react to maintenance and shutdown status. Capture runs in
 * this order: takeScreenshot asks for projection permission, onActivityResult takes the projection
 * and starts startCapturing 300 ms later, and startCapturing builds the encoder, muxer and virtual
 * display, drains the encoder every 10 ms, and after 1100 ms releases everything and opens
 * ScreenshotActivity.
 */
package com.selvivia.android.ui.activity.base;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.mopub.mobileads.FlurryAgentWrapper;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.analytics.ADManager;
import com.selvivia.android.analytics.HHAnalytics;
import com.selvivia.android.model.FeedA;
import com.selvivia.android.model.events.AdEligabilityChangedEvent;
import com.selvivia.android.model.events.BannerAdLoadedEvent;
import com.selvivia.android.model.events.ProfileUpdatedEvent;
import com.selvivia.android.model.server.responses.SelviviaError;
import com.selvivia.android.model.server.responses.ShutdownStatusResponse;
import com.selvivia.android.network.ClearMaintenanceModeEvent;
import com.selvivia.android.network.MaintenanceModeEvent;
import com.selvivia.android.notifications.GlobalMessageEvent;
import com.selvivia.android.notifications.PushNotificationEvent;
import com.selvivia.android.sharing.SharingUtil;
import com.selvivia.android.ui.activity.MainActivity;
import com.selvivia.android.ui.activity.SelviviaInAppBrowser;
import com.selvivia.android.ui.activity.PhotoDetailActivity;
import com.selvivia.android.ui.fragment.NewsFragment;
import com.selvivia.android.ui.screenshots.SaveScreenshotResult;
import com.selvivia.android.ui.screenshots.ScreenshotActivity;
import com.selvivia.android.ui.videoprofile.VideoProfileActivity;
import com.selvivia.android.utils.CameraFilePathHelper;
import com.selvivia.android.utils.CompatUtil;
import com.selvivia.android.utils.ViewUtil;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Suppresses the unchecked cast warning from the generic _findViewById helper below.
 */
@SuppressWarnings("unchecked")
public abstract class BaseActivity extends FragmentActivity {

    /**
     * Created in onCreate only when usesSocialSDKs returns true, and stays null otherwise.
     * onActivityResult forwards to it only under the same check.
     */
    private TwitterLoginButton mTwitterLoginButton;
    public static File[] sTheFiles;

    //Screen Capture
    private boolean isVolumeKeyDown = false;
    /**
     * Blocks a second capture from starting. It is set on the triggering touch, then set again
     * from the permission result, and cleared in releaseEncoders.
     */
    private boolean isTakingScreenshot = false;
    private boolean eatTheNextVolumeDownEvent = false;
    /**
     * Obtained from the permission result in onActivityResult and stopped in releaseEncoders.
     */
    MediaProjection mMediaProjection;
    MediaMuxer mMuxer;
    Surface mInputSurface;
    MediaCodec mVideoEncoder;
    MediaCodec.BufferInfo mVideoBufferInfo;
    MediaProjectionManager mMediaProjectionManager;

    private ViewGroup mAdContainerView;
    private ViewGroup mFrameView;
    private ViewGroup mContainerView;
    private TextView mAdInfoText;
    private Point mSize;
    protected int statusBarHeight;
    protected Toolbar mToolbar;

    /**
     * Bound to the main looper, so each drain runs on the UI thread. The runnable is a single
     * shared instance so removeCallbacks can cancel the pending drain.
     */
    private final Handler mDrainHandler = new Handler(Looper.getMainLooper());
    /**
     * An exception thrown by drainEncoder is logged instead of crashing the app. It also skips the
     * postDelayed at the end of drainEncoder, so draining stops until capture starts again.
     */
    private Runnable mDrainEncoderRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                drainEncoder();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    };

    /**
     * Capture id set by takeScreenshot. It names the draft video file and is passed on to
     * ScreenshotActivity.
     */
    private String lastID;
    /**
     * Used both for the encoder's MediaFormat and for createEncoderByType, so the format and the
     * codec always match.
     */
    private static final String VIDEO_MIME_TYPE = "video/avc";
    private static final int VIDEO_HEIGHT = 1000;
    private static final int VIDEO_WIDTH = 750;
    /**
     * Matched in onActivityResult to recognise the screen-capture permission result.
     */
    private static final int REQUEST_CODE_CAPTURE_PERM = 23948;
    /**
     * -1 means no muxer track exists yet. The first output-format change sets it, and
     * releaseEncoders resets it.
     */
    private int mTrackIndex = -1;
    /**
     * drainEncoder appends each buffer it writes to the muxer to this list, and the info to the
     * list below.
     */
    List<ByteBuffer> mBuffers = new ArrayList<ByteBuffer>();
    List<MediaCodec.BufferInfo> mBufferInfos = new ArrayList<MediaCodec.BufferInfo>();
    int frameCount = 0;

    /**
     * A MediaMuxer may only take samples after start(). releaseEncoders calls stop() only when
     * this flag is true.
     */
    private boolean mMuxerStarted = false;
    //End screen capture

    protected TextView mMessageTextView;

    /**
     * Casts to whatever type the caller assigns. A type mismatch fails with ClassCastException at
     * the assignment, not here.
     */
    protected <T> T _findViewById(int id) {
        return (T) findViewById(id);
    }

    /**
     * Caches the status bar height once, so subclasses can read statusBarHeight without resolving
     * resources again.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (usesSocialSDKs()) {
            //init Twitter
            mTwitterLoginButton = new TwitterLoginButton(this);
        }
        mToolbar = _findViewById(R.id.toolbar);

        statusBarHeight = getStatusBarHeight();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only records that the key is held. The capture itself is triggered by the next touch in
        // dispatchTouchEvent.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            isVolumeKeyDown = true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A touch while volume-down is held starts one capture. The id is a random UUID plus a
        // fixed suffix, and the touch is still dispatched normally.
        if (isVolumeKeyDown && CompatUtil.supportsScreenCapture() && !isTakingScreenshot) {
            isTakingScreenshot = true;
            takeScreenshot(UUID.randomUUID().toString() + "dxft");
            eatTheNextVolumeDownEvent = true;
            return super.dispatchTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * ScreenshotActivity ignores this event. Other activities share the saved item by slug, then
     * remove the sticky event so registerSticky does not deliver it again on the next resume.
     */
    public void onEventMainThread(SaveScreenshotResult event) {
        if (!(this instanceof ScreenshotActivity)) {
            FeedA feeda = new FeedA();
            feeda.setSlug(event.slug);
            SharingUtil.shareItem(feeda, this, getScreenWidth(), null, null, false);
            EventBus.getDefault().removeStickyEvent(event);

        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Volume-down key-up is consumed by returning true and only clears the held flag. Every
        // other key goes to super.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {

            isVolumeKeyDown = false;
        } else {

            return super.onKeyUp(keyCode, event);
        }
        return true;
    }


    /**
     * Reads the platform status_bar_height dimension. If it is missing or 0, it falls back to 24
     * passed through ViewUtil.convertToPx.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        if (result == 0) {
            result = ViewUtil.convertToPx(24, getResources());
        }
        return result;
    }

    /**
     * Subclasses return false to skip creating the Twitter button and to skip forwarding social
     * login results.
     */
    protected boolean usesSocialSDKs() {
        return true;
    }

    /**
     * Inflates the base frame and inflates the subclass layout into top_container. The message
     * strip is added afterwards, so it is the last child. This must run before onResume, because
     * configureAds uses mFrameView and mContainerView.
     */
    public void setContentView(int viewResources) {
        LayoutInflater inflater = LayoutInflater.from(this);
        mFrameView = (ViewGroup) inflater.inflate(R.layout.activity_base, null, false);
        mContainerView = (ViewGroup) mFrameView.findViewById(R.id.top_container);
        mMessageTextView = (TextView) inflater.inflate(R.layout.global_message_layout, mContainerView, false);
        inflater.inflate(viewResources, mContainerView, true);
        mContainerView.addView(mMessageTextView);
        mAdInfoText = (TextView) mFrameView.findViewById(R.id.ad_info_view_text);
        super.setContentView(mFrameView);
    }

    /**
     * Same frame building as the resource variant, but it adds a ready-made view instead of
     * inflating one.
     */
    public void setContentView(View subActivityView) {
        LayoutInflater inflater = LayoutInflater.from(this);
        mFrameView = (ViewGroup) inflater.inflate(R.layout.activity_base, null, false);
        mContainerView = (ViewGroup) mFrameView.findViewById(R.id.top_container);
        mMessageTextView = (TextView) inflater.inflate(R.layout.global_message_layout, mContainerView, false);
        mContainerView.addView(subActivityView);
        mContainerView.addView(mMessageTextView);
        mAdInfoText = (TextView) mFrameView.findViewById(R.id.ad_info_view_text);
        super.setContentView(mFrameView);
    }

    /**
     * App.createAdViewIfNeccesary reports whether the shared ad has already loaded. If it has, it
     * is attached now; if not, BannerAdLoadedEvent attaches it later. The bottom padding of 50
     * matches the 50 that getScreenHeight subtracts.
     */
    private void turnBannerAdsOn() {
        ViewUtil.setFilterCountdownMessage(mAdInfoText, ADManager.NUMBER_PURCHASED_FILTERS_2);
        boolean adsLoadedAlready = App.createAdViewIfNeccesary();
        mAdContainerView = (ViewGroup) mFrameView.findViewById(R.id.banner_container);
        if (adsLoadedAlready) {
            showBanner();
        }
        mContainerView.setPadding(0,0,0, ViewUtil.convertToPx(50,getResources()));
        mAdContainerView.setVisibility(View.VISIBLE);
    }

    /**
     * The null check is needed because the banner container is only looked up in turnBannerAdsOn.
     */
    private void turnBannerAdsOff() {
        mContainerView.setPadding(0,0,0,0);
        if (mAdContainerView != null) {
            mAdContainerView.setVisibility(View.GONE);
        }
    }

    /**
     * When banners are not allowed here, the shared banner ads are also destroyed at App level,
     * not just hidden.
     */
    private void configureAds() {
        if (supportsBannerAd() && ADManager.BANNER_STATUS) {
            turnBannerAdsOn();
        } else {
            App.getInstance().destroyBannerAds();
            turnBannerAdsOff();
        }
    }

    /**
     * The single app-wide ad view is detached from any previous parent before it is added, because
     * a View can have only one parent and addView would throw otherwise.
     */
    private void showBanner() {
        App.mMopubView.setVisibility(View.VISIBLE);
        if (App.mMopubView.getParent() != null) {
            ((ViewGroup) App.mMopubView.getParent()).removeView(App.mMopubView);
        }
        mAdContainerView.addView(App.mMopubView);
    }

    /**
     * Attaches the banner once it finishes loading, but only if this activity still allows
     * banners.
     */
    public void onEventMainThread(BannerAdLoadedEvent adLoadedEvent) {
        if (supportsBannerAd() && ADManager.BANNER_STATUS) {
            showBanner();
        }
    }

    /**
     * Shows a push message on a green background, and tapping it runs launchPushIntent. A Handler
     * on the current (main) thread hides it and clears the tap action after 3400 ms.
     */
    private void showTemporaryMessage(final String message, final PushNotificationEvent pushEvent) {
        mMessageTextView.setBackgroundColor(ContextCompat.getColor(BaseActivity.this, R.color.hyper_green));
        mMessageTextView.setText(message);
        mMessageTextView.setVisibility(View.VISIBLE);
        mMessageTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchPushIntent(pushEvent);
            }
        });
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mMessageTextView != null) {
                    mMessageTextView.setVisibility(View.GONE);
                    mMessageTextView.setOnClickListener(null);
                }
            }
        }, 3400);
    }

    /**
     * The order matters: App is told this activity resumed, the transition timer stops, ads are
     * configured, and then registerSticky immediately delivers any retained sticky events, such as
     * a pending shutdown status or saved screenshot. A registration failure is logged instead of
     * thrown.
     */
    @Override
    protected void onResume() {
        super.onResume();
        App.getInstance().activityResumed(this);
        App.getInstance().stopActivityTransitionTimer();
        configureAds();
        try {
            EventBus.getDefault().registerSticky(this);
        } catch (EventBusException e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Unregisters so no events arrive while paused. It also detaches the shared banner, so the
     * next activity can attach it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        App.getInstance().startActivityTransitionTimer();
        EventBus.getDefault().unregister(this);
        if (mAdContainerView != null) {
            mAdContainerView.setVisibility(View.GONE);
        }
        if (App.mMopubView != null && App.mMopubView.getParent() != null) {
            ((ViewGroup) App.mMopubView.getParent()).removeView(App.mMopubView);
        }

    }

    /**
     * Hide status bar, for use in Activities that have a full screen
     */
    public void hideStatusBar() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results to the Facebook callback manager and the Twitter button. Doing this
        // under the same usesSocialSDKs check keeps mTwitterLoginButton non-null here.
        if (usesSocialSDKs()) {
            App.getInstance().getFacebookCallbackManager().onActivityResult(requestCode, resultCode, data);
            // Pass the activity result to the login button.
            mTwitterLoginButton.onActivityResult(requestCode, resultCode, data);
        }

        // Only the capture permission request code starts recording; a denied request lets the
        // next capture ask again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == REQUEST_CODE_CAPTURE_PERM) {
                isTakingScreenshot = resultCode == Activity.RESULT_OK;
                if (resultCode == Activity.RESULT_OK) {
                    mMediaProjection = mMediaProjectionManager.getMediaProjection(resultCode, data);
                    // startCapturing is posted 300 ms later on the main thread, and
                    // isTakingScreenshot stays true for the whole recording.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startCapturing();
                        }
                    }, 300);
                }
            }
        }
    }

    /**
     * Uses the given view's window token, so that view must be attached to a window.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    protected boolean hasUpButton() {
        return true;
    }

    @Override
    public void startActivity(Intent intent) {
        try {
            if (intent.getScheme() != null) {
                //checks are for deep linking
                if (intent.getScheme().equalsIgnoreCase("com.hyperhyper.selvivia.android")
                        && !intent.getDataString().contains("@null")
                        && TextUtils.equals(intent.getAction(), Intent.ACTION_VIEW)) {
                    super.startActivity(intent);
                    overridePendingTransition(R.anim.anim_slide_in_from_right, R.anim.anim_slide_out_to_left);
                } else {
                    //show activity as normal
                    super.startActivity(intent);
                }
            } else {
                //show activity as normal
                super.startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            Crashlytics.logException(e);
            Toast.makeText(App.getInstance(), R.string.general_contact_error_message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Forces the keyboard without requesting focus. showKeyboard requests focus and asks
     * implicitly, while showKeyboardForced does both.
     */
    protected void showSoftKeyboard(EditText text) {
        text.setFocusable(true);
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(text, InputMethodManager.SHOW_FORCED);

    }

    public TwitterLoginButton getTwitterLoginButton() {
        return mTwitterLoginButton;
    }

    /**
     * These subtitle, title, toolbar and loading hooks do nothing here, and getToolbar returns
     * null. Subclasses override them.
     */
    public void updateSubtitle(String subTitle) {
    }

    public void updateSubtitle(String subTitle, boolean shrinkToFit) {
    }

    public void updateTitle(String title) {

    }
    public View getToolbar() {
        return null;
    }
    protected void showKeyboard(View v){
        v.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
    }

    protected void showKeyboardForced(View v){
        v.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
    }

    public void showLoadingBar(boolean isLoading) {
    }

    /**
     * Stores the default display size in mSize. The getters fetch it only while mSize is null, so
     * later calls reuse the first result.
     */
    private void fetchScreensize() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        mSize = new Point();
        display.getSize(mSize);
    }

    public Point getScreenSize() {
        if (mSize == null) {
            fetchScreensize();
        }
        return mSize;
    }

    public int getScreenWidth() {
        if (mSize == null) {
            fetchScreensize();
        }
        return mSize.x;
    }

    public int getScreenHeight() {
        if (mSize == null) {
            fetchScreensize();
        }
        // Leaves out the banner height when banners are on. For example, if mSize.y is 1920 and
        // convertToPx(50) is 150, the result is 1770.
        return ADManager.BANNER_STATUS && supportsBannerAd() ? mSize.y - ViewUtil.convertToPx(50, getResources()) : mSize.y;
    }

    /**
     * Maintenance text stays visible with no timeout, until ClearMaintenanceModeEvent removes it.
     */
    public void onEventMainThread(MaintenanceModeEvent event) {
        if (mMessageTextView != null) {
            mMessageTextView.setText(R.string.selvivia_being_updated);
            mMessageTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears the strip only if it still shows the maintenance text, so a newer message is left in
     * place.
     */
    public void onEventMainThread(ClearMaintenanceModeEvent event) {
        if (mMessageTextView != null && mMessageTextView.getText() != null && mMessageTextView.getText().equals(getString(R.string.selvivia_being_updated))) {
            mMessageTextView.setText("");
            mMessageTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Push messages are suppressed while the news screen is visible.
     */
    public void onEventMainThread(PushNotificationEvent event) {
        if (!NewsFragment.IS_VISIBLE) {
            showTemporaryMessage(event.message, event);
        }
    }

    /**
     * Subclasses that return true from clearGlobalMessage remove the sticky event, so it shows
     * once. Otherwise registerSticky re-shows it on every resume.
     */
    public void onEventMainThread(GlobalMessageEvent event) {
        if (!supressGlobalErrorBanner()) {
            if (clearGlobalMessage()) {
                EventBus.getDefault().removeStickyEvent(GlobalMessageEvent.class);
            }
            showTemporaryMessage(event.message, event.isError);
        }
    }

    /**
     * Null or empty error messages are ignored. error.perm keeps the message on screen with no
     * timeout.
     */
    public void onEventMainThread(SelviviaError error) {
        if (supressGlobalErrorBanner() || error.message == null || error.message.isEmpty()) {
            return;
        }
        showTemporaryMessage(error.message, true, error.perm);
    }

    private void showTemporaryMessage(final String message, final boolean isError) {
        showTemporaryMessage(message, isError, false);
    }

    /**
     * Clears any click listener left by a push message, so tapping an error does not open content.
     * When perm is true, no hide is scheduled and the text stays until another message replaces
     * it.
     */
    private void showTemporaryMessage(final String message, final boolean isError, final boolean perm) {
        setBackgroundColor(isError);
        mMessageTextView.setText(message);
        mMessageTextView.setVisibility(View.VISIBLE);
        mMessageTextView.setOnClickListener(null);
        if (!perm) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mMessageTextView != null) {
                        mMessageTextView.setVisibility(View.GONE);
                        mMessageTextView.setOnClickListener(null);
                    }
                }
            }, 3400);
        }
    }

    private void setBackgroundColor(final boolean isError) {
        if (mMessageTextView != null) {
            int color = isError ? ContextCompat.getColor(this, R.color.auth_error) : ContextCompat.getColor(this, R.color.hyper_green);
            mMessageTextView.setBackgroundColor(color);
        }
    }

    /**
     * The comment flag is checked before the type. Unknown types do nothing. A null event, as
     * passed by the profile-update message, returns at once, so tapping that message does nothing.
     */
    private void launchPushIntent(PushNotificationEvent event) {
        if (event == null || event.type == null) {
            return;
        }
        if (event.comment) {
            PhotoDetailActivity.launch(this, event.slug, true);
        } else if (event.type.equalsIgnoreCase("photo")) {
            HHAnalytics.trackEngagementEventWithAction("Acted On Notification", "Selvivia");
            PhotoDetailActivity.launch(this, event.slug, false);
        } else if (event.type.equalsIgnoreCase("user")) {
            HHAnalytics.trackEngagementEventWithAction("Acted On Notification", "User");
            VideoProfileActivity.launch(this, event.userID, "", null, null);
        }
    }



    public void onEventMainThread(ProfileUpdatedEvent event) {
        showTemporaryMessage(getString(R.string.profile_picture_updated), null);
    }

    public boolean clearGlobalMessage() {
        return false;
    }

    /**
     * By default the global banner is suppressed whenever App.SHUTDOWN is set.
     */
    protected boolean supressGlobalErrorBanner() {
        return App.SHUTDOWN;
    }

    public boolean createGif(String file, Bitmap scaledBitmap) {
        return SharingUtil.saveAnimatedGifLocally(file, scaledBitmap, false, this, null, false);
    }



    /**
     * The analytics session starts here and ends in onStop, so each visible period is one session.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Flurry Analytics
        FlurryAgentWrapper.getInstance().onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Flurry Analytics
        FlurryAgentWrapper.getInstance().onEndSession(this);
    }

    public View getSubtitle() {
        return null;
    }

    //Start dxft code
    @TargetApi(21)
    public void takeScreenshot(String s) {
        trackScreenshotCaptured();
        mMediaProjectionManager = (MediaProjectionManager) getSystemService
                (Context.MEDIA_PROJECTION_SERVICE);
        Intent permissionIntent = mMediaProjectionManager.createScreenCaptureIntent();
        startActivityForResult(permissionIntent, REQUEST_CODE_CAPTURE_PERM);
        lastID = s;
    }

    private void trackScreenshotCaptured() {
        HHAnalytics.trackEvent(this,"Captured Screenshot","","");
    }

    @TargetApi(21)
    private void startCapturing() {
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                releaseEncoders();
                openScreenshotActivity();
            }
        }, 1100);

        DisplayManager displayManager = (DisplayManager)
                getSystemService(Context.DISPLAY_SERVICE);
        Display sDefaultDisplay = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
        if (sDefaultDisplay != null) {
            prepareVideoEncoder();
            if (mInputSurface == null) {
                return;
            }

            try {
                CameraFilePathHelper cameraFp = new CameraFilePathHelper(this);
                // Writes an MPEG-4 file to the draft video path for lastID. An IOException is
                // logged and stops setup before the virtual display is created.
                mMuxer = new MediaMuxer(cameraFp.getVideoMediaFileDraft(lastID).getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } catch (IOException ioe) {
                Crashlytics.logException(ioe);
                return;
            }
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int density = metrics.densityDpi;
            int screenWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;
            // The virtual display renders the screen into the encoder's input surface, so frames
            // reach the encoder with no copying here.
            mMediaProjection.createVirtualDisplay("Recording Display", screenWidth,
                    screenHeight, density, 0 /*flags*/, mInputSurface,
                    null /*callback*/, null /*handler*/);
            // The first drain runs immediately, and drainEncoder then reschedules itself every 10
            // ms until released.
            drainEncoder();
        }
    }

    /**
     * Polls the encoder with a zero timeout until it reports no output. A format change adds the
     * track and starts the muxer. Codec-config buffers have their size set to 0, so they are never
     * written as samples. Each data buffer is written only after the muxer has started, then
     * released, and end-of-stream leaves the loop. It always returns false.
     */
    @TargetApi(21)
    private boolean drainEncoder() {
        mDrainHandler.removeCallbacks(mDrainEncoderRunnable);
        while (true) {
            int bufferIndex = mVideoEncoder.dequeueOutputBuffer(mVideoBufferInfo, 0);
            if (bufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                break;
            }
            if (bufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // should happen before receiving buffers, and should only happen once
                if (mTrackIndex >= 0) {
                    // A second format change is logged, but it still adds a new track.
                    Crashlytics.logException(new RuntimeException("format changed twice"));
                }
                mTrackIndex = mMuxer.addTrack(mVideoEncoder.getOutputFormat());
                if (!mMuxerStarted && mTrackIndex >= 0) {
                    mMuxer.start();
                    mMuxerStarted = true;
                }
            } else if (bufferIndex < 0) {
                // not sure what's going on, ignore it
            } else {
                ByteBuffer mVideoOutputBuffers = mVideoEncoder.getOutputBuffer(bufferIndex);
                if (mVideoOutputBuffers == null) {
                    Crashlytics.logException(new RuntimeException("couldn't fetch buffer at index " + bufferIndex));
                }

                if ((mVideoBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    mVideoBufferInfo.size = 0;
                }

                if (mVideoBufferInfo.size != 0 && mMuxerStarted) {
                    mVideoOutputBuffers.position(mVideoBufferInfo.offset);
                    mVideoOutputBuffers.limit(mVideoBufferInfo.offset + mVideoBufferInfo.size);
                    frameCount++;

                    mBuffers.add(mVideoOutputBuffers);
                    mBufferInfos.add(mVideoBufferInfo);
                    mMuxer.writeSampleData(mTrackIndex, mVideoOutputBuffers, mVideoBufferInfo);
                }

                mVideoEncoder.releaseOutputBuffer(bufferIndex, false);

                if ((mVideoBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;      // out of while
                }
            }
        }
        mDrainHandler.postDelayed(mDrainEncoderRunnable, 10);
        return false;
    }


    /**
     * The size comes from getScreenWidth and getScreenHeight, so the height is reduced when
     * banners are on. Input is a Surface, at 6,000,000 bit/s and 30 fps. Repeating the previous
     * frame after 1000000 / 30 = 33333 µs keeps frames coming while the screen is still.
     */
    @TargetApi(18)
    private void prepareVideoEncoder() {
        mVideoBufferInfo = new MediaCodec.BufferInfo();
        MediaFormat format = MediaFormat.createVideoFormat(VIDEO_MIME_TYPE, getScreenWidth(), getScreenHeight());
        int frameRate = 30;
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 6000000);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_CAPTURE_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 1000000 / frameRate);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1); // 1 seconds between I-frames

        // On any failure a toast is shown and releaseEncoders runs. That leaves mInputSurface
        // null, which makes startCapturing return.
        try {
            mVideoEncoder = MediaCodec.createEncoderByType(VIDEO_MIME_TYPE);
            mVideoEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mInputSurface = mVideoEncoder.createInputSurface();
            mVideoEncoder.start();
        } catch (Exception e) {
            Toast.makeText(App.getInstance(), R.string.general_contact_error_message, Toast.LENGTH_LONG).show();
            releaseEncoders();
            Crashlytics.logException(e);
        }
    }

    /**
     * Cancels the pending drain first, so no drain touches a released codec. The muxer is stopped
     * only if it started, because stop() on an unstarted muxer throws. Encoder stop and release
     * errors are logged. The projection is stopped and the track index reset, ready for the next
     * capture.
     */
    @TargetApi(21)
    private void releaseEncoders() {
        isTakingScreenshot = false;
        mDrainHandler.removeCallbacks(mDrainEncoderRunnable);
        if (mMuxer != null) {
            if (mMuxerStarted) {
                mMuxer.stop();
            }
            mMuxer.release();
            mMuxer = null;
            mMuxerStarted = false;
        }
        if (mVideoEncoder != null) {
            try {
                mVideoEncoder.stop();
                mVideoEncoder.release();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
        if (mInputSurface != null) {
            mInputSurface.release();
            mInputSurface = null;
        }
        if (mMediaProjection != null) {
            mMediaProjection.stop();
        }
        mTrackIndex = -1;
    }

    private void openScreenshotActivity() {
        ScreenshotActivity.launchScreenshotActivity(this, lastID);
    }

    protected boolean supportsBannerAd(){return true;}


    /**
     * Unlike configureAds, turning banners off here does not destroy the shared ads. The filter
     * countdown text is refreshed in both cases.
     */
    public void onEventMainThread(AdEligabilityChangedEvent event) {
        if (supportsBannerAd() && ADManager.BANNER_STATUS) {
            turnBannerAdsOn();
        } else {
            turnBannerAdsOff();
        }
        ViewUtil.setFilterCountdownMessage(mAdInfoText, ADManager.NUMBER_PURCHASED_FILTERS_2);
    }


    /**
     * On a pre-login activity a shutdown finishes it and starts MainActivity, leaving the sticky
     * event for the next activity to handle. Elsewhere the sticky event is removed, and the web
     * view URL opens only if the shutdown has happened.
     */
    public void onEventMainThread(ShutdownStatusResponse response) {
        if (response != null && response.has_happened == 1 && isPreLoginActivity()) {
            finish();
            MainActivity.start(this);
        } else {
            EventBus.getDefault().removeStickyEvent(ShutdownStatusResponse.class);
            if (response != null && response.has_happened == 1) {
                SelviviaInAppBrowser.launch(this, response.webview_url, false, false);
            }
        }
    }

    private void showCountdown(String date) {
    }

    /**
     * Subclasses shown before login return true, so a shutdown sends them to MainActivity.
     */
    protected boolean isPreLoginActivity() {
        return false;
    }

//end dxft code
}
