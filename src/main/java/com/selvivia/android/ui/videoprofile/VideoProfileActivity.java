/*
 * Shows a user's profile screen. It reads the user id, username, avatar URL and origin screen from
 * the launch extras, builds the view through a view binder, requests the user's counts, and
 * creates one paging data manager per grid, loading public posts first. Picking a grid shows that
 * manager's cached page or starts its first load, load-more goes to the manager of the grid the
 * binder reports as selected, and pages come back through the Listener callbacks. Follow and
 * unfollow change local state before the server answers, while block and unblock change it only on
 * success; static listeners hold the activity weakly. On other users' profiles a shake detector,
 * made when counts arrive and run only while resumed, opens a dialog after repeated shakes.
 */
package com.selvivia.android.ui.videoprofile;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.analytics.HHAnalytics;
import com.selvivia.android.constant.UserManager;
import com.selvivia.android.model.PhotoA;
import com.selvivia.android.model.UserCounts;
import com.selvivia.android.model.events.ProfilePhotoReadyEvent;
import com.selvivia.android.model.events.TouchEvent;
import com.selvivia.android.model.server.responses.SelviviaError;
import com.selvivia.android.network.volley.ResponseListener;
import com.selvivia.android.service.ProfilePhotoUploadSvc;
import com.selvivia.android.ui.activity.PartyDetailActivity;
import com.selvivia.android.ui.activity.ShareProfileActivity;
import com.selvivia.android.ui.activity.base.BaseActivity;
import com.selvivia.android.ui.fragment.dialog.SecretShakeDialog;
import com.selvivia.android.utils.ConsumedEventsUtil;
import com.selvivia.android.utils.FollowedUsersTracker;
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
import java.util.List;

/**
 * Implements the data manager Listener so each of the six managers, built with this as listener,
 * reports fresh pages to onLikesUpdated and appended pages to onNextPageLoaded.
 */
public class VideoProfileActivity extends BaseActivity implements YouFragmentDataManager.Listener {

    private static final String TAG = VideoProfileActivity.class.getName();
    /**
     * Extra keys shared by launch(), which writes them, and onCreate, which reads them back.
     */
    private static final String USER_ID_KEY = "USER_ID_KEY";
    private static final String USERNAME_KEY = "USERNAME_KEY";
    private static final String AVATAR_URL_KEY = "AVATAR_URL_KEY";
    private static final String ORIGIN_SCREEN_KEY = "ORIGIN_SCREEN_KEY";
    private String mAvatarUrl;
    /**
     * Set when the shake dialog is shown and cleared by a TouchEvent, so only one dialog can be
     * open from shaking at a time.
     */
    private boolean shakeActivatedAlready = false;
    private VideoProfileActivityViewBinder mViewBinder;

    /**
     * Zero means the id is not known yet; onUserCountsResponses fills it from the server for users
     * who are not blocked.
     */
    private long mUserId;
    private String mUsername;
    private String mOriginScreen;
    private boolean mIsUserBlocked;
    /**
     * Decides what blockClicked sends: true means a block request, false means an unblock request.
     */
    private boolean mCanBlock;
    private boolean mCanUnblock;
    private UserCounts userCounts;
    private PublicPostsDataManager mPublicPostsDataManager;
    private PrivatePostsDataManager mPrivatePostsDataManager;
    private FolloweesDataManager mFolloweesDataManager;
    private FollowersDataManager mFollowersDataManager;
    private LikesDataManager mLikesDataManager;
    private PartiesDataManager mPartiesDataManager;
    /**
     * False on the logged-in user's own profile, so no shake detector is ever made there.
     */
    private boolean mShakeIsSupported = false;
    private ShakeDetector mShakeDetector;
    /**
     * Counts the shakes swallowed before the dialog may appear; hearShake lets it reach 3 and then
     * acts on the next shake.
     */
    private int shakeCount = 0;
    private int mCurrentPage = 0;
    /**
     * True from the moment a next-page request is sent until onNextPageLoaded runs; onLoadMore
     * reads it to tell whether a request is in flight.
     */
    private boolean mIsLoading;
    /**
     * Guards both the detector start in onUserCountsResponses and the dialog in hearShake while
     * the screen is not resumed.
     */
    boolean mIsPaused;
    LocalBroadcastManager mLocalBroadcastManager;

    /**
     * Lifecycle
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //clear out all of the image requests
        App.getApiController().getGeneralImageLoader().cancelAll();

        Crashlytics.log(TAG + "ON CREATE");
        App.getInstance().trackScreenName("User");

        // With no extras the id stays 0 and the username null, so isProfileForLoggedInUser returns
        // false and the screen is treated as another user's profile.
        Bundle b = getIntent().getExtras();

        if (b != null) {
            mUserId = b.getLong(USER_ID_KEY);
            mUsername = b.getString(USERNAME_KEY);
            mAvatarUrl = b.getString(AVATAR_URL_KEY);
            mOriginScreen = b.getString(ORIGIN_SCREEN_KEY);
        }

        // Decided from the launch extras alone, before any counts response, so a profile opened by
        // username only is judged by the name match.
        mShakeIsSupported = isProfileForLoggedInUser() ? false : true;

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(App.getInstance());

        // The binder needs the own-profile flag and screen size before it builds the view that
        // setContentView installs.
        mViewBinder = new VideoProfileActivityViewBinder(this, isProfileForLoggedInUser(), mAvatarUrl, getScreenWidth(), getScreenHeight());
        View rootView = LayoutInflater.from(this).inflate(R.layout.video_profile_activity, null, false);
        setContentView(mViewBinder.createView(rootView));

        // Counts are requested first, then the managers are built and the public posts grid begins
        // loading.
        setupInitialState();
        setupDataManagers();
    }

    /**
     * A known id wins: the username is compared only when the id is 0, and case is ignored. For
     * example, id 0 with username "Ann" while the logged-in name is "ann" returns true.
     */
    public boolean isProfileForLoggedInUser() {
        if (mUserId != 0) {
            return (mUserId == UserManager.LOGGED_IN_USER_ID);
        }
        if (mUsername != null) {
            return mUsername.equalsIgnoreCase(UserManager.LOGGED_IN_USERNAME);
        }
        return false;
    }

    /**
     * Every manager gets the same id, username and listener; only public posts load now, and the
     * others load on first selection through onGridSelected.
     */
    private void setupDataManagers() {
        mPublicPostsDataManager = new PublicPostsDataManager(mUserId, mUsername, this);
        mPrivatePostsDataManager = new PrivatePostsDataManager(mUserId, mUsername, this);
        mFolloweesDataManager = new FolloweesDataManager(mUserId, mUsername, this);
        mFollowersDataManager = new FollowersDataManager(mUserId, mUsername, this);
        mLikesDataManager = new LikesDataManager(mUserId, mUsername, this);
        mPartiesDataManager = new PartiesDataManager(mUserId, mUsername, this);
        mPublicPostsDataManager.clearAndRefresh();
    }


    /**
     * Starts this screen with the four extras and a slide-in from the right.
     */
    public static void launch(Activity origin, long userId, String userName, String avatarUrl, String originScreenName) {
        Intent intent = new Intent(origin, VideoProfileActivity.class);
        intent.putExtra(USER_ID_KEY, userId);
        intent.putExtra(USERNAME_KEY, userName);
        intent.putExtra(AVATAR_URL_KEY, avatarUrl);
        intent.putExtra(ORIGIN_SCREEN_KEY, originScreenName);
        origin.startActivity(intent);
        origin.overridePendingTransition(R.anim.anim_slide_in_from_right, R.anim.anim_slide_out_to_left);

    }

    protected void goToShareProfile() {
        ShareProfileActivity.launch(this);
    }


    /**
     * API responses
     */

    public void onUserCountsResponses(final UserCounts profileUser) {
        // Stores the block state from the server; the flags below drive blockClicked and the
        // binder's block button.
        mIsUserBlocked = profileUser.isBlocked();
        // Not blocked gives true; blocked gives true only when the server says it cannot be
        // unblocked. For example, blocked with canUnblock true gives false, so a click sends an
        // unblock.
        mCanBlock = mIsUserBlocked ? (mIsUserBlocked && !profileUser.isCanUnBlock()) : true;
        mCanUnblock = profileUser.isCanUnBlock();
        userCounts = profileUser;

        // For blocked users the launch id and username are kept; otherwise a missing id is filled
        // and the username is replaced with the server's value.
        if (!profileUser.isBlocked()) {
            if(mUserId==0) {
                mUserId = userCounts.getId();
            }
            mUsername = userCounts.getUserName();
        }

        mViewBinder.showUserCounts(profileUser);

        // May now match by id even if the screen was opened by username only, since the id was
        // just filled.
        if(isProfileForLoggedInUser()) {
            HHAnalytics.setYouProfileInfo(profileUser);
        }

        // One detector is made on the first counts response and runs only while the screen is
        // resumed. It exists only while viewing another user's profile, because shaking is turned
        // off for the logged-in user's own profile.
        if (mShakeIsSupported && mShakeDetector == null) {
            mShakeDetector = new ShakeDetector(new ProfileShakeListener(this));
            // If counts arrive while paused, the detector is only created here and onResume starts
            // it later.
            if (!mIsPaused) {
                mShakeDetector.start((SensorManager) getSystemService(SENSOR_SERVICE));
            }
        }

    }

    public boolean canBlock() {
        return mCanBlock;
    }

    public boolean canUnblock() {
        return mCanUnblock;
    }

    /**
     * Returns true when a block request was sent and false for an unblock; the flags themselves
     * change only when the server answers with success.
     */
    public boolean blockClicked() {
        if (mCanBlock) {
            blockUser();
            return true;
        } else {
            unblockUser();
            return false;
        }
    }


    private void setupInitialState() {
        updateSubtitle("");
        // The counts answer arrives in onUserCountsResponses through the listener built with this
        // activity.
        App.getApiController().userCounts(mUserId, mUsername, new UserCountsResponseListener(this));
    }

    @Override
    public void onLikesUpdated(List<PhotoA> newLikes, int fromGrid) {
        // Replaces the contents of grid fromGrid with a fresh first page.
        mViewBinder.updateGrid(newLikes, fromGrid);
    }

    @Override
    public void onNextPageLoaded(List<PhotoA> nextPage, int fromGrid) {
        // Cleared before appending so the next onLoadMore sees no request in flight.
        mIsLoading = false;
        mViewBinder.addToGrid(nextPage, fromGrid);
    }

    public void onPublicPostsGridSelected() {
        onGridSelected(mPublicPostsDataManager, GridTag.YOU_POSTS_PUBLIC);
    }

    public void onPrivatePostsGridSelected() {
        onGridSelected(mPrivatePostsDataManager, GridTag.YOU_POSTS_PRIVATE);
    }

    public void onFollowedUsersGridSelected() {
        onGridSelected(mFolloweesDataManager, GridTag.YOU_FRIENDS_FOLLOWED);
    }

    public void onFollowersGridSelected() {
        onGridSelected(mFollowersDataManager, GridTag.YOU_FRIENDS_FOLLOWERS);
    }

    public void onPartyGridSelected() {
        onGridSelected(mPartiesDataManager, GridTag.YOU_PARTIES);
    }

    public void onLikesGridSelected() {
        onGridSelected(mLikesDataManager, GridTag.YOU_LIKES);
    }

    /**
     * A manager that already loaded a page shows its cache with no network call; otherwise the
     * grid is revealed empty and the manager starts over from its first page.
     */
    private void onGridSelected(YouFragmentDataManager dataManager, int gridTag) {
        if (dataManager.didLoadPage) {
            mViewBinder.showGrid(dataManager.getCachedData(), gridTag);
        } else {
            mViewBinder.revealGrid(gridTag);
            dataManager.clearAndRefresh();
        }
    }

    private void showPublicPosts(List<PhotoA> newLikes) {
    }

    public void gotoPartyDetail(PhotoA data) {
        // Party details are passed as extras under the keys slug, photoCount, partyName and
        // partyId.
        Intent mIntent = new Intent (this, PartyDetailActivity.class);
        Bundle args = new Bundle();
        args.putString("slug", data.getPartySlug());
        args.putLong("photoCount", data.getPartyPhotoCount());
        args.putString("partyName", data.getTag());
        args.putLong("partyId", data.getPartyId());
        mIntent.putExtras(args);
        startActivity(mIntent);
        this.overridePendingTransition(R.anim.anim_slide_in_from_right, R.anim.anim_slide_out_to_left);
    }

    public UserCounts getUserCounts() {
        return userCounts;
    }

    public void reportUser() {
        Crashlytics.log("reportUser()");
        // Reports by username; success shows nothing, and failure logs the error and shows a
        // toast.
        App.getApiController().reportUser(mUsername, new ResponseListener<Void>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Crashlytics.logException(error);
                Toast.makeText(VideoProfileActivity.this, R.string.general_contact_error_message, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onResponse(Void response) {

            }
        });
    }

    private void blockUser() {
        Crashlytics.log("blockUser()");
        // Blocks by id; on success the local state switches to blocked before the binder redraws
        // the block button.
        App.getApiController().blockUser(mUserId, new ResponseListener<Void>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Crashlytics.logException(error);
                Toast.makeText(VideoProfileActivity.this, R.string.general_contact_error_message, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onResponse(Void response) {
                mIsUserBlocked = true;
                mCanBlock = false;
                mViewBinder.configureBlockButton();
            }
        });
    }

    private void unblockUser() {
        Crashlytics.log("unblockUser()");
        // Unblocks by id; on success the state switches back so the next click sends a block.
        App.getApiController().unblockUser(mUserId, new ResponseListener<Void>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(VideoProfileActivity.this, R.string.general_contact_error_message, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onResponse(Void response) {
                mIsUserBlocked = false;
                mCanBlock = true;
                mViewBinder.configureBlockButton();
            }
        });
    }

    public void clearGrid() {
        mCurrentPage = 0;
    }

    public void onLoadMore() {
        // Sends a request only for the grid the binder reports as selected and only when its
        // manager has more pages, showing the loading footer first.
        mCurrentPage++;

        if (mViewBinder.getSelectedGrid() == GridTag.YOU_POSTS_PUBLIC) {
            if (!mPublicPostsDataManager.isAtLastPage()) {
                mViewBinder.showLoadingMore(true);
                mPublicPostsDataManager.loadNextPage();
                mIsLoading = true;
            }
        } else if (mViewBinder.getSelectedGrid() == GridTag.YOU_POSTS_PRIVATE){
            if (!mPrivatePostsDataManager.isAtLastPage()) {
                mViewBinder.showLoadingMore(true);
                mPrivatePostsDataManager.loadNextPage();
                mIsLoading = true;
            }
        } else if (mViewBinder.getSelectedGrid() == GridTag.YOU_PARTIES) {
            if (!mPartiesDataManager.isAtLastPage()) {
                mViewBinder.showLoadingMore(true);
                mPartiesDataManager.loadNextPage();
                mIsLoading = true;
            }
        } else if (mViewBinder.getSelectedGrid() == GridTag.YOU_FRIENDS_FOLLOWERS) {
            if (!mFollowersDataManager.isAtLastPage()) {
                mViewBinder.showLoadingMore(true);
                mFollowersDataManager.loadNextPage();
                mIsLoading = true;
            }
        } else if(mViewBinder.getSelectedGrid() == GridTag.YOU_FRIENDS_FOLLOWED) {
            if (!mFolloweesDataManager.isAtLastPage()) {
                mViewBinder.showLoadingMore(true);
                mFolloweesDataManager.loadNextPage();
                mIsLoading = true;
            }
        } else if(mViewBinder.getSelectedGrid() == GridTag.YOU_LIKES) {
            if (!mLikesDataManager.isAtLastPage()) {
                mViewBinder.showLoadingMore(true);
                mLikesDataManager.loadNextPage();
                mIsLoading = true;
            }
        }

        // Still false when no request went out and none was pending, for example when the selected
        // grid is at its last page, and then a consumed event is logged as Profile for the own
        // profile or User otherwise.
        if (!mIsLoading) {
            ConsumedEventsUtil.consumedEventTriggered((isProfileForLoggedInUser())? "Profile" : "User", App.getInstance());
        }
    }

    /**
     * Loads the next public page without showing the loading footer.
     */
    public void loadNextPublicPage() {
        if (!mPublicPostsDataManager.isAtLastPage()) {
            mPublicPostsDataManager.loadNextPage();
            mIsLoading = true;
        }
    }

    public boolean isAtEnd() {
        // Returns false until setupDataManagers has created the public posts manager.
        return (mPublicPostsDataManager != null && mPublicPostsDataManager.isAtLastPage());
    }


    @Override
    public void onPause() {
        super.onPause();
        // Stops the detector so shakes are not heard while paused; onResume starts it again.
        mIsPaused = true;
        if (mShakeDetector != null) {
            mShakeDetector.stop();
        }
        if (mViewBinder != null) {
            mViewBinder.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsPaused = false;
        if (mShakeDetector != null) {
            mShakeDetector.start((SensorManager) getSystemService(SENSOR_SERVICE));
        }
        // Fullscreen is set again on every resume.
        VideoProfileActivity.this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        if (mViewBinder != null) {
            mViewBinder.resume();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mViewBinder != null) {
            mViewBinder.destroy();
        }
    }

    public void followUser() {
        if(userCounts != null) {
            // The request is sent and the follow state is flipped at once, without waiting for the
            // answer; a 429 answer flips it back through showFollowing.
            App.getApiController().followUser(mUserId, new FollowUserResponseListener(mUserId, mOriginScreen, this));
            userCounts.setFollowed(!userCounts.isFollowed());
            mViewBinder.showUserCounts(userCounts);
            // Tells local receivers listening for refresh_feed that the follow list changed, then
            // stores the followee for the logged-in user.
            Intent intent = new Intent("refresh_feed");
            mLocalBroadcastManager.sendBroadcast(intent);
            App.getDatabaseHelper().insertFollowee(UserManager.LOGGED_IN_USER_ID, userCounts);
        }
    }

    public void unfollowUser() {
        if(userCounts != null) {
            // Mirrors followUser: flips the state now, broadcasts refresh_feed and removes the
            // followee from the database.
            App.getApiController().unfollowUser(mUserId, new UnfollowUserResponseListener(mUserId, this));
            userCounts.setFollowed(!userCounts.isFollowed());
            mViewBinder.showUserCounts(userCounts);
            Intent intent = new Intent("refresh_feed");
            mLocalBroadcastManager.sendBroadcast(intent);
            App.getDatabaseHelper().deleteFollowee(UserManager.LOGGED_IN_USER_ID, userCounts);
        }
    }


    /**
     * Profile photo loading
     */

    public void onEventMainThread(ProfilePhotoReadyEvent e) {
        // Passes on the id of the profile whose photo is ready.
        if(mViewBinder != null) {
            mViewBinder.onPhotoLoaded(e.profileSelviviaId);
        }
    }

    @Override
    public void onBackPressed() {
        if (mViewBinder != null) {
            // The binder handles back first; only when it returns false does the activity close.
            if (!mViewBinder.onBackPressed()) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    public void onEvent(ProfilePhotoUploadSvc.RefreshProfilePhotoEvent e) {
        // Counted as setting an avatar only on the user's own profile.
        if(isProfileForLoggedInUser()) {
            HHAnalytics.trackEvent(this, "Set Avatar", "", "");
        }
    }


    /**
     * Shaking
     */

    private boolean isDataReadyForShake() {
        // Needs a known id and a non-empty username, which come from the extras or from the counts
        // response.
        return mShakeIsSupported && mUserId != 0 && mUsername != null && !mUsername.isEmpty();
    }

    public void hearShake() {
        // Nothing happens while a dialog is already open, before the user data is known, or for a
        // blocked user.
        if (!shakeActivatedAlready && isDataReadyForShake() && !mIsUserBlocked) {

            //throttle the shaking to show the popup after 3 shakes
            if (shakeCount < 3) {
                // Shakes one to three raise the count from 0 to 3 and return; the fourth shake
                // passes this check.
                shakeCount++;
                return;
            }

            if(mIsPaused) {
                return;
            }

            // Set before the dialog is added so further shakes are ignored until a TouchEvent
            // clears it.
            shakeActivatedAlready = true;

            if(mUsername != null) {
                SecretShakeDialog shakeDialog = SecretShakeDialog.newInstance(getString(R.string.secret_shake_message, mUsername.toUpperCase()), mUsername);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.add(shakeDialog, "SHAKE_FRAGMENT");
                // Allows state loss so the commit does not throw if state was already saved.
                transaction.commitAllowingStateLoss();
            }
        }
    }

    public boolean noMoreVideoData() {
        return mPublicPostsDataManager.isAtLastPage();
    }

    public void onEventMainThread(TouchEvent event) {
        // Removes the sticky copy so the same event is not delivered again.
        EventBus.getDefault().removeStickyEvent(TouchEvent.class);
        if (!event.isCanceled) {
            // Touches only when the event names this profile's user and the dialog was not
            // canceled.
            if (mUsername.equals(event.username)) {
                App.getApiController().touchUser(mUserId, null);
            }
        }
        // Re-arms the shake dialog whatever the outcome.
        shakeActivatedAlready = false;
    }

    public void showFollowing(boolean isFollowing) {
        // Reached only from a refused follow or unfollow: the flip that its click made is undone,
        // so the next click asks for the same change again.
        userCounts.setFollowed(!userCounts.isFollowed());
        // Also tells the binder the follow state the server kept.
        if(mViewBinder != null) {
            mViewBinder.showFollowing(isFollowing);
        }
    }


    /**
     * Holds the activity weakly so the detector does not keep a destroyed screen alive; shakes are
     * dropped once it is gone.
     */
    static class ProfileShakeListener implements ShakeDetector.Listener {
        public WeakReference<VideoProfileActivity> mActivityRef;

        public ProfileShakeListener(VideoProfileActivity act) {
            mActivityRef = new WeakReference<>(act);
        }

        @Override
        public void hearShake() {
            if (mActivityRef.get() != null) {
                mActivityRef.get().hearShake();
            }
        }
    }

    /**
     * Only status 429 is handled on error: it posts a rate-limit SelviviaError on the EventBus and
     * undoes the follow flip through showFollowing(true).
     */
    private static class FollowUserResponseListener implements ResponseListener<Void> {
        private final long id;
        private final String name;
        private final WeakReference<VideoProfileActivity> mFragmentRef;

        public FollowUserResponseListener(long _id, String originScreen, VideoProfileActivity fragment) {
            id = _id;
            // Holds the origin screen name, used for the follow analytics event.
            name = originScreen;
            mFragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            if(error != null) {
                if(error.networkResponse != null) {
                    if(error.networkResponse.statusCode == 429) {
                        SelviviaError errorEvent = new SelviviaError();
                        errorEvent.error_code = 429;
                        errorEvent.message = App.getInstance().getString(R.string.rate_limit_error_message);
                        EventBus.getDefault().post(errorEvent);
                        if (mFragmentRef.get() != null) {
                            mFragmentRef.get().showFollowing(true);
                        }
                    }
                }
            }
        }

        @Override
        public void onResponse(Void response) {
            // Records the followed id in the tracker and logs the follow with its origin screen.
            FollowedUsersTracker.setFollowing(id, App.getInstance(), true);
            HHAnalytics.trackFollowEventFromScreen(App.getInstance(), name, null);
        }
    }

    /**
     * Same 429 handling as the follow listener, undoing the flip through showFollowing(false).
     */
    private static class UnfollowUserResponseListener implements ResponseListener<Void> {
        private final WeakReference<VideoProfileActivity> mFragmentRef;

        private final long id;

        public UnfollowUserResponseListener(long _id, VideoProfileActivity fragment) {
            id = _id;
            mFragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            if(error != null) {
                if(error.networkResponse != null) {
                    if(error.networkResponse.statusCode == 429) {
                        SelviviaError errorEvent = new SelviviaError();
                        errorEvent.error_code = 429;
                        errorEvent.message = App.getInstance().getString(R.string.rate_limit_error_message);
                        EventBus.getDefault().post(errorEvent);
                        if (mFragmentRef.get() != null) {
                            mFragmentRef.get().showFollowing(false);
                        }
                    }
                }
            }
        }

        @Override
        public void onResponse(Void response) {
            // Records in the tracker that this id is no longer followed.
            FollowedUsersTracker.setFollowing(id, App.getInstance(), false);
        }
    }
}
