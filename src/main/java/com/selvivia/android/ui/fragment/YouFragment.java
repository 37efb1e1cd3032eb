/*
 * Shows a user's profile screen: a header with counts, follow state and link, plus six switchable
 * grids (public posts, private posts, likes, parties, followees, followers), each backed by its
 * own data manager that calls back through onLikesUpdated and onNextPageLoaded. onCreate reads the
 * arguments packed by newInstance and builds the managers. onCreateView builds or reuses the UI
 * builder, and onActivityCreated shows the cached public posts and requests the counts. onResume
 * registers for sticky EventBus events, starts shake detection and applies refreshes flagged in
 * the static PENDING fields, and onPause undoes the registration and stops the detector. Follow
 * and unfollow change the local database and counts at once, then call the API with listeners that
 * hold the fragment only weakly.
 */
package com.selvivia.android.ui.fragment;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.analytics.HHAnalytics;
import com.selvivia.android.constant.FragmentTag;
import com.selvivia.android.constant.GlobalConstants;
import com.selvivia.android.db.DbResultListener;
import com.selvivia.android.db.requests.GetLikesDbRequest;
import com.selvivia.android.model.Like;
import com.selvivia.android.model.PhotoA;
import com.selvivia.android.model.SearchResult;
import com.selvivia.android.model.User;
import com.selvivia.android.model.UserCounts;
import com.selvivia.android.model.events.NewProfilePostEvent;
import com.selvivia.android.model.events.TouchEvent;
import com.selvivia.android.model.server.responses.SelviviaError;
import com.selvivia.android.network.volley.ResponseListener;
import com.selvivia.android.service.ProfilePhotoUploadSvc;
import com.selvivia.android.ui.activity.MoreActivity;
import com.selvivia.android.ui.activity.PhotoDetailActivity;
import com.selvivia.android.ui.activity.ProfileActivity;
import com.selvivia.android.ui.activity.SettingsActivity;
import com.selvivia.android.ui.activity.base.BaseActivity;
import com.selvivia.android.ui.adapter.UserSearchResultsAdapter;
import com.selvivia.android.ui.fragment.base.BaseFragment;
import com.selvivia.android.ui.fragment.dialog.SecretShakeDialog;
import com.selvivia.android.ui.videoprofile.VideoProfileActivity;
import com.selvivia.android.ui.widget.SelviviaImage;
import com.selvivia.android.utils.ConsumedEventsUtil;
import com.selvivia.android.utils.FollowedUsersTracker;
import com.selvivia.android.utils.QuickDataManager;
import com.selvivia.android.utils.SharedPrefsManager;
import com.selvivia.android.utils.YouData.FolloweesDataManager;
import com.selvivia.android.utils.YouData.FollowersDataManager;
import com.selvivia.android.utils.YouData.GridTag;
import com.selvivia.android.utils.YouData.LikesDataManager;
import com.selvivia.android.utils.YouData.PartiesDataManager;
import com.selvivia.android.utils.YouData.PrivatePostsDataManager;
import com.selvivia.android.utils.YouData.PublicPostsDataManager;
import com.selvivia.android.utils.YouData.YouFragmentDataManager;
import com.selvivia.android.volley.VolleyError;
import com.squareup.seismic.ShakeDetector;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as listener for the grid adapter, the image widget, all six data managers and the shake
 * detector, so all their callbacks land on this fragment's state.
 */
public class YouFragment extends BaseFragment implements UserSearchResultsAdapter.SearchResultClickListener,
        SelviviaImage.SelviviaImageListener, YouFragmentDataManager.Listener, ShakeDetector.Listener
{
    private static final String TAG = YouFragment.class.getName();
    public static int YOUF_COUNT = 0;
    /**
     * Static, so the flags are shared by every YouFragment instance. handleRefresh reads and
     * resets each one on a resume after the first and then fully reloads the grid the action
     * affected; UnfollowUserResponseListener raises PENDING_UNFOLLOW after a successful unfollow.
     */
    public static boolean PENDING_DELETE = false;
    public static boolean PENDING_UNLIKE = false;
    public static boolean PENDING_UNFOLLOW = false;
    private static final String USER_ID_EXTRA = "userId";
    private static final String IS_MY_PROFILE_EXTRA = "myProfile";
    private static final String USERNAME_EXTRA = "username";
    private static final String AVATAR_URL_EXTRA = "AVATAR_URL_EXTRA";
    private static final String ORIGIN_SCREEN_EXTRA = "ORIGIN_SCREEN_EXTRA";
    private static final String SUPPORTS_SHAKE_EXTRA = "SUPPORTS_SHAKE_EXTRA";

    private static final String SCREEN_NAME_USER = "User";
    private static final String SCREEN_NAME_PROFILE = "Profile";

    /**
     * Page size for the initial local likes query in loadInitialData.
     */
    private static final int PAGES_SIZE = 24;
    /**
     * Request code for MoreActivity; onActivityResult acts only on this code.
     */
    private static final int REQUEST_CODE_MORE = 32;
    private long mUserId;
    private long mLoggedInUserId;
    /**
     * True between onPause and onResume; hearShake will not open its dialog while it is set.
     */
    private boolean isPaused;
    private boolean mIsMyProfile;
    private String mUsername;
    private boolean mIsUserBlocked;
    private boolean mCanBlock;
    private boolean mCanUnblock;
    private String mAvatarUrl;
    private LocalBroadcastManager mLocalBroadcastManager;
    private YouFragmentUIBuilder mUIBuilder;
    /**
     * Photos from new-post events that arrived while they could not be shown yet; they are merged
     * at the top of the public grid later by handleRefresh, onEventMainThread or onLikesUpdated.
     */
    private List<PhotoA> mNewPhotos;
    /**
     * Kept false for the whole body of onResume, so sticky events delivered during registerSticky
     * are buffered rather than drawn at once.
     */
    private boolean mIsResumed;
    /**
     * True from onCreate until the end of the first onResume, so the first handleRefresh skips the
     * pending-action work.
     */
    private boolean mIsFirstRun;
    /**
     * Set when a next-page request goes out and cleared when onNextPageLoaded arrives; onLoadMore
     * reports a consumed event only while it is false.
     */
    private boolean mIsLoading;
    /**
     * onLoadMore advances mCurrentPage on each call and does nothing while mIsLastPage is true;
     * clearPhotos resets both.
     */
    private int mCurrentPage = 0;
    private boolean mIsLastPage = false;
    /**
     * Last counts response. followUnFollow reads it without a null check, so a follow click needs
     * a counts response to have arrived first.
     */
    private UserCounts userCounts;
    private YouFragmentDataManager mPublicPostsDataManager;
    private YouFragmentDataManager mPrivatePostsDataManager;
    private YouFragmentDataManager mLikesDataManager;
    private YouFragmentDataManager mPartiesDataManager;
    private YouFragmentDataManager mFolloweesDataManager;
    private YouFragmentDataManager mFollowersDataManager;

    /**
     * Counts copied from the last UserCounts response and used for the grid subtitles;
     * mFollowersCount is also changed locally on each follow toggle.
     */
    private int mSelviviaCount = 0;
    private int mPartiesCount = 0;
    private int mFolloweesCount = 0;
    private int mFollowersCount = 0;
    private int mLikesCount = 0;

    /**
     * shakeActivatedAlready blocks a second dialog until a TouchEvent resets it; shakeCount counts
     * qualifying shakes before the first dialog.
     */
    private boolean shakeActivatedAlready = false;
    private boolean mShakeIsSupported = false;
    private String mScreenOrigin;
    private int shakeCount = 0;
    private ShakeDetector mShakeDetector;
    private SensorManager mSensorManager;

    /**
     * Packs every value into the arguments bundle so the platform can restore them when it
     * recreates the fragment; onCreate reads them back.
     */
    public static YouFragment newInstance(long userId, String userName, boolean myProfile,
                                          String avatarUrl, String originScreen, boolean supportsShake)
    {
        Bundle args = new Bundle();
        args.putLong(USER_ID_EXTRA, userId);
        args.putBoolean(IS_MY_PROFILE_EXTRA, myProfile);
        args.putString(USERNAME_EXTRA, userName);
        args.putString(AVATAR_URL_EXTRA, avatarUrl);
        args.putString(ORIGIN_SCREEN_EXTRA, originScreen);
        args.putBoolean(SUPPORTS_SHAKE_EXTRA, supportsShake);
        YouFragment f = new YouFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mIsFirstRun = true;
        mNewPhotos = new ArrayList<>();
        // Without arguments the fields keep their defaults: user id 0, not the own profile, null
        // name and no shake support.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mUserId = bundle.getLong(USER_ID_EXTRA);
            mIsMyProfile = bundle.getBoolean(IS_MY_PROFILE_EXTRA);
            mUsername = bundle.getString(USERNAME_EXTRA);
            mAvatarUrl = bundle.getString(AVATAR_URL_EXTRA);
            mScreenOrigin = bundle.getString(ORIGIN_SCREEN_EXTRA);
            mShakeIsSupported = bundle.getBoolean(SUPPORTS_SHAKE_EXTRA, false);
        }
        // The logged-in user id is the owner id for the followee rows written in followUnFollow.
        mLoggedInUserId = SharedPrefsManager.getInstance(App.getInstance()).getUserId();
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(App.getInstance());
        // All managers get the same id, name and this fragment as listener, and are built here so
        // they exist before onActivityCreated asks the public one for cached data.
        mPublicPostsDataManager = new PublicPostsDataManager(mUserId, mUsername, this);
        mPrivatePostsDataManager = new PrivatePostsDataManager(mUserId, mUsername, this);
        mLikesDataManager = new LikesDataManager(mUserId, mUsername, this);
        mPartiesDataManager = new PartiesDataManager(mUserId, mUsername, this);
        mFolloweesDataManager = new FolloweesDataManager(mUserId, mUsername, this);
        mFollowersDataManager = new FollowersDataManager(mUserId, mUsername, this);
    }

    private void loadInitialData() {
        // Reads up to PAGES_SIZE cached likes from offset 0 for this user and refreshes the
        // profile when none are stored or the last load is stale.
        GetLikesDbRequest dbRequest = new GetLikesDbRequest(mUserId, PAGES_SIZE, 0,
                new DbResultListener<List<Like>>() {
                    @Override
                    public void onDbResult(List<Like> result) {
                        if(result == null || result.isEmpty() || isDataStale()) {
                            refreshProfile();
                        }
                    }
                });
        App.getInstance().executeDbRequest(dbRequest);
    }

    /**
     * Records the load time that isDataStale compares against, then replaces the likes manager
     * with a new one for the same user.
     */
    private void refreshProfile() {
        QuickDataManager.setLastProfileLoad(App.getInstance());
        mLikesDataManager = new LikesDataManager(mUserId, mUsername, this);
    }

    private boolean isDataStale() {
        // Stale only when the time since the last recorded load is strictly greater than
        // GlobalConstants.ONE_HOUR; exactly equal still counts as fresh.
        return (System.currentTimeMillis() - QuickDataManager.getLastProfileLoad(App.getInstance())) > GlobalConstants.ONE_HOUR;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // mUIBuilder exists here because onCreateView runs first; the check limits this setup to a
        // builder that has no grid chosen yet, so a reused builder keeps the grid it already
        // shows.
        if (mUIBuilder.getSelectedGrid() == GridTag.NO_GRID_SELECTED) {
            prepareActionBar();
            mUIBuilder.updateSubtitle("");
            // initial display public posts
            mUIBuilder.showGrid(mPublicPostsDataManager == null ?
                    new ArrayList<>() : mPublicPostsDataManager.getCachedData(), GridTag.YOU_POSTS_PUBLIC);
            // The counts response fills the subtitle cleared above and the header numbers.
            loadUserCounts();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The sensor manager and detector exist only when shake support was requested; onResume
        // starts the detector only if both are set, and the detector is reused across view
        // recreations.
        if(mShakeIsSupported) {
            mSensorManager  =
                    (SensorManager) container.getContext().getSystemService(Context.SENSOR_SERVICE);
            if (mShakeDetector == null) {
                mShakeDetector = new ShakeDetector(this);
            }
        }
        View view;
        // The builder is created once per fragment instance and its view is returned again on
        // later calls. The own profile takes its avatar URL from shared prefs, another user's
        // comes from the arguments, and the host must be a BaseActivity for the width cast.
        if (mUIBuilder == null) {
            String s = mIsMyProfile ? SharedPrefsManager.getInstance(getActivity()).getWebPUrl() : mAvatarUrl;
            mUIBuilder = new YouFragmentUIBuilder(this, mIsMyProfile,
                    s, ((BaseActivity) getActivity()).getScreenWidth());
            view = mUIBuilder.createView();

        } else {
            view = mUIBuilder.getView();
        }

        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
        // The builder itself is kept so the next onCreateView can hand back its view.
        mUIBuilder.detatch();
    }

    @Override
    public void onFollowUnFollowClicked()
    {
        // After the local toggle, a local broadcast with action refresh_feed goes out so receivers
        // registered in this process for that action can reload.
        followUnFollow();
        final Intent intent = new Intent("refresh_feed");
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onChangePhotoClicked()
    {
        // getActivity returns null while the fragment is detached, in which case the click is
        // ignored.
        final Activity act = getActivity();

        if (act != null) {
            final Intent settings = new Intent(act, SettingsActivity.class);
            startActivity(settings);
            act.overridePendingTransition(R.anim.anim_slide_in_from_right, R.anim.anim_slide_out_to_left);
        }
    }

    @Override
    public void onGridPhotoClicked(SearchResult result)
    {
        // Every result is cast to PhotoA. Friend grids open the listed user's video profile, post
        // and like grids open photo detail, the party grid goes to gotoPartyDetail, and any other
        // grid tag does nothing.
        PhotoA p = (PhotoA) result;
        if (mUIBuilder.getSelectedGrid() == GridTag.YOU_FRIENDS_FOLLOWED ||
                mUIBuilder.getSelectedGrid() == GridTag.YOU_FRIENDS_FOLLOWERS) {
            VideoProfileActivity.launch(getActivity(), p.getUserId(),
                    p.getTag(), result.getPhotoURL(), SCREEN_NAME_USER);
        }
        else if (mUIBuilder.getSelectedGrid() == GridTag.YOU_POSTS_PUBLIC ||
                mUIBuilder.getSelectedGrid() == GridTag.YOU_POSTS_PRIVATE ||
                mUIBuilder.getSelectedGrid() == GridTag.YOU_LIKES) {
            PhotoDetailActivity.launch(getActivity(), p, result.getTag(), SCREEN_NAME_USER);
        } else if (mUIBuilder.getSelectedGrid() == GridTag.YOU_PARTIES) {
            gotoPartyDetail(p);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Stops shake detection, saves the list position that onResume restores, and unregisters
        // so no events are handled while paused; sticky events stay queued for the next
        // registerSticky.
        isPaused = true;
        if (mShakeDetector != null) {
            mShakeDetector.stop();
        }
        mUIBuilder.saveListState();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Order matters: mIsResumed stays false until the end so sticky post events delivered by
        // registerSticky are buffered, restoreState runs before handleRefresh, and mIsFirstRun is
        // cleared last so the first resume skips pending actions.
        mIsResumed = false;
        isPaused = false;
        if (mShakeDetector != null && mSensorManager != null) {
            mShakeDetector.start(mSensorManager);
        }
        prepareActionBar();
        EventBus.getDefault().registerSticky(this);
        mUIBuilder.restoreState();
        handleRefresh();
        mIsResumed = true;
        mIsFirstRun = false;
    }

    /**
     * Only the own profile consumes the event; it is removed as sticky so it is not delivered
     * again on the next registration, while other profiles leave it in place.
     */
    public void onEventMainThread(NewProfilePostEvent newPostEvent)
    {
        if (mIsMyProfile) {
            EventBus.getDefault().removeStickyEvent(newPostEvent);

            // Photos are always buffered; they are drawn at once only after resume has finished
            // and the public manager is not mid-refresh, otherwise they wait for handleRefresh or
            // onLikesUpdated.
            if (mIsResumed == false) {
                mNewPhotos.addAll(getPhotosFromPost(newPostEvent));
            } else {
                mNewPhotos.addAll(getPhotosFromPost(newPostEvent));
                if (!mPublicPostsDataManager.isRefreshing()) {
                    mUIBuilder.showNewPosts(mNewPhotos, mPublicPostsDataManager);
                    mNewPhotos.clear();
                }
            }
        }
    }

    /**
     * Builds a minimal PhotoA per post with only webp URL, id and slug, keeping the event's order.
     */
    private List<PhotoA> getPhotosFromPost(NewProfilePostEvent newPostEvent) {
        List<PhotoA> photos = new ArrayList<>();
        for (NewProfilePostEvent.ProfilePost post : newPostEvent.events) {
            PhotoA newPhoto = new PhotoA();
            newPhoto.setWebpUrl(post.photoURL);
            newPhoto.setId(post.photoId);
            newPhoto.setSlug(post.slug);
            photos.add(newPhoto);
        }
        return photos;
    }

    private void handleRefresh()
    {
        // Skipped on the first resume. Each flag is reset before its reload, so one pending action
        // leads to one reload.
        if (mIsFirstRun == false) {
            if ((!mNewPhotos.isEmpty() && mIsFirstRun == false)) {
                mUIBuilder.showNewPosts(mNewPhotos, mPublicPostsDataManager);
                mNewPhotos.clear();
            }
            if (PENDING_DELETE) {
                PENDING_DELETE = false;
                clearAndRefreshAfterDelete();
            }
            if (PENDING_UNLIKE) {
                PENDING_UNLIKE = false;
                clearAndRefreshAfterUnlike();
            }
            if (PENDING_UNFOLLOW) {
                PENDING_UNFOLLOW = false;
                clearAndRefreshAfterUnfollow();
            }
        }
        // Counts are reloaded on every resume, first run included.
        loadUserCounts();
    }

    /**
     * Asks every existing manager for newer items without clearing what it already holds.
     */
    private void refreshGrids() {
        if (mPublicPostsDataManager != null) {
            mPublicPostsDataManager.refreshNew();
        }
        if (mPrivatePostsDataManager != null) {
            mPrivatePostsDataManager.refreshNew();
        }
        if (mLikesDataManager != null) {
            mLikesDataManager.refreshNew();
        }
        if (mPartiesDataManager != null) {
            mPartiesDataManager.refreshNew();
        }
        if (mFolloweesDataManager != null) {
            mFolloweesDataManager.refreshNew();
        }
        if (mFollowersDataManager != null) {
            mFollowersDataManager.refreshNew();
        }
    }

    /**
     * Each of the three after-action methods fully clears and reloads the grid the action can
     * shrink (both post grids here, likes after unlike, followees after unfollow) and only calls
     * refreshNew on the rest.
     */
    private void clearAndRefreshAfterDelete()
    {
        //posts, likes, parties, friends followed, friends following
        mPublicPostsDataManager.clearAndRefresh();
        mPrivatePostsDataManager.clearAndRefresh();
        mLikesDataManager.refreshNew();
        mPartiesDataManager.refreshNew();
        mFolloweesDataManager.refreshNew();
        mFollowersDataManager.refreshNew();
    }

    private void clearAndRefreshAfterUnlike()
    {
        mPublicPostsDataManager.refreshNew();
        mPrivatePostsDataManager.refreshNew();
        mLikesDataManager.clearAndRefresh();
        mPartiesDataManager.refreshNew();
        mFolloweesDataManager.refreshNew();
        mFollowersDataManager.refreshNew();
    }

    private void clearAndRefreshAfterUnfollow()
    {
        mPublicPostsDataManager.refreshNew();
        mPrivatePostsDataManager.refreshNew();
        mLikesDataManager.refreshNew();
        mPartiesDataManager.refreshNew();
        mFolloweesDataManager.clearAndRefresh();
        mFollowersDataManager.refreshNew();
    }

    /** Checks if we're currently following the displayed user and either unfollows or follows them
     * depending on the current state and updates the UI to reflect the change.
     */
    private void followUnFollow()
    {
        // The logged-in user is read from the database by the stored id; when it is null the edits
        // to the viewed user's follower list are skipped.
        User loggedInUser = App.getDatabaseHelper().getUser(
                SharedPrefsManager.getInstance(App.getInstance()).getUserId());
        mUIBuilder.showIsFollowed(userCounts.isFollowed());
        // Unfollow path: decrements the follower count, deletes the local followee row, removes
        // the logged-in user from this user's stored followers when viewing someone else's
        // followers grid, then calls the API.
        if (userCounts.isFollowed()) { // We're following and want to unfollow
            mFollowersCount--;
            App.getDatabaseHelper().deleteFollowee(mLoggedInUserId, userCounts);
            if (!mIsMyProfile && mUIBuilder.getSelectedGrid() == GridTag.YOU_FRIENDS_FOLLOWERS &&
                    loggedInUser != null) {
                App.getDatabaseHelper().deleteFollower(mUserId, loggedInUser);
            }
            App.getApiController().unfollowUser(mUserId, new UnfollowUserResponseListener(mUserId,this));
        } else {                                // We're not following and want to follow
            // Follow path mirrors the unfollow path: inserts the followee row, increments the
            // count, adds the logged-in user as a follower of the viewed user under the same
            // condition, then calls the API.
            App.getDatabaseHelper().insertFollowee(mLoggedInUserId, userCounts);
            mFollowersCount++;
            if (!mIsMyProfile && mUIBuilder.getSelectedGrid() == GridTag.YOU_FRIENDS_FOLLOWERS &&
                    loggedInUser != null) {
                User[] users = new User[1];
                users[0] = loggedInUser;
                App.getDatabaseHelper().insertFollowers(mUserId, users);
            }
            App.getApiController().followUser(mUserId, new FollowUserResponseListener(mUserId, mScreenOrigin, this));
        }
        // The count is shown and the flag flipped before the server replies. Example: 10 followers
        // while not followed gives 11 and a true flag, and a second click gives 10 and false. The
        // 429 handlers change only the button state, not the count or flag.
        mUIBuilder.updateFriendCount(mFollowersCount);
        userCounts.setFollowed(!userCounts.isFollowed() ? true : false);
    }


    /**
     * Called by the follow and unfollow response listeners to set the button state after a 429
     * error.
     */
    public void showFollowing(boolean isFollowed)
    {
        mUIBuilder.showIsFollowed(isFollowed);
    }


    /**
     * Resets paging to page 0 and not-last before emptying the grid.
     */
    public void clearPhotos()
    {
        mIsLastPage = false;
        mCurrentPage = 0;
        mUIBuilder.clearGrid();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only RESULT_OK from MoreActivity is handled, and then data must be non-null. Not blocked
        // reloads counts and hides the blocked view; blocked shows it and leaves the screen
        // through onBackPressed.
        switch (requestCode) {

            case REQUEST_CODE_MORE:
                if (resultCode == getActivity().RESULT_OK) {
                    mIsUserBlocked = data.getBooleanExtra("blocked", false);
                    if(!mIsUserBlocked) {
                        loadUserCounts();
                        mUIBuilder.showBlockedView(false);
                    }
                    else {
                        mUIBuilder.showBlockedView(true);
                        getActivity().onBackPressed();
                    }
                }
                break;
        }
    }

    public void showReportDialog() {
        // When hosted by ProfileActivity, the header is captured into its static screenShot field;
        // destroyDrawingCache first forces a fresh bitmap instead of an earlier cached one.
        final RelativeLayout layout = getProfileTopLayout();

        if (layout != null) {
            layout.destroyDrawingCache();
            layout.setDrawingCacheEnabled(true);
            layout.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            layout.buildDrawingCache();
            ProfileActivity.screenShot = layout.getDrawingCache();
        }
        // Passes the block state from the last counts response so MoreActivity can offer block or
        // unblock, and opens it for result with REQUEST_CODE_MORE.
        Intent more = new Intent(getActivity(), MoreActivity.class);
        more.putExtra(MoreActivity.BUNDLE_FROM, FragmentTag.YOU.name());
        more.putExtra(MoreActivity.BUNDLE_USER_NAME, mUsername);
        more.putExtra(MoreActivity.BUNDLE_IS_USER_BLOCKED, mIsUserBlocked);
        more.putExtra(MoreActivity.BUNDLE_CAN_BLOCK, mCanBlock);
        more.putExtra(MoreActivity.BUNDLE_CAN_UNBLOCK, mCanUnblock);
        more.putExtra(MoreActivity.BUNDLE_USER_ID, mUserId);
        startActivityForResult(more, REQUEST_CODE_MORE);
        getActivity().overridePendingTransition(R.anim.anim_slide_up, R.anim.anim_no_change);
    }

    public RelativeLayout getProfileTopLayout() {
        RelativeLayout layout = null;
        // Any exception, such as a host that is not ProfileActivity or no host at all, yields
        // null, and callers skip the screenshot.
        try {
            layout = ((ProfileActivity)getActivity()).getTopLayout();
        } catch (Exception e) {
        }
        return layout;
    }

    /** The ActionBar title gets initialized here and when we come back to this fragment. */
    private void prepareActionBar()
    {
        // The own profile reads the name from shared prefs each time, so a changed name shows when
        // returning to the screen.
        if (mIsMyProfile) {
            String userName = SharedPrefsManager.getInstance(getActivity()).getUserName();
            mUIBuilder.updateTitle(userName);
        } else {
            mUIBuilder.updateTitle(mUsername);
        }
    }

    /**
     * Plain onEvent runs on the posting thread. Only the own profile reacts, and the analytics
     * event is tracked only while attached to an activity.
     */
    public void onEvent(ProfilePhotoUploadSvc.RefreshProfilePhotoEvent event)
    {
        if (mIsMyProfile) {
            mUIBuilder.onProfilePicUpdated(event);
            if (getActivity() != null)
                HHAnalytics.trackEvent(getActivity(), "Set Avatar", "", "");
        }
    }

    /**
     * Holds the fragment weakly so a pending request does not keep a destroyed fragment alive; a
     * cleared reference drops the response and errors are ignored.
     */
    private static class UserCountsResponseListener implements ResponseListener<UserCounts>
    {
        private final WeakReference<YouFragment> mFragRef;

        public UserCountsResponseListener(YouFragment fragment)
        {
            mFragRef = new WeakReference<YouFragment>(fragment);
        }

        @Override
        public void onResponse(UserCounts response)
        {
            if (mFragRef.get() != null)
                mFragRef.get().onUserCountsResponses(response);
        }

        @Override
        public void onErrorResponse(VolleyError error)
        {
        }
    }

    /** Set the data for rendering the number of followers, likes, parties and photos. */
    private void loadUserCounts()
    {
        // Make sure we're logged in
        if (SharedPrefsManager.getInstance(getActivity()).isUserLoggedIn())
        {
            // Counts are requested only for a logged-in user; otherwise a non-fatal exception is
            // logged to Crashlytics and the header keeps its current values.
            App.getApiController().userCounts(mUserId, mUsername, new UserCountsResponseListener(this));
        }
        else
        {
            Crashlytics.logException(new RuntimeException("User not logged in at profile page"));
        }
    }

    public void onUserCountsResponses(UserCounts response)
    {
        mIsUserBlocked = response.isBlocked();
        // Examples: not blocked gives mCanBlock true; blocked with canUnblock true gives false;
        // blocked with canUnblock false gives true.
        mCanBlock = !mIsUserBlocked || (mIsUserBlocked && !response.isCanUnBlock());
        mCanUnblock = response.isCanUnBlock();

        userCounts = response;

        checkForLink(response);

        if (!response.isBlocked()) {
            // Id and name are adopted from the response only when the user is not blocked, and the
            // id only when it was still 0.
            if(mUserId == 0L) mUserId = userCounts.getId();
            mUsername = userCounts.getUserName();
        }
        mUIBuilder.showUserCounts(response);
        // Cached after the header is drawn; these numbers feed the subtitles of the show methods
        // and the follow toggle.
        mSelviviaCount = userCounts.getPhotosCount();
        mPartiesCount = userCounts.getPartiesCount();
        mFolloweesCount = userCounts.getFollowingCount();
        mFollowersCount = userCounts.getFollowersCount();
        mLikesCount = userCounts.getLikesCount();
        if(mIsMyProfile) {
            HHAnalytics.setYouProfileInfo(response);
        }
    }

    private void checkForLink(UserCounts response)
    {
        // Sets the link only when the profile has a non-empty one and never clears it; clearing
        // happens through LinkChangedEvent.
        if(response != null && response.getProfile() != null) {
            if (response.getProfile().getLink() != null && !response.getProfile().getLink().isEmpty()) {
                mUIBuilder.setLink(response.getProfile().getLink());
            }
        }
    }

    public void onEvent(SettingsFragment.LinkChangedEvent event) {
        if(mIsMyProfile) {
            // Own profile only. A null or empty new link clears the link and puts the photo count
            // in the subtitle instead.
            if(event.newLink != null
                    && !event.newLink.equalsIgnoreCase("")) {
                mUIBuilder.setLink(event.newLink);
            } else {
                mUIBuilder.clearLink();
                mUIBuilder.buildSubtitleCount(mSelviviaCount, getString(R.string.you_phhhotos));
            }
        }
    }

    /** Reload the user counts.*/
    private void loadFolloweeCount()
    {
        // Make sure we're logged in
        if (SharedPrefsManager.getInstance(getActivity()).isUserLoggedIn())
        {
            // Same counts request, but this listener only stores and shows the response; it does
            // not update the cached numbers or block flags, and the anonymous class holds the
            // fragment strongly.
            App.getApiController().userCounts(mUserId, mUsername,
                    new ResponseListener<UserCounts>() {
                @Override
                public void onResponse(UserCounts response)
                {
                    userCounts = response;
                    mUIBuilder.showUserCounts(response);
                }

                @Override
                public void onErrorResponse(VolleyError error)
                {
                    // ignore
                }
            });
        }
    }

    /**
     * Keeps the user id and origin screen for tracking, plus a weak fragment reference for the
     * error path.
     */
    private static class FollowUserResponseListener implements ResponseListener<Void>
    {
        private final long id;
        private final WeakReference<YouFragment> mFragmentRef;
        private final String name;

        public FollowUserResponseListener(long id, String screenName, YouFragment fragment)
        {
            this.id = id;
            this.name = screenName;
            mFragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onErrorResponse(VolleyError error)
        {
            // If error code is rate limiting, revert UI
            if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 429) {

                SelviviaError errorEvent = new SelviviaError();
                errorEvent.error_code = 429;
                errorEvent.message = App.getInstance().getString(R.string.rate_limit_error_message);
                EventBus.getDefault().post(errorEvent);

                if(mFragmentRef.get() != null) {
                    mFragmentRef.get().showFollowing(true);
                }
            }
        }

        @Override
        public void onResponse(final Void response) {
            // Records the follow in FollowedUsersTracker and tracks a follow event carrying the
            // origin screen name.
            FollowedUsersTracker.setFollowing(id, App.getInstance(), true);
            String s = "";
            if (name != null) {
                    s = name;
            }
            HHAnalytics.trackFollowEventFromScreen(App.getInstance(), this.name, null);
        }
    }

    private static class UnfollowUserResponseListener implements ResponseListener<Void>
    {
        private final long id;
        private final WeakReference<YouFragment> mFragmentRef;

        public UnfollowUserResponseListener(long id, YouFragment fragment)
        {
            this.id = id;
            mFragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onErrorResponse(VolleyError error)
        {
            // If error code is rate limiting, revert UI
            if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 429) {

                SelviviaError errorEvent = new SelviviaError();
                errorEvent.error_code = 429;
                errorEvent.message = App.getInstance().getString(R.string.rate_limit_error_message);
                EventBus.getDefault().post(errorEvent);

                if(mFragmentRef.get() != null) {
                    mFragmentRef.get().showFollowing(false);
                }
            }
        }

        @Override
        public void onResponse(Void response) {
            // Besides clearing the tracked follow, raises PENDING_UNFOLLOW so the next resume of a
            // YouFragment clears and reloads its followees grid.
            FollowedUsersTracker.setFollowing(id, App.getInstance(), false);
            PENDING_UNFOLLOW = true;

        }
    }


    /** Listener onto when the list reaches the end and the app must load more items. */
    public void onLoadMore()
    {
        // Only the selected grid's manager is asked, and only when it is not on its last page;
        // mCurrentPage is advanced even when no request goes out.
        if (!mIsLastPage) {
            mCurrentPage++;
            if (mUIBuilder.getSelectedGrid() == GridTag.YOU_POSTS_PUBLIC) {
                if(!mPublicPostsDataManager.isAtLastPage()) {
                    mUIBuilder.showLoadingMore(true);
                    mPublicPostsDataManager.loadNextPage();
                    mIsLoading = true;
                }
            } else if (mUIBuilder.getSelectedGrid() == GridTag.YOU_POSTS_PRIVATE) {
                if(!mPrivatePostsDataManager.isAtLastPage()) {
                    mUIBuilder.showLoadingMore(true);
                    mPrivatePostsDataManager.loadNextPage();
                    mIsLoading = true;
                }
            } else if (mUIBuilder.getSelectedGrid() == GridTag.YOU_PARTIES) {
                if(!mPartiesDataManager.isAtLastPage()) {
                    mUIBuilder.showLoadingMore(true);
                    mPartiesDataManager.loadNextPage();
                    mIsLoading = true;
                }
            } else if(mUIBuilder.getSelectedGrid() == GridTag.YOU_FRIENDS_FOLLOWERS) {
                if(!mFollowersDataManager.isAtLastPage()) {
                    mUIBuilder.showLoadingMore(true);
                    mFollowersDataManager.loadNextPage();
                    mIsLoading = true;
                }
            } else if(mUIBuilder.getSelectedGrid() == GridTag.YOU_FRIENDS_FOLLOWED) {
                if(!mFolloweesDataManager.isAtLastPage()) {
                    mUIBuilder.showLoadingMore(true);
                    mFolloweesDataManager.loadNextPage();
                    mIsLoading = true;
                }
            } else if(mUIBuilder.getSelectedGrid() == GridTag.YOU_LIKES) {
                if(!mLikesDataManager.isAtLastPage()) {
                    mUIBuilder.showLoadingMore(true);
                    mLikesDataManager.loadNextPage();
                    mIsLoading = true;
                }
            }

            // mIsLoading stays true from an earlier request until its page arrives, so the
            // consumed event is reported only when no load is outstanding.
            if(!mIsLoading)
                ConsumedEventsUtil.consumedEventTriggered((mIsMyProfile ? SCREEN_NAME_PROFILE : SCREEN_NAME_USER),
                        App.getInstance());
        }
    }

    @Override
    public void onLikesUpdated(List<PhotoA> newLikes, int tag) {
        // Every manager reports here; updates for a grid that is not selected are dropped and stay
        // in that manager's cache for when the grid is picked.
        if (mUIBuilder == null) {
            if(isVisible()) {
                Crashlytics.logException(new RuntimeException("YouFragment UI null but fragment visible"));
            }
        } else if (mUIBuilder.getSelectedGrid() == tag) {
            if (tag == GridTag.YOU_POSTS_PUBLIC) {
                if (!mNewPhotos.isEmpty())
                {
                    // Buffered photos are reversed and each inserted at index 0 unless already in
                    // the list, which keeps arrival order at the top. Example: buffer A then B
                    // reverses to B, A; inserting B then A at 0 gives A, B, then the rest.
                    Collections.reverse(mNewPhotos);
                    for (PhotoA p : mNewPhotos)
                    {
                        if (!newLikes.contains(p)) {
                            newLikes.add(0, p);
                        }
                    }
                    mNewPhotos.clear();
                }

                showPublicPosts(newLikes);
            } else if (tag == GridTag.YOU_POSTS_PRIVATE) {
                showPrivatePosts(newLikes);
            } else if (tag == GridTag.YOU_LIKES) {
                showLikes(newLikes);
            } else if (tag == GridTag.YOU_PARTIES) {
                showParties(newLikes);
            } else if (tag == GridTag.YOU_FRIENDS_FOLLOWED ) {
                showFollowees(newLikes);
            } else if (tag == GridTag.YOU_FRIENDS_FOLLOWERS) {
                showFollowers(newLikes);
            }
        }
    }

    @Override
    public void onNextPageLoaded(List<PhotoA> nextPage, int tag) {
        // Clears the loading flag and appends the page to the grid named by the tag.
        mIsLoading = false;
        mUIBuilder.addToGrid(nextPage, tag);
    }

    public void onLikesGridSelected() {
        // Each grid-selected handler shows the manager's cache once a page has loaded; otherwise
        // it clears and reloads, and the result arrives later through onLikesUpdated.
        if(mLikesDataManager.didLoadPage) {
            showLikes(mLikesDataManager.getCachedData());
        } else {
            mLikesDataManager.clearAndRefresh();
        }
    }

    public void onPublicPostsGridSelected() {
        if(mPublicPostsDataManager.didLoadPage) {
            showPublicPosts(mPublicPostsDataManager.getCachedData());
        } else {
            mPublicPostsDataManager.clearAndRefresh();
        }
    }

    public void onPrivatePostsGridSelected() {
        if(mPrivatePostsDataManager.didLoadPage) {
            showPrivatePosts(mPrivatePostsDataManager.getCachedData());
        } else {
            mPrivatePostsDataManager.clearAndRefresh();
        }
    }

    public void onPartiesGridSelected() {
        if(mPartiesDataManager.didLoadPage) {
            showParties(mPartiesDataManager.getCachedData());
        } else {
            mPartiesDataManager.clearAndRefresh();
        }
    }

    public void onFolloweesGridSelected() {
        if(mFolloweesDataManager.didLoadPage) {
            showFollowees(mFolloweesDataManager.getCachedData());
        } else {
            mFolloweesDataManager.clearAndRefresh();
        }
    }

    public void onFollowersGridSelected() {
        if(mFollowersDataManager.didLoadPage) {
            showFollowers(mFollowersDataManager.getCachedData());
        } else {
            mFollowersDataManager.clearAndRefresh();
        }
    }

    private void showPublicPosts(List<PhotoA> newLikes) {
        // Each show method saves the list position before replacing the grid and restores it
        // afterward, then sets the subtitle from the matching cached count; both post grids use
        // mSelviviaCount.
        mUIBuilder.saveListState();
        mUIBuilder.showGrid(newLikes, GridTag.YOU_POSTS_PUBLIC);
        mUIBuilder.showSubtitle(mSelviviaCount, R.string.you_posts);
        mUIBuilder.restoreState();
    }

    private void showPrivatePosts(List<PhotoA> newLikes) {
        mUIBuilder.saveListState();
        mUIBuilder.showGrid(newLikes, GridTag.YOU_POSTS_PRIVATE);
        mUIBuilder.showSubtitle(mSelviviaCount, R.string.you_posts);
        mUIBuilder.restoreState();
    }

    private void showLikes(List<PhotoA> newLikes) {
        mUIBuilder.saveListState();
        mUIBuilder.showGrid(newLikes, GridTag.YOU_LIKES);
        mUIBuilder.showSubtitle(mLikesCount, R.string.you_likes);
        mUIBuilder.restoreState();
    }

    private void showParties(List<PhotoA> newParties) {
        mUIBuilder.saveListState();
        mUIBuilder.showGrid(newParties, GridTag.YOU_PARTIES);
        mUIBuilder.showSubtitle(mPartiesCount, R.string.you_parties);
        mUIBuilder.restoreState();
    }

    private void showFollowees(List<PhotoA> newFollowees) {
        mUIBuilder.saveListState();
        mUIBuilder.showGrid(newFollowees, GridTag.YOU_FRIENDS_FOLLOWED);
        mUIBuilder.showSubtitle(mFolloweesCount, R.string.you_default_friends_following);
        mUIBuilder.restoreState();
    }

    private void showFollowers(List<PhotoA> newFollowers) {
        mUIBuilder.saveListState();
        mUIBuilder.showGrid(newFollowers, GridTag.YOU_FRIENDS_FOLLOWERS);
        mUIBuilder.showSubtitle(mFollowersCount, R.string.you_default_friends_followers);
        mUIBuilder.restoreState();
    }

    @Override
    public void jumpToTop() {
        // May be called before onCreateView has built the builder, hence the null check.
        if(mUIBuilder != null) {
            mUIBuilder.jumpToTop();
        }
    }


    public void onEventMainThread(ProfilePhotoUploadSvc.RefreshProfilePhotoLocalEvent refreshLocalEvent)
    {
        // Delivered on the main thread, where the builder updates the avatar view.
        mUIBuilder.refreshAvatarLocal();
    }

    private boolean isDataReadyForShake() {
        // The dialog needs the username and the later touch call needs the id, so both must be
        // known, and shake support must be on.
        return mShakeIsSupported &&
               mUserId != 0 &&
               mUsername != null && !mUsername.isEmpty();
    }

    @Override
    public void hearShake() {
        // The first three qualifying shakes only raise shakeCount to 3, and the fourth opens the
        // dialog. shakeCount is never reset, so after a TouchEvent re-enables it the next
        // qualifying shake opens the dialog at once.
        if(!shakeActivatedAlready && isDataReadyForShake() && !mIsUserBlocked) {
            if(shakeCount < 3) {
                shakeCount++;
            } else {
                if(getActivity() != null &&
                        !isPaused) {
                    shakeActivatedAlready = true;
                    SecretShakeDialog dialog = SecretShakeDialog
                            .newInstance(getString(R.string.secret_shake_message), mUsername);
                    FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();
                    transaction.add(dialog, "SHAKE_FRAGMENT");
                    // commitAllowingStateLoss lets the dialog be added even after the activity has
                    // saved its state, instead of throwing.
                    transaction.commitAllowingStateLoss();
                }
            }
        }
    }

    public void onEventMainThread(TouchEvent event) {
        // Removes the sticky event by class. The touch call goes out only for an event that was
        // not canceled and names the displayed user, and the flag is reset in every case so shakes
        // can open the dialog again.
        EventBus.getDefault().removeStickyEvent(TouchEvent.class);
        if(!event.isCanceled && mUsername.equals(event.username)) {
            App.getApiController().touchUser(mUserId, null);
        }
        shakeActivatedAlready = false;
    }
}
