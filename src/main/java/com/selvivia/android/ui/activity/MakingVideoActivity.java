/*
 * Builds a shareable video from a feed photo. onCreate reads the options from the intent extras
 * and starts the image animation. When the photo is shown, its bitmap goes straight to
 * SaveVideoTask, or, for profile shares, first through BrandAvatarBackgroundWorker, whose
 * callbacks start the task with the branded strip. The task downloads optional audio, encodes
 * frames off the main thread, and reports progress and messages back. It then posts a sticky
 * SaveVideoResult and closes the screen; the failure paths here also post a SaveVideoResult, with
 * success false.
 */
package com.selvivia.android.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.model.Result;
import com.selvivia.android.sharing.BrandAvatarBackgroundWorker;
import com.selvivia.android.sharing.EncodeVideoUtil;
import com.selvivia.android.sharing.ProfileShareUtil;
import com.selvivia.android.ui.activity.base.BaseActivity;
import com.selvivia.android.ui.widget.NewAnimatedImageView;
import com.selvivia.android.ui.widget.SelviviaImage;
import com.selvivia.android.utils.BackgroundJob;
import com.selvivia.android.utils.CameraFilePathHelper;
import com.selvivia.android.utils.FileUtil;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.lang.ref.WeakReference;

public class MakingVideoActivity extends BaseActivity implements
        BrandAvatarBackgroundWorker.BrandAvatarListener {
    // INTENT EXTRAS CONSTANTS
    private static final String TAG = MakingVideoActivity.class.getName();
    /**
     * Intent extra keys shared by launchMakingVideoActivity and onCreate; both sides must use the
     * same constants.
     */
    private static final String URL_KEY = "feed_item_url_key";
    private static final String SLUG_KEY = "feed_item_slug_key";
    private static final String ORIGINAL_CREATOR_NAME_KEY = "original_creator_name_key";
    private static final String CROP_AMOUNT_KEY = "crop_amount_key";
    private static final String SHOW_WATERMARK_KEY = "show_watermark_key";
    private static final String IS_PROFILE_SHARE = "is_profile_share";
    private static final String IS_INSTAGRAM_SHARE = "is_instagram_share";
    private static final String AUDIO_PATH = "audio_path";

    @InjectView(R.id.video_creation_progress) ProgressBar mProgressBar;
    @InjectView(R.id.header_text_view) TextView mHeaderTextView;
    @InjectView(R.id.secret_image_view) SelviviaImage mImageView;
    private String mUrl;
    private String mSlug;
    private String mOriginalCreatorUserName;
    /**
     * The unbranded frame, held between launchEncodeVideoTask and createBrandedProfileImageStrip
     * for profile shares.
     */
    private Bitmap mStrip;
    private boolean mIsProfileShare;
    private boolean mIsFromInstagram;
    private String mAudioPath;
    /**
     * -1 when the extra is missing; the value is passed unchanged to encodeFrames.
     */
    private double mCropAmount;
    private boolean mShowWatermark;

    public static void launchMakingVideoActivity(
            Activity originActivity,
            String url,
            String slug,
            String originalCreatorUserName,
            double cropAmount,
            boolean showWatermark,
            boolean isShareToInstagram,
            boolean isProfileShare,
            String audioPath) {
        Intent intent = new Intent(originActivity, MakingVideoActivity.class);
        intent.putExtra(URL_KEY, url);
        intent.putExtra(SLUG_KEY, slug);
        intent.putExtra(ORIGINAL_CREATOR_NAME_KEY, originalCreatorUserName);
        intent.putExtra(CROP_AMOUNT_KEY, cropAmount);
        intent.putExtra(SHOW_WATERMARK_KEY, showWatermark);
        intent.putExtra(IS_PROFILE_SHARE, isProfileShare);
        intent.putExtra(AUDIO_PATH, audioPath);
        intent.putExtra(IS_INSTAGRAM_SHARE, isShareToInstagram);
        originActivity.startActivity(intent);
        originActivity.overridePendingTransition(
                R.anim.anim_slide_in_from_right, R.anim.anim_slide_out_to_left);
    }

    /**
     * Reads mStrip, so it only has a frame to brand after launchEncodeVideoTask has stored the
     * bitmap for a profile share.
     */
    @Override public Bitmap createBrandedProfileImageStrip() {
        return ProfileShareUtil.createBrandedProfileImageStrip(mStrip, this);
    }

    /**
     * The branded strip replaces the photo bitmap. On this path the creator name is null and the
     * watermark is off, while the Instagram flag and audio path come from the intent as on the
     * normal path.
     */
    @Override public void onBrandedImageStripReady(Bitmap brandedStrip) {
        new SaveVideoTask(mUrl, mSlug, brandedStrip, null, this,
                mCropAmount, false, mIsFromInstagram, mAudioPath).execute();
    }

    /**
     * Posts the failed result and finishes, then replaces the exit animation with the slide-down.
     */
    @Override public void onImageStripBrandingError(Throwable error) {
        exit();
        overridePendingTransition(R.anim.anim_no_change, R.anim.anim_slide_down);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_make_video);
        ButterKnife.inject(this);
        App.getInstance().trackScreenName("Save Video");

        mUrl = getIntent().getStringExtra(URL_KEY);
        mSlug = getIntent().getStringExtra(SLUG_KEY);
        // Passes 750 unchanged, with a weakly held listener: onPhotoDisplayed starts encoding and
        // onError calls exit.
        mImageView.animate(mUrl, mSlug, 750,
                new MakingVideoActivityPhotoDisplayedListener(this));
        mOriginalCreatorUserName = getIntent().getStringExtra(ORIGINAL_CREATOR_NAME_KEY);
        mIsFromInstagram = getIntent().getBooleanExtra(IS_INSTAGRAM_SHARE, false);
        mCropAmount = getIntent().getDoubleExtra(CROP_AMOUNT_KEY, -1);
        // The watermark defaults to on when the extra is absent; the other flags default to off.
        mShowWatermark = getIntent().getBooleanExtra(SHOW_WATERMARK_KEY, true);
        mIsProfileShare = getIntent().getBooleanExtra(IS_PROFILE_SHARE, false);
        mAudioPath = getIntent().getStringExtra(AUDIO_PATH);
        Crashlytics.log(TAG + "ON CREATE");
    }

    /**
     * Picks the path by mIsProfileShare. Profile shares store the bitmap and run the branding
     * worker, whose outcome arrives in onBrandedImageStripReady or onImageStripBrandingError.
     * Other shares encode the bitmap directly with all the intent options.
     */
    private void launchEncodeVideoTask(Bitmap gifBitmap) {
        if (mIsProfileShare) {
            mStrip = gifBitmap;
            new BackgroundJob<>(new BrandAvatarBackgroundWorker(this)).execute();
        } else {
            new SaveVideoTask(
                    mUrl,
                    mSlug,
                    gifBitmap,
                    mOriginalCreatorUserName,
                    this,
                    mCropAmount,
                    mShowWatermark,
                    mIsFromInstagram,
                    mAudioPath
            ).execute();
        }
    }

    /**
     * Runs the encode in the background and holds the activity only weakly, so each use of the
     * activity checks mActivityRef.get() first. The result is the video File, or null on any
     * failure.
     */
    private static class SaveVideoTask extends AsyncTask<Void, Integer, File> {
        private final String mUrl;
        private final String mSlug;
        private final Bitmap mBitmap;
        private final String mOriginalCreatorUserName;
        private final WeakReference<MakingVideoActivity> mActivityRef;
        private final double mCropAmount;
        private final boolean mShowWatermark;
        private final boolean mIsFromInstagram;
        private final String mAudioPath;

        /**
         * Connects EncodeVideoUtil's callbacks to the activity. Progress goes through this task's
         * onProgressUpdate to the bar, and messages go to updateMessage, which posts its own work
         * to the UI thread.
         */
        private EncodeVideoUtil.EncodeVideoProgressListener mProgressListener
                = new EncodeVideoUtil.EncodeVideoProgressListener() {
            @Override public void onProgressUpdate(int progress) {
                SaveVideoTask.this.onProgressUpdate(progress);
            }

            @Override public void updateMessage(final int message) {
                if (mActivityRef.get() != null) {
                    mActivityRef.get().updateMessage(message);
                }
            }
        };

        public SaveVideoTask(
                String url,
                String slug,
                Bitmap bitmap,
                String originalCreatorUserName,
                MakingVideoActivity activity,
                double cropAmount,
                boolean watermark,
                boolean isFromInstagram,
                String audioPath) {
            mUrl = url;
            mSlug = slug;
            mBitmap = bitmap;
            mOriginalCreatorUserName = originalCreatorUserName;
            mActivityRef = new WeakReference<>(activity);
            mCropAmount = cropAmount;
            mShowWatermark = watermark;
            mIsFromInstagram = isFromInstagram;
            mAudioPath = audioPath;
        }

        @Override protected File doInBackground(Void... voids) {
            // If the activity is already gone, no work is done, and onPostExecute then posts a
            // failed result.
            if (mActivityRef.get() == null) {
                return null;
            }

            File audioFile = null;
            String audioFilePath = null;
            try {
                if (mAudioPath != null) {
                    // The audio file is named "share_" plus the slug with .m4a. The remote audio
                    // is downloaded into it before encoding, and its path is passed on; without an
                    // audio path, audioFilePath stays null.
                    audioFile = CameraFilePathHelper.getAudioRecordingFile(
                            mActivityRef.get(),
                            "share_" + mSlug,
                            ".m4a");
                    FileUtil.downloadFile(mAudioPath, audioFile);
                    audioFilePath = audioFile.getPath();
                }

                return EncodeVideoUtil.encodeFrames(
                        mSlug,
                        mBitmap,
                        mOriginalCreatorUserName,
                        mActivityRef.get(),
                        mProgressListener,
                        mCropAmount,
                        mShowWatermark,
                        mIsFromInstagram,
                        audioFilePath);
            } catch (Exception e) {
                // Exceptions and Errors (such as OutOfMemoryError) are both logged and turned into
                // a null result, so a failed download or encode still ends in onPostExecute.
                Crashlytics.logException(e);
            } catch (Error e) {
                Crashlytics.logException(e);
            }

            return null;
        }

        @Override protected void onProgressUpdate(Integer... progress) {
            // Only the first value is used; a call with no values is ignored.
            if (mActivityRef.get() != null && progress.length > 0) {
                mActivityRef.get().setProgressPercentage(progress[0]);
            }
        }

        @Override protected void onPostExecute(File saveVideoResult) {
            super.onPostExecute(saveVideoResult);

            // success is true only for a non-null file; for example, a null result yields success
            // false, videoFile null and the slug set. Posting it sticky lets a subscriber that
            // registers after this call still receive the latest SaveVideoResult.
            SaveVideoResult result = new SaveVideoResult();
            result.videoFile = saveVideoResult;
            result.success = true;
            result.slug = mSlug;

            if (saveVideoResult == null) {
                result.success = false;
            }

            EventBus.getDefault().postSticky(result);
            if (mActivityRef.get() != null) {
                mActivityRef.get().finish();
                mActivityRef.get().overridePendingTransition(
                        R.anim.anim_no_change, R.anim.anim_slide_down);
            }
        }
    }

    private static class MakingVideoActivityPhotoDisplayedListener implements NewAnimatedImageView.PhotoDisplayedListener {
        private final WeakReference<MakingVideoActivity> mActivityRef;

        public MakingVideoActivityPhotoDisplayedListener(MakingVideoActivity activity) {
            mActivityRef = new WeakReference<>(activity);
        }

        @Override public void onPhotoDisplayed(Bitmap bitmap) {
            if (mActivityRef.get() != null) {
                mActivityRef.get().launchEncodeVideoTask(bitmap);
            }
        }

        @Override public void onError() {
            if (mActivityRef.get() != null) {
                mActivityRef.get().exit();
            }
        }
    }

    /**
     * Failure path outside the task: a toast, then a sticky result with success false and no file,
     * then finish. A caller that wants a different close animation sets it after this call, as
     * onImageStripBrandingError does.
     */
    private void exit() {
        Toast.makeText(this, R.string.general_contact_error_message, Toast.LENGTH_LONG).show();
        SaveVideoResult result = new SaveVideoResult();
        result.success = false;
        result.slug = mSlug;
        EventBus.getDefault().postSticky(result);
        finish();
    }

    public void setProgressPercentage(int percentage) {
        mProgressBar.setProgress(percentage);
    }

    /**
     * Callers may be off the main thread (the task's listener calls this during encoding), so the
     * change is posted with runOnUiThread. Each new message resets the bar to 0 for the next
     * stage.
     */
    public void updateMessage(final int messageId) {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                mHeaderTextView.setText(messageId);
                mProgressBar.setProgress(0);
            }
        });
    }

    /**
     * Event posted when the screen ends. videoFile is null on failure and slug identifies the
     * photo; success is inherited from Result.
     */
    public static class SaveVideoResult extends Result {
        public File videoFile;
        public String slug;
    }
}
