/*
 * Waits while a SaveScreenshotTask runs for a slug taken from the launching intent, then loops the
 * video file stored for that slug on a SurfaceView and lets the user share or cancel. onCreate
 * binds views, records the display size and starts the task. onScreenshareFinished hides the
 * progress area, shows the share buttons and starts playback. Playback is tied to the surface:
 * surfaceCreated sizes the view and restarts playback once the buttons are visible, and
 * surfaceDestroyed releases the player. Sharing posts a sticky SaveScreenshotResult on EventBus
 * and finishes.
 */
package com.selvivia.android.ui.screenshots;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;
import com.google.android.exoplayer.util.Util;
import com.selvivia.android.R;
import com.selvivia.android.analytics.HHAnalytics;
import com.selvivia.android.player.demo.EventLogger;
import com.selvivia.android.player.demo.player.DemoPlayer;
import com.selvivia.android.player.demo.player.ExtractorRendererBuilder;
import com.selvivia.android.ui.activity.base.BaseActivity;
import com.selvivia.android.utils.CameraFilePathHelper;

import java.io.File;

import de.greenrobot.event.EventBus;

public class ScreenshotActivity extends BaseActivity implements SurfaceHolder.Callback, DemoPlayer.Listener {

    private static final String SLUG_KEY = "feed_item_slug_key";
    private static final String TAG = ScreenshotActivity.class.getName();

    @InjectView(R.id.video_surface_view)
    SurfaceView mVideoSurfaceView;

    @InjectView(R.id.video_progress_container)
    View progressContainer;

    @InjectView(R.id.video_creation_progress)
    ProgressBar mProgressBar;

    @InjectView(R.id.share_button_container)
    View mShareButtonContainer;

    @InjectView(R.id.header_text_view)
    TextView mHeaderTextView;

    private String mSlug;
    private Point mScreenSize;
    private DemoPlayer player;

    /**
     * screenshotID is stored under SLUG_KEY and becomes mSlug in onCreate; the origin activity
     * gets a slide-left transition.
     */
    public static void launchScreenshotActivity(Activity originActivity,
                                                String screenshotID) {

        Intent intent = new Intent(originActivity, ScreenshotActivity.class);
        intent.putExtra(SLUG_KEY, screenshotID);
        originActivity.startActivity(intent);
        originActivity.overridePendingTransition(R.anim.anim_slide_in_from_right, R.anim.anim_slide_out_to_left);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_screenshot);
        // Views must be injected before the surface callback is added and before the task starts,
        // because both paths touch the bound fields.
        ButterKnife.inject(this);

        Crashlytics.log(TAG + "ON CREATE");

        // The full display size is kept in mScreenSize; the task receives it, and surfaceCreated
        // uses it to size the video.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        mScreenSize = new Point();
        display.getSize(mScreenSize);

        mSlug = getIntent().getStringExtra(SLUG_KEY);

        // Registering here means surfaceCreated runs once the surface exists, possibly before or
        // after the task completes.
        mVideoSurfaceView.getHolder().addCallback(this);

        completeScreenshot(mSlug);
    }

    private void completeScreenshot(String slug) {
        SaveScreenshotTask task = new SaveScreenshotTask(slug, this,
                getScreenWidth(), getScreenHeight());
        task.execute();
    }

    /**
     * Calls startPlayback, which creates the player and attaches it to the surface. Making the
     * share buttons visible also tells a later surfaceCreated that playback may be restarted.
     */
    public void onScreenshareFinished() {
        startPlayback();
        progressContainer.setVisibility(View.GONE);
        mShareButtonContainer.setVisibility(View.VISIBLE);
    }

    @OnClick(R.id.cancel_screen_share_button)
    public void onCancelShareClicked() {
        finish();
    }

    /**
     * Builds a successful result pointing at the slug's video file. The sticky post keeps the
     * event on EventBus, so a subscriber that registers after this activity has finished still
     * receives it.
     */
    @OnClick(R.id.complete_screen_share_button)
    public void onShareClicked() {
        HHAnalytics.trackEvent(this, "Shared Screenshot", "", "");

        SaveScreenshotResult result = new SaveScreenshotResult();
        CameraFilePathHelper pathHelper = new CameraFilePathHelper(this);
        File videoFile = pathHelper.getVideoMediaFile(mSlug);

        result.videoFile = videoFile;
        result.success = true;
        result.slug = mSlug;

        finish();
        EventBus.getDefault().postSticky(result);
    }

    void exit() {
        Toast.makeText(this, R.string.general_contact_error_message, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Unlike updateMessage, this does not switch to the UI thread itself.
     */
    public void setProgressPercentage(int percentage) {
        mProgressBar.setProgress(percentage);
    }

    /**
     * Runs on the UI thread, so it can be called from a background thread; each new message also
     * resets the bar to zero.
     */
    public void updateMessage(final int messageResource) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mHeaderTextView.setText(messageResource);
                mProgressBar.setProgress(0);
            }
        });
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // The video gets the screen width minus three insets and the screen's aspect ratio, then
        // is shifted so it is centred in the space above the bottom buttons. Example: 1080x1920
        // screen, inset 20, button 150: width 1020, height 1020*1920/1080 = 1813, innerSpace 1770,
        // diff -43, translation -21, i.e. shifted up.
        if (mVideoSurfaceView != null && mVideoSurfaceView.getHolder() != null) {
            int sideSpace = getResources().getDimensionPixelSize(R.dimen.default_wow_inset);

            ViewGroup.LayoutParams params = mVideoSurfaceView.getLayoutParams();
            params.width = mScreenSize.x - (sideSpace * 3);
            params.height = (int) ((float) params.width * mScreenSize.y / mScreenSize.x);

            int bottomH = getResources().getDimensionPixelSize(R.dimen.common_button_height);
            int innerSpace = mScreenSize.y - bottomH;
            int diff = innerSpace - params.height;
            int translationVideo = diff / 2; // how much to pan the video

            mVideoSurfaceView.setLayoutParams(params);
            mVideoSurfaceView.setTranslationY(translationVideo);
        }
        // A surface recreated after surfaceDestroyed has no player; playback resumes only if the
        // task has already finished, which the visible share buttons indicate.
        if (player == null && mShareButtonContainer.getVisibility() == View.VISIBLE) {
            startPlayback();
        }
    }

    /**
     * Plays the file that CameraFilePathHelper gives for mSlug. The EventLogger and this activity
     * are registered as listeners, so onStateChanged and onError receive player events; sound is
     * on and play starts once the player is ready.
     */
    private void startPlayback() {
        ExtractorRendererBuilder rendererBuilder = new ExtractorRendererBuilder(this,
                Util.getUserAgent(this, "Selvivia"), Uri.fromFile(
                new CameraFilePathHelper(this).getVideoMediaFile(mSlug)));
        player = new DemoPlayer(rendererBuilder);
        player.prepare();

        player.setSurface(mVideoSurfaceView.getHolder().getSurface());
        EventLogger eventLogger = new EventLogger();
        eventLogger.startSession();
        player.addListener(eventLogger);
        player.setInfoListener(eventLogger);
        player.setInternalErrorListener(eventLogger);
        player.addListener(this);
        player.setAudioOn(true);
        player.setPlayWhenReady(true);
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * Releasing and nulling the player here lets surfaceCreated rebuild it for the new surface.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * On STATE_ENDED the old player is released and a new one is built, which loops the video.
     * STATE_READY hides the progress bar.
     */
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        if (playbackState == DemoPlayer.STATE_ENDED) {
            player.release();
            startPlayback();
        } else if (playbackState == DemoPlayer.STATE_READY) {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Any player error shows the error toast and closes the screen.
     */
    public void onError(Exception e) {
        exit();
    }

    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

    }

    @Override
    public boolean supportsBannerAd() { return false; }

}
