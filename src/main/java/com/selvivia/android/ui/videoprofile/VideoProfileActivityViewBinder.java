package com.selvivia.android.ui.videoprofile;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.OnTouch;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.constant.GlobalConstants;
import com.selvivia.android.model.PhotoA;
import com.selvivia.android.model.SearchResult;
import com.selvivia.android.model.UserCounts;
import com.selvivia.android.model.events.AudioUploadProgressEvent;
import com.selvivia.android.model.events.ProfilePhotoReadyEvent;
import com.selvivia.android.model.server.requests.CreateAudioRecordingRequest;
import com.selvivia.android.model.server.responses.CreateAudioRecordingResponse;
import com.selvivia.android.network.volley.ResponseListener;
import com.selvivia.android.sharing.videoprofile.ShareVideoProfileEncodeUtil;
import com.selvivia.android.ui.Animations;
import com.selvivia.android.ui.activity.PhotoDetailActivity;
import com.selvivia.android.ui.activity.SettingsActivity;
import com.selvivia.android.ui.adapter.PhotoResultsBuilder;
import com.selvivia.android.ui.adapter.UserSearchResultsAdapter;
import com.selvivia.android.ui.refresh.CustomPtrFrameLayout;
import com.selvivia.android.ui.refresh.ProfileBendLayout;
import com.selvivia.android.ui.refresh.PtrDefaultHandler;
import com.selvivia.android.ui.refresh.PtrHandler;
import com.selvivia.android.ui.widget.AudioUploadProgressView;
import com.selvivia.android.ui.widget.SnakeLoadingView;
import com.selvivia.android.ui.widget.typeface.TypefaceButton;
import com.selvivia.android.ui.wow.LoadMoreListener;
import com.selvivia.android.utils.AudioUtils;
import com.selvivia.android.utils.BackgroundJob;
import com.selvivia.android.utils.CameraFilePathHelper;
import com.selvivia.android.utils.SharedPrefsManager;
import com.selvivia.android.utils.ViewUtil;
import com.selvivia.android.utils.YouData.GridTag;
import com.selvivia.android.utils.references.RunnableCompleteListener;
import com.selvivia.android.utils.references.WeakRunnable;
import com.selvivia.android.volley.VolleyError;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Besides binding views, it acts as the grid's load-more listener, the touch manager's callback
 * target and the completion listener for the delayed recording timeout posted by startRecording.
 */
public class VideoProfileActivityViewBinder implements LoadMoreListener, VideoProfileTouchManager.VideoProfileTouchInterface, RunnableCompleteListener {

    /**
     * Counts strictly above this are shortened to thousands by formatCount; a count of exactly
     * 10000 is still shown in full.
     */
    private static int SHORTEN_COUNT_THRESHOLD = 10000;

    private static final String SCREEN_NAME_USER = "User";
    /**
     * Sentinel id given to the avatar photo built in loadFirstImage, so onPhotoLoaded can tell
     * when that particular image has arrived.
     */
    private static long FIRST_IMAGE_ID = -1980;

    private final VideoProfileActivity mContext;

    private final Resources mResources;

    private final boolean mIsMyProfile;

    /**
     * Becomes true only after the reveal animation delay in revealList, so the pull listener in
     * setupBounce cannot close the list while it is still sliding in.
     */
    private boolean mListVisible;

    private VideoProfileLoader mPhotoLoader;

    private UserSearchResultsAdapter mPhotoAdapter;

    private GridTag.GridTagUtil mGridUtil;

    private TypefaceButton mPublicPostsSwitch;
    private TypefaceButton mPrivatePostsSwitch;

    private TypefaceButton mFollowingSwitch;
    private TypefaceButton mFollowersSwitch;

    private ColorStateList mUnselectedColorState;

    private View mFooterView;

    private final int mScreenH;
    private final int mScreenW;

    private VideoProfileTouchManager mTouchManager;

    /**
     * Slideshow data: loadFirstImage appends the avatar, updateGrid inserts the first public page
     * after index 0, and addAdditionalPublicPage appends later pages.
     */
    private List<PhotoA> mVideoPhotos;

    /**
     * Vertical offset for the empty-state and loading views under grids that show a header
     * switcher: two toolbar heights plus the default padding.
     */
    int tabbedEmptyTranslation;

    /**
     * Vertical offset for the empty-state and loading views under grids without a switcher: one
     * toolbar height plus the default padding.
     */
    int standardEmptyTranslation;

    private String mAvatarUrl;

    private VideoProfilePagerAdapter imageAdapter;

    private int mToolbarHeight;

    private boolean mIsPlaying;

    /**
     * Starts true so resume does not start playback before the user has pressed play, and so the
     * first startPlayback goes through resumeAudioPlayback.
     */
    private boolean mIsPaused = true;

    /**
     * Set by next when the slideshow reaches the last loaded photo and more pages exist;
     * addAdditionalPublicPage clears it and advances once the page arrives.
     */
    private boolean mWaitingForNextPage = false;

    /**
     * Id of the next photo the slideshow is waiting to be cached; 0 means not waiting. While
     * non-zero, startPlayback does not start the loader and touch events are not passed to the
     * pager.
     */
    private long disabledWaitingForId;

    private MediaPlayer mediaPlayer;

    /**
     * True while cutToAudioOrLoadMore is waiting for another public page before it can encode;
     * addAdditionalPublicPage re-enters cutToAudioOrLoadMore while it is set.
     */
    private boolean pendingCutToAudio;

    /**
     * Set by onPhotoLoaded when the avatar sentinel photo has loaded; one of the three conditions
     * in isDataLoaded.
     */
    private boolean mFirstImageIsLoaded;

    /**
     * Set when the profile audio has been prepared, or when a newly uploaded local recording is
     * adopted; the play paths start the player only when this is true.
     */
    private boolean mAudioIsLoaded;

    /**
     * True between startRecording and finishRecording; decides whether a tap on the record view
     * starts or stops recording.
     */
    private boolean mRecording;

    /**
     * True after a recording finishes until it is deleted or the initial view is shown again;
     * while set, taps on the record view neither start nor stop a recording.
     */
    private boolean mRecordingPending;

    /**
     * Random id of the most recent recording, compared in onRunableComplete so a timeout posted
     * for an older recording does not stop a newer one.
     */
    private String lastRecordingID;

    /**
     * Length of the local recording as reported by MediaPlayer.getDuration, in milliseconds, and
     * sent as the request length in uploadAudio.
     */
    private double mRecordingDuration;

    //audio recorder
    private MediaRecorder mRecorder;

    //local audio playback
    MediaPlayer audioMediaPlayer;

    /**
     * Upload target and recording id returned by the create-recording request in uploadAudio, then
     * read by uploadAudioFile on the worker.
     */
    private String uploadUrl;

    private long audioID;

    /**
     * Guards the share buttons so only one encode job starts at a time; cleared by cancel, by
     * onShareProfileReady and by onShareProfileError.
     */
    private boolean isSaving;

    // Bind
    @InjectView(R.id.video_profile_pager)
    ViewPager mViewPager;
    @InjectView(R.id.title_container)
    View mTitleContainer;
    @InjectView(R.id.main_title)
    TextView mMainTitle;
    @InjectView(R.id.sub_title)
    TextView mSubTitle;
    @InjectView(R.id.btnBack)
    View mBackButton;
    @InjectView(R.id.exitButton)
    View mExitButton;
    @InjectView(R.id.btn_posts)
    Button mPosts;
    @InjectView(R.id.btn_parties)
    Button mParties;
    @InjectView(R.id.btn_likes)
    Button mLikes;
    @InjectView(R.id.btn_friends)
    Button mFriends;
    @InjectView(R.id.lbl_posts)
    TextView mPostsLabel;
    @InjectView(R.id.lbl_parties)
    TextView mPartiesLabel;
    @InjectView(R.id.lbl_likes)
    TextView mLikesLabel;
    @InjectView(R.id.lbl_friends)
    TextView mFriendsLabel;
    @InjectView(R.id.exitButtonFrame)
    View mHideListButton;
    @InjectView(R.id.no_posts)
    View mNoPostsView;
    @InjectView(R.id.no_posts_icon)
    ImageView mNoPostsIcon;
    @InjectView(R.id.no_posts_message)
    TextView mNoPostsMessage;
    @InjectView(R.id.info_layout)
    View mInfoLayout;
    @InjectView(R.id.info_text_name)
    TextView mInfoTextviewName;
    @InjectView(R.id.info_text_username)
    TextView mInfoTextviewUsename;
    @InjectView(R.id.info_text_site)
    TextView mInfoTextviewSite;
    @InjectView(R.id.pull_frame)
    ProfileBendLayout refreshFrame;
    @InjectView(R.id.grid_loading_view)
    View mLoadingView;
    @InjectView(R.id.listview_posts)
    ListView mContentListView;
    @InjectView(R.id.toolbar)
    View mToolbar;
    /**
     * Not injected: created in setupListView as the list header that holds the grid switcher
     * chosen in revealList.
     */
    FrameLayout mHeaderContainer;
    @InjectView(R.id.explicit_layout)
    RelativeLayout mExplicitLayout;
    @InjectView(R.id.explicit_footer)
    TextView mExplicitFooter;
    @InjectView(R.id.play_button)
    View mPlayButton;
    @InjectView(R.id.playback_loader_view)
    TextView mPlaybackLoaderView;
    @InjectView(R.id.record_button)
    View mSoundButton;
    @InjectView(R.id.playback_loader_spinner)
    View mPlaybackSpinner;
    @InjectView(R.id.blocked_layout)
    View mBlockedView;
    @InjectView(R.id.follow_button)
    View mFollowButton;
    @InjectView(R.id.unfollow_button)
    View mUnfollowButton;
    @InjectView(R.id.follow_button_container)
    View mFollowButtonContainer;
    @InjectView(R.id.share_button)
    View mShareButton;
    @InjectView(R.id.share_button_container)
    View mShareButtonContainer;
    @InjectView(R.id.unfollow_icon)
    View mUnfollowIcon;
    @InjectView(R.id.report_icon)
    View mReportIcon;
    @InjectView(R.id.block_icon)
    View mBlockIcon;
    @InjectView(R.id.secondary_menu)
    View mMenuLayout;
    @InjectView(R.id.profile_menu_container)
    View profileMenuContainer;
    @InjectView(R.id.more_button)
    ImageButton mToolbarMoreButton;
    @InjectView(R.id.settings_button)
    ImageButton mToolbarSettingsButton;
    @InjectView(R.id.block_btn)
    TypefaceButton mBlockButton;
    @InjectView(R.id.video_creation_progress)
    ProgressBar videoCreationProgress;
    @InjectView(R.id.record_view)
    View mRecordLayout;
    @InjectView(R.id.ball2)
    View mRecordBall;
    @InjectView(R.id.recording_instructions_text)
    View mInstructionTextView;
    @InjectView(R.id.record_button_container)
    View mSoundButtonContainer;
    @InjectView(R.id.record_button_text_View)
    TextView mRecordButtonTextView;
    @InjectView(R.id.audio_button_container)
    View mAudioButtonContainer;
    @InjectView(R.id.audio_length_button)
    TextView mAudioLengthButton;
    @InjectView(R.id.snake_loading_view)
    SnakeLoadingView snakeLoadingView;
    @InjectView(R.id.saving_video_progress_view)
    View savingVideoProgressContainer;
    @InjectView(R.id.choose_length_view)
    View mChooseLengthView;
    @InjectView(R.id.menu_background)
    View menuBackground;
    @InjectView(R.id.status_progress_bar)
    AudioUploadProgressView audioUploadProgressView;
    @InjectView(R.id.exitRecordingViewButton)
    View exitRecordingButton;
    @InjectView(R.id.upload_button)
    View audioUploadButton;

    /**
     * Only stores values and builds the photo loader and touch manager; no injected view can be
     * used until createView has run.
     */
    public VideoProfileActivityViewBinder(VideoProfileActivity activity, boolean isMyProfile, String avatarUrl, int screenWidth, int screenHeight) {
        mIsMyProfile = isMyProfile;
        mResources = activity.getResources();
        mAvatarUrl = avatarUrl;
        mContext = activity;
        mScreenW = screenWidth;
        mScreenH = screenHeight;
        mPhotoLoader = new VideoProfileLoader(this);
        mTouchManager = new VideoProfileTouchManager(this, screenWidth, screenHeight);
    }

    /**
     * Must be called once with the inflated layout before any other view method, since every setup
     * step reads injected views and the toolbar height; returns the same root.
     */
    public View createView(View root) {
        // Fills every @InjectView field and wires the @OnClick and @OnTouch handlers from the
        // layout.
        ButterKnife.inject(this, root);
        mToolbarHeight = mContext.getResources().getDimensionPixelSize(R.dimen.toolbar_height);
        int defaultPadding = mContext.getResources().getDimensionPixelSize(R.dimen.default_padding);

        // For example, a 168 px toolbar and 48 px padding give 216 px for standard grids and 384
        // px for tabbed ones.
        standardEmptyTranslation = mToolbarHeight + defaultPadding;
        tabbedEmptyTranslation = mToolbarHeight * 2 + defaultPadding;

        mGridUtil = new GridTag.GridTagUtil(mContext.getResources());

        audioUploadProgressView.setColor();
        configureToolbar();
        setupListView();
        setupPager();
        setupBounce();
        snakeLoadingView.start();

        return root;
    }

    /**
     * Own profile shows the settings button and hides the overflow menu button; another user's
     * profile does the reverse.
     */
    private void configureToolbar() {
        mToolbarMoreButton.setVisibility(mIsMyProfile ? View.GONE : View.VISIBLE);
        mToolbarSettingsButton.setVisibility(mIsMyProfile ? View.VISIBLE : View.GONE);
    }

    /**
     * Uses the pull frame only as a dismiss gesture: the refresh handler completes at once, so
     * pulling never starts a reload.
     */
    private void setupBounce() {
        refreshFrame.setPercentageChangeListener(new ProfileBendLayout.PercentageChangeListener() {
            @Override
            public void onPercentageChanged(float percentage, float offsetY) {
                // Pulled far enough: close the list
                if (percentage > 0.7 && mListVisible) {
                    hideList();
                    return;
                }

                // The title moves in proportion to the pull: with a 168 px toolbar, a 1920 px
                // screen and a 40 px offset this gives 336 * 40 / 1920 = 7, and the title then
                // moves by twice that, 14 px.
                float titleTranslationAmount = ((mToolbarHeight * 2f) * offsetY / mScreenH);

                // Offsets are added to the current translations, so each callback moves the views
                // further by the latest step, while alpha falls linearly to 0 as the pull
                // percentage reaches 1.
                mNoPostsView.setTranslationY(mNoPostsView.getTranslationY() + offsetY);
                mTitleContainer.setTranslationY(mTitleContainer.getTranslationY() + (titleTranslationAmount * 2));
                mContentListView.setAlpha(1f - percentage);
                mNoPostsView.setAlpha(1f - percentage);
                mMenuLayout.setAlpha(1 - percentage);
            }
        });

        refreshFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(CustomPtrFrameLayout frame) {
                // Ends the refresh immediately so the frame springs back.
                frame.refreshComplete();
            }

            @Override
            public boolean checkCanDoRefresh(CustomPtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
    }

    /**
     * Called when the profile data arrives; can run before or after the avatar image loads, so it
     * finishes by re-checking whether all loading is done.
     */
    public void showUserCounts(UserCounts userCounts) {
        // When no avatar URL was passed to the constructor, the one from the counts is used so the
        // slideshow still gets its first image.
        if (mAvatarUrl == null) {
            mAvatarUrl = userCounts.getWebpUrl();
            loadFirstImage(mAvatarUrl);
        }

        loadAudio();

        setupInfoViews(userCounts);

        mPlaybackLoaderView.setText(String.valueOf(userCounts.getPhotosCount()));

        // For a blocked user, the explicit warning, follow/record/share buttons, counts and title
        // stay unset and only the blocked overlay is shown.
        if (!userCounts.isBlocked()) {
            configureExplicit(userCounts);
            configureInfoButtons(userCounts);
            populateCounts(userCounts);
        } else
            showBlockedView(true);

        configureBlockButton();

        this.checkIfDataIsLoaded();
    }

    /**
     * Hides the loading animation once data is complete and brings the info layout back unless the
     * slideshow is playing.
     */
    private void checkIfDataIsLoaded() {
        if (this.isDataLoaded()) {
            snakeLoadingView.stop();

            if (!mIsPlaying)
                this.setInfoLayoutVisibility(true);
        }
    }

    /**
     * Only ever shows the warning; it is hidden again by the exit button handler, not here.
     */
    private void configureExplicit(UserCounts userCounts) {
        if (shouldShowExplicitWarning(userCounts)) {
            mExplicitLayout.setVisibility(View.VISIBLE);
            mExplicitFooter.setText(String.format(mResources.getString(R.string.you_explicit_footer), userCounts.getUserName().toUpperCase()));
        }
    }

    /**
     * Own profile gets record and share buttons tinted green and no follow button; another user's
     * profile gets only the follow button, shown when not yet followed.
     */
    private void configureInfoButtons(UserCounts counts) {
        colorDrawables();
        if (mIsMyProfile) {
            mFollowButtonContainer.setVisibility(View.GONE);
            mSoundButtonContainer.setVisibility(View.VISIBLE);
            mShareButtonContainer.setVisibility(View.VISIBLE);
            mSoundButton.getBackground().setColorFilter(mContext.getResources().getColor(R.color.hyper_green), PorterDuff.Mode.SRC_ATOP);
            mShareButton.getBackground().setColorFilter(mContext.getResources().getColor(R.color.hyper_green), PorterDuff.Mode.SRC_ATOP);
        } else {
            mFollowButtonContainer.setVisibility(counts.isFollowed() ? View.GONE : View.VISIBLE);
            mFollowButton.getBackground().setColorFilter(mContext.getResources().getColor(R.color.hyper_green), PorterDuff.Mode.SRC_ATOP);
            mSoundButtonContainer.setVisibility(View.GONE);
            mShareButtonContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Each count is formatted by formatCount, but the subtitle uses the raw photo count.
     */
    private void populateCounts(UserCounts userCounts) {
        mContext.updateTitle(userCounts.getUserName());

        mPosts.setText(formatCount(userCounts.getPhotosCount()));
        mParties.setText(formatCount(userCounts.getPartiesCount()));
        mFriends.setText(formatCount(userCounts.getFriendsCount()));
        mLikes.setText(formatCount(userCounts.getLikesCount()));

        // For example 57 photos with the label resource produce "57 " followed by the label text.
        buildSubtitleCount(userCounts.getPhotosCount(), mResources.getString(R.string.you_phhhotos));
    }

    /**
     * Warns only for a sensitive profile the viewer does not follow and that is not the viewer's
     * own id from shared preferences.
     */
    private boolean shouldShowExplicitWarning(UserCounts userCounts) {
        return userCounts.isSensitive() &&
                !userCounts.isFollowed() &&
                mContext != null &&
                SharedPrefsManager.getInstance(mContext).getUserId() != userCounts.getId();
    }

    /**
     * Integer division truncates: 15320 gives 15 passed to the thousands label, and 19999 also
     * gives 19.
     */
    public String formatCount(int count) {
        String s;

        if (count > SHORTEN_COUNT_THRESHOLD) {
            int kCount = count / 1000;
            s = String.format(mResources.getString(R.string.thousands_of_phhhotos_label), kCount);
        } else {
            s = String.valueOf(count);
        }

        return s;
    }

    private void buildFriendCountText(Button button, int count, String menu) {
        StringBuilder builder = new StringBuilder();
        builder.append(count);
        builder.append(" ").append(menu);

        button.setText(builder.toString());
    }

    public void buildSubtitleCount(int count, String label) {
        StringBuilder builder = new StringBuilder();
        builder.append(count);
        builder.append(" ").append(label);

        mContext.updateSubtitle(builder.toString());
    }

    /**
     * A null list changes only the current tag and leaves the grid untouched; a non-null list
     * replaces the grid contents and reveals the list without the loading spinner.
     */
    public void showGrid(List<PhotoA> data, int tag) {
        mGridUtil.updateTag(tag);

        if (data != null) {
            mPhotoAdapter.clear();

            PhotoResultsBuilder<PhotoA> builder = new PhotoResultsBuilder<>();
            // Rows of three photos are built from the flat list before they go to the adapter.
            mPhotoAdapter.addAll(builder.groupSearchResults(data, 3));
            mContentListView.scrollTo(0, 0);

            revealList(tag, false);
            configureNoPostsView(data, tag);
        }
    }

    /**
     * Used when switching grids before data is ready: it clears the grid and shows the spinner
     * while the list slides in.
     */
    public void revealGrid(int tag) {
        mGridUtil.updateTag(tag);
        revealList(tag, true);
    }

    /**
     * The first public page also feeds the slideshow; the grid itself is refreshed only if the tag
     * is still selected and the list is on screen.
     */
    public void updateGrid(List<PhotoA> data, int tag) {
        if (tag == GridTag.YOU_POSTS_PUBLIC) {
            // Inserting at index 1 keeps the avatar entry at index 0 in front of the posts; this
            // throws if the list is empty, so loadFirstImage must have run first.
            mVideoPhotos.addAll(1, data);
            mPhotoLoader.setData(mVideoPhotos);
            imageAdapter.setData(mVideoPhotos);
            imageAdapter.notifyDataSetChanged();
        }

        // A title alpha above 0 is the same on-screen test as isListOnScreen; data for a grid the
        // user has since left is dropped here.
        if (tag == mGridUtil.getCurrentGridTag() && mTitleContainer.getAlpha() > 0) {
            mLoadingView.setVisibility(View.GONE);
            mPhotoAdapter.clear();

            PhotoResultsBuilder<PhotoA> builder = new PhotoResultsBuilder<>();
            mPhotoAdapter.addAll(builder.groupSearchResults(data, 3));

            configureNoPostsView(data, tag);
        }
    }

    /**
     * Asks the activity to clear its grid state, empties the adapter, and positions the spinner
     * with the standard or tabbed offset for the tag.
     */
    private void clearGridAndShowSpinner(int tag) {
        mContext.clearGrid();
        mPhotoAdapter.clear();

        mLoadingView.setTranslationY(GridTag.useStandardTranslation(tag) ? standardEmptyTranslation : tabbedEmptyTranslation);
        mLoadingView.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the toolbar, menu and info text and shows the remaining-photo counter while the
     * slideshow runs.
     */
    private void startPlayback() {
        mIsPlaying = true;

        // If a photo is still being waited for, the loader is started later by the
        // ProfilePhotoReadyEvent handler instead.
        if (disabledWaitingForId == 0)
            mPhotoLoader.start();

        setInfoLayoutVisibility(false);
        profileMenuContainer.setVisibility(View.GONE);
        mToolbar.setVisibility(View.GONE);
        mPlaybackLoaderView.setVisibility(View.VISIBLE);

        // mIsPaused starts true, so the first play also goes through resumeAudioPlayback; both
        // paths start the audio only once it is prepared (mAudioIsLoaded).
        if (mIsPaused)
            this.resumeAudioPlayback();
        else
            this.startAudioPlayback();

        mIsPaused = false;
    }

    /**
     * Does nothing until all data is loaded, so a pause before loading completes leaves mIsPaused
     * and the views as they were.
     */
    public void pausePlayback() {
        if (this.isDataLoaded()) {
            mIsPaused = true;
            mPlaybackLoaderView.setVisibility(View.GONE);
            profileMenuContainer.setVisibility(View.VISIBLE);
            this.setInfoLayoutVisibility(true);
            mToolbar.setVisibility(View.VISIBLE);
            mPhotoLoader.stop();

            if (mediaPlayer != null)
                mediaPlayer.pause();
        }
    }

    /**
     * Without a prepared player the call is skipped; the player is then not started by this path.
     */
    private void startAudioPlayback() {
        if (mAudioIsLoaded)
            mediaPlayer.start();
    }

    /**
     * Reads the recording URL from the activity's counts; with no profile or no recording nothing
     * is prepared, and isAudioReady then treats audio as ready.
     */
    private void loadAudio() {
        if (mContext.getUserCounts() != null && mContext.getUserCounts().getProfile() != null && mContext.getUserCounts().getProfile().audio_recording != null) {
            try {
                Uri myUri = Uri.parse(mContext.getUserCounts().getProfile().audio_recording.url);
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setDataSource(App.getInstance(), myUri);
                mediaPlayer.setLooping(true);
                // Preparation is asynchronous, so the length label, mAudioIsLoaded and the loading
                // check all wait for this callback.
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer mp) {
                        // Formats the duration as minutes and seconds with a zero added when
                        // seconds are below 10, so 1 minute and 5 seconds reads 1:05 while 1 and
                        // 15 reads 1:15.
                        mAudioLengthButton.setText(mContext.getString(R.string.cut_to_length, AudioUtils.getRemainingSeconds(mediaPlayer.getDuration()) < 10 ? new String(AudioUtils.getMinutes(mediaPlayer.getDuration()) + ":0" + AudioUtils.getRemainingSeconds(mediaPlayer.getDuration())) : new String(AudioUtils.getMinutes(mediaPlayer.getDuration()) + ":" + AudioUtils.getRemainingSeconds(mediaPlayer.getDuration()))));
                        mAudioLengthButton.setVisibility(View.VISIBLE);
                        mAudioIsLoaded = true;
                        VideoProfileActivityViewBinder.this.checkIfDataIsLoaded();
                    }
                });

                // The player loops (set above), so once started the audio repeats under the
                // slideshow until paused or stopped.
                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Same as startAudioPlayback but also tolerates a null player, the case where the profile has
     * no recording.
     */
    private void resumeAudioPlayback() {
        if (mediaPlayer != null && mAudioIsLoaded)
            mediaPlayer.start();
    }

    /**
     * Slides the list frame to the offset for the tag, swaps the header switcher and swaps the
     * back button for the hide-list button.
     */
    private void revealList(int tag, boolean clearAndShowSpinner) {
        if (clearAndShowSpinner) {
            clearGridAndShowSpinner(tag);
        }

        animateInTitle();
        Animations.translateY(GlobalConstants.ANIM_DURATION, refreshFrame, mGridUtil.getListOffsetForTag(tag)).start();

        // Button swap runs only when the hide-list button is fully transparent, so revealing a
        // second grid does not replay it.
        if ((mHideListButton.getAlpha() == 0)) {
            Animations.squishAndFadeOut(mBackButton).start();
            Animations.unSquishAndFadeIn(mHideListButton).start();
        }

        refreshFrame.setAlpha(1);

        // A null switcher leaves the header empty and hidden; otherwise the switcher for the tag
        // is added and the header shown.
        View switcher = mGridUtil.getContentSwitcherForGridTag(tag, mContext, this);
        mHeaderContainer.removeAllViews();
        mHeaderContainer.setVisibility(View.GONE);
        if (switcher != null) {
            mHeaderContainer.addView(switcher);
            mHeaderContainer.setVisibility(View.VISIBLE);
        }

        refreshFrame.setVisibility(View.VISIBLE);
        // Runs after the slide animation, so mListVisible is only set once the list has arrived.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                menuBackground.setVisibility(View.VISIBLE);
                VideoProfileActivityViewBinder.this.setInfoLayoutVisibility(false);
                mListVisible = true;
            }
        }, GlobalConstants.ANIM_DURATION);
    }

    /**
     * Reverses revealList: the frame slides down by the screen height and fades, the title slides
     * three toolbar heights down and fades, and the back button returns.
     */
    private void hideList() {
        mListVisible = false;

        Animations.translateY(GlobalConstants.ANIM_DURATION, refreshFrame, mScreenH).start();
        Animations.fadeOut(refreshFrame).start();

        Animations.unSquishAndFadeIn(mBackButton).start();
        Animations.squishAndFadeOut(mHideListButton).start();

        Animations.translateY(GlobalConstants.ANIM_DURATION, mTitleContainer, mToolbarHeight * 3).start();
        Animations.fadeOut(mTitleContainer).start();
        menuBackground.setVisibility(View.GONE);

        this.setInfoLayoutVisibility(true);

        // Clears the highlight from all four count buttons, since no grid is shown any more.
        setAllButtonsInactive();
    }

    /**
     * Wires the public/private switch inflated for the posts header; each tap sets the highlight
     * before telling the activity which grid to load.
     */
    public void initializePostHeader(View view) {
        // Posts Sub buttons
        mPublicPostsSwitch = (TypefaceButton) view.findViewById(R.id.btn_public_posts);
        mPublicPostsSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoProfileActivityViewBinder.this.setPostsSubButtonsActive(true);
                mContext.onPublicPostsGridSelected();
            }
        });

        mPrivatePostsSwitch = (TypefaceButton) view.findViewById(R.id.btn_private_posts);
        mPrivatePostsSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoProfileActivityViewBinder.this.setPostsSubButtonsActive(false);
                mContext.onPrivatePostsGridSelected();
            }
        });
    }

    /**
     * Same as the posts header but for following/followers; the left button is following and the
     * right one followers.
     */
    public void initializeFriendsHeader(View view) {
        //Friends Sub buttons
        mFollowingSwitch = (TypefaceButton) view.findViewById(R.id.btn_following);

        mFollowersSwitch = (TypefaceButton) view.findViewById(R.id.btn_followers);

        mFollowingSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFriendsSubButtonsActive(true);
                mContext.onFollowedUsersGridSelected();
            }
        });
        mFollowersSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFriendsSubButtonsActive(false);
                mContext.onFollowersGridSelected();
            }
        });
    }

    /**
     * Animates only when the title is fully transparent, starting two toolbar heights down and
     * sliding to 0 while fading in.
     */
    private void animateInTitle() {
        if (mTitleContainer.getAlpha() == 0) {
            mTitleContainer.setTranslationY(mToolbarHeight * 2);
            Animations.fadeIn(mTitleContainer).start();
            Animations.translateY(GlobalConstants.ANIM_DURATION, mTitleContainer, 0).start();
        }
    }

    /**
     * Builds the list header as a black frame two toolbar heights tall with one toolbar height of
     * top padding, so the switcher sits below the toolbar area.
     */
    private void setupListView() {
        PhotoResultsBuilder<PhotoA> builder = new PhotoResultsBuilder<>();
        mPhotoAdapter = new UserSearchResultsAdapter(mContext, new ArrayList<>(), new UserGridClickListener(this), false, new LoadMoreListenerWeakWrapper(this));
        mHeaderContainer = new FrameLayout(mContext);
        AbsListView.LayoutParams headerParams = new AbsListView.LayoutParams(mScreenW, mToolbarHeight * 2);
        mHeaderContainer.setLayoutParams(headerParams);
        mHeaderContainer.setBackgroundColor(Color.BLACK);
        mHeaderContainer.setPadding(0, mToolbarHeight, 0, 0);
        mContentListView.addHeaderView(mHeaderContainer);
        mContentListView.setAdapter(mPhotoAdapter);
        // The frame starts one screen height down, off screen, until revealList slides it in.
        refreshFrame.setTranslationY(mContext.getScreenHeight());

        // The footer is the load-more indicator toggled by showLoadingMore.
        mFooterView = LayoutInflater.from(mContext).inflate(R.layout.list_view_footer_you, mContentListView, false);
        ((LinearLayout) mFooterView).setGravity(Gravity.CENTER_HORIZONTAL);

        mContentListView.addFooterView(mFooterView);
    }

    /**
     * Creates the slideshow list and adapter; when the avatar URL is already known it becomes the
     * first entry right away.
     */
    private void setupPager() {
        mVideoPhotos = new ArrayList<>();

        imageAdapter = new VideoProfilePagerAdapter(mContext, mScreenH, mScreenW);
        mViewPager.setAdapter(imageAdapter);
        mViewPager.addOnPageChangeListener(profileScrollListener);

        if (mAvatarUrl != null)
            loadFirstImage(mAvatarUrl);
    }

    /**
     * The avatar is wrapped as a photo with the sentinel id so onPhotoLoaded can recognise it.
     */
    private void loadFirstImage(String url) {
        PhotoA p = new PhotoA();
        p.setWebpUrl(url);
        p.setId(FIRST_IMAGE_ID);

        mVideoPhotos.add(p);

        imageAdapter.setData(mVideoPhotos);
    }

    /**
     * Keeps the photo loader and the countdown in step with the page the user reached, and holds
     * playback if the next photo is not cached yet.
     */
    private ViewPager.SimpleOnPageChangeListener profileScrollListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            if (mContext.getUserCounts() != null) {
                mPhotoLoader.setPosition(position);
                mPhotoLoader.stop();
                // Shows photos left: with 20 photos and page 3 selected the text reads 17.
                mPlaybackLoaderView.setText(String.valueOf(mContext.getUserCounts().getPhotosCount() - position));

                // nextItemReady returns false only when a next entry exists, so getNextId below
                // reads a valid index.
                if (!nextItemReady()) {
                    disabledWaitingForId = getNextId();

                    showDisabledState();
                } else
                    mPhotoLoader.start();
            }
        }
    };

    /**
     * Followed and followers grids open that user's profile; posts and likes open the photo
     * detail; parties open the party detail. Other tags do nothing.
     */
    public void onGridPhotoClicked(SearchResult result) {
        PhotoA p = (PhotoA) result;

        if (mGridUtil.getCurrentGridTag() == GridTag.YOU_FRIENDS_FOLLOWED || mGridUtil.getCurrentGridTag() == GridTag.YOU_FRIENDS_FOLLOWERS) {
            VideoProfileActivity.launch(mContext, p.getUserId(), p.getTag(), result.getPhotoURL(), SCREEN_NAME_USER);
        } else if (mGridUtil.getCurrentGridTag() == GridTag.YOU_POSTS_PUBLIC || mGridUtil.getCurrentGridTag() == GridTag.YOU_POSTS_PRIVATE || mGridUtil.getCurrentGridTag() == GridTag.YOU_LIKES) {
            PhotoDetailActivity.launch(mContext, p, result.getTag(), SCREEN_NAME_USER);
        } else if (mGridUtil.getCurrentGridTag() == GridTag.YOU_PARTIES) {
            mContext.gotoPartyDetail(p);
        }
    }

    /**
     * Called to advance the slideshow; it does nothing while the user is touching the screen.
     */
    public void next() {
        if (mContext != null && !mTouchManager.isTouching()) {
            // At the last loaded page: wrap to the start when the activity has no more data,
            // otherwise stop and wait for the next page.
            if (mViewPager.getCurrentItem() + 1 >= mViewPager.getAdapter().getCount()) {
                if (mContext.noMoreVideoData()) {
                    // The loader position is reset along with the pager so both restart from index
                    // 0.
                    mViewPager.setCurrentItem(0);
                    mPhotoLoader.setPosition(0);
                } else {
                    // addAdditionalPublicPage checks this flag and calls next again when the page
                    // arrives.
                    this.mWaitingForNextPage = true;
                    mPhotoLoader.stop();
                }
            } else if (this.nextItemReady()) {
                // Moves without animation and updates the countdown, e.g. 20 photos and new item 4
                // show 16.
                int newItem = mViewPager.getCurrentItem() + 1;
                mViewPager.setCurrentItem(newItem, false);
                if (mContext.getUserCounts() != null)
                    mPlaybackLoaderView.setText(String.valueOf(mContext.getUserCounts().getPhotosCount() - newItem));
            } else {
                // The next photo is not cached: playback stops, the spinner shows, and the image
                // load is requested; the matching ProfilePhotoReadyEvent resumes playback.
                mPhotoLoader.stop();
                mPlaybackLoaderView.setBackgroundColor(mResources.getColor(android.R.color.transparent));
                mPlaybackSpinner.setVisibility(View.VISIBLE);
                disabledWaitingForId = this.getNextId();

                this.showDisabledState();
                this.loadNextItem();
            }
        }
    }

    /**
     * Past the end of the data counts as ready; otherwise ready means the next photo's load URL is
     * already in the profile image loader's cache.
     */
    private boolean nextItemReady() {
        int nextIndex = mViewPager.getCurrentItem() + 1;
        boolean ready;

        // With 5 entries and current item 4, nextIndex is 5, which is past the end, so ready is
        // true.
        if (nextIndex >= imageAdapter.getData().size())
            ready = true;
        else {
            PhotoA nextPhoto = (PhotoA) imageAdapter.getData().get(nextIndex);
            ready = App.getApiController().getProfileImageLoader().isCached(ViewUtil.getImageLoadUrl(nextPhoto.getWebpUrl()));
        }
        return ready;
    }

    /**
     * Requests the next photo under its id, which later comes back as
     * ProfilePhotoReadyEvent.profileSelviviaId.
     */
    private void loadNextItem() {
        int nextIndex = mViewPager.getCurrentItem() + 1;
        PhotoA nextPhoto = (PhotoA) imageAdapter.getData().get(nextIndex);
        App.getApiController().getProfileImageLoader().get(ViewUtil.getImageLoadUrl(nextPhoto.getWebpUrl()), nextPhoto.getId());
    }

    /**
     * Requires a next entry to exist; callers check that first via nextItemReady or the end test
     * in next.
     */
    private long getNextId() {
        int nextIndex = mViewPager.getCurrentItem() + 1;
        PhotoA nextPhoto = (PhotoA) imageAdapter.getData().get(nextIndex);

        return nextPhoto.getId();
    }

    private void showDisabledState() {

    }

    /**
     * Empty data shows the tag's icon and message at the standard or tabbed offset; non-empty data
     * hides the empty view.
     */
    private void configureNoPostsView(List<PhotoA> data, int tag) {
        if (!data.isEmpty()) {
            mNoPostsView.setVisibility(View.GONE);
        } else {
            mNoPostsIcon.setImageResource(GridTag.getEmptyIconForGridTag(tag));
            mNoPostsMessage.setText(mResources.getString(GridTag.getEmptyMessageForGridTag(tag)));

            mNoPostsView.setTranslationY(GridTag.useStandardTranslation(tag) ? standardEmptyTranslation : tabbedEmptyTranslation);
            mNoPostsView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoadMore() {
        mContext.onLoadMore();
    }

    public void loadNextPublicPage() {
        mContext.loadNextPublicPage();
    }

    public void showSubtitle(int count, int labelResource) {
        StringBuilder subtitle = new StringBuilder();
        subtitle.append(count);
        subtitle.append(" ");
        subtitle.append(mContext.getString(labelResource));
    }

    /**
     * Resets the title to transparent, so isListOnScreen is false and the next revealList fades it
     * in; null name, username or link leaves the matching text unchanged.
     */
    public void setupInfoViews(UserCounts info) {
        mTitleContainer.setAlpha(0);

        mMainTitle.setText(info.getUserName());
        if (info.getProfile() != null) {
            mSubTitle.setText(info.getProfile().getLink());
        }
        if (info.getDisplayName() != null) {
            mInfoTextviewName.setText(info.getDisplayName().toUpperCase());
        }
        if (info.getUserName() != null) {
            mInfoTextviewUsename.setText(info.getUserName().toUpperCase());
        }
        if (info.getProfile() != null && info.getProfile().getLink() != null) {
            mInfoTextviewSite.setText(info.getProfile().getLink().toUpperCase());
            setupLinkClick(info.getProfile().getLink());
        }
    }

    /**
     * Links that isUrl rejects get no click listener, and any earlier listener is removed.
     */
    public void setupLinkClick(final String link) {
        if (isUrl(link)) {
            mInfoTextviewSite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (mContext != null) {
                            String launchingUrl;
                            if (!link.contains("http")) {
                                launchingUrl = "http://" + link;
                            } else {
                                launchingUrl = link;
                            }

                            Intent termsOfUseIntent = new Intent(Intent.ACTION_VIEW);
                            termsOfUseIntent.setData(Uri.parse(launchingUrl));
                            mContext.startActivity(termsOfUseIntent);
                        }
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }
            });
        } else {
            mInfoTextviewSite.setOnClickListener(null);
        }
    }

    private boolean isUrl(String link) {
        boolean validURL = false;
        String testString = link.trim();
        if (testString.contains(" ")) {

        } else {
            if (!testString.contains("http")) {
                testString = "http://" + testString;
            }
            try {
                URL url = new URL(testString);
                validURL = true;
            } catch (MalformedURLException e) {

            }
        }
        return validURL;
    }

    /****************************************************************************/
    // Buttons
    /****************************************************************************/

    private void updateButtonSelection(Button clickedButton, TextView clickedButtonLabel) {
        // All four buttons are reset first so only the clicked button and its label take the
        // reverse color.
        setAllButtonsInactive();

        clickedButton.setTextColor(ContextCompat.getColorStateList(mContext, R.color.common_color_reverse_selector));
        clickedButtonLabel.setTextColor(ContextCompat.getColorStateList(mContext, R.color.common_color_reverse_selector));
    }

    private void setAllButtonsInactive() {
        // The unselected color list is loaded once and reused.
        if (mUnselectedColorState == null) {
            mUnselectedColorState = ContextCompat.getColorStateList(mContext, R.color.common_color_selector);
        }
        mPosts.setTextColor(mUnselectedColorState);
        mPostsLabel.setTextColor(mUnselectedColorState);
        mParties.setTextColor(mUnselectedColorState);
        mPartiesLabel.setTextColor(mUnselectedColorState);
        mFriends.setTextColor(mUnselectedColorState);
        mFriendsLabel.setTextColor(mUnselectedColorState);
        mLikes.setTextColor(mUnselectedColorState);
        mLikesLabel.setTextColor(mUnselectedColorState);
    }

    /**
     * Null checks cover the case where the friends header has not been inflated yet; left true
     * highlights following, false highlights followers.
     */
    private void setFriendsSubButtonsActive(boolean left) {
        if (mFollowingSwitch != null) {
            setSubButtonActivationColor(mFollowingSwitch, left, true);
        }

        if (mFollowersSwitch != null) {
            setSubButtonActivationColor(mFollowersSwitch, !left, false);
        }
    }

    private void setPostsSubButtonsActive(boolean left) {
        if (mPublicPostsSwitch != null) {
            setSubButtonActivationColor(mPublicPostsSwitch, left, true);
        }

        if (mPrivatePostsSwitch != null) {
            setSubButtonActivationColor(mPrivatePostsSwitch, !left, false);
        }
    }

    /**
     * Left and right buttons use different active and inactive drawables; active text is white,
     * inactive is grey.
     */
    private void setSubButtonActivationColor(TypefaceButton button, boolean isActive, boolean isLeft) {
        if (isActive) {
            button.setBackgroundDrawable(isLeft ? mResources.getDrawable(R.drawable.btn_gray_left_active) : mResources.getDrawable(R.drawable.btn_gray_right_active));
            button.setTextColor(mResources.getColor(R.color.white));
        } else {
            button.setBackgroundDrawable(isLeft ? mResources.getDrawable(R.drawable.btn_gray_left_inactive) : mResources.getDrawable(R.drawable.btn_gray_right_inactive));
            button.setTextColor(mResources.getColor(R.color.common_grey_text));
        }
    }

    /**
     * Adjusts only while the list is on screen: public posts and followed grids sit at 0, other
     * grids move up one toolbar height.
     */
    private void updateListViewTranslation(int tag) {
        if (isListOnScreen()) {
            if (tag == GridTag.YOU_POSTS_PUBLIC || tag == GridTag.YOU_FRIENDS_FOLLOWED) {
                refreshFrame.setTranslationY(0);
            } else {
                refreshFrame.setTranslationY(mToolbarHeight * -1);
            }
        }
    }

    /**
     * The title fades in with the list and out when it hides, so its alpha serves as the on-screen
     * flag.
     */
    private boolean isListOnScreen() {
        return mTitleContainer.getAlpha() > 0;
    }

    /**
     * The footer is null-checked, but the loading view is used as is, so createView must have run.
     */
    public void showLoadingMore(boolean show) {
        if (mFooterView != null) {
            mFooterView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        mLoadingView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public int getSelectedGrid() {
        return mGridUtil.getCurrentGridTag();
    }

    /**
     * The label follows the activity's canBlock state, and the button is hidden on the logged-in
     * user's own profile.
     */
    public void configureBlockButton() {
        mBlockButton.setText(mResources.getString(mContext.canBlock() ? R.string.label_block : R.string.label_unblock));

        if (!mContext.isProfileForLoggedInUser()) {
            mBlockButton.setVisibility(View.VISIBLE);
        } else {
            mBlockButton.setVisibility(View.GONE);
        }
    }

    public void showBlockedView(boolean blocked) {
        mBlockedView.setVisibility(blocked ? View.VISIBLE : View.GONE);
    }

    /**
     * Public pages feed the slideshow whatever grid is selected; the grid gets the page only if
     * its tag is selected and the page is not empty.
     */
    public void addToGrid(List<PhotoA> data, int tag) {
        if (tag == GridTag.YOU_POSTS_PUBLIC) {
            this.addAdditionalPublicPage(data);
        }

        showLoadingMore(false);
        // Unlike updateGrid, new items are appended to the adapter rather than replacing its
        // contents.
        if (tag == mGridUtil.getCurrentGridTag() && data != null && !data.isEmpty()) {
            PhotoResultsBuilder<PhotoA> builder = new PhotoResultsBuilder<>();
            mPhotoAdapter.addNewToEnd(data);
        }
    }

    /**
     * Feeds the page to the loader, the slideshow list and the pager, then resumes whichever flow
     * was waiting for it.
     */
    private void addAdditionalPublicPage(List<PhotoA> data) {
        mPhotoLoader.addData(data);
        mVideoPhotos.addAll(data);
        imageAdapter.setData(mVideoPhotos);
        imageAdapter.notifyDataSetChanged();

        // Resumes a slideshow that stopped at the last page in next.
        if (mWaitingForNextPage) {
            mWaitingForNextPage = false;
            next();
        }

        // Repeats the photo-count check for a pending share; it either loads yet another page or
        // starts the encode.
        if (pendingCutToAudio) {
            this.cutToAudioOrLoadMore();
        }
    }

    public VideoProfileLoader getPhotoLoader() {
        return this.mPhotoLoader;
    }

    /**
     * Pairs with resume: playback pauses, event delivery stops and the pager adapter is cleaned
     * up.
     */
    public void pause() {
        if (mIsPlaying)
            pausePlayback();

        EventBus.getDefault().unregister(this);
        imageAdapter.cleanup();
    }

    /**
     * Restarts playback only if it was not paused, refreshes the pager, and registers for events.
     */
    public void resume() {
        if (!mIsPaused)
            startPlayback();

        if (imageAdapter != null)
            imageAdapter.notifyDataSetChanged();

        EventBus.getDefault().register(this);
    }

    /**
     * Stops both the profile player and the local recording player if they are playing.
     */
    public void destroy() {
        if (mediaPlayer != null && mediaPlayer.isPlaying())
            mediaPlayer.stop();

        if (audioMediaPlayer != null && audioMediaPlayer.isPlaying())
            audioMediaPlayer.stop();
    }

    /****************************************************************************/
    // VideoProfileTouchInterface
    /****************************************************************************/

    @OnTouch(R.id.video_profile_pager)
    public boolean onTouchScreen(View v, MotionEvent ev) {
        // Every touch goes to the touch manager first, which detects swipes and playback gestures.
        mTouchManager.onTouchScreen(v, ev);

        // The pager receives the event only while playing, not paused and not waiting for a photo,
        // so it cannot be swiped otherwise.
        if (mIsPlaying) {
            if (disabledWaitingForId == 0 && !mIsPaused) {
                v.onTouchEvent(ev);
            }
        }

        // Returning true consumes every event on the pager view.
        return true;
    }

    @OnTouch(R.id.b_posts)
    public boolean onPoTouched(View v, MotionEvent ev) {
        // Returns false so the count button's click handler still fires after the touch manager
        // has seen the event.
        mTouchManager.onTouchScreen(v, ev);
        return false;
    }

    @OnTouch(R.id.b_parties)
    public boolean onPaTouched(View v, MotionEvent ev) {
        mTouchManager.onTouchScreen(v, ev);
        return false;
    }

    @OnTouch(R.id.b_friends)
    public boolean onFrTouched(View v, MotionEvent ev) {
        mTouchManager.onTouchScreen(v, ev);
        return false;
    }

    @OnTouch(R.id.b_likes)
    public boolean onLiTouched(View v, MotionEvent ev) {
        mTouchManager.onTouchScreen(v, ev);
        return false;
    }

    /**
     * Touch handling in the manager is never switched off from here.
     */
    @Override
    public boolean touchEnabled() {
        return true;
    }

    /**
     * Only the pause request is acted on; play requests are ignored here.
     */
    @Override
    public void controlPlayback(boolean play) {
        if (!play)
            pausePlayback();
    }

    @Override
    public void onImageUpEvent() {

    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Quadrants 0 to 3 open posts, parties, friends and likes; other values and swipes during
     * playback are ignored.
     */
    @Override
    public void onSwipeUp(int quadrent) {
        if (!mIsPlaying) {
            if (quadrent == 0)
                onPostsButtonClicked();
            else if (quadrent == 1)
                onPartiesButtonClicked();
            else if (quadrent == 2)
                onFriendsButtonClicked();
            else if (quadrent == 3)
                onLikesButtonClicked();
        }
    }

    /**
     * All of: audio ready, user counts present and avatar image loaded.
     */
    private boolean isDataLoaded() {
        return this.isAudioReady() && mContext.getUserCounts() != null && mFirstImageIsLoaded;
    }

    /**
     * Audio is ready when counts exist and either there is no profile, no recording, or the player
     * has been prepared.
     */
    private boolean isAudioReady() {
        return mContext.getUserCounts() != null && (mContext.getUserCounts().getProfile() == null || mContext.getUserCounts().getProfile().audio_recording == null || mAudioIsLoaded);
    }

    /**
     * Only the avatar sentinel id affects loading state; other photo ids are ignored.
     */
    public void onPhotoLoaded(long photoId) {
        if (photoId == FIRST_IMAGE_ID) {
            mFirstImageIsLoaded = true;

            this.checkIfDataIsLoaded();
        }
    }

    /**
     * SRC_ATOP replaces each drawable's visible pixels with the tint color.
     */
    private void colorDrawables() {
        mPlayButton.getBackground().setColorFilter(mContext.getResources().getColor(R.color.hyper_green), PorterDuff.Mode.SRC_ATOP);
        mExitButton.getBackground().setColorFilter(mContext.getResources().getColor(R.color.hyper_green), PorterDuff.Mode.SRC_ATOP);
        mToolbarMoreButton.getDrawable().setColorFilter(mContext.getResources().getColor(R.color.hyper_green), PorterDuff.Mode.SRC_ATOP);
        mToolbarSettingsButton.getDrawable().setColorFilter(mContext.getResources().getColor(R.color.hyper_green), PorterDuff.Mode.SRC_ATOP);
        mUnfollowIcon.getBackground().setColorFilter(mContext.getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
        mReportIcon.getBackground().setColorFilter(mContext.getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
        mBlockIcon.getBackground().setColorFilter(mContext.getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
        mRecordBall.getBackground().setColorFilter(mContext.getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
        exitRecordingButton.getBackground().setColorFilter(mContext.getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        audioUploadButton.getBackground().setColorFilter(mContext.getResources().getColor(R.color.hyper_green), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Two-step upload: first create the recording on the server with its length, then upload the
     * file to the URL the response provides.
     */
    private void uploadAudio() {
        CreateAudioRecordingRequest request = new CreateAudioRecordingRequest();
        // Milliseconds from the local player, as stored in startLocalPlayback.
        request.length = mRecordingDuration;

        // On error the upload button is shown again so the user can retry.
        App.getApiController().createAudioRecordings(request, new ResponseListener<CreateAudioRecordingResponse>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mAudioButtonContainer.setVisibility(View.VISIBLE);
                Toast.makeText(mContext, R.string.general_contact_error_message, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onResponse(CreateAudioRecordingResponse r) {
                // Stored in fields because UploadAudioFileWorker calls back into uploadAudioFile.
                uploadUrl = r.upload_url;
                audioID = r.id;

                new BackgroundJob<>(
                        new UploadAudioFileWorker(VideoProfileActivityViewBinder.this)
                ).execute();
            }
        });
    }

    /**
     * Uploads the file written by startRecording; a failed upload is turned into an exception so
     * the worker reports an error.
     */
    public void uploadAudioFile() {
        File audioPath = CameraFilePathHelper.getAudioRecordingFile(mContext, "audio_recording", ".m4a");
        // A failed upload or publish goes to onuploadAudioFileError instead of reporting success.
        if (!VideoProfileUploadManager.uploadFile(audioPath, uploadUrl, audioID)) {
            throw new RuntimeException("Audio recording upload failed: " + audioID);
        }
    }

    /**
     * Closes the recorder view and rewinds the local preview so it can serve as the profile audio.
     */
    public void onUploadAudioFileReady() {
        mRecordLayout.setVisibility(View.GONE);
        if (audioMediaPlayer != null && audioMediaPlayer.isPlaying()) {
            audioMediaPlayer.pause();
            audioMediaPlayer.seekTo(0);
        }
        // The local player replaces the profile player, so the next playback and cut-to-audio use
        // the new recording.
        mediaPlayer = audioMediaPlayer;
        mAudioIsLoaded = mediaPlayer != null;
    }

    /**
     * Logs the error and shows the upload button again for a retry.
     */
    public void onuploadAudioFileError(Throwable error) {
        Crashlytics.logException(error);
        mAudioButtonContainer.setVisibility(View.VISIBLE);
        Toast.makeText(mContext, R.string.general_contact_error_message, Toast.LENGTH_LONG).show();

    }

    /**
     * Starts capture to the same m4a file that upload and local playback read.
     */
    private void startRecording() {
        mRecording = true;
        // A fresh id per recording lets a timeout from an earlier recording be told apart.
        lastRecordingID = UUID.randomUUID().toString();
        // After five minutes the WeakRunnable reports back through onRunableComplete, which stops
        // this recording if it is still running.
        new Handler().postDelayed(new WeakRunnable(lastRecordingID, this), GlobalConstants.FIVE_MINUTES);

        showRecordingView();
        mRecorder = AudioUtils.createAudioRecorder();
        // The recording view is already shown when prepare or start fails; the failure is only
        // logged and toasted.
        mRecorder.setOutputFile(CameraFilePathHelper.getAudioRecordingFile(mContext, "audio_recording", ".m4a").toString());
        try {
            mRecorder.prepare();
            mRecorder.start();
        } catch (IOException e) {
            Crashlytics.logException(e);
            Toast.makeText(mContext, R.string.general_contact_error_message, Toast.LENGTH_LONG).show();

        } catch (IllegalStateException illegalState) {
            Crashlytics.logException(illegalState);
            Toast.makeText(mContext, R.string.general_contact_error_message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Prepares synchronously from the local file and loops it so the user can hear the recording
     * before uploading.
     */
    private void startLocalPlayback() {
        try {
            audioMediaPlayer = new MediaPlayer();
            audioMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            audioMediaPlayer.setDataSource(CameraFilePathHelper.getAudioRecordingFile(mContext, "audio_recording", ".m4a").toString());
            audioMediaPlayer.setLooping(true);
            audioMediaPlayer.prepare();
            audioMediaPlayer.start();

            // getDuration is in milliseconds and is only valid after prepare, hence reading it
            // here.
            mRecordingDuration = audioMediaPlayer.getDuration();

        } catch (IOException e) {
            Crashlytics.logException(e);
        }
    }

    // Bind
    @OnClick(R.id.record_view)
    public void onClick() {
        // A tap stops an active recording, starts a new one if none is pending, and is ignored
        // while a finished recording awaits upload or deletion.
        if (mRecording)
            this.finishRecording();
        else if (!mRecordingPending)
            this.startRecording();
    }

    /**
     * Resets both recording flags and the record ball, text and buttons to the tap-to-record
     * state.
     */
    private void showInitialView() {
        mRecording = false;
        mRecordingPending = false;
        mRecordBall.getBackground().setColorFilter(mContext.getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
        mRecordButtonTextView.setTextColor(mResources.getColor(R.color.hyper_green));
        mRecordButtonTextView.setVisibility(View.VISIBLE);
        mRecordButtonTextView.setText(R.string.tap_to_record);

        mInstructionTextView.setVisibility(View.GONE);
        mAudioButtonContainer.setVisibility(View.GONE);
        audioUploadProgressView.setVisibility(View.GONE);
    }

    private void showRecordingView() {
        mRecordBall.getBackground().setColorFilter(mContext.getResources().getColor(R.color.hyper_green), PorterDuff.Mode.SRC_ATOP);
        mRecordButtonTextView.setTextColor(mResources.getColor(R.color.black));
        mRecordButtonTextView.setVisibility(View.VISIBLE);
        mRecordButtonTextView.setText(R.string.tap_to_finish);

        mInstructionTextView.setVisibility(View.GONE);
        mAudioButtonContainer.setVisibility(View.GONE);
    }

    private void showfinishedView() {
        mRecordBall.getBackground().setColorFilter(mContext.getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        mRecordButtonTextView.setVisibility(View.GONE);
        mAudioButtonContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Marks the recording pending so taps on the record view are ignored until it is deleted or
     * uploaded.
     */
    private void finishRecording() {
        mRecording = false;
        mRecordingPending = true;
        // MediaRecorder.stop throws a RuntimeException when no valid audio was captured; it is
        // swallowed so the recorder is still released.
        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
        }
        mRecorder.release();
        mRecorder = null;
        // Local playback must follow release so the player reads a completed file.
        this.startLocalPlayback();
        this.showfinishedView();
    }

    // Bind
    @OnClick(R.id.delete_refording_button)
    public void deleteAudioClicked() {
        // Stops the preview and returns to the initial view; the file on disk is overwritten by
        // the next recording.
        if (audioMediaPlayer != null && audioMediaPlayer.isPlaying())
            audioMediaPlayer.stop();

        mRecording = false;
        mRecordingPending = false;
        this.showInitialView();
    }

    // Bind
    @OnClick(R.id.upload_button)
    public void uploadAudioClicked() {
        // Hidden during the upload and shown again by either error path.
        mAudioButtonContainer.setVisibility(View.GONE);
        this.uploadAudio();
    }

    /**
     * Upload progress arrives as a percentage and makes the progress bar visible.
     */
    public void onEventMainThread(AudioUploadProgressEvent event) {
        audioUploadProgressView.setVisibility(View.VISIBLE);
        audioUploadProgressView.setProgress(event.percentage);
    }

    /**
     * Resumes a slideshow that stopped in next or onPageSelected while waiting for the photo with
     * this id.
     */
    public void onEventMainThread(ProfilePhotoReadyEvent event) {
        // Events for other photo ids are ignored, and none match while disabledWaitingForId is 0.
        if (event.profileSelviviaId == disabledWaitingForId) {
            disabledWaitingForId = 0;
            mPlaybackLoaderView.setBackgroundResource(R.drawable.btn_spinner);
            mPlaybackSpinner.setVisibility(View.GONE);

            // While paused, the waiting state is cleared but the slideshow stays where it is.
            if (!mIsPaused) {
                next();
                mPhotoLoader.start();
            }
        }
    }

    /****************************************************************************/
    // Bind
    /****************************************************************************/

    @OnClick(R.id.block_btn)
    public void onBlockButtonClicked() {
        // The activity returns the new blocked state, which decides whether the blocked overlay
        // shows.
        boolean isBlocked = mContext.blockClicked();

        mMenuLayout.setVisibility(View.GONE);
        showBlockedView(isBlocked);
    }

    @OnClick(R.id.b_posts)
    public void onPostsButtonClicked() {
        // Adjusts the list offset first, then highlights the button, then reopens whichever posts
        // section was last chosen.
        updateListViewTranslation(GridTag.YOU_POSTS_PUBLIC);
        updateButtonSelection(mPosts, mPostsLabel);

        // The grid util remembers the last posts section, so returning to posts keeps public or
        // private as before.
        if (mGridUtil.getLastPostsSection() == GridTag.YOU_POSTS_PUBLIC) {
            setPostsSubButtonsActive(true);
            mContext.onPublicPostsGridSelected();
        } else {
            setPostsSubButtonsActive(false);
            mContext.onPrivatePostsGridSelected();
        }
    }

    @OnClick(R.id.b_friends)
    public void onFriendsButtonClicked() {
        updateListViewTranslation(GridTag.YOU_FRIENDS_FOLLOWED);
        updateButtonSelection(mFriends, mFriendsLabel);

        // Same as posts: the last friends section chosen, following or followers, is restored.
        if (mGridUtil.getLastFriendsSection() == GridTag.YOU_FRIENDS_FOLLOWED) {
            setFriendsSubButtonsActive(true);
            mContext.onFollowedUsersGridSelected();
        } else {
            setFriendsSubButtonsActive(false);
            mContext.onFollowersGridSelected();
        }
    }

    @OnClick(R.id.b_parties)
    public void onPartiesButtonClicked() {
        updateListViewTranslation(GridTag.YOU_PARTIES);
        updateButtonSelection(mParties, mPartiesLabel);

        mContext.onPartyGridSelected();
    }

    @OnClick(R.id.b_likes)
    public void onLikesButtonClicked() {
        updateListViewTranslation(GridTag.YOU_LIKES);
        updateButtonSelection(mLikes, mLikesLabel);
        mContext.onLikesGridSelected();
    }

    @OnClick(R.id.play_button)
    public void onPlayButtonClicked() {
        startPlayback();
    }

    @OnClick(R.id.btnBack)
    public void onBackButtonPressed() {
        // Back is ignored while the video is being saved.
        if (this.savingVideoProgressContainer.getVisibility() != View.VISIBLE) {
            mContext.finish();
        }
    }

    @OnClick(R.id.more_button)
    public void onMorePressed() {
        mMenuLayout.setVisibility(View.VISIBLE);
    }

    @OnClick(R.id.settings_button)
    public void onSettingsButtonClicked() {
        Intent settings = new Intent(mContext, SettingsActivity.class);
        mContext.startActivity(settings);
        mContext.overridePendingTransition(R.anim.anim_slide_in_from_right, R.anim.anim_slide_out_to_left);
    }

    @OnClick(R.id.follow_button)
    public void onFollowButtonPressed() {
        mFollowButtonContainer.setVisibility(View.GONE);
        mContext.followUser();
    }

    @OnClick(R.id.unfollow_button)
    public void onUnfollowButtonPressed() {
        mMenuLayout.setVisibility(View.GONE);
        mFollowButtonContainer.setVisibility(View.VISIBLE);
        mContext.unfollowUser();
    }

    @OnClick(R.id.i_cancel)
    public void onMenuCancelClicked() {
        mMenuLayout.setVisibility(View.GONE);
    }

    @OnClick(R.id.exitButtonFrame)
    public void onHideListButtonClicked() {
        // With the hide-list button transparent, no list is shown and this button finishes the
        // activity; otherwise it hides the list.
        if (mHideListButton.getAlpha() == 0) {
            mContext.finish();
        } else {
            hideList();
        }
    }

    @OnClick(R.id.i_exit)
    public void onExplicitButtonClicked() {
        mExplicitLayout.setVisibility(View.GONE);
    }

    @OnClick(R.id.report_button)
    public void onReportButtonClicked() {
        mMenuLayout.setVisibility(View.GONE);
        mContext.reportUser();
    }

    @OnClick(R.id.share_button)
    public void onShareButtonClicked() {
        mChooseLengthView.setVisibility(View.VISIBLE);
    }

    @OnClick(R.id.cancel_share_video_button)
    public void cancelShareProgressClicked() {
        // isSaving is cleared here only when no encode job has started; a running job clears it
        // when it finishes.
        if (this.pendingCutToAudio)
            this.isSaving = false;
        savingVideoProgressContainer.setVisibility(View.GONE);
        // Cleared so a late public page arriving in addAdditionalPublicPage does not restart the
        // cancelled share.
        this.pendingCutToAudio = false;
    }

    @OnClick(R.id.thirty_button)
    public void thirtyClicked() {
        // If a share is already running, the tap is ignored.
        if (!this.isSaving) {
            this.isSaving = true;
            savingVideoProgressContainer.setVisibility(View.VISIBLE);
            mChooseLengthView.setVisibility(View.GONE);

            int photosRequired = AudioUtils.getNumberOfPhotosForLength(30);

            // The -1 leaves out the avatar entry at index 0; with too few photos the length is
            // scaled down to what the remaining photos can fill.
            if (photosRequired > mVideoPhotos.size() - 1) {
                new BackgroundJob<>(
                        new ShareProfileWorker(this, AudioUtils.getLengthForNumberOfPhhotos(mVideoPhotos.size() - 1))
                ).execute();
            } else {
                new BackgroundJob<>(
                        new ShareProfileWorker(this, 30)
                ).execute();
            }
        }
    }

    @OnClick(R.id.sixty_button)
    public void sixtyClicked() {
        if (!this.isSaving) {
            this.isSaving = true;
            savingVideoProgressContainer.setVisibility(View.VISIBLE);
            mChooseLengthView.setVisibility(View.GONE);
            int photosRequired = AudioUtils.getNumberOfPhotosForLength(60);

            if (photosRequired > mVideoPhotos.size() - 1) {
                new BackgroundJob<>(
                        new ShareProfileWorker(this, AudioUtils.getLengthForNumberOfPhhotos(mVideoPhotos.size() - 1))
                ).execute();
            } else {
                new BackgroundJob<>(
                        new ShareProfileWorker(this, 60)
                ).execute();
            }
        }
    }

    @OnClick(R.id.cut_to_audio_button)
    public void cutToAudioClicked() {
        if (!this.isSaving) {
            this.isSaving = true;
            savingVideoProgressContainer.setVisibility(View.VISIBLE);
            mChooseLengthView.setVisibility(View.GONE);

            this.cutToAudioOrLoadMore();
        }
    }

    private void cutToAudioOrLoadMore() {
        // The audio length in seconds decides how many photos the video needs.
        int totalDuration = (int) AudioUtils.getTotalSeconds(mediaPlayer.getDuration());
        int photosRequired = AudioUtils.getNumberOfPhotosForLength(totalDuration);

        // Not enough photos: fetch another page, and addAdditionalPublicPage calls back here until
        // there are enough or no pages remain.
        if (photosRequired > mVideoPhotos.size() - 1 && !mContext.isAtEnd()) {
            // Set before the page request so addAdditionalPublicPage calls back here when the page
            // arrives.
            this.pendingCutToAudio = true;
            this.loadNextPublicPage();
        } else {
            // At the end of the data, the length is derived from the photos on hand, minus the
            // avatar entry, in either case.
            if (mContext.isAtEnd()) {
                pendingCutToAudio = false;

                new BackgroundJob<>(
                        new ShareProfileWorker(this, AudioUtils.getLengthForNumberOfPhhotos(mVideoPhotos.size() - 1))
                ).execute();
            } else {
                pendingCutToAudio = false;

                new BackgroundJob<>(
                        new ShareProfileWorker(this, totalDuration)
                ).execute();
            }

        }
    }

    @OnClick(R.id.cancel_button)
    public void cancelShareClicked() {
        isSaving = false;
        mChooseLengthView.setVisibility(View.GONE);
    }

    /**
     * Length is in seconds; the photo count comes from that length, and the profile's recording
     * URL is used when present, otherwise null.
     */
    public void shareProfile(int num) {
        String s = mContext.getUserCounts() != null && mContext.getUserCounts().getProfile() != null && mContext.getUserCounts().getProfile().audio_recording != null ? mContext.getUserCounts().getProfile().audio_recording.url : null;
        int numberOfPhotos = AudioUtils.getNumberOfPhotosForLength(num);
        ShareVideoProfileEncodeUtil encodeUtil = new ShareVideoProfileEncodeUtil(mContext, s, numberOfPhotos, num);

        encodeUtil.createVideo(mVideoPhotos);
    }

    /**
     * Clears the saving flag so another share can start, and hides the progress view.
     */
    public void onShareProfileReady() {
        this.isSaving = false;
        savingVideoProgressContainer.setVisibility(View.GONE);

    }

    public void onShareProfileError(Throwable error) {
        this.isSaving = false;
        savingVideoProgressContainer.setVisibility(View.GONE);

        Toast.makeText(mContext, R.string.general_contact_error_message, Toast.LENGTH_LONG).show();
    }

    public void onEventMainThread(ShareVideoProfileEncodeUtil.ShareProfileProgressEvent event) {
        videoCreationProgress.setProgress(event.progress);
    }

    @OnClick(R.id.record_button)
    public void onRecordButtonClicked() {
        this.showInitialView();
        mRecordLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Closes one overlay per press, in order: length chooser, saving progress, recorder, menu.
     * Returns false when none is open so the activity handles back.
     */
    public boolean onBackPressed() {
        boolean handled = true;

        // Cancelling from the saving view only hides it and clears the pending state; a job
        // already running still finishes.
        if (mChooseLengthView.getVisibility() == View.VISIBLE)
            cancelShareClicked();
        else if (savingVideoProgressContainer.getVisibility() == View.VISIBLE)
            cancelShareProgressClicked();
        else if (mRecordLayout.getVisibility() == View.VISIBLE)
            mRecordLayout.setVisibility(View.GONE);
        else if (mMenuLayout.getVisibility() == View.VISIBLE)
            mMenuLayout.setVisibility(View.GONE);
        else
            handled = false;

        return handled;
    }

    @OnClick(R.id.exitRecordingViewButton)
    public void onExitRecordingViewClicked() {
        mRecordLayout.setVisibility(View.GONE);
    }

    @Override
    public void onRunableComplete(String id, Object data) {
        // Stops the recording only when the timeout belongs to the current recording and it is
        // still in progress.
        if (lastRecordingID != null && lastRecordingID.equals(id) && mRecording) {
            finishRecording();
        }
    }

    /**
     * Fades the info layout in or out over 150 ms.
     */
    public void setInfoLayoutVisibility(boolean show) {
        if (show)
            Animations.fadeIn(mInfoLayout, 150).start();
        else
            Animations.fadeOut(mInfoLayout, 150).start();
    }

    /**
     * Follow and unfollow are shown as opposites: true shows the follow button and hides unfollow.
     */
    public void showFollowing(boolean show) {
        mFollowButtonContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        mUnfollowButton.setVisibility(show ? View.GONE : View.VISIBLE);
    }
}
