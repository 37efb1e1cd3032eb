/*
 * Builds and drives a profile screen for a YouFragment. createView inflates the layout and binds
 * views with ButterKnife. It then sets up a ListView whose header holds the avatar and two
 * placeholder views and whose adapter holds photo rows. Tab buttons record the selected grid
 * through updateTag and ask the fragment for data, which comes back through showGrid, addToGrid
 * and showNewPosts. The first layout and every list scroll run onScrollChanged, which pins the
 * menu bar and sub-headers against the placeholders, toggles pull-to-refresh and fades the avatar.
 * Title, subtitle and the subtitle link go to the hosting BaseActivity.
 */
package com.selvivia.android.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Optional;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.R;
import com.selvivia.android.model.PhotoA;
import com.selvivia.android.model.UserCounts;
import com.selvivia.android.service.ProfilePhotoUploadSvc;
import com.selvivia.android.ui.activity.MainActivity;
import com.selvivia.android.ui.activity.base.BaseActivity;
import com.selvivia.android.ui.adapter.PhotoResultsBuilder;
import com.selvivia.android.ui.adapter.UserSearchResultsAdapter;
import com.selvivia.android.ui.refresh.CustomPtrFrameLayout;
import com.selvivia.android.ui.refresh.ProfileBendLayout;
import com.selvivia.android.ui.refresh.PtrDefaultHandler;
import com.selvivia.android.ui.refresh.PtrHandler;
import com.selvivia.android.ui.widget.SelviviaImage;
import com.selvivia.android.ui.widget.typeface.TypefaceButton;
import com.selvivia.android.ui.wow.LoadMoreListener;
import com.selvivia.android.utils.SharedPrefsManager;
import com.selvivia.android.utils.ViewUtil;
import com.selvivia.android.utils.YouData.GridTag;
import com.selvivia.android.utils.YouData.YouFragmentDataManager;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Receives avatar bitmap results through onBitmapReady and onError, and forwards load-more
 * requests to the fragment.
 */
public class YouFragmentUIBuilder implements ViewUtil.BitmapListener, LoadMoreListener {

    /**
     * Vertical distance, in MotionEvent units, within which a tap on the list header is forwarded
     * to the avatar's visible button.
     */
    private static final int SETTINGS_BUTTON_TOUCH_THRESHOLD_Y = 100;
    private static final String REFRESH_ENABLED_KEY = "REFRESH_ENABLED";
    private static final String DARK_TOP_GRADIENT = "DARK_TOP_GRADIENT";
    private static final int OVERLAP = 5;
    private static final int DEFAULT_ALPHA_OFFSET = 1000;
    /**
     * Counts strictly greater than this are shown in thousands by formatCount.
     */
    private static int SHORTEN_COUNT_THRESHOLD = 10000;
    @InjectView(R.id.listview_posts)
    ListView mContentListView;
    @InjectView(R.id.blocked_layout)
    RelativeLayout mBlockedLayout;
    @InjectView(R.id.you_layout)
    FrameLayout mYouLayout;
    @InjectView(R.id.explicit_layout)
    RelativeLayout mExplicitLayout;
    @InjectView(R.id.explicit_footer)
    TextView mExplicitFooter;
    @InjectView(R.id.btn_posts)
    Button mPosts;
    @InjectView(R.id.lbl_posts)
    TextView mPostsLabel;
    @InjectView(R.id.btn_parties)
    Button mParties;
    @InjectView(R.id.lbl_parties)
    TextView mPartiesLabel;
    @InjectView(R.id.btn_friends)
    Button mFriends;
    @InjectView(R.id.lbl_friends)
    TextView mFriendsLabel;
    @InjectView(R.id.btn_likes)
    Button mLikes;
    @InjectView(R.id.lbl_likes)
    TextView mLikesLabel;
    @InjectView(R.id.btn_following)
    Button mFriendsFollowing;
    @InjectView(R.id.btn_followers)
    Button mFriendsFollowers;
    @InjectView(R.id.friends_header)
    LinearLayout mFriendsHeader;
    @InjectView(R.id.btn_public_posts)
    Button mPublicPostsButton;
    @InjectView(R.id.btn_private_posts)
    Button mPrivatePostsButton;
    @InjectView(R.id.posts_header)
    LinearLayout mPostHeader;
    @InjectView(R.id.profile_menu_container)
    LinearLayout mMenuBar;
    @InjectView(R.id.user_photo)
    SelviviaImage mAvatarPhoto;
    @InjectView(R.id.pull_frame)
    ProfileBendLayout refreshFrame;
    @InjectView(R.id.no_posts)
    View mNoPostsView;
    @InjectView(R.id.no_posts_icon)
    ImageView mNoPostsIcon;
    @InjectView(R.id.no_posts_message)
    TextView mNoPostsMessage;
    private final YouFragment mYouFragment;
    private UserSearchResultsAdapter mPhotoAdapter;
    private final boolean mIsMyProfile;
    private final Resources mResources;
    private final Context mContext;
    private PlaceHolderViewHolder mPlaceHolderViewHolder;
    /**
     * Toolbar height from resources; onScrollChanged never sets the menu bar's translationY below
     * this value.
     */
    private final int mMaxOffset;
    private int mScreenWidth;
    /**
     * True while the menu bar sits at mMaxOffset. It selects the menu bar and toolbar backgrounds,
     * and restoreState reapplies it.
     */
    private boolean mDarkTopGradientUsed;
    /**
     * Set alongside mDarkTopGradientUsed; resetScroll uses it to choose mMaxScrollAmnt as the
     * restore offset.
     */
    private boolean mAtTop;
    private boolean mRefreshEnabled;
    private int mLastVisiblePos = 0;
    /**
     * Grid currently shown. onScrollChanged does nothing while this is NO_GRID_SELECTED, and
     * addToGrid drops pages tagged with any other value.
     */
    private int mCurrentGridTag = GridTag.NO_GRID_SELECTED;
    /**
     * Last friends sub-tab, reopened when the Friends tab is pressed again.
     */
    private int mLastFriendsSection = GridTag.NO_GRID_SELECTED;
    /**
     * Last posts sub-tab, reopened when the Posts tab is pressed again.
     */
    private int mLastPostsSection = GridTag.NO_GRID_SELECTED;
    /**
     * -1 until the first onScrollChanged pass with the first item visible records the menu bar's
     * resting position. Refresh is enabled only at that position.
     */
    private int mStartingOffset = -1;
    /**
     * -1 until the menu bar first reaches mMaxOffset. It then holds the first child's top at that
     * moment for resetScroll.
     */
    private int mMaxScrollAmnt = -1;
    /**
     * First child's top from the latest onScrollChanged; the header touch listener adds it to the
     * touch Y.
     */
    private int topOffset;
    /**
     * The post header offset and both empty-view offsets are computed once, on the first scroll
     * pass with public posts selected. Until then both translations below are 0.
     */
    private boolean isFirstRun = true;
    private int standardEmptyTranslation;
    private int tabbedEmptyTranslation;
    /**
     * While true, updateSubtitle ignores its calls, so a link set by setLink stays in the
     * subtitle.
     */
    private boolean linkSet;
    private View mToolbar;
    private String mAvatarUrl;

    /**
     * Reads resources and the activity from the fragment straight away, so the fragment must
     * already be attached. screenWidth later becomes the avatar width in setupListView.
     */
    public YouFragmentUIBuilder(YouFragment youFragment, boolean isMyProfile, String avatarUrl, int screenWidth) {
        mYouFragment = youFragment;
        mIsMyProfile = isMyProfile;
        mResources = mYouFragment.getResources();
        mContext = mYouFragment.getActivity();
        int toolbarHeight = (int) mResources.getDimension(R.dimen.toolbar_height);
        mMaxOffset = toolbarHeight;
        mAvatarUrl = avatarUrl;
        this.mScreenWidth = screenWidth;
    }


    @Override
    public void onLoadMore() {
        mYouFragment.onLoadMore();
    }

    /**
     * Set only at the end of createView; getView returns null before that.
     */
    private View mRoot;

    public View getView() {
        return mRoot;
    }

    /**
     * Creates the View for this Fragment
     */
    public View createView() {
        // Inflated with no parent; the caller attaches the returned root.
        View root = LayoutInflater.from(mYouFragment.getActivity()).inflate(R.layout.fragment_you, null, false);
        // Binds every annotated field and click method. Each later line that touches a view
        // depends on this call.
        ButterKnife.inject(this, root);
        // The hosting activity must be a BaseActivity, or this cast fails.
        mToolbar = ((BaseActivity) mYouFragment.getActivity()).getToolbar();
        if (mIsMyProfile) {
            mAvatarPhoto.showEditTag();
        } else {
            mAvatarPhoto.hideEditTag();
        }
        mAvatarPhoto.setShowProgressSpinner(false);
        mAvatarPhoto.setSelviviaImageListener(mYouFragment);
        // While a profile upload is pending, the avatar shows a spinner and hides its button;
        // onBitmapReady brings them back.
        if (mIsMyProfile && MainActivity.PROFILE_UPDATE_PENDING) {
            mAvatarPhoto.setShowProgressSpinner(true);
            mAvatarPhoto.getVisibleButton().setVisibility(View.GONE);
        } else {
            if (mIsMyProfile) {
                // On your own profile, the URL stored in SharedPrefsManager replaces the avatarUrl
                // passed to the constructor.
                mAvatarUrl = SharedPrefsManager.getInstance(mContext).getWebPUrl();
                mAvatarPhoto.animate(mAvatarUrl, "", 750);
            } else {
                if (mAvatarUrl != null) {
                    mAvatarPhoto.animate(mAvatarUrl, "", 750);
                }
            }
        }

        // Must run before resetAfterButtonClick and initPostsTabs, because it creates
        // mPlaceHolderViewHolder and both of those read it.
        setupListView(mScreenWidth);

        // Marks Posts as the active tab and clears the fragment's photos. mCurrentGridTag stays
        // NO_GRID_SELECTED until a tag is set.
        resetAfterButtonClick(mPosts, mPostsLabel);
        initPostsTabs();

        mRoot = root;
        return root;
    }

    private void initPostsTabs() {
        // Runs before the header has been laid out, when getTop() is still 0; onScrollChanged
        // repositions the header once scrolling data is available.
        mPostHeader.setTranslationY(mPlaceHolderViewHolder.mPlaceholderView2.getTop());
    }

    private Parcelable listViewState;

    public void saveListState() {
        // Keeps only the list position; refresh and gradient state survive in fields.
        listViewState = mContentListView.onSaveInstanceState();

    }

    /**
     * Repeats createView's avatar logic, restores the saved list position, and reapplies the
     * refresh and gradient state left by the last onScrollChanged to the current views.
     */
    public void restoreState() {
        if (mIsMyProfile && MainActivity.PROFILE_UPDATE_PENDING) {
            mAvatarPhoto.setShowProgressSpinner(true);
            mAvatarPhoto.getVisibleButton().setVisibility(View.GONE);
        } else {
            if (mIsMyProfile) {
                mAvatarUrl = SharedPrefsManager.getInstance(mContext).getWebPUrl();
                mAvatarPhoto.animate(mAvatarUrl, "", 750);
            } else {
                if (mAvatarUrl != null) {
                    mAvatarPhoto.animate(mAvatarUrl, "", 750);
                }
            }
        }
        if (listViewState != null) {
            mContentListView.onRestoreInstanceState(listViewState);
        }
        refreshFrame.setEnabled(mRefreshEnabled);
        if (mDarkTopGradientUsed) {
            mMenuBar.setBackgroundResource(R.drawable.menu_gradient_dark_top);
            mToolbar.setBackgroundResource(R.color.black);
        } else {
            mMenuBar.setBackgroundResource(R.drawable.menu_gradient_dark_bottom);
            mToolbar.setBackgroundResource(R.drawable.menu_gradient_dark_top);
        }
    }

    @Optional
    @OnClick(R.id.btn_posts)
    public void onPostsButtonClicked() {
        resetAfterButtonClick(mPosts, mPostsLabel);
        // Reopens the posts sub-tab used last. When none has been chosen yet, it defaults to
        // public.
        if (mLastPostsSection == GridTag.NO_GRID_SELECTED || mLastPostsSection == GridTag.YOU_POSTS_PUBLIC) {
            updateTag(GridTag.YOU_POSTS_PUBLIC);
            showPublicPosts();
        } else if (mLastPostsSection == GridTag.YOU_POSTS_PRIVATE) {
            updateTag(GridTag.YOU_POSTS_PRIVATE);
            showPrivatePosts();
        }
    }

    /**
     * Asks the fragment for public posts and highlights the left sub-button. It shows the posts
     * header and the second placeholder again, which resetAfterButtonClick hid.
     */
    private void showPublicPosts() {
        this.mYouFragment.onPublicPostsGridSelected();
        setPostsSubButtonsActive(R.id.btn_public_posts, true);
        mPostHeader.setVisibility(View.VISIBLE);
        mPlaceHolderViewHolder.mPlaceholderView2.setVisibility(View.VISIBLE);
    }

    private void showPrivatePosts() {
        this.mYouFragment.onPrivatePostsGridSelected();
        setPostsSubButtonsActive(R.id.btn_private_posts, false);
        mPostHeader.setVisibility(View.VISIBLE);
        mPlaceHolderViewHolder.mPlaceholderView2.setVisibility(View.VISIBLE);
    }

    @Optional
    @OnClick(R.id.btn_parties)
    public void onPartiesButtonClicked() {
        // Assigned directly instead of through updateTag. Parties has no sub-tabs, so neither
        // last-section field would change anyway.
        mCurrentGridTag = GridTag.YOU_PARTIES;
        resetAfterButtonClick(mParties, mPartiesLabel);
        this.mYouFragment.onPartiesGridSelected();
    }

    @Optional
    @OnClick(R.id.btn_friends)
    public void onFriendsButtonClicked() {
        resetAfterButtonClick(mFriends, mFriendsLabel);
        // Same rule as Posts: reopens the last friends sub-tab and defaults to followed.
        if (mLastFriendsSection == GridTag.NO_GRID_SELECTED || mLastFriendsSection == GridTag.YOU_FRIENDS_FOLLOWED) {
            updateTag(GridTag.YOU_FRIENDS_FOLLOWED);
            showFollowees();
        } else if (mLastFriendsSection == GridTag.YOU_FRIENDS_FOLLOWERS) {
            updateTag(GridTag.YOU_FRIENDS_FOLLOWERS);
            showFollowers();
        }
    }

    @Optional
    @OnClick(R.id.btn_followers)
    public void onFollowersButtonClicked() {
        // Sub-tab buttons skip resetAfterButtonClick, so the main tab colours stay as they are and
        // the fragment's photos are not cleared here; only the grid request changes.
        updateTag(GridTag.YOU_FRIENDS_FOLLOWERS);
        showFollowers();
    }

    @Optional
    @OnClick(R.id.btn_following)
    public void onFollowingButtonClicked() {
        updateTag(GridTag.YOU_FRIENDS_FOLLOWED);
        showFollowees();
    }

    @Optional
    @OnClick(R.id.btn_public_posts)
    public void onPublicPostsButtonClicked() {
        updateTag(GridTag.YOU_POSTS_PUBLIC);
        showPublicPosts();
    }

    @Optional
    @OnClick(R.id.btn_private_posts)
    public void onPrivatePostsButtonClicked() {
        updateTag(GridTag.YOU_POSTS_PRIVATE);
        showPrivatePosts();
    }

    @Optional
    @OnClick(R.id.btn_likes)
    public void onLikesButtonClicked() {
        mCurrentGridTag = GridTag.YOU_LIKES;
        resetAfterButtonClick(mLikes, mLikesLabel);
        this.mYouFragment.onLikesGridSelected();
    }

    @Optional
    @OnClick(R.id.lbl_likes)
    public void onLikesLabelClicked() {
        onLikesButtonClicked();
    }

    @Optional
    @OnClick(R.id.explicit_view_btn)
    public void onExplicitButtonClicked() {
        // Dismisses the explicit-content warning and shows the profile. Nothing is stored, so the
        // next showUserCounts call checks the warning again.
        mExplicitLayout.setVisibility(View.GONE);
        mBlockedLayout.setVisibility(View.GONE);
        mYouLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Common first step of each main tab. All four tabs turn grey and the clicked button and its
     * label get the reverse colour. Both sub-headers and the second placeholder are hidden, and
     * the fragment's photos are cleared. The show helpers turn the relevant header back on
     * afterwards.
     */
    private void resetAfterButtonClick(Button clickedButton, TextView clickedButtonLabel) {

        setAllButtonsInactive();

        clickedButton.setTextColor(ContextCompat.getColorStateList(mContext, R.color.common_color_reverse_selector));
        clickedButtonLabel.setTextColor(ContextCompat.getColorStateList(mContext, R.color.common_color_reverse_selector));
        mFriendsHeader.setVisibility(View.GONE);
        mPostHeader.setVisibility(View.GONE);
        mPlaceHolderViewHolder.mPlaceholderView2.setVisibility(View.GONE);

        mYouFragment.clearPhotos();
    }

    public void showBlockedView(boolean isBlocked) {
        // The subtitle is cleared first; this is ignored while a link is set.
        updateSubtitle("");
        mBlockedLayout.setVisibility(isBlocked ? View.VISIBLE : View.GONE);
        mYouLayout.setVisibility(!isBlocked ? View.VISIBLE : View.GONE);
    }

    private void showFollowers() {
        this.mYouFragment.onFollowersGridSelected();
        setFriendsSubButtonsActive(R.id.btn_followers, false);
        mFriendsHeader.setVisibility(View.VISIBLE);
        mPlaceHolderViewHolder.mPlaceholderView2.setVisibility(View.VISIBLE);
        // Recolours the Friends tab here as well, because the sub-buttons can reach this method
        // without going through resetAfterButtonClick.
        mFriends.setTextColor(ContextCompat.getColorStateList(mContext, R.color.common_color_reverse_selector));
        mFriendsLabel.setTextColor(ContextCompat.getColorStateList(mContext, R.color.common_color_reverse_selector));
    }

    private void showFollowees() {
        this.mYouFragment.onFolloweesGridSelected();
        setFriendsSubButtonsActive(R.id.btn_following, true);
        mFriendsHeader.setVisibility(View.VISIBLE);
        mPlaceHolderViewHolder.mPlaceholderView2.setVisibility(View.VISIBLE);
        mFriends.setTextColor(ContextCompat.getColorStateList(mContext, R.color.common_color_reverse_selector));
        mFriendsLabel.setTextColor(ContextCompat.getColorStateList(mContext, R.color.common_color_reverse_selector));
    }

    private void setAllButtonsInactive() {
        mPosts.setTextColor(ContextCompat.getColorStateList(mContext, R.color.common_color_selector));
        mPostsLabel.setTextColor(ContextCompat.getColorStateList(mContext, R.color.common_color_selector));
        mParties.setTextColor(ContextCompat.getColorStateList(mContext, R.color.common_color_selector));
        mPartiesLabel.setTextColor(ContextCompat.getColorStateList(mContext, R.color.common_color_selector));
        mFriends.setTextColor(ContextCompat.getColorStateList(mContext, R.color.common_color_selector));
        mFriendsLabel.setTextColor(ContextCompat.getColorStateList(mContext, R.color.common_color_selector));
        mLikes.setTextColor(ContextCompat.getColorStateList(mContext, R.color.common_color_selector));
        mLikesLabel.setTextColor(ContextCompat.getColorStateList(mContext, R.color.common_color_selector));
    }

    @SuppressWarnings("deprecation")
    private void setFriendsSubButtonsActive(int id, boolean isFollowing) {
        Resources res = mYouFragment.getResources();
        mFriendsFollowing.setBackgroundDrawable(res.getDrawable(R.drawable.btn_gray_left_inactive));
        mFriendsFollowers.setBackgroundDrawable(res.getDrawable(R.drawable.btn_gray_right_inactive));
        mFriendsFollowers.setTextColor(res.getColor(R.color.common_grey_text));
        mFriendsFollowing.setTextColor(res.getColor(R.color.common_grey_text));
        if (isFollowing) {
            mYouFragment.getActivity().findViewById(id).setBackgroundDrawable(res.getDrawable(R.drawable.btn_gray_left_active));
        } else {
            mYouFragment.getActivity().findViewById(id).setBackgroundDrawable(res.getDrawable(R.drawable.btn_gray_right_active));
        }
        ((TypefaceButton) mYouFragment.getActivity().findViewById(id)).setTextColor(res.getColor(R.color.white));
    }

    @SuppressWarnings("deprecation")
    private void setPostsSubButtonsActive(int id, boolean isPublic) {
        Resources res = mYouFragment.getResources();
        mPublicPostsButton.setBackgroundDrawable(res.getDrawable(R.drawable.btn_gray_left_inactive));
        mPrivatePostsButton.setBackgroundDrawable(res.getDrawable(R.drawable.btn_gray_right_inactive));
        mPublicPostsButton.setTextColor(res.getColor(R.color.common_grey_text));
        mPrivatePostsButton.setTextColor(res.getColor(R.color.common_grey_text));

        if (isPublic) {
            mYouFragment.getActivity().findViewById(id).setBackgroundDrawable(res.getDrawable(R.drawable.btn_gray_left_active));
        } else {
            mYouFragment.getActivity().findViewById(id).setBackgroundDrawable(res.getDrawable(R.drawable.btn_gray_right_active));
        }
        ((TypefaceButton) mYouFragment.getActivity().findViewById(id)).setTextColor(res.getColor(R.color.white));
    }

    /**
     * Builds the list header (avatar plus placeholders), the footer, the adapter, and the scroll,
     * touch and refresh listeners. photoWidth sets the avatar width, and the height is derived
     * from it.
     */
    private void setupListView(int photoWidth) {

        View headerView = LayoutInflater.from(mYouFragment.getActivity()).inflate(R.layout.list_view_header_you, null);
        mPlaceHolderViewHolder = new PlaceHolderViewHolder();
        ButterKnife.inject(mPlaceHolderViewHolder, headerView);
        // The second placeholder stays hidden until a tab with a sub-header is shown.
        mPlaceHolderViewHolder.mPlaceholderView2.setVisibility(View.GONE);
        View offSet = headerView.findViewById(R.id.user_photo);
        headerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // forward taps that land within SETTINGS_BUTTON_TOUCH_THRESHOLD_Y of the avatar's
                // visible button, and inside its horizontal bounds, to that button
                int diffY = Math.abs((int) (event.getY() + topOffset - mAvatarPhoto.getVisibleButton().getY()));
                float xLeftBoundary = mAvatarPhoto.getVisibleButton().getX();
                float xRightBoundary = mAvatarPhoto.getVisibleButton().getX() + mAvatarPhoto.getVisibleButton().getWidth();
                Boolean insidePhoto = event.getX() > xLeftBoundary && event.getX() < xRightBoundary;
                if (diffY < SETTINGS_BUTTON_TOUCH_THRESHOLD_Y && insidePhoto) {
                    // use the button's built in onClick listener
                    mAvatarPhoto.getVisibleButton().callOnClick();
                }
                // Returning false leaves the event to the list, so a drag that starts on the
                // header still scrolls.
                return false;
            }
        });

        new PhotoResultsBuilder<>();
        // Starts with an empty list; showGrid and addToGrid fill it later.
        mPhotoAdapter = new UserSearchResultsAdapter(mYouFragment.getActivity(), new ArrayList<>(), mYouFragment, false, this);
        View mFooterView = LayoutInflater.from(mYouFragment.getActivity()).inflate(R.layout.list_view_footer_you, mContentListView, false);
        ((LinearLayout) mFooterView).setGravity(Gravity.CENTER_HORIZONTAL);

        // Footer and header are added before setAdapter. On older Android versions, calling
        // addHeaderView after setAdapter throws.
        mContentListView.addFooterView(mFooterView);

        // Integer math gives a 3:4 box: a width of 1080 gives 1440, and 1081 gives 4324 / 3 =
        // 1441.
        int photoHeight = (photoWidth * 4) / 3;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(photoWidth, photoHeight);
        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(photoWidth, photoHeight);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // The avatar gets FrameLayout params and the header's user_photo view gets RelativeLayout
        // params of the same size, centred horizontally.
        mAvatarPhoto.setLayoutParams(params2);
        offSet.setLayoutParams(params);
        mContentListView.addHeaderView(headerView);
        mContentListView.setAdapter(mPhotoAdapter);
        // Set up the scroll listeners
        mContentListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // Runs once after the first layout, so the menu bar and headers are placed before
                // any scroll. The listener then removes itself, using the older method name below
                // API 16.
                onScrollChanged();
                ViewTreeObserver obs = mContentListView.getViewTreeObserver();
                if (Build.VERSION.SDK_INT >= 16) {
                    obs.removeOnGlobalLayoutListener(this);
                } else {
                    obs.removeGlobalOnLayoutListener(this);
                }
            }

        });

        mContentListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollStat) {
                // Do nothing
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Every scroll event, however small, repositions the menu bar and headers.
                onScrollChanged();
            }


        });

        // One listener is shared by all tab and sub-tab buttons. A drag that starts on them
        // scrolls the list, and a click fires only if the menu bar did not move.
        TouchForwardingListener listener = new TouchForwardingListener(mContentListView, mMenuBar);
        mPosts.setOnTouchListener(listener);
        mLikes.setOnTouchListener(listener);
        mFriends.setOnTouchListener(listener);
        mParties.setOnTouchListener(listener);
        mFriendsFollowers.setOnTouchListener(listener);
        mFriendsFollowing.setOnTouchListener(listener);
        mPublicPostsButton.setOnTouchListener(listener);
        mPrivatePostsButton.setOnTouchListener(listener);
        refreshFrame.setPercentageChangeListener(new ProfileBendLayout.PercentageChangeListener() {
            @Override
            public void onPercentageChanged(float current, float max) {
                if (mAvatarPhoto != null) {
                    // Passes the raw pull amount, not a ratio of current to max, as the avatar
                    // tag's alpha.
                    mAvatarPhoto.setIdTagAlpha(current);
                }
            }
        });
        refreshFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(CustomPtrFrameLayout frame) {
                // Completes at once, so the pull shows the bend effect but nothing is reloaded
                // here.
                frame.refreshComplete();
            }

            @Override
            public boolean checkCanDoRefresh(CustomPtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });

    }

    /**
     * Returns the on-screen child when pos is visible. Otherwise it asks the adapter for a new,
     * unattached view with no convertView. Example: with the first visible position 4 and three
     * children, positions 4 to 6 are on screen, and pos 5 maps to child 1.
     */
    public View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    /**
     * OnScroll Listener callback for the ListView.
     */
    private void onScrollChanged() {

        // Nothing moves until a grid tag has been set.
        if (mCurrentGridTag != GridTag.NO_GRID_SELECTED) {

            // get most top element
            View v = mContentListView.getChildAt(0);
            // 0 for an empty list. The value goes negative as the first row scrolls up.
            int top = (v == null) ? 0 : v.getTop();
            topOffset = top;

            // Are we looking at the first elements in the view?
            if (mContentListView.getFirstVisiblePosition() == 0) {

                // Recorded once, from the first pass at the top of the list; later passes compare
                // against it.
                if (mStartingOffset == -1) {
                    mStartingOffset = mPlaceHolderViewHolder.mPlaceholderView.getTop() + top;
                }
                // The menu bar follows the placeholder but never goes above mMaxOffset. Example: a
                // placeholder top of 600 and a top of -500 give 100, which is raised to mMaxOffset
                // if that is larger, such as 168.
                int translationY = Math.max(mMaxOffset, mPlaceHolderViewHolder.mPlaceholderView.getTop() + top);
                // Pull-to-refresh is allowed only while the menu bar sits exactly at its starting
                // position.
                mRefreshEnabled = translationY == mStartingOffset;
                refreshFrame.setEnabled(mRefreshEnabled);
                mMenuBar.setTranslationY(translationY);

                // Backgrounds switch only when the menu bar moves into or out of the pinned
                // position, not on every scroll.
                if (!mDarkTopGradientUsed && translationY == mMaxOffset) {
                    mDarkTopGradientUsed = true;
                    mMenuBar.setBackgroundResource(R.drawable.menu_gradient_dark_top);
                    if (mToolbar != null) {
                        mToolbar.setBackgroundResource(R.color.black);
                    }
                    if (mMaxScrollAmnt == -1) {
                        mMaxScrollAmnt = top;
                    }
                    mAtTop = true;
                } else if (mDarkTopGradientUsed && translationY != mMaxOffset) {
                    mDarkTopGradientUsed = false;
                    mMenuBar.setBackgroundResource(R.drawable.menu_gradient_dark_bottom);
                    if (mToolbar != null) {
                        mToolbar.setBackgroundResource(R.drawable.menu_gradient_dark_top);
                    }
                    mAtTop = false;
                }

                if (mCurrentGridTag == GridTag.YOU_FRIENDS_FOLLOWERS || mCurrentGridTag == GridTag.YOU_FRIENDS_FOLLOWED) {
                    // The friends header never goes above a floor of 68 converted by
                    // ViewUtil.convertToPx. A resulting Y of 0 hides the header.
                    mFriendsHeader.setTranslationY(Math.max(ViewUtil.convertToPx(68, mYouFragment.getResources()), mPlaceHolderViewHolder.mPlaceholderView2.getTop() + top));
                    if (mFriendsHeader.getY() == 0) {
                        mFriendsHeader.setVisibility(View.GONE);
                    } else {
                        mFriendsHeader.setVisibility(View.VISIBLE);
                    }
                }

                // Taken once, on the first pass with public posts. It places the posts header and
                // stores both empty-view offsets, which are relative to the menu bar's current
                // translation.
                if (isFirstRun && mCurrentGridTag == GridTag.YOU_POSTS_PUBLIC) {
                    isFirstRun = false;
                    mPostHeader.setTranslationY(ViewUtil.convertToPx(68, mYouFragment.getResources()) + translationY);
                    standardEmptyTranslation = ViewUtil.convertToPx(87, mYouFragment.getResources()) + translationY;
                    tabbedEmptyTranslation = ViewUtil.convertToPx(123, mYouFragment.getResources()) + translationY;
                    // Public posts use the tabbed offset.
                    mNoPostsView.setTranslationY(tabbedEmptyTranslation);
                    mPostHeader.setVisibility(View.VISIBLE);
                    mPlaceHolderViewHolder.mPlaceholderView2.setVisibility(View.VISIBLE);
                } else if (mCurrentGridTag == GridTag.YOU_POSTS_PUBLIC || mCurrentGridTag == GridTag.YOU_POSTS_PRIVATE) {
                    // Later passes pin the posts header the same way as the friends header, with
                    // the same floor and the same rule that a Y of 0 hides it.
                    int trans = Math.max(ViewUtil.convertToPx(68, mYouFragment.getResources()), mPlaceHolderViewHolder.mPlaceholderView2.getTop() + top);
                    mPostHeader.setTranslationY(trans);
                    if (mPostHeader.getY() == 0) {
                        mPostHeader.setVisibility(View.GONE);
                    } else {
                        mPostHeader.setVisibility(View.VISIBLE);
                    }
                }

                // Computed once, after the avatar has a height: the avatar height minus twice the
                // toolbar height.
                if (mProfileBarOffset == 0 && mAvatarPhoto.getHeight() != 0) {
                    mProfileBarOffset = mAvatarPhoto.getHeight() - mMaxOffset * 2;
                }
                // The tag moves at 0.6 of the scroll and the second offset at half. A top of -100
                // gives -60 and -50.
                int photoY = (int) (top * 0.6);
                mAvatarPhoto.translateTagOffset(photoY, top / 2);

                // The avatar fades as it scrolls up. With an offset of 900 and a top of -300,
                // alpha is 600 / 900, about 0.67; a top of 0 gives 1.
                float alpha = (float) (mProfileBarOffset + top) / (float) mProfileBarOffset;
                mAvatarPhoto.setAlpha(alpha);

            } else {
                // Once the header row is off screen, the menu bar stays pinned at mMaxOffset. The
                // check avoids setting an unchanged translation.
                if (mMenuBar.getTranslationY() != mMaxOffset) {
                    mMenuBar.setTranslationY(mMaxOffset);
                }
            }
        }
    }

    public void showLoadingMore(boolean show) {
    }

    /**
     * Setting the adapter again resets the list, so the first row's top is read beforehand. The
     * restore offset is chosen as follows: a menu bar Y of 0 uses minus the placeholder top, a
     * pinned bar uses mMaxScrollAmnt, and any other case uses the previous first-row top.
     */
    private void resetScroll() {
        View v = mContentListView.getChildAt(0);
        int firstRowTop = (v == null) ? 0 : v.getTop();
        mContentListView.setAdapter(mPhotoAdapter);
        int i = mMenuBar.getY() == 0 ? -mPlaceHolderViewHolder.mPlaceholderView.getTop() : mAtTop ? mMaxScrollAmnt : firstRowTop;
        mContentListView.setSelectionFromTop(0, i);
    }

    /**
     * 0 until the avatar has a height; see onScrollChanged.
     */
    private float mProfileBarOffset;

    /**
     * Acts only while an upload is pending. It shows the spinner, hides the image and button, and
     * loads the file; the result arrives through onBitmapReady or onError. The builder is passed
     * in a WeakReference.
     */
    public void onProfilePicUpdated(final ProfilePhotoUploadSvc.RefreshProfilePhotoEvent event) {
        if (MainActivity.PROFILE_UPDATE_PENDING) {
            mAvatarPhoto.getVisibleButton().setVisibility(View.GONE);
            mAvatarPhoto.showAvatarSpinner(true);
            mAvatarPhoto.showImage(false);
            ViewUtil.loadBitmap(event.filePath, new WeakReference<>(this));
        }
    }

    @Override
    public void onBitmapReady(Bitmap src) {
        mAvatarPhoto.getVisibleButton().setVisibility(View.VISIBLE);
        mAvatarPhoto.showAvatarSpinner(false);
        mAvatarPhoto.showImage(true);
        mAvatarPhoto.animate(src, "");
    }

    @Override
    public void onError() {
        // Falls back to the avatar URL stored in SharedPrefsManager.
        mAvatarPhoto.showImage(true);
        mAvatarPhoto.animate(SharedPrefsManager.getInstance(mContext).getWebPUrl(), "", 750);
    }

    public void refreshAvatarLocal() {
        if (mAvatarPhoto != null && mContext != null) {
            mAvatarPhoto.showImage(true);
            mAvatarPhoto.animate(SharedPrefsManager.getInstance(mContext).getWebPUrl(), "", 750);
        }
    }

    /**
     * Chooses one of three layouts: blocked (subtitle set to the user name), the explicit warning,
     * or the normal profile. Follow state and counts are filled in only for the last two.
     */
    public void showUserCounts(UserCounts counts) {

        if (!counts.isBlocked()) {

            if (!mIsMyProfile) { // not my profile

                if (counts.isFollowed()) {
                    mAvatarPhoto.showFollowing(); // show following button on avatar
                } else { // not currently following this person
                    mAvatarPhoto.showFollow();
                }

            } else { // my profile
                mAvatarPhoto.hideFollowing(); // hide following button
            }
            if (showExplicitWarning(counts)) {
                mExplicitLayout.setVisibility(View.VISIBLE);
                mBlockedLayout.setVisibility(View.GONE);
                mYouLayout.setVisibility(View.GONE);
                mExplicitFooter.setText(String.format(mResources.getString(R.string.you_explicit_footer), counts.getUserName().toUpperCase()));
            } else {
                mExplicitLayout.setVisibility(View.GONE);
                mBlockedLayout.setVisibility(View.GONE);
                mYouLayout.setVisibility(View.VISIBLE);
            }
            populateCounts(counts);

        } else {
            mExplicitLayout.setVisibility(View.GONE);
            mBlockedLayout.setVisibility(View.VISIBLE);
            mYouLayout.setVisibility(View.GONE);
            updateSubtitle(counts.getUserName());
        }

    }

    private boolean showExplicitWarning(UserCounts counts) {
        // Shows the warning only if all four hold: the profile is sensitive, it is not followed,
        // an activity is attached, and its id differs from the stored user id.
        return counts.isSensitive() && !counts.isFollowed() && mYouFragment.getActivity() != null && SharedPrefsManager.getInstance(mYouFragment.getActivity()).getUserId() != counts.getId();
    }

    private void populateCounts(UserCounts newCounts) {

        updateTitle(newCounts.getUserName());
        String webpUrl = newCounts.getProfile().getPhoto().getWebpUrl();
        String slug = newCounts.getProfile().getPhoto().getSlug();
        // Reloads the avatar only when it may have changed: there is no current URL, there is no
        // slug, or the current URL lacks the slug.
        if (mAvatarUrl == null || slug == null || !mAvatarUrl.contains(slug)) {
            mAvatarPhoto.animate(webpUrl, slug, 750);
            mAvatarUrl = webpUrl;
        }

        int selviviaCount = newCounts.getPhotosCount();
        int partiesCount = newCounts.getPartiesCount();
        int likesCount = newCounts.getLikesCount();

        mPosts.setText(formatCount(selviviaCount));
        mParties.setText(formatCount(partiesCount));
        mFriends.setText(formatCount(newCounts.getFriendsCount()));
        mLikes.setText(formatCount(likesCount));
        buildFriendCount(mFriendsFollowers, newCounts.getFollowersCount(), mResources.getString(R.string.you_default_friends_followers));
        buildFriendCount(mFriendsFollowing, newCounts.getFollowingCount(), mResources.getString(R.string.you_default_friends_following));
        // Sets the photo count as the subtitle; this is ignored while a link is set.
        buildSubtitleCount(selviviaCount, mResources.getString(R.string.you_phhhotos));
    }

    public void updateSubtitle(String subtitle) {
        if (!linkSet) {
            BaseActivity act = (BaseActivity) mYouFragment.getActivity();
            if (act != null) {
                act.updateSubtitle(subtitle, true);
            }
        }
    }

    private View getSubtitle() {
        View subTitle = null;
        BaseActivity act = (BaseActivity) mYouFragment.getActivity();
        if (act != null) {
            subTitle = act.getSubtitle();
        }
        return subTitle;
    }

    public void clearLink() {
        linkSet = false;
        clearLinkClick();
    }

    public void setLink(String link) {
        // linkSet is cleared first so updateSubtitle is not suppressed. It is then set again so
        // that later count subtitles leave the link in place.
        linkSet = false;
        updateSubtitle(link);
        setupLinkClick(link);
        linkSet = true;
    }

    private boolean isUrl(String link) {
        boolean result = false;
        String testString = link.trim();
        if (!testString.contains(" ")) {
            if (!testString.contains("http")) {
                testString = "http://" + testString;
            }
            try {
                new URL(testString);
                result = true;
            } catch (MalformedURLException e) {

            }
        }
        return result;
    }

    /**
     * If isUrl accepts link, tapping the subtitle opens it with ACTION_VIEW; otherwise any earlier
     * click handler is cleared. Nothing happens when there is no activity or no subtitle.
     */
    public void setupLinkClick(final String link) {
        View subtitle = getSubtitle();
        if (subtitle != null) {
            if (isUrl(link)) {
                subtitle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (mContext != null) {
                                String launchingUrl;
                                // Same http prefix rule as isUrl, applied again at click time.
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
                            // A failure to start the activity, such as no app handling the intent,
                            // is logged to Crashlytics instead of crashing.
                            Crashlytics.logException(e);
                        }
                    }
                });
            } else {
                subtitle.setOnClickListener(null);
            }

        }
    }

    public void clearLinkClick() {
        View subtitle = getSubtitle();
        if (subtitle != null) {
            subtitle.setOnClickListener(null);
        }
    }

    public void updateTitle(String title) {
        BaseActivity act = (BaseActivity) mYouFragment.getActivity();
        if (act != null) {
            act.updateTitle(title);
        }
    }

    public void showGrid(List<PhotoA> posts, int tag) {
        // The tag is recorded first, so addToGrid and onScrollChanged follow the new grid. A null
        // list keeps the adapter's content but still resets the scroll.
        updateTag(tag);
        if (posts != null) {
            mPhotoAdapter.clear();
            PhotoResultsBuilder builder = new PhotoResultsBuilder<>();
            mPhotoAdapter.addAll(builder.groupSearchResults(posts, 3));
            configureNoPostsView(posts, tag);
        }
        resetScroll();
    }

    private void configureNoPostsView(List<PhotoA> posts, int tag) {
        // An empty list gets the tag's icon, message and offset. The offsets come from
        // onScrollChanged's first public-posts pass and are 0 before it.
        if (!posts.isEmpty()) {
            mNoPostsView.setVisibility(View.GONE);
        } else {
            mNoPostsIcon.setImageResource(GridTag.getEmptyIconForGridTag(tag));
            mNoPostsMessage.setText(mResources.getString(GridTag.getEmptyMessageForGridTag(tag)));
            mNoPostsView.setTranslationY(GridTag.useStandardTranslation(tag) ? standardEmptyTranslation : tabbedEmptyTranslation);
            mNoPostsView.setVisibility(View.VISIBLE);
        }
    }

    public void addToGrid(List<PhotoA> posts, int tag) {
        showLoadingMore(false);
        // Pages for a grid other than the current one, and empty or null pages, are ignored.
        if (tag == mCurrentGridTag && posts != null && !posts.isEmpty()) {
            new PhotoResultsBuilder<>();
            mPhotoAdapter.addNewToEnd(posts);
        }
    }

    public void showNewPosts(List<PhotoA> posts, YouFragmentDataManager dataManager) {
        List<PhotoA> cachedPosts = dataManager.getFirstPageOfCachedData();
        // Reverses the caller's list in place. Inserting each item at index 0 then keeps the
        // original order: [A,B,C] is reversed to [C,B,A], and after the inserts the cache starts
        // with A, B, C. Duplicates are checked only against the first cached page.
        Collections.reverse(posts);
        List<PhotoA> cachedData = dataManager.getCachedData();
        List<PhotoA> rawCachedData = dataManager.getCachedRawData();

        for (PhotoA p : posts) {
            if (!cachedPosts.contains(p)) {
                rawCachedData.add(0, p);
                cachedData.add(0, p);
            }
        }
        // The cache is always updated, but the adapter is rebuilt only while public posts are
        // shown.
        if (mCurrentGridTag == GridTag.YOU_POSTS_PUBLIC) {
            mPhotoAdapter.clear();
            mPhotoAdapter.notifyDataSetChanged();
            PhotoResultsBuilder builder = new PhotoResultsBuilder<>();
            mPhotoAdapter.addAll(builder.groupSearchResults(cachedData, 3));
        }
    }

    /**
     * Besides the current tag, remembers the last friends and posts sub-tab for the main tab
     * handlers.
     */
    private void updateTag(int tag) {
        mCurrentGridTag = tag;
        if (mCurrentGridTag == GridTag.YOU_FRIENDS_FOLLOWERS || mCurrentGridTag == GridTag.YOU_FRIENDS_FOLLOWED) {
            mLastFriendsSection = mCurrentGridTag;
        }
        if (mCurrentGridTag == GridTag.YOU_POSTS_PUBLIC || mCurrentGridTag == GridTag.YOU_POSTS_PRIVATE) {
            mLastPostsSection = mCurrentGridTag;
        }
    }

    public void buildSubtitleCount(int count, String label) {
        updateSubtitle(count + " " + label);
    }

    private void buildFriendCount(Button button, int count, String menu) {
        button.setText(count + " " + menu);
    }

    public void showSubtitle(int count, int resStringId) {
        buildSubtitleCount(count, mResources.getString(resStringId));
    }

    public void updateFollowingCount(int count) {
        buildFriendCount(mFriendsFollowing, count, mResources.getString(R.string.you_default_friends_following));
        // Updates the button and also replaces the subtitle with the count.
        showSubtitle(count, R.string.you_default_friends_following);
    }

    public void updateFollowerCount(int count) {
        buildFriendCount(mFriendsFollowers, count, mResources.getString(R.string.you_default_friends_followers));
        showSubtitle(count, R.string.you_default_friends_followers);
    }

    public void updateFriendCount(int count) {
        buildFriendCount(mFriendsFollowers, count, mResources.getString(R.string.you_default_friends_followers));
    }

    public int getSelectedGrid() {
        return mCurrentGridTag;
    }

    public void showIsFollowed(boolean isFollowing) {
        if (isFollowing) {
            mAvatarPhoto.showFollow();
        } else {
            mAvatarPhoto.showFollowing();
        }

    }

    public void clearGrid() {
        mPhotoAdapter.clear();
        mPhotoAdapter.notifyDataSetChanged();
    }

    public void detatch() {
        if (mToolbar != null) {
            mToolbar.setBackgroundResource(R.drawable.menu_gradient_dark_top);
        }
    }

    public String formatCount(int count) {
        String s;
        // Example: 25000 exceeds the threshold, so kCount is 25 and is formatted into the
        // thousands string. 10000 is not greater than the threshold and prints as "10000".
        if (count > SHORTEN_COUNT_THRESHOLD) {
            int kCount = count / 1000;
            s = String.format(mResources.getString(R.string.thousands_of_phhhotos_label), kCount);
        } else {
            s = String.valueOf(count);
        }
        return s;
    }

    public void jumpToTop() {
        if (mContentListView != null) {
            // Safe to call before createView; with no list view it does nothing.
            mContentListView.smoothScrollToPosition(0);
        }
    }

    /**
     * Lets the tab buttons both scroll the list and take clicks. The list and menu bar are held
     * weakly, so once either has been collected the listener returns false and does nothing.
     */
    private static class TouchForwardingListener implements View.OnTouchListener {

        private final WeakReference<ListView> mListViewRef;
        private final WeakReference<View> mMenuViewRef;
        private float lastScrollPosition = -1;

        public TouchForwardingListener(ListView view, View menuBar) {
            mListViewRef = new WeakReference<ListView>(view);
            mMenuViewRef = new WeakReference<View>(menuBar);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean handled = false;

            ListView lv = mListViewRef.get();
            View menuBar = mMenuViewRef.get();

            // forward raw x & y values
            if (lv != null && menuBar != null) {

                // Copies of the event with raw screen coordinates go to the list and to the
                // button's parent, so a drag that starts on a button scrolls the list.
                MotionEvent clone = MotionEvent.obtain(event);
                clone.setLocation(clone.getRawX(), clone.getRawY());
                lv.onTouchEvent(clone);

                MotionEvent clone2 = MotionEvent.obtain(event);
                clone2.setLocation(clone.getRawX(), clone.getRawY());
                if (v.getParent() != null) {
                    ((View) v.getParent()).onTouchEvent(clone2);
                }

                // A click fires on release only if the menu bar's translation is unchanged since
                // the press, so drags do not click. The event.getY() > 0 check skips releases
                // above the button's top edge.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    lastScrollPosition = menuBar.getTranslationY();
                } else if (event.getAction() == MotionEvent.ACTION_UP && event.getY() > 0) {
                    if (lastScrollPosition == menuBar.getTranslationY()) {
                        v.performClick();
                    }
                    if (v.getParent() != null) {
                        ((View) v.getParent()).setSelected(false);
                    }
                }

                // Returns true whenever both views are alive, consuming the event, so clicks come
                // only from the performClick above.
                handled = true;
            }
            return handled;
        }
    }

    /**
     * Views from the list header layout. Their tops anchor the menu bar (mPlaceholderView) and the
     * two sub-headers (mPlaceholderView2) in onScrollChanged.
     */
    public static class PlaceHolderViewHolder {
        @InjectView(R.id.placeholder)
        View mPlaceholderView;

        @InjectView(R.id.placeholder2)
        View mPlaceholderView2;
    }

}
