package com.selvivia.android.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.sharing.SaveVideoBackgroundWorker;
import com.selvivia.android.ui.activity.base.BaseActivity;
import com.selvivia.android.utils.BackgroundJob;
import com.selvivia.android.utils.CameraFilePathHelper;
import com.selvivia.android.utils.FileUtil;

import java.io.File;

/**
 * Downloads a post's video into the app's video folder (SaveVideoBackgroundWorker) and plays it
 * in a loop once it is saved.
 */
public class DisplayVideoActivity extends BaseActivity {
    private static final String TAG = DisplayVideoActivity.class.getName();
    private static final String SCREEN_NAME = "Video";
    private static final String VIDEO_URL_KEY = "video_url";
    private static final String SLUG_KEY = "slug";

    private VideoView mVideoView;
    private ProgressBar mProgressBar;
    private File mVideoFile;
    /** Held here because BackgroundJob keeps its worker only weakly. */
    private SaveVideoBackgroundWorker mWorker;

    public static void launch(Activity origin, String videoUrl, String slug) {
        Intent intent = new Intent(origin, DisplayVideoActivity.class);
        intent.putExtra(VIDEO_URL_KEY, videoUrl);
        intent.putExtra(SLUG_KEY, slug);
        origin.startActivity(intent);
        origin.overridePendingTransition(R.anim.anim_slide_up, R.anim.anim_no_change);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_video);
        Crashlytics.log(TAG + "ON CREATE");
        App.getInstance().trackScreenName(SCREEN_NAME);

        mVideoView = (VideoView) findViewById(R.id.video_view);
        mProgressBar = (ProgressBar) findViewById(R.id.video_loading_progress);
        mVideoFile = new CameraFilePathHelper(this).getVideoMediaFile(getIntent().getStringExtra(SLUG_KEY));

        mWorker = new SaveVideoBackgroundWorker(this);
        new BackgroundJob<>(mWorker).execute();
    }

    /** Runs off the main thread. */
    public boolean downloadVideo() {
        try {
            FileUtil.downloadFile(getIntent().getStringExtra(VIDEO_URL_KEY), mVideoFile);
            return mVideoFile.exists();
        } catch (Exception e) {
            Crashlytics.logException(e);
            return false;
        }
    }

    public void onVideoReady() {
        mProgressBar.setVisibility(View.GONE);
        mVideoView.setVideoURI(Uri.fromFile(mVideoFile));
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
            }
        });
        mVideoView.start();
    }

    public void onError() {
        Toast.makeText(this, R.string.general_contact_error_message, Toast.LENGTH_LONG).show();
        finish();
    }
}
