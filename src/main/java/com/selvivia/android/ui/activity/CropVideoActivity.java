/*
 * Screen that shows the chosen image in a crop view and hands the user's choice on to the video
 * encoder screen. All entry points funnel into one private launch that packs the extras; onCreate
 * reads them back with defaults, and the continue button forwards them unchanged to
 * MakingVideoActivity, adding the crop amount, or NO_CROP when cropping is off. The crop view
 * reports toggles through CropToggle, which the button reads when pressed.
 */
package com.selvivia.android.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.model.FeedA;
import com.selvivia.android.sharing.EncodeVideoUtil;
import com.selvivia.android.ui.activity.base.BaseActivity;
import com.selvivia.android.ui.widget.CropView;

/**
 * First step of turning a post into a video: the user picks the square to keep (for Instagram and
 * Vine) or taps to crop at all (Save Video), then MakingVideoActivity encodes it.
 */
public class CropVideoActivity extends BaseActivity implements CropView.CropToggleListener {
    private static final String TAG = CropVideoActivity.class.getName();
    private static final String SCREEN_NAME = "Crop Video";
    private static final String URL_KEY = "url";
    private static final String SLUG_KEY = "slug";
    private static final String CREATOR_KEY = "creator_user_name";
    private static final String CACHED_WIDTH_KEY = "cached_width";
    private static final String CROP_ENABLED_KEY = "crop_enabled";
    private static final String SHOW_WATERMARK_KEY = "show_watermark";
    private static final String IS_INSTAGRAM_KEY = "is_instagram";
    private static final String IS_PROFILE_SHARE_KEY = "is_profile_share";
    private static final String AUDIO_KEY = "audio";

    private CropView mCropView;
    private boolean mCropEnabled;

    /** A post just uploaded by this user, shared to Instagram from the upload bar. */
    public static void launch(Activity origin, String url, String slug, String userName, int cachedWidth,
                              boolean isInstagram, String audioFile) {
        // Cropping and the watermark are always on here, and it is never a profile share.
        launch(origin, url, slug, userName, cachedWidth, true, true, isInstagram, false, audioFile);
    }

    /** A square video of a post for Instagram or Vine; the watermark credits the owner. */
    public static void launch(Activity origin, FeedA feedItem, boolean cropEnabled, int cachedWidth,
                              boolean isInstagram, String audioFile) {
        // Same as the full overload with the watermark forced on.
        launch(origin, feedItem, cropEnabled, true, cachedWidth, isInstagram, audioFile);
    }

    /** Save Video: only someone else's post gets the watermark. */
    public static void launch(Activity origin, FeedA feedItem, boolean cropEnabled, boolean showWatermark,
                              int cachedWidth, boolean isInstagram, String audioFile) {
        // A post without an owner gets an empty creator name rather than null.
        String owner = feedItem.getOwner() != null ? feedItem.getOwner().getUsername() : null;
        launch(origin, feedItem.getWebpUrl(), feedItem.getSlug(), owner == null ? "" : owner, cachedWidth,
                cropEnabled, showWatermark, isInstagram, feedItem.getId() == ShareProfileActivity.SHARE_ID, audioFile);
    }

    private static void launch(Activity origin, String url, String slug, String creator, int cachedWidth,
                               boolean cropEnabled, boolean showWatermark, boolean isInstagram,
                               boolean isProfileShare, String audioFile) {
        Intent intent = new Intent(origin, CropVideoActivity.class);
        intent.putExtra(URL_KEY, url);
        intent.putExtra(SLUG_KEY, slug);
        intent.putExtra(CREATOR_KEY, creator);
        intent.putExtra(CACHED_WIDTH_KEY, cachedWidth);
        intent.putExtra(CROP_ENABLED_KEY, cropEnabled);
        intent.putExtra(SHOW_WATERMARK_KEY, showWatermark);
        intent.putExtra(IS_INSTAGRAM_KEY, isInstagram);
        intent.putExtra(IS_PROFILE_SHARE_KEY, isProfileShare);
        intent.putExtra(AUDIO_KEY, audioFile);
        origin.startActivity(intent);
        // Slides this screen up over the caller; onBackPressed slides it down again.
        origin.overridePendingTransition(R.anim.anim_slide_up, R.anim.anim_no_change);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_video);
        Crashlytics.log(TAG + "ON CREATE");
        App.getInstance().trackScreenName(SCREEN_NAME);

        final Intent intent = getIntent();
        // With no extra given, cropping starts enabled.
        mCropEnabled = intent.getBooleanExtra(CROP_ENABLED_KEY, true);
        mCropView = (CropView) findViewById(R.id.crop_view);
        mCropView.setCropToggleListener(this);
        mCropView.cropImage(intent.getStringExtra(URL_KEY), intent.getStringExtra(SLUG_KEY), mCropEnabled,
                intent.getIntExtra(CACHED_WIDTH_KEY, getScreenWidth()));

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.continue_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The extras are read when the button is pressed, from the intent captured above,
                // and the defaults repeat those used in onCreate.
                MakingVideoActivity.launchMakingVideoActivity(CropVideoActivity.this,
                        intent.getStringExtra(URL_KEY),
                        intent.getStringExtra(SLUG_KEY),
                        intent.getStringExtra(CREATOR_KEY),
                        mCropEnabled ? mCropView.getCropAmount() : EncodeVideoUtil.NO_CROP,
                        intent.getBooleanExtra(SHOW_WATERMARK_KEY, true),
                        intent.getBooleanExtra(IS_INSTAGRAM_KEY, false),
                        intent.getBooleanExtra(IS_PROFILE_SHARE_KEY, false),
                        intent.getStringExtra(AUDIO_KEY));
                // This screen closes once encoding starts, so going back from the encoder skips
                // the crop step.
                finish();
            }
        });
    }

    @Override
    public void CropToggle(boolean isCropEnabled) {
        // Only the flag is stored; the crop amount is read when the user continues.
        mCropEnabled = isCropEnabled;
    }

    @Override
    public void onBackPressed() {
        finish();
        // Uses the slide-down exit matching the slide-up used on launch.
        overridePendingTransition(R.anim.anim_no_change, R.anim.anim_slide_down);
    }
}
