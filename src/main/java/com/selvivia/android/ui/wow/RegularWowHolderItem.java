/*
 * Binds one post into a row view that is bound again to other posts over time, showing either a
 * grid of photos or an auto-playing video, with optional description, title and link button.
 * bindPost resets the row, sets text and padding, styles the link and, for video posts, loads a
 * cover frame and sizes the surface; bindImages then fills the photo grid for posts without video.
 * Playback starts when the video surface is created, a 250 ms polling loop drives the progress bar
 * and milestone analytics, and the player is rebuilt when a video ends. Background link-building
 * and cover-frame work is held in one subscription set that cleanup clears.
 */
package com.selvivia.android.ui.wow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.Optional;

import com.crashlytics.android.Crashlytics;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.util.Util;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.analytics.HHAnalytics;
import com.selvivia.android.model.server.responses.WowPhoto;
import com.selvivia.android.model.server.responses.WowPost;
import com.selvivia.android.network.volley.ResponseListener;
import com.selvivia.android.player.demo.EventLogger;
import com.selvivia.android.player.demo.player.DemoPlayer;
import com.selvivia.android.player.demo.player.ExtractorRendererBuilder;
import com.selvivia.android.ui.Animations;
import com.selvivia.android.ui.activity.SelviviaInAppBrowser;
import com.selvivia.android.ui.activity.PhotoDetailActivity;
import com.selvivia.android.ui.listener.DoubleClickListener;
import com.selvivia.android.ui.videoprofile.VideoProfileActivity;
import com.selvivia.android.ui.widget.SelviviaImage;
import com.selvivia.android.ui.widget.WowVideoProgress;
import com.selvivia.android.utils.Linkify;
import com.selvivia.android.utils.SelviviaSize;
import com.selvivia.android.volley.VolleyError;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class RegularWowHolderItem extends WowViewHolder
        implements SurfaceHolder.Callback, DemoPlayer.Listener {

    /**
     * Milliseconds after the latest audio toggle before the speaker icon is hidden again.
     */
    private static final int AUDIO_CONTROL_FADE_DELAY = 4000;

    @InjectView(R.id.wow_photo_container) ViewGroup mPhotoContainer;
    @InjectView(R.id.wow_description) TextView mDescriptionTextView;
    @Optional @InjectView(R.id.wow_title) TextView mTitleTextView;

    @InjectView(R.id.wow_video_container) SurfaceView mVideoPlayer;
    @Optional @InjectView(R.id.wow_link_button) Button mLinkButton;
    @InjectView(R.id.video_control_wrapper) View videoWrapper;
    @InjectView(R.id.audio_control) ImageView audioControl;
    @InjectView(R.id.video_progress) WowVideoProgress progressView;

    @InjectView(R.id.wow_video_cover) ImageView videoCover;
    @InjectView(R.id.wow_video_spinner) View spinner;

    private DemoPlayer player;

    private Activity mContext;
    /**
     * Set by a double tap so that the single-tap action already queued for that tap is dropped
     * instead of run.
     */
    private boolean mSingleClickCanceled;
    private final LayoutInflater mLayoutInlator;
    private final CompositeSubscription mLikifySubscriptions;
    /**
     * True when the post has no text for its layout case; bindPhoto uses it both to show the owner
     * tag and to turn off the photo inset.
     */
    private boolean mShowTag;
    private WowPost mPost;
    /**
     * Photos of the post being laid out; getPhotoSize and configureParams read it, so it must be
     * set before images are sized or positioned.
     */
    private List<WowPhoto> mCurrentPhotoList;
    private final SelviviaSize mTwoRowSize;
    private final SelviviaSize mInsetTwoRowSize;
    private final int mDefaultInset;
    private final SelviviaSize mInsetFullSize;
    private final SelviviaSize mFullSize;
    private final Drawable mTagBackground;

    private boolean continueMonitoringProgress;
    private String videoUrl;
    private boolean isAudioOn;

    /**
     * Stamp written by each audio tap and compared by the hide that tap queues.
     */
    private double lastFadeRequest = 0;
    /**
     * Last analytics milestone sent, as one of the VIEWED_ steps below; trackProgress only moves
     * one step past it.
     */
    private int lastTrackedPercentage = 0;
    /**
     * Milestone steps, not percentages: step 1 stands for 25% and step 4 for 100%, as
     * getPercentage maps them back to labels.
     */
    private final int VIEWED_0_PERCENT = 0;
    private final int VIEWED_25_PERCENT = 1;
    private final int VIEWED_50_PERCENT = 2;
    private final int VIEWED_75_PERCENT = 3;
    private final int VIEWED_100_PERCENT = 4;

    private final Handler mHandler;
    int hyperGreen;

    public RegularWowHolderItem(View itemView, SelviviaSize twoRowSize, SelviviaSize insetTwoRowSize,
                                int defaultInset, SelviviaSize insetFullSize, SelviviaSize fullSize, Drawable tagBackground) {
        super(itemView);

        // Fields must be bound before the surface callback is registered, since the check below
        // reads the injected video view.
        ButterKnife.inject(this, itemView);
        if (mVideoPlayer != null) {
            mVideoPlayer.getHolder().addCallback(this);
        }
        mHandler = new Handler();
        mLayoutInlator = LayoutInflater.from(itemView.getContext());
        mLikifySubscriptions = new CompositeSubscription();
        mTwoRowSize = twoRowSize;
        mInsetTwoRowSize = insetTwoRowSize;
        mDefaultInset = defaultInset;
        mInsetFullSize = insetFullSize;
        mFullSize = fullSize;
        mTagBackground = tagBackground;

        // Default link button color and corner radius, reused by clearViews to reset the button
        // and by bindLink when the post has its own color.
        hyperGreen = itemView.getResources().getColor(R.color.hyper_green);
        cornerRadius = itemView.getResources().getDimensionPixelSize(R.dimen.action_button_corner_radius);
    }

    private int cornerRadius;

    /**
     * Reset and refill run in order: clearViews hides what the previous post left, bindText sets
     * padding and reports whether text is present, and the inverse of that becomes mShowTag for
     * bindImages. mContext and mPost are stored first because playback, link clicks and analytics
     * read them later from callbacks.
     */
    public void bindPost(WowPost post, Activity context) {
        mContext = context;
        mPost = post;
        clearViews();
        mShowTag = !bindText(post, context);
        progressView.setColor(post.color);
        // The progress bar is inset on both sides by the default inset, and the audio icon is
        // shifted right by the same amount.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progressView.getLayoutParams();
        params.setMargins(mDefaultInset, 0, mDefaultInset, 0);
        audioControl.setTranslationX(mDefaultInset);
        bindLink(post, context);

        // Only posts with a video URL and a video surface in the layout get a cover frame and a
        // sized player; the player itself starts later in surfaceCreated.
        if (hasVideo(post)) {
            mCurrentPhotoList = null;
            getFirstFrame(post);
            setupVideo(post);
        }

        // The photo list is cleared before the video sizing call, so getPhotoSize(0, true) there
        // sees null, which counts as last; the post's list is set only afterwards.
        mCurrentPhotoList = post.photos;
    }

    /**
     * A post counts as video only when its URL is non-empty and this layout includes the video
     * surface; otherwise it is shown as photos.
     */
    private boolean hasVideo(WowPost post) {
        return (post.video_url != null && !post.video_url.isEmpty()) && mVideoPlayer != null;
    }

    public void clearImageRequests() {
    }

    public void cleanup() {
        // Cancels pending link-building and cover-frame work so their results can no longer reach
        // this row's views.
        if (mLikifySubscriptions != null) {
            mLikifySubscriptions.clear();
        }
    }

    public void bindImages(WowPost post, Context context) {
        // The photo list is set before binding so sizing and below-rules see every photo; each
        // photo's index picks its grid slot.
        if (!hasVideo(post)) {
            int i = 0;
            mCurrentPhotoList = post.photos;
            for (WowPhoto photo : post.photos) {
                bindPhoto(post, photo, i, context, mShowTag);
                i++;
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Starts playback at most once while a player exists, and ignores posts without a video
        // URL. videoUrl was already set by setupVideo during bindPost.
        if (player == null) {
            if (mPost.video_url != null && !mPost.video_url.isEmpty()) {
                videoGo();
            }
        }
    }

    private void videoGo() {
        videoGo(false);
    }

    private void videoGo(boolean audioOn) {
        // Builds a fresh player for videoUrl each time, attaches the surface and an event logger,
        // applies the stored isAudioOn choice, starts playing and turns on progress polling.
        ExtractorRendererBuilder rendererBuilder = new ExtractorRendererBuilder(mContext, Util.getUserAgent(mContext, "Snapshare"), Uri.parse(videoUrl));
        videoWrapper.setVisibility(View.VISIBLE);
        player = new DemoPlayer(rendererBuilder);
        player.prepare();
        player.setSurface(mVideoPlayer.getHolder().getSurface());
        EventLogger eventLogger = new EventLogger();
        eventLogger.startSession();
        player.addListener(eventLogger);
        player.setInfoListener(eventLogger);
        player.setInternalErrorListener(eventLogger);
        player.addListener(this);
        player.setAudioOn(isAudioOn);
        player.setPlayWhenReady(true);
        continueMonitoringProgress = true;
        startMonitoringProgress();
    }

    /**
     * Polls every 250 ms while continueMonitoringProgress is true; progress is position over
     * duration, so 3000 of 12000 ms gives 0.25, which reaches the first milestone.
     * surfaceDestroyed clears the flag, ending the loop at its next tick.
     */
    private void startMonitoringProgress() {
        if (player != null) {
            float progress = (float)player.getCurrentPosition()/(float)player.getDuration();
            progressView.setProgress(progress);
            trackProgress(progress);
        }
        if (continueMonitoringProgress) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startMonitoringProgress();
                }
            }, 250);
        }
    }

    /**
     * Sends at most one milestone per tick, and only the next in order, because each check needs
     * the previous step recorded. A first reading of 0.6 after READY logs 25%, and the tick 250 ms
     * later logs 50%.
     */
    private void trackProgress(float progress) {
        if (progress >= .25 && lastTrackedPercentage == VIEWED_0_PERCENT) {
            logVideoPlayed(mPost, VIEWED_25_PERCENT);
        } else if (progress >= .50 && lastTrackedPercentage == VIEWED_25_PERCENT) {
            logVideoPlayed(mPost, VIEWED_50_PERCENT);
        } else if (progress >= .75 && lastTrackedPercentage == VIEWED_50_PERCENT) {
            logVideoPlayed(mPost, VIEWED_75_PERCENT);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing player here lets surfaceCreated start a new one when the surface comes back.
        if (player != null) {
            player.release();
            player = null;
        }
        continueMonitoringProgress = false;
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        // On end the player is released and rebuilt so the video loops, and 100% is logged. On
        // READY the cover and spinner hide, the audio icon shows, and step 0 is logged, which
        // restarts milestone tracking for each play-through.
        if (playbackState == ExoPlayer.STATE_ENDED) {
            boolean audioOn = player.isAudioOn();
            player.release();
            videoGo(audioOn);
            logVideoPlayed(mPost, VIEWED_100_PERCENT);
        } else if (playbackState == ExoPlayer.STATE_READY) {
            audioControl.setVisibility(View.VISIBLE);
            videoCover.setVisibility(View.GONE);
            spinner.setVisibility(View.GONE);
            logVideoPlayed(mPost, VIEWED_0_PERCENT);
        }
    }

    @Override
    public void onError(Exception e) {
        // Player errors are only reported; the row keeps its current views.
        Crashlytics.logException(e);
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

    }

    private void setupVideo(WowPost post) {
        // Index 0 with inset gives the full inset size here, so the surface matches the cover
        // sized in getFirstFrame.
        SelviviaSize size = getPhotoSize(0, true);
        ViewGroup.LayoutParams params = mVideoPlayer.getLayoutParams();
        params.width = size.width;
        params.height = size.height;
        mVideoPlayer.setLayoutParams(params);
        videoWrapper.setVisibility(View.VISIBLE);
        mPhotoContainer.setVisibility(View.GONE);
        // Playback and cover extraction go through the app proxy's URL for the video, not the
        // post's raw URL.
        videoUrl = App.getInstance().getProxy().getProxyUrl(post.video_url);
        mVideoPlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before a player exists do nothing. Each tap toggles audio, shows the
                // animated speaker or the muted icon, and queues a hide after
                // AUDIO_CONTROL_FADE_DELAY.
                if (player != null) {
                    boolean audioOn = player.toggleAudio();
                    audioControl.setVisibility(View.VISIBLE);
                    if (audioOn) {
                        audioControl.setImageResource(0);
                        audioControl.setImageResource(R.anim.audio_animation);
                        ((AnimationDrawable) audioControl.getDrawable()).start();
                    } else {
                        audioControl.setImageResource(R.drawable.speaker_muted);
                    }
                    isAudioOn = audioOn;
                    // Each tap gets its own random stamp; the queued hide runs only if no later
                    // tap has replaced lastFadeRequest, so every tap extends the icon's time on
                    // screen.
                    final double reqID = Math.random() * 300;
                    lastFadeRequest = reqID;
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (reqID == lastFadeRequest) {
                                audioControl.setVisibility(View.GONE);
                            }
                        }
                    }, AUDIO_CONTROL_FADE_DELAY);
                }
            }
        });

    }

    /**
     * When showTag is true the image is laid out without inset and carries a tag with the owner's
     * name that opens the owner's profile; otherwise it is inset and untagged. Either way it loads
     * the WebP URL with a 750 ms animation and gets the tap handlers.
     */
    private void bindPhoto(final WowPost post, final WowPhoto photo, int position, final Context c, boolean showTag) {
        final SelviviaImage image = getConfiguredImageForIndex(position, !showTag, c, photo.getId());
        image.clearWowTag();
        image.showImage(true);

        if (showTag) {
            if (photo.getOwner() != null) {
                image.showWowTag(photo.getOwner().getUsername());
            }
            image.animate(photo.getWebpUrl(), "", 750);
            setOwnerOnClickListener(photo, c, image.getWowTag());
        } else {
            image.animate(photo.getWebpUrl(), "", 750);
        }

        setPhotoOnClickListener(post, photo, c, image);
        image.setVisibility(View.VISIBLE);
    }

    /**
     * Reuses or inflates the child at index, gives it the photo's id so images in later rows can
     * be placed below it, then sizes and anchors it by index.
     */
    private SelviviaImage getConfiguredImageForIndex(int index, boolean inset, Context c, int id) {
        SelviviaImage unconfiguredImaged = getUnconfiguredImageForIndex(index, c);

        unconfiguredImaged.setVisibility(View.VISIBLE);

        unconfiguredImaged.setId(id);
        SelviviaSize size = getPhotoSize(index, inset);
        unconfiguredImaged.setLayoutParams(
                configureParams(index, new RelativeLayout.LayoutParams(size.width, size.height))
        );
        return unconfiguredImaged;
    }

    /**
     * Two-column grid: from index 2 on, each image goes below the one two places earlier; for
     * index 3 that is photo 1, found by the id read from mCurrentPhotoList.
     */
    private RelativeLayout.LayoutParams configureParams(int i, RelativeLayout.LayoutParams params) {
        if (i % 2 == 0) {
            // on the left
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        } else {
            // on the right
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        if (i - 2 >= 0) {
            params.addRule(RelativeLayout.BELOW, mCurrentPhotoList.get(i - 2).getId());
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        }
        return params;
    }

    /**
     * Reuses the child already at that index when there is one, else inflates a new image and
     * inserts it there, keeping child order equal to photo order.
     */
    private SelviviaImage getUnconfiguredImageForIndex(int index, Context c) {
        int children = mPhotoContainer.getChildCount();
        if (index <= children) {
            View v = mPhotoContainer.getChildAt(index);
            if (v != null) {
                return (SelviviaImage)v;
            }
        }
        return inflateNewSelviviaImage(c, index);
    }

    private SelviviaImage inflateNewSelviviaImage(Context c, int index) {
        // Inflated with the container as parent for its layout params but not attached, then added
        // at the requested position.
        SelviviaImage i = (SelviviaImage)mLayoutInlator.inflate(R.layout.wow_regular_image, mPhotoContainer, false);
        mPhotoContainer.addView(i, index);
        return i;
    }

    // Only an even-indexed last photo gets the full width
    private SelviviaSize getPhotoSize(int index, boolean isInset) {
        // With three photos, indices 0 and 1 get the two-column size and index 2, even and last,
        // gets full width; with two photos both stay two-column.
        if ( (index != 0 && index % 2 == 1) || !isLastPhoto(index) ) {
            return isInset ? mInsetTwoRowSize : mTwoRowSize;
        }
        return isInset ? mInsetFullSize : mFullSize;
    }

    private boolean isLastPhoto(int index) {
        // A missing or empty list counts as last for any index, which is what gives a video the
        // full size.
        return mCurrentPhotoList == null || mCurrentPhotoList.isEmpty() || mCurrentPhotoList.size() - 1 == index;
    }

    /**
     * Hides recycled images rather than removing them, and restores the default link color. Every
     * child is assumed to be a SelviviaImage.
     */
    private void clearViews() {
        if (videoWrapper != null) {
            videoWrapper.setVisibility(View.GONE);
        }
        if (mLinkButton != null) {
            // Resets the button to the default color, since bindLink recolors it only when the
            // post supplies a color.
            GradientDrawable coloredButton = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{hyperGreen, hyperGreen});
            coloredButton.setShape(GradientDrawable.RECTANGLE);
            coloredButton.setCornerRadius(cornerRadius);
            mLinkButton.setBackground(coloredButton);
        }
        spinner.setVisibility(View.GONE);
        mDescriptionTextView.setVisibility(View.GONE);
        if (mTitleTextView != null) {
            mTitleTextView.setVisibility(View.GONE);
        }
        for (int i = 0; i < mPhotoContainer.getChildCount(); i++) {
            SelviviaImage image = (SelviviaImage)mPhotoContainer.getChildAt(i);
            image.clearImage();
            image.setVisibility(View.GONE);
        }
        mPhotoContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Returns whether the post has text for its layout case, as decided by the padding step. Text
     * is shown at once as plain text, then replaced with linked text when background linkify
     * finishes; the view tags, the post id for the description and the id plus Title for the
     * title, let a late result tell whether the row now shows another post. A title is shown only
     * when a description is present.
     */
    private boolean bindText(WowPost post, final Context c) {
        boolean showTag = setupPaddingBasedOnText(post);

        if (post.description != null && post.description.length() > 0) {
            mDescriptionTextView.setVisibility(View.VISIBLE);

            final SpannableStringBuilder sb = new SpannableStringBuilder(post.description);

            mDescriptionTextView.setTag(post.id);
            mDescriptionTextView.setText(sb);

            linkifyText(mDescriptionTextView, sb, post.id, c, post.color);

            if (post.title != null && post.title.length() > 0) {
                mTitleTextView.setVisibility(View.VISIBLE);
                final SpannableStringBuilder titleText = new SpannableStringBuilder(post.title.toUpperCase());

                mTitleTextView.setTag(post.id + "Title");
                mTitleTextView.setText(titleText);

                linkifyText(mTitleTextView, titleText, post.id + "Title", c, post.color);
            }
        }
        return showTag;
    }

    /**
     * Posts with both a link URL and link text judge text by the title; all others by the
     * description.
     */
    private boolean setupPaddingBasedOnText(WowPost post) {
        if ((post.link_url != null && !post.link_url.isEmpty()) &&
                (post.link_text != null && !post.link_text.isEmpty())) {
            return setupPaddingLink(post);
        }
        return setupPaddingRegular(post);
    }

    /**
     * With a description, the photo container is inset on left, top and right; without one it has
     * no padding.
     */
    private boolean setupPaddingRegular(WowPost post) {
        boolean hasText = post.description != null && post.description.length() > 0;
        if (!hasText) {
            mPhotoContainer.setPadding(0, 0, 0, 0);
        } else {
            mPhotoContainer.setPadding(mDefaultInset, mDefaultInset, mDefaultInset, 0);
        }
        return hasText;
    }

    /**
     * With a title, the container is inset on left and right only; without one it has no padding.
     */
    private boolean setupPaddingLink(WowPost post) {
        boolean hasText = post.title != null && post.title.length() > 0;
        if (!hasText) {
            mPhotoContainer.setPadding(0, 0, 0, 0);
        } else {
            mPhotoContainer.setPadding(mDefaultInset, 0, mDefaultInset, 0);
        }
        return hasText;
    }

    /**
     * Without a complete link (a button in the layout, non-empty link text and URL), text views
     * are placed by whether the post has video: no shift and right padding 20 for photo posts, a
     * shift of one inset and right padding of two insets for video posts.
     */
    private void bindLink(final WowPost post, final Context c) {
        if (mLinkButton == null ||
                post.link_text == null || post.link_text.isEmpty() ||
                post.link_url == null || post.link_url.isEmpty()) {
            if (mTitleTextView != null) {
                if (post.video_url == null || post.video_url.isEmpty()) {
                    mTitleTextView.setTranslationX(0);
                    mTitleTextView.setPadding(mTitleTextView.getPaddingLeft(), mTitleTextView.getPaddingTop(), 20, mTitleTextView.getPaddingBottom());
                } else {
                    mTitleTextView.setTranslationX(mDefaultInset);
                    mTitleTextView.setPadding(mTitleTextView.getPaddingLeft(), mTitleTextView.getPaddingTop(), mDefaultInset * 2, mTitleTextView.getPaddingBottom());
                }
            }
            if (mDescriptionTextView != null) {
                if (post.video_url == null || post.video_url.isEmpty()) {
                    mDescriptionTextView.setTranslationX(0);
                    mDescriptionTextView.setPadding(mDescriptionTextView.getPaddingLeft(), mDescriptionTextView.getPaddingTop(), 20, mDescriptionTextView.getPaddingBottom());
                } else {
                    mDescriptionTextView.setTranslationX(mDefaultInset);
                    mDescriptionTextView.setPadding(mDescriptionTextView.getPaddingLeft(), mDescriptionTextView.getPaddingTop(), mDefaultInset * 2, mDescriptionTextView.getPaddingBottom());
                }
            }
            return;
        }

        // With a link, text always takes the shifted, inset placement.
        if (mTitleTextView != null) {
            mTitleTextView.setTranslationX(mDefaultInset);
            mTitleTextView.setPadding(mTitleTextView.getPaddingLeft(), mTitleTextView.getPaddingTop(), mDefaultInset * 2, mTitleTextView.getPaddingBottom());
        }
        if (mDescriptionTextView != null) {
            mDescriptionTextView.setTranslationX(mDefaultInset);
            mDescriptionTextView.setPadding(mDescriptionTextView.getPaddingLeft(), mDescriptionTextView.getPaddingTop(), mDefaultInset * 2, mDescriptionTextView.getPaddingBottom());
        }

        if (post.color != null && !post.color.isEmpty()) {
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse; the
            // check above only skips a missing or empty color.
            int color = Color.parseColor(post.color);
            GradientDrawable coloredButton = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{color, color});
            coloredButton.setShape(GradientDrawable.RECTANGLE);
            coloredButton.setCornerRadius(cornerRadius);
            mLinkButton.setBackground(coloredButton);
        }

        mLinkButton.setText(post.link_text);
        // The URL is captured now, so the click opens the link of the post bound at this time.
        final String url = post.link_url;
        mLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchURL(url);
            }
        });
        if (post.title != null && !post.title.isEmpty()) {
            setupLinkTitle(post, c);
        } else {
            setupLinkNoTitle(post, c);
        }
    }

    /**
     * Without a title the button spans the full width less the default padding, and the
     * description takes the post color.
     */
    private void setupLinkNoTitle(WowPost post, Context c) {
        ViewGroup.LayoutParams buttonParams = mLinkButton.getLayoutParams();
        buttonParams.width = mFullSize.width - mContext.getResources().getDimensionPixelSize(R.dimen.default_padding);
        mLinkButton.setLayoutParams(buttonParams);

        if (post.color != null && !post.color.isEmpty()) {
            mDescriptionTextView.setTextColor(Color.parseColor(post.color));
        }
    }

    /**
     * With a title the button matches the inset full-size width.
     */
    private void setupLinkTitle(WowPost post, Context c) {
        ViewGroup.LayoutParams params = mLinkButton.getLayoutParams();
        params.width = mInsetFullSize.width;
        mLinkButton.setLayoutParams(params);
    }

    private void launchURL(String url) {
        // Links containing that host open in the in-app browser; any other URL goes to an
        // ACTION_VIEW intent, and a failure to start it, such as no app that handles it, is logged
        // instead of thrown. The tap is tracked either way.
        if (url.contains("snapshare.example")) {
            SelviviaInAppBrowser.launch(mContext, url);
        } else {
            try {
                Intent termsOfUseIntent = new Intent(Intent.ACTION_VIEW);
                termsOfUseIntent.setData(Uri.parse(url));
                mContext.startActivity(termsOfUseIntent);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
        trackLinkClick();
    }

    private void trackLinkClick() {
        Map<String, Object> properties = new HashMap<>();
        // The post title is reported when present, otherwise the button's link text.
        properties.put("Title", mPost.title != null && !mPost.title.isEmpty() ? mPost.title : mPost.link_text);
        properties.put("ID", mPost.id);

        HHAnalytics.trackEventWithProperties(mContext, "Tapped WOW Link", properties);
    }

    /**
     * Link building runs on a new thread and its result is applied on the main thread; the
     * subscription joins mLikifySubscriptions so cleanup can cancel it.
     */
    private void linkifyText(final TextView tv, final SpannableStringBuilder sb, final String tag, final Context c, final String color) {
        mLikifySubscriptions.add(
                Observable.defer(new Func0<Observable<Linkify.LinkifyResult>>() {
                    @Override
                    public Observable<Linkify.LinkifyResult> call() {
                        return Observable.just(Linkify.buildLinks(sb, c, tv, false, color));
                    }
                })
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Linkify.LinkifyResult>() {
                            @Override
                            public void call(Linkify.LinkifyResult linkifyResult) {
                                // The row may have been rebound while links were built, so the tag
                                // must still match before the text is replaced.
                                if (tv.getTag().equals(tag)) {
                                    tv.setMovementMethod(LinkMovementMethod.getInstance());
                                    tv.setText(linkifyResult.stringBuilder);
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                Crashlytics.logException(throwable);
                            }
                        })
        );
    }

    /**
     * A single tap waits 240 ms so a double tap can cancel it: the double tap sets
     * mSingleClickCanceled and likes the photo, and the queued runnable then only clears the flag.
     * Otherwise a post without a link URL opens the photo detail, and one with a link opens the
     * link.
     */
    private void setPhotoOnClickListener(final WowPost post, final WowPhoto photo, final Context c, final SelviviaImage image) {
        image.setOnClickListener(new DoubleClickListener() {
            @Override
            public void onSingleClick(View v) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mSingleClickCanceled) {
                            mSingleClickCanceled = false;
                            return;
                        }
                        if (post.link_url == null) {
                            PhotoDetailActivity.launch((Activity) c, photo.getSlug(), photo.getWebpUrl(), photo.getId(), photo.getOwner() != null ? photo.getOwner().getUsername() : "", "Wow", "");
                        } else {
                            launchURL(post.link_url);
                        }
                    }
                }, 240);
            }

            @Override
            public void onDoubleClick(View v) {
                mSingleClickCanceled = true;
                like(photo, image);
            }
        });
    }

    /**
     * The heart animation plays at once without waiting for the server; analytics are sent only on
     * success, and errors are ignored.
     */
    private void like(WowPhoto photo, final SelviviaImage image) {
        App.getApiController().likePhoto(photo.getSlug(), new ResponseListener<Void>() {

            @Override
            public void onResponse(Void response) {
                HHAnalytics.trackEngagementEventWithAction("Like", "");
                if (mContext != null) {
                    HHAnalytics.trackEvent(mContext, "Liked", "", "");
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        Animations.animateHeart(image, image.getContext(), false);
    }

    private void setOwnerOnClickListener(final WowPhoto photo, final Context c, View view) {
        view.setEnabled(true);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoProfileActivity.launch((Activity)c, photo.getOwner().getId(), photo.getOwner().getUsername(), photo.getOwner().getWebpUrl(), "Wow");
            }
        });
    }

    /**
     * Sizes the cover like the video, shows the spinner, and extracts the first frame of the
     * proxied video on a new thread. The cover is tagged with the post id so a frame arriving
     * after the row was rebound is dropped; only a matching frame hides the spinner.
     */
    private void getFirstFrame(WowPost post) {
        SelviviaSize size = getPhotoSize(0, true);
        ViewGroup.LayoutParams params = videoCover.getLayoutParams();
        params.width = size.width;
        params.height = size.height;
        videoCover.setLayoutParams(params);

        final String url = App.getInstance().getProxy().getProxyUrl(post.video_url);

        videoCover.setTag(post.id);
        final String tag = post.id;

        spinner.setVisibility(View.VISIBLE);

        mLikifySubscriptions.add(
                Observable.defer(new Func0<Observable<Bitmap>>() {
                    @Override
                    public Observable<Bitmap> call() {
                        return Observable.just(extractFrame(url));
                    }
                })
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Bitmap>() {
                            @Override
                            public void call(Bitmap bitmap) {
                                if (videoCover.getTag().equals(tag)) {
                                    videoCover.setImageBitmap(bitmap);
                                    spinner.setVisibility(View.GONE);
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                Crashlytics.logException(throwable);
                            }
                        })
        );
    }

    private Bitmap extractFrame(String url) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Reads from the proxied URL with no extra headers and returns the sync frame nearest to
        // time 0.
        retriever.setDataSource(url, new HashMap<String, String>());
        return retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
    }

    /**
     * Records percentsE as the last milestone before sending, which is what lets trackProgress
     * move to the next step; the event title falls back to the video's file name when the post has
     * no title.
     */
    private void logVideoPlayed(WowPost post, int percentsE) {
        lastTrackedPercentage = percentsE;
        Map<String, Object> properties = new HashMap<>();
        properties.put("Title", post.title != null && !post.title.isEmpty() ? post.title : getFilename(post.video_url));
        properties.put("ID", post.id);
        properties.put("Viewed", getPercentage(percentsE));

        HHAnalytics.trackEventWithProperties(mContext, "WOW Video Played", properties);
    }

    /**
     * Returns the part after the last slash only when at least two characters follow it:
     * a/b/clip.mp4 gives clip.mp4, while a path ending in a slash is returned whole. Null gives an
     * empty string.
     */
    private String getFilename(final String path) {
        if (path == null) {
            return "";
        }
        int sep = path.lastIndexOf('/') + 1;
        if (sep > 0 && sep < path.length() - 1) {
            return path.substring(sep);
        }
        return path;
    }

    /**
     * Maps a milestone step to its label; step 0 and any unknown value give 0%.
     */
    private String getPercentage(int percentsE) {
        String string = "0%";
        switch (percentsE) {
            case VIEWED_25_PERCENT:
                string = "25%";
                break;
            case VIEWED_50_PERCENT:
                string = "50%";
                break;
            case VIEWED_75_PERCENT:
                string = "75%";
                break;
            case VIEWED_100_PERCENT:
                string = "100%";
                break;
        }
        return string;
    }
}
