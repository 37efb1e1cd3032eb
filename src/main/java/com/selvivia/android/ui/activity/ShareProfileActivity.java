/*
 * Shows the stored profile image as a branded preview and shares it as an animated gif. onCreate
 * reads the image URL and avatar slug from SharedPrefsManager, sizes the preview and requests the
 * image. onImageLoaded stores the strip and starts a BrandAvatarBackgroundWorker, whose listener
 * callbacks build the branded strip and then either show it or report an error. Tapping share
 * shows a loading view and starts a CreateProfileGifBackgroundWorker; createGif succeeds only once
 * the branded strip exists, and onGifReady hands a feed item to SharingUtil.
 */
package com.selvivia.android.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.model.FeedA;
import com.selvivia.android.sharing.BrandAvatarBackgroundWorker;
import com.selvivia.android.sharing.CreateProfileGifBackgroundWorker;
import com.selvivia.android.sharing.ProfileImageListener;
import com.selvivia.android.sharing.ProfileShareUtil;
import com.selvivia.android.sharing.SharingUtil;
import com.selvivia.android.ui.activity.base.BaseActivity;
import com.selvivia.android.ui.widget.NewAnimatedImageView;
import com.selvivia.android.utils.BackgroundJob;
import com.selvivia.android.utils.ImageLoader2;
import com.selvivia.android.utils.SharedPrefsManager;

public class ShareProfileActivity extends BaseActivity implements BrandAvatarBackgroundWorker.BrandAvatarListener {
    private static final String SCREEN_NAME = "Share Profile";

    /**
     * Fixed id set on the feed item that onGifReady shares.
     */
    public static int SHARE_ID = 12;

    @InjectView(R.id.share_profile_image_view)
    NewAnimatedImageView mImageView;

    @InjectView(R.id.brand_avatar_progress)
    View mProgressView;

    @InjectView(R.id.gif_creation_loading)
    View mGifCreationLoadingView;

    private ImageLoader2 mImageLoader;
    private String mUrl;
    private Bitmap mImageStrip;
    /**
     * Null until onBrandedImageStripReady runs, and createGif returns false while it is null.
     */
    private Bitmap mBrandedImageStrip;
    private int mImageWidth;
    private String mUsername;
    private String mSlug;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share_profile);
        ButterKnife.inject(this);
        App.getInstance().trackScreenName(SCREEN_NAME);
        mUrl = SharedPrefsManager.getInstance(this).getWebPUrl();
        mSlug = SharedPrefsManager.getInstance(this).getAvatarSlug();
        // A missing or empty slug shows the error toast and finishes the activity.
        if(mSlug == null || mSlug.isEmpty()) {
            onErrorCreatingGif();
            Crashlytics.logException(new RuntimeException("mSLUG missing in ShareProfileActivity"));
            finish();
        }

        mUsername = SharedPrefsManager.getInstance(this).getUserName();
        mImageLoader = App.getApiController().getGeneralImageLoader();

        setupImageView();

        mImageLoader.get(mUrl, new ProfileImageListener(this));
    }

    private void setupImageView() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mImageView
                .getLayoutParams();
        int StatusBarHeight = getStatusBarHeight();

        mImageWidth = getScreenWidth() - getResources().getDimensionPixelSize(
                        R.dimen.profile_share_preview_padding);
        int imageHeight = (mImageWidth * 4) / 3;

        params.width = mImageWidth;
        params.height = imageHeight;

        float toolbarHeight = getResources().getDimensionPixelSize(R.dimen.toolbar_height);
        float buttonHeight = getResources().getDimensionPixelSize(
                R.dimen.share_profile_button_height);
        // The translation centres the image in the space left between the toolbar and the button.
        // With a 1080×1920 screen, padding 80, toolbar 168, button 144 and status bar 72, the
        // width is 1000 and the height is 4000/3 = 1333. The available space is
        // (1920-144-168-1333-72)/2 = 101.5, so yOffset is 269.5.
        float availableSpace = (getScreenHeight() - buttonHeight - toolbarHeight - imageHeight -
                StatusBarHeight)/ 2.0f;
        float yOffset = toolbarHeight + availableSpace;

        mImageView.setLayoutParams(params);
        mImageView.setTranslationY(yOffset);
    }

    public int getStatusBarHeight() {
        int result = 0;
        // getIdentifier returns 0 when the platform has no such dimension, which leaves the height
        // at 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");

        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }

        return result;
    }

    public void onImageLoaded(Bitmap imageStrip) {
        // A null bitmap is ignored, which leaves the progress view showing.
        if (imageStrip != null) {
            mImageStrip = imageStrip;
            new BackgroundJob<>(new BrandAvatarBackgroundWorker(this)).execute();
        }
    }

    @Override
    public Bitmap createBrandedProfileImageStrip() {
        // BrandAvatarListener callback that builds the branded strip from mImageStrip.
        return ProfileShareUtil.createBrandedProfileImageStrip(mImageStrip, this);
    }

    @Override
    public void onBrandedImageStripReady(Bitmap result) {
        mBrandedImageStrip = result;
        // The branded strip becomes both the preview and the source that createGif uses.
        mImageView.setImageBitmap(result);
        mProgressView.setVisibility(View.GONE);
    }

    @Override
    public void onImageStripBrandingError(Throwable error) {
        mProgressView.setVisibility(View.GONE);
        // Also reached from CreateProfileGifBackgroundWorker.onError after a share click.
        mGifCreationLoadingView.setVisibility(View.GONE);
        Toast.makeText(this, R.string.general_contact_error_message, Toast.LENGTH_LONG).show();
    }

    public boolean createGif() {
        // Returns false if branding has not finished, for example when share is tapped before the
        // preview appears.
        if (mBrandedImageStrip == null) {
            return false;
        }
        return SharingUtil.saveAnimatedGifLocally(mSlug, mBrandedImageStrip, false, null, null,
                                                  false);
    }

    public void onGifReady() {
        mGifCreationLoadingView.setVisibility(View.GONE);
        FeedA feed = new FeedA();
        feed.setWebpUrl(mUrl);
        feed.setSlug(mSlug);
        feed.setId(SHARE_ID);
        SharingUtil.shareItem(feed, this, mImageWidth, ".", null, false);
    }

    public void onErrorCreatingGif() {
        mGifCreationLoadingView.setVisibility(View.GONE);
        Toast.makeText(this, R.string.general_contact_error_message, Toast.LENGTH_LONG).show();
    }

    @OnClick(R.id.btnBack)
    public void onBackNavButtonClicked() {
        finish();
    }

    @OnClick(R.id.share_profile_button)
    public void onShareProfileButtonClicked() {
        // The loading view stays visible until onGifReady, onErrorCreatingGif or
        // onImageStripBrandingError hides it.
        mGifCreationLoadingView.setVisibility(View.VISIBLE);
        new BackgroundJob<>(new CreateProfileGifBackgroundWorker(this)).execute();
    }

    @Override
    public void finish() {
        super.finish();
        // Slides out to the right, reversing the slide-in that launch uses.
        overridePendingTransition(R.anim.anim_slide_in_from_left, R.anim.anim_slide_out_to_right);
    }

    public static void launch(Activity origin) {
        Intent settings = new Intent(origin, ShareProfileActivity.class);
        origin.startActivity(settings);
        origin.overridePendingTransition(R.anim.anim_slide_in_from_right,
                R.anim.anim_slide_out_to_left);
    }
}
