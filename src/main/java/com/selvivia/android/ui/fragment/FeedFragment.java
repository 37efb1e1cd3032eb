/*
 * Shows a scrollable, paginated feed of posts in a RecyclerView, with pull-to-refresh, upload
 * status bars, a new-post indicator and an optional native ad. In onCreate it reads cached feed
 * items and viewed ids from the local database. Once both results have arrived, it shows the
 * cached items and requests the first page from the server; that response replaces the list and
 * rewrites the cache. Scrolling near the end requests the next page, keyed by the last item's id,
 * and mIsRefreshing lets only one feed request run at a time. Likes change mFeedList, the adapter
 * and the database at once, while a deletion changes them only after the server replies; server
 * and database replies come back through weak listeners tagged with the string ids declared below.
 * EventBus events, registered in onResume and unregistered in onPause, deliver upload starts, new
 * posts, profile photo refreshes and ad eligibility changes.
 */
package com.selvivia.android.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.mopub.nativeads.CustomTrackingNativeAdRenderer;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.analytics.ADManager;
import com.selvivia.android.analytics.HHAnalytics;
import com.selvivia.android.db.DbResultListener;
import com.selvivia.android.db.requests.GetAllUploadsDbRequest;
import com.selvivia.android.db.requests.GetFeedDbRequest;
import com.selvivia.android.db.requests.GetPhotoDbRequest;
import com.selvivia.android.db.requests.GetViewedSelviviaDbRequest;
import com.selvivia.android.db.requests.RemoveFeedItemDbRequest;
import com.selvivia.android.db.requests.RemoveFeedsDbRequest;
import com.selvivia.android.db.requests.UpdateLikeArrayDbRequest;
import com.selvivia.android.db.requests.insert.InsertFeedDbRequest;
import com.selvivia.android.model.CommentSample;
import com.selvivia.android.model.FeedA;
import com.selvivia.android.model.Owner;
import com.selvivia.android.model.PendingUploadRecordA;
import com.selvivia.android.model.PhotoA;
import com.selvivia.android.model.ViewedSelvivia;
import com.selvivia.android.model.events.AdEligabilityChangedEvent;
import com.selvivia.android.network.volley.ResponseListener;
import com.selvivia.android.service.PhotoUploadSvc;
import com.selvivia.android.service.ProfilePhotoUploadSvc;
import com.selvivia.android.sharing.SharingUtil;
import com.selvivia.android.ui.Animations;
import com.selvivia.android.ui.activity.MainActivity;
import com.selvivia.android.ui.activity.MoreActivity;
import com.selvivia.android.ui.activity.PhotoCommentsActivity;
import com.selvivia.android.ui.activity.PhotoLikesActivity;
import com.selvivia.android.ui.activity.base.BaseActivity;
import com.selvivia.android.ui.adapter.NewFeedRecyclerAdapter;
import com.selvivia.android.ui.fragment.base.BaseFragment;
import com.selvivia.android.ui.fragment.dialog.RemovePhotoDialog;
import com.selvivia.android.ui.fragment.dialog.UpdateProfilePhotoDialog;
import com.selvivia.android.ui.listener.FeedStatusView;
import com.selvivia.android.ui.refresh.CustomPtrFrameLayout;
import com.selvivia.android.ui.refresh.PtrDefaultHandler;
import com.selvivia.android.ui.refresh.PtrHandler;
import com.selvivia.android.ui.videoprofile.VideoProfileActivity;
import com.selvivia.android.ui.widget.FeedLinearLayoutManager;
import com.selvivia.android.ui.widget.LikeView;
import com.selvivia.android.ui.widget.SelviviaImage;
import com.selvivia.android.ui.widget.ToggleImageButton;
import com.selvivia.android.ui.widget.ViewScroller;
import com.selvivia.android.utils.DeletedPhotoTracker;
import com.selvivia.android.utils.Note;
import com.selvivia.android.utils.SharedPrefsManager;
import com.selvivia.android.utils.references.DbRequestCompleteListener;
import com.selvivia.android.utils.references.ResponseCompleteListener;
import com.selvivia.android.utils.references.WeakDbResultListener;
import com.selvivia.android.utils.references.WeakResponseListener;
import com.selvivia.android.volley.VolleyError;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

/**
 * The fragment receives row taps from the adapter as its FeedListener, answers from the remove
 * dialog, and the database and server completion callbacks that onDbResult and onResponse dispatch
 * by tag.
 */
public class FeedFragment extends BaseFragment implements
        NewFeedRecyclerAdapter.FeedListener,
        RemovePhotoDialog.RemovePhotoDialogListener, DbRequestCompleteListener, ResponseCompleteListener {

    private static final String TAG = FeedFragment.class.getName();


    /**
     * Tags given to WeakDbResultListener so that onDbResult can tell which query finished; each
     * value must differ from the others.
     */
    private static final String DB_GET_FEED_LIST = "DB_GET_FEED_LIST";
    private static final String DB_GET_SELVIVIA = "DB_GET_SELVIVIA";
    private static final String DB_GET_VIEWED_PHOTO_LIST = "DB_GET_VIEWED_PHOTO_LIST";
    private static final String DB_GET_PENDING_UPLOAD_LIST = "DB_GET_PENDING_UPLOAD_LIST";


    private static final String DB_REMOVE_FEEDS = "DB_REMOVE_FEEDS";

    /**
     * Tags given to WeakResponseListener so that onResponse and onErrorResponse can route like,
     * unlike and delete replies.
     */
    private static final String SVR_LIKE_PHOTO = "SVR_LIKE_PHOTO";
    private static final String SVR_UNLIKE_PHOTO = "SVR_UNLIKE_PHOTO";
    private static final String SVR_DELETE_PHOTO = "SVR_DELETE_PHOTO";

    /**
     * onActivityResult acts only on a result that carries this code together with RESULT_OK.
     */
    private static final int REQUEST_CODE_MORE = 19;
    /**
     * Replaced as a whole in onDbViewedPhotoList; being static, it is shared by every instance and
     * stays null until the first viewed-photo query returns.
     */
    public static List<Long> viewedIds;
    /**
     * Pixels of downward scroll, summed from dy while the new-post indicator is showing, after
     * which it animates away; for example three scrolls of 200 sum to 600, which exceeds 500.
     */
    private static final int NEW_POST_SCROLL_THRESHOLD = 500;

    /**
     * Milliseconds to wait after a profile photo refresh event before reloading the feed from the
     * server.
     */
    private static final int PROFILE_UPDATE_RESFRESH_DELAY = 7000;

    //for pagination
    private long mLastFeedId = 0;
    private int previousTotal = 0; // The total number of items in the dataset after the last load
    private boolean loading = true; // True if we are still waiting for the last set of data to load.
    private int visibleThreshold = 3; // The minimum amount of items to have below your current scroll position before loading more.

    /**
     * Snapshots of the layout taken on each scroll callback, read only by the pagination check
     * there.
     */
    private int firstVisibleItem, visibleItemCount, totalItemCount;
    /**
     * Both flags must be true before onLocalDataLoaded runs, because the two local queries can
     * finish in either order.
     */
    private boolean viewIdsLoaded = false;
    private boolean feedDbLoaded = false;
    private int lastPlayed = 1;
    private int nextContender = -1;
    private int amountScrolled = 0;
    boolean loaded = false;
    private SharedPrefsManager mSharedPrefsManager;
    /**
     * Time in milliseconds of the last ad request; loadAdsNew drops calls made within one second
     * of it, and zero means no request yet.
     */
    private long lastAdLoad = 0l;

    /**
     * Set while a feed request is pending; getDataFromWeb ignores new requests until
     * onFeedResponse or onFeedWebError clears it.
     */
    private boolean mIsRefreshing;
    private long mUserId;
    private RecyclerView mFeedRecyclerListView;
    private NewFeedRecyclerAdapter mFeedRecyclerAdapter;
    private LocalBroadcastManager mLocalBroadcastManager;
    private BroadcastReceiver mRefreshReceiver;
    private LinearLayoutManager mLayoutManager;
    private boolean mNewPostIndicatorVisible;
    private int mNewPostScrollChange;
    private View mNewPostIndicator;
    private View mEmptyFeedLayout;
    /**
     * Set together with mLastSlugMoreClicked in onMoreBtnClicked and read by the remove dialog
     * flow and onSvrDeleteResponse, so both describe whichever row last opened MoreActivity.
     */
    private long mLastIdClicked;
    private String mLastSlugMoreClicked;
    /**
     * While non-null, the child index of a row on screen is shifted by one; see onPhotoDoubleTap
     * and onLikeBtnClicked.
     */
    private NativeAd nativeAd;
    /**
     * Set true when an ad request starts, not when an ad arrives; loadAdsNew, removeNativeAds and
     * the eligibility handler test it.
     */
    private boolean adsLoaded;
    private ViewGroup mPhotoStatusContainer;
    /**
     * Counts responses for later pages only; the first-page refresh does not add to it.
     */
    private int mPagesLoaded;

    /**
     * Built once, on first use, by createRequestParameters.
     */
    RequestParameters mRequestParameters;

    public static FeedFragment newInstance() {
        FeedFragment fragment = new FeedFragment();
        return fragment;
    }

    /**
     * The list the adapter draws; the same instance is passed to the adapter and to MainActivity,
     * so every change here must be followed by a notify call on the adapter.
     */
    private List<FeedA> mFeedList;
    /**
     * Cached rows from the local database, added to mFeedList once, in onLocalDataLoaded.
     */
    private List<FeedA> mLocalFeed;
    private View swipeView;

    /*
    Volley Section
     */
    @Override
    public void onResponse(Object response, String id) {
        // Only the three server tags are handled; any other id passes through with no effect.
        switch (id) {
            case SVR_LIKE_PHOTO:
                onSvrLikeResponse();
                break;
            case SVR_UNLIKE_PHOTO:
                onSvrUnlikeResponse();
                break;
            case SVR_DELETE_PHOTO:
                onSvrDeleteResponse();
                break;

        }
    }

    /**
     * Runs once the server confirms a deletion. It records the id with DeletedPhotoTracker, sets
     * YouFragment.PENDING_DELETE, drops the first row whose slug matches mLastSlugMoreClicked
     * while ignoring case, and deletes that slug from the local cache.
     */
    private void onSvrDeleteResponse() {
        DeletedPhotoTracker.addId(this.mLastIdClicked, App.getInstance());
        YouFragment.PENDING_DELETE = true;
        int i = 0;
        // The loop breaks right after the removal; going on iterating the ArrayList after a remove
        // would throw ConcurrentModificationException.
        for (FeedA f : mFeedList) {
            if (f.getSlug().equalsIgnoreCase(mLastSlugMoreClicked)) {
                if (i <= mFeedList.size()) {
                    mFeedList.remove(i);
                    mFeedRecyclerAdapter.notifyDataSetChanged();
                }
                break;
            }
            i++;
        }

        // The cached row is removed by slug even when no row in mFeedList matched.
        App.getInstance().executeDbRequest(new RemoveFeedItemDbRequest(mLastSlugMoreClicked));
    }


    @Override
    public void onErrorResponse(VolleyError error, String id) {
        switch (id) {
            case SVR_LIKE_PHOTO:
                break;
            case SVR_UNLIKE_PHOTO:
                break;
            case SVR_DELETE_PHOTO:
                break;
        }
    }

    /**
     * Results are routed by the id given to the weak listener when the request was made.
     * DB_GET_SELVIVIA and DB_REMOVE_FEEDS results are ignored.
     */
    @Override
    public void onDbResult(Object result, String id) {
        // The casts are unchecked, so each tag must only be used with the request whose result
        // type its case expects.
        switch (id) {
            case DB_GET_FEED_LIST:
                onDbFeedList((List<FeedA>) result);
                break;
            case DB_GET_VIEWED_PHOTO_LIST:
                onDbViewedPhotoList((List<ViewedSelvivia>) result);
                break;
            case DB_GET_SELVIVIA:
                break;
            case DB_GET_PENDING_UPLOAD_LIST:
                onDbPendingUploadList((List<PendingUploadRecordA>) result);
                break;
            case DB_REMOVE_FEEDS:
                break;
        }
    }

    /**
     * Adds one status bar per stored upload record, each shown in its failed state, to the
     * container above the list. Nothing is added when the activity is gone or finishing, the
     * container does not exist yet, or the list is null or empty.
     */
    private void onDbPendingUploadList(List<PendingUploadRecordA> result) {
        if (getActivity() == null || getActivity().isFinishing() || mPhotoStatusContainer == null || getResources() == null || result == null || result.isEmpty()) {
            // nothing to show
        } else {
            for (PendingUploadRecordA uploadRecord : result) {
                FeedStatusView statusView = new FeedStatusView(getActivity(), uploadRecord, getScreenWidth());
                statusView.setInitialFailedState();
                // Each bar is full width and as tall as the upload_bar_height dimension.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.upload_bar_height));

                statusView.setLayoutParams(params);
                mPhotoStatusContainer.addView(statusView);
            }
        }
    }

    /**
     * Whichever of this method and onDbViewedPhotoList finishes second calls onLocalDataLoaded.
     */
    private void onDbFeedList(List<FeedA> result) {
        feedDbLoaded = true;
        mLocalFeed = result;
        if (isLocalDataLoaded()) {
            onLocalDataLoaded();
        }
    }

    /**
     * A null or empty result still yields an empty id list and marks the query done, so the feed
     * load is not held up.
     */
    private void onDbViewedPhotoList(List<ViewedSelvivia> viewedPhotos) {
        viewIdsLoaded = true;
        List<Long> longList = new ArrayList<Long>();
        if (viewedPhotos != null && !viewedPhotos.isEmpty()) {
            for (ViewedSelvivia viewedSelvivia : viewedPhotos) {
                longList.add(viewedSelvivia.selviviaId);
            }
        }
        viewedIds = longList;
        if (isLocalDataLoaded()) {
            onLocalDataLoaded();

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once; used later to build like strings and to mark the user's own posts.
        mUserId = SharedPrefsManager.getInstance(getActivity()).getUserId();
        mFeedList = new ArrayList<FeedA>();
        // Both queries start before onCreateView, and their results reach onLocalDataLoaded, which
        // calls into the adapter created there.
        loadLocalData();
        trackFeedOpened();
    }

    /**
     * Opens an app-scheme shop link with origin Feed and the given filter id, so id "7" ends the
     * link with filter_id=7. If starting the activity fails, the exception is logged to
     * Crashlytics instead of being thrown.
     */
    public void launchFS(String id) {
        try {
            Intent termsOfUseIntent = new Intent(Intent.ACTION_VIEW);
            termsOfUseIntent.setData(Uri.parse("selvivia://shop?origin_name=Feed&filter_id=" + id));
            startActivity(termsOfUseIntent);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    private boolean isLocalDataLoaded() {
        return viewIdsLoaded && feedDbLoaded;
    }

    private void loadLocalData() {
        new GetViewedSelviviaDbRequest(new WeakDbResultListener(this, DB_GET_VIEWED_PHOTO_LIST)).execute();
        new GetFeedDbRequest(new WeakDbResultListener(this, DB_GET_FEED_LIST)).execute();
    }

    /**
     * Appends any cached rows and takes the last row's id as the paging cursor, then asks the
     * server for the first page whether or not the cache had rows.
     */
    private void onLocalDataLoaded() {
        if (!(mLocalFeed.size() <= 0)) {
            mFeedList.addAll(mLocalFeed);
            mFeedRecyclerAdapter.notifyDataSetChanged();
            mLastFeedId = mFeedList.get(mFeedList.size() - 1).getId();
        }
        refreshFromWeb();
    }

    @Override
    public void refresh() {
        refreshFromWeb();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetched again on each resume; onFeedResponse and insertNewPost read this field.
        mSharedPrefsManager = SharedPrefsManager.getInstance(getActivity());
        Note.log("FFragment", "resummee");
        // The receiver registered here is unregistered in onPause, so the two calls stay paired.
        setupBroadcastReceivers();
        if (mFeedRecyclerAdapter != null) {
            mFeedRecyclerAdapter.onResume();
            // Hands the current ad to the adapter again after a pause; the value may be null.
            mFeedRecyclerAdapter.setAd(nativeAd);
            mFeedRecyclerAdapter.playCurrentAudioOnLoad(true);
            mFeedRecyclerAdapter.notifyDataSetChanged();
        }
        Crashlytics.log(TAG + " ON RESUME");
        // registerSticky delivers sticky events posted while the fragment was paused, such as
        // upload start, new post or ad eligibility; the handlers remove the stickies they consume
        // so a later resume does not deliver them twice.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Relies on onCreateView having set the list view and the adapter.
        mFeedRecyclerListView.onStartTemporaryDetach();
        mFeedRecyclerAdapter.onPause();
        Note.log("FFragment", "pauseee");
        EventBus.getDefault().unregister(this);
        if (mLocalBroadcastManager != null) {
            // Clearing the field makes a second pause skip the unregister until
            // setupBroadcastReceivers runs again.
            mLocalBroadcastManager.unregisterReceiver(mRefreshReceiver);
            mLocalBroadcastManager = null;
        }
    }

    /**
     * new Handler() binds to the looper of the thread that delivers the event; the posted runnable
     * holds this fragment and reloads the feed after seven seconds.
     */
    public void onEvent(ProfilePhotoUploadSvc.RefreshProfilePhotoEvent refreshProfilePhotoEvent) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshFromWeb();
            }
        }, PROFILE_UPDATE_RESFRESH_DELAY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates the layout and wires its views; the adapter is built over mFeedList, the same
        // list instance the rest of the class changes.
        swipeView = inflater.inflate(R.layout.fragment_feed, container, false);
        mNewPostIndicator = swipeView.findViewById(R.id.new_post_indicator);
        mPhotoStatusContainer = (ViewGroup)swipeView.findViewById(R.id.photo_upload_status_container);
        // Only starts the stored-upload query; the bars appear later in onDbPendingUploadList.
        createUploadBarView();
        mNewPostIndicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNewPostIndicatorClicked();
            }
        });
        refreshFrame = (CustomPtrFrameLayout) swipeView.findViewById(R.id.pull_frame);

        // A pull calls refreshFromWeb; whether a pull may start is left to
        // PtrDefaultHandler.checkContentCanBePulledDown.
        refreshFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(CustomPtrFrameLayout frame) {
                refreshFromWeb();
            }

            @Override
            public boolean checkCanDoRefresh(CustomPtrFrameLayout frame,
                                             View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame,
                        content, header);
            }
        });

        mEmptyFeedLayout = swipeView.findViewById(R.id.emptyFeedLayout);
        mFeedRecyclerListView = (RecyclerView) swipeView.findViewById(R.id.feed_list);

        mFeedRecyclerListView.setHasFixedSize(true);
        mLayoutManager = new FeedLinearLayoutManager(getActivity(), FeedLinearLayoutManager.VERTICAL, false);
        mFeedRecyclerListView.setLayoutManager(mLayoutManager);
        // The adapter reports row taps back to this fragment and is given the screen size from the
        // hosting BaseActivity.
        mFeedRecyclerAdapter = new NewFeedRecyclerAdapter(getActivity(), mFeedList,
                this, mUserId, ((BaseActivity)getActivity()).getScreenWidth(),
                ((BaseActivity) getActivity()).getScreenHeight());
        mFeedRecyclerListView.setAdapter(mFeedRecyclerAdapter);
        // Each scroll callback updates audio for the visible rows, adds up scroll distance for the
        // new-post indicator, then checks whether to load the next page.
        mFeedRecyclerListView.setOnScrollListener(new ViewScroller() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                Note.log("onScrolled", "first visible: "+mLayoutManager.findFirstVisibleItemPosition());
                Note.log("onScrolled", "amount changed =" + dy);

                // After the first scroll the adapter stops auto-playing on bind and plays audio
                // for the current visible range instead.
                mFeedRecyclerAdapter.playCurrentAudioOnLoad(false);
                int pos = mLayoutManager.findFirstVisibleItemPosition();
                mFeedRecyclerAdapter.playAudio(mLayoutManager.findFirstVisibleItemPosition(), mLayoutManager.findLastVisibleItemPosition());
                if (mNewPostIndicatorVisible) {
                    mNewPostScrollChange += dy;
                    if (mNewPostScrollChange > NEW_POST_SCROLL_THRESHOLD) {
                        animateNewPostsOut();
                    }
                }

                /*
                Pagination
                */
                visibleItemCount = mFeedRecyclerListView.getChildCount();
                totalItemCount = mLayoutManager.getItemCount();
                firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();

                // loading clears only once the item count differs from the count at the last load,
                // meaning new rows arrived; until then no second request for the same page is
                // made.
                if (loading) {
                    if (totalItemCount != previousTotal) {
                        loading = false;
                        previousTotal = totalItemCount;
                    }
                }
                // Loads more when the rows left below the visible ones fall within
                // visibleThreshold. With 20 items, 4 visible and first visible 13, 20-4=16 <=
                // 13+3=16, so a page loads; at first visible 12, 16 > 15 and nothing happens.
                if (!loading && (totalItemCount - visibleItemCount)
                        <= (firstVisibleItem + visibleThreshold) && mFeedList.size() > 0) {
                    // End has been reached
                    mLastFeedId = mFeedList.get(mFeedList.size() - 1).getId();
                    loadNextPage();
                    loading = true;
                }
            }
        });
        return swipeView;
    }

    private void createUploadBarView() {
        // The result returns under DB_GET_PENDING_UPLOAD_LIST.
        App.getInstance().executeDbRequest(new GetAllUploadsDbRequest(new WeakDbResultListener(this, DB_GET_PENDING_UPLOAD_LIST)));
        mPhotoStatusContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Adds a bar for an upload that just started. The sticky event is removed first, so the next
     * onResume registration does not deliver it again and add a second bar.
     */
    public void onEventMainThread(PhotoUploadSvc.UploadStartEvent uploadStartEvent) {
        EventBus.getDefault().removeStickyEvent(uploadStartEvent);
        FeedStatusView feedStatusView = new FeedStatusView(getActivity(), uploadStartEvent.request, getScreenWidth());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.upload_bar_height));

        params.height = getResources().getDimensionPixelSize(R.dimen.upload_bar_height);
        feedStatusView.setLayoutParams(params);
        mPhotoStatusContainer.addView(feedStatusView);
        feedStatusView.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.upload_bar_height);
    }

    /**
     * Removes all sticky events of this class. An ad is requested when ads are allowed and no ad
     * is set or requested; ads are removed when they are not allowed; otherwise nothing happens.
     */
    public void onEventMainThread(AdEligabilityChangedEvent event) {
        EventBus.getDefault().removeStickyEvent(AdEligabilityChangedEvent.class);
        Note.log(TAG, "AdEligabilityChangedEvent: " + ADManager.NATIVE_STATUS + "//" + (nativeAd == null) + (!adsLoaded));
        if (ADManager.NATIVE_STATUS && nativeAd == null && !adsLoaded) {
            loadAdsNew();
        } else if (!ADManager.NATIVE_STATUS) {
            removeNativeAds();
        }
    }

    @Override
    public void refreshFromWeb() {
        Note.log(TAG, "refreshFromWeb");
        if (ADManager.NATIVE_STATUS) {
            loadAdsNew();
        }
        setRefreshing(true);
        getDataFromWeb(0);

    }

    /**
     * Uses the cursor set by the scroll listener or onLocalDataLoaded; it is dropped if a feed
     * request is already pending.
     */
    public void loadNextPage() {
        setRefreshing(true);
        getDataFromWeb(mLastFeedId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The removal and profile photo extras are checked independently, so one result can
        // trigger both the remove dialog and the update dialog.
        if (requestCode == REQUEST_CODE_MORE && resultCode == Activity.RESULT_OK) {
            boolean removePhoto = data.getBooleanExtra("removePhoto", false);

            if (removePhoto) {
                showRemoveDialog();
            }

            boolean updatePhoto = data.getBooleanExtra("update_profile_photo", false);
            if (updatePhoto) {
                // The photo id falls back to 0 when the extra is missing.
                long photoId = data.getLongExtra(MoreActivity.BUNDLE_PHOTO_ID, 0);
                String webUrl = data.getStringExtra(MoreActivity.BUNDLE_PHOTO_URL);
                UpdateProfilePhotoDialog.newInstance(photoId, mUserId, webUrl).show(getActivity().getFragmentManager(), "");

            }
        }
    }

    @Override
    public void onPhotoDoubleTap(int position) {
        FeedA feed = mFeedList.get(position);
        ToggleImageButton likeBtn = null;
        LikeView likeView = null;
        int firstVisible = mLayoutManager.findFirstVisibleItemPosition();
        // Converts the adapter position into an index among the visible children, adding one when
        // an ad is set; for position 5, first visible 3 and an ad, child 3 is used.
        View view = mLayoutManager.getChildAt(position - firstVisible + (nativeAd != null ? 1 : 0));
        if (view != null) {
            likeView = (LikeView) view.findViewById(R.id.feed_like);
            likeBtn = (ToggleImageButton) view.findViewById(R.id.like_btn);
            SelviviaImage image = (SelviviaImage) view.findViewById(R.id.feed_photo);
            if (image != null && image.getContext() != null) {
                Animations.animateHeart(image, image.getContext(), feed.privacy);
            }

        } else {
            Crashlytics.log("Null View in onPhotoDoubleTap");
        }

        // Like strings are comma-separated "userId:username" entries. The new string puts the
        // current user first and keeps only the first old entry; with count 3, likes "12:ann,
        // 40:bo" and user 7 named me, the result is "7:me, 12:ann" with count 4.
        if (!feed.isLiked() && !feed.privacy) {
            HHAnalytics.trackEngagementEventWithAction("Like", "");

            if (likeBtn != null) {
                likeBtn.setImageResource(R.drawable.btn_like_on);
            }

            String currentLikeArray = feed.getLikesArray();
            String[] arrayOfCurrentLikes = null;
            if (currentLikeArray != null) {
                arrayOfCurrentLikes = currentLikeArray.split(",");
            }

            StringBuilder newLikesArray = new StringBuilder();
            String photoSlug = feed.getSlug();
            long currentCount = feed.getLikeCount();
            // The server call goes out before the local row changes; its reply is handled in
            // onSvrLikeResponse.
            likePhoto(photoSlug);
            long newCount = currentCount + 1;

            StringBuilder myUserLikeString = new StringBuilder();
            myUserLikeString.append(mUserId);
            myUserLikeString.append(":");
            myUserLikeString.append(SharedPrefsManager.getInstance(getActivity()).getUserName());

            newLikesArray.append(myUserLikeString.toString());

            // The old first entry is kept only when the previous count was at least one and a like
            // string existed.
            if (currentCount >= 1) {
                if (arrayOfCurrentLikes != null) {
                    newLikesArray.append(", ");
                    newLikesArray.append(arrayOfCurrentLikes[0]);
                }
            }

            feed.setLikesArray(newLikesArray.toString());
            feed.setLikeCount(newCount);
            feed.setLiked(true);

            if (likeView != null) {
                likeView.setLikeCount(newCount, newLikesArray.toString(), photoSlug, feed.isLiked());
            }

            // Stores the new like string, count and liked flag for this row in the local cache.
            App.getInstance().executeDbRequest(new UpdateLikeArrayDbRequest(feed.getId(), newLikesArray.toString(), newCount, feed.isLiked()));
        }
    }

    @Override
    public void onAvatarClicked(int position) {
        gotoOwnerProfile(position);
    }

    /**
     * Acts only if an ad request was started. It clears the flag and the ad, then asks the adapter
     * to destroy its ads, logging an IllegalStateException instead of letting it escape.
     */
    private void removeNativeAds() {
        if (adsLoaded) {
            adsLoaded = false;
            nativeAd = null;
            try {
                mFeedRecyclerAdapter.destroyAds();
            } catch (IllegalStateException exception) {
                Crashlytics.logException(exception);
            }
        }
    }

    @Override
    public void onFSButtonClicked(int position) {
        // A row with a filter opens the shop link for that filter's id; without one a toast is
        // shown, provided a context exists.
        FeedA feed = mFeedList.get(position);
        if (feed.filter != null) {
            launchFS(feed.filter.id);
        } else if (getContext() != null){
            Toast.makeText(getContext(), R.string.general_contact_error_message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onAvatarUsernameClicked(int position) {
        gotoOwnerProfile(position);
    }

    @Override
    public void onLikeBtnClicked(int position) {
        // Toggles the like on a row. It returns early without a list or layout manager, and it
        // changes nothing if the row's view is not on screen.
        if (mFeedList == null || mLayoutManager == null) {
            return;
        }

        FeedA feed = mFeedList.get(position);

        int firstVisible = mLayoutManager.findFirstVisibleItemPosition();
        View view = mLayoutManager.getChildAt(position - firstVisible + (nativeAd != null ? 1 : 0));
        if (view != null && feed != null) {
            LikeView view1 = (LikeView) (view.findViewById(R.id.feed_like));
            String currentLikeArray = feed.getLikesArray();
            String[] arrayOfCurrentLikes = null;
            if (currentLikeArray != null) {
                arrayOfCurrentLikes = currentLikeArray.split(",");
            }

            StringBuilder newLikesArray = new StringBuilder();
            String photoSlug = feed.getSlug();
            long currentCount = feed.getLikeCount();
            long newCount;
            boolean photoLiked;

            if (feed.isLiked()) {
                unlikePhoto(photoSlug);
                //we unliked the photo, so we're going to reduce the count
                newCount = currentCount - 1;

                if (arrayOfCurrentLikes != null) {
                    for (int i = 0; i < arrayOfCurrentLikes.length; i++) {
                        String[] users = arrayOfCurrentLikes[i].split(":");
                        long userId = 0;
                        if (!"".equals(users[0].trim())) {
                            userId = Long.parseLong(users[0].trim());
                        }
                        if (userId != mUserId) {
                            if (newLikesArray.length() > 0) {
                                newLikesArray.append(", ");
                            }
                            newLikesArray.append(arrayOfCurrentLikes[i].trim());
                        }
                    }
                }

                photoLiked = false;
            } else {
                HHAnalytics.trackEngagementEventWithAction("Like", "");

                SelviviaImage image = (SelviviaImage) view.findViewById(R.id.feed_photo);
                if (image != null) {
                    // Only a like, not an unlike, plays the heart animation, and here it is always
                    // drawn with privacy false.
                    Animations.animateHeart(image, image.getContext(), false);
                }

                likePhoto(photoSlug);
                newCount = currentCount + 1;

                StringBuilder myUserLikeString = new StringBuilder();
                myUserLikeString.append(mUserId);
                myUserLikeString.append(":");
                myUserLikeString.append(SharedPrefsManager.getInstance(getActivity()).getUserName());

                newLikesArray.append(myUserLikeString.toString());

                if (currentCount >= 1) {
                    if (arrayOfCurrentLikes != null) {
                        newLikesArray.append(", ");
                        newLikesArray.append(arrayOfCurrentLikes[0]);
                    }
                }
                photoLiked = true;
            }

            feed.setLikesArray(newLikesArray.toString());
            feed.setLikeCount(newCount);
            feed.setLiked(photoLiked);

            // Writes the changed row back at the same index, then redraws the whole list with
            // audio set to play on bind.
            mFeedList.set(position, feed);

            mFeedRecyclerAdapter.playCurrentAudioOnLoad(true);
            mFeedRecyclerAdapter.notifyDataSetChanged();

            // Stores the toggled state in the local cache, keyed by the row's id.
            App.getInstance().executeDbRequest(new UpdateLikeArrayDbRequest(feed.getId(), newLikesArray.toString(), newCount, feed.isLiked()));
        }

    }

    @Override
    public void onCommentUserClicked(long userId, String avatarUrl) {
        VideoProfileActivity.launch(getActivity(), userId, null, avatarUrl, null);
    }

    @Override
    public void onCommentMoreClicked(long feedDbId, long count, String photoSlug, long userId, boolean isPrivatePost) {
        // Passes the values from the adapter straight through to the comments screen.
        PhotoCommentsActivity.launch(feedDbId, count, photoSlug, getActivity(), userId, isPrivatePost);
    }

    @Override
    public void onCommentBtnClicked(int position) {
        FeedA feed = mFeedList.get(position);
        PhotoCommentsActivity.launch(feed.getId(), feed.getCommentCount(), feed.getSlug(), getActivity(), feed.getUserId(), feed.privacy);
    }

    @Override
    public void onShareBtnClicked(int position, Bitmap bitmap) {
        // The privacy flag decides whether the public or the private share path is used.
        HHAnalytics.trackEngagementEventWithAction("Share", "");

        FeedA feed = mFeedList.get(position);
        if(!feed.privacy) {
            SharingUtil.shareItem(feed, (BaseActivity) getActivity(), getScreenWidth(), null, bitmap, false);
        } else {
            SharingUtil.sharePrivateItem(feed,(BaseActivity) getActivity(), getScreenWidth(), null, bitmap, false);
        }
    }

    private RelativeLayout getTopLayout() {
        // Casts to MainActivity, so the fragment must be hosted by that activity.
        return (getActivity() != null) ? ((MainActivity) getActivity()).getTopLayout() : null;
    }


    @Override
    public void onMoreBtnClicked(int position) {
        // For a valid position it copies the top layout's drawing cache into
        // MoreActivity.sScreenShot, remembers the slug and id for a later deletion, and opens
        // MoreActivity for a result with a slide-up transition. An out-of-range position shows a
        // toast instead.
        if (mFeedList.size() > position) {
            RelativeLayout layout = getTopLayout();
            if (layout != null) {
                // Destroying the old cache first makes buildDrawingCache render the layout as it
                // is now.
                layout.destroyDrawingCache();
                layout.setDrawingCacheEnabled(true);
                layout.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
                layout.buildDrawingCache();
                MoreActivity.sScreenShot = layout.getDrawingCache();
            }

            mLastSlugMoreClicked = mFeedList.get(position).getSlug();
            mLastIdClicked = mFeedList.get(position).getId();
            Intent more = new Intent(getActivity(), MoreActivity.class);
            more.putExtra(MoreActivity.BUNDLE_USER_ID, mFeedList.get(position).getUserId());
            more.putExtra(MoreActivity.BUNDLE_PHOTO_ID, mFeedList.get(position).getId());
            more.putExtra(MoreActivity.BUNDLE_PHOTO_URL, mFeedList.get(position).getWebpUrl());
            more.putExtra(MoreActivity.BUNDLE_PHOTO_SLUG, mFeedList.get(position).getSlug());
            startActivityForResult(more, REQUEST_CODE_MORE);
            getActivity().overridePendingTransition(R.anim.anim_slide_up, R.anim.anim_no_change);
        } else if (getActivity() != null) {
            Toast.makeText(getActivity(), R.string.general_contact_error_message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onLikeUserClicked(String userId, String avatarUrl) {
        // A null id is ignored; the id is trimmed and parsed, and a non-numeric value throws
        // NumberFormatException.
        if (userId != null) {
            VideoProfileActivity.launch(getActivity(), Long.parseLong(userId.trim()), null, avatarUrl, null);
        }
    }

    @Override
    public void onLikeMoreClicked(long likeCount, String photoSlug, int type) {
        PhotoLikesActivity.launch(getActivity(), type, photoSlug, likeCount);
    }

    @Override
    public void onRemovePhotoDialogClicked(String tag, int id) {
        // Only the positive button sends the server delete for the last slug; the local removal
        // waits for onSvrDeleteResponse.
        if (id == Dialog.BUTTON_POSITIVE) {
            App.getApiController().removePhoto(mLastSlugMoreClicked, new WeakResponseListener<Void>(this, SVR_DELETE_PHOTO));
        }
    }

    private void gotoOwnerProfile(int position) {
        FeedA feed = mFeedList.get(position);
        // Rows without an owner open nothing.
        if (feed.getOwner() != null) {
            VideoProfileActivity.launch(getActivity(), feed.getOwner().getOwnerId(), null, feed.getOwner().getWebpUrl(), null);
        }
    }

    private CustomPtrFrameLayout refreshFrame;

    private void setRefreshing(boolean flag) {
        // Only false has an effect: it completes the pull-to-refresh animation.
        if (!flag && refreshFrame != null) {
            refreshFrame.refreshComplete();
        }
    }

    private void loadFeedFromWebSvc(final long page) {
        SharedPrefsManager sharedPrefsManager = SharedPrefsManager.getInstance(getActivity());
        // The request is sent only for a logged-in user; the listener keeps the page so the reply
        // reaches onFeedResponse with it.
        if (sharedPrefsManager.isUserLoggedIn()) {
            App.getApiController().feed(page, mUserId, new FeedRetrievalResponseListener(this, page));
        }
    }

    private void onFeedWebError(VolleyError error) {
        // Clears the pending flag so the next refresh or page request can be sent.
        mIsRefreshing = false;
        setRefreshing(false);
    }

    private void onFeedResponse(FeedA[] response, long page) {
        boolean isFirstPageRefresh = (page == 0);
        // Nothing happens if the fragment is not added. Page 0 replaces the list and the cache;
        // later pages are appended. A non-empty reply hides the empty view and records the load
        // time, and an empty first page shows the empty view only when the list is already empty.
        if (isAdded()) {
            setRefreshing(false);
            if (!isFirstPageRefresh) {
                // Counted for every later-page reply, even an empty one.
                mPagesLoaded++;
                trackPagesLoaded();
            }

            if (response != null && response.length > 0) {
                hideEmptyFeed();
                if (isFirstPageRefresh) {
                    MainActivity act = (MainActivity) getActivity();
                    if (isAdded() && act != null && response.length > 0) {
                        // Touch on the activity is off while the list is cleared and refilled,
                        // then turned back on.
                        act.setTouchEnabled(false);
                        List newFeedList = new ArrayList(Arrays.asList(response));

                        // replace the current items with the fresh first page
                        mFeedList.clear();
                        // The adapter is told after the clear and again after the refill.
                        mFeedRecyclerAdapter.notifyDataSetChanged();
                        mFeedList.addAll(newFeedList);
                        mFeedRecyclerAdapter.notifyDataSetChanged();
                        // MainActivity gets the same list instance the adapter draws.
                        act.setFeedList(mFeedList);
                        // The first row's slug is stored as the last feed slug.
                        mSharedPrefsManager.setLastFeedSlug(mFeedList.get(0).getSlug());
                        act.setTouchEnabled(true);
                        // The cache is replaced with this first page only.
                        saveItems(response);
                    }
                } else {
                    if (isAdded()) {
                        int lastFeedPos = mFeedList.size();
                        mFeedList.addAll(Arrays.asList(response));
                        mFeedRecyclerAdapter.notifyDataSetChanged();
                        ((MainActivity) getActivity()).setFeedList(mFeedList);
                    }
                }
                if (isAdded()) {
                    // The current time is saved as the feed's last load time before the subtitle
                    // changes.
                    DateTime now = new DateTime();
                    SharedPrefsManager.getInstance(getActivity()).setFeedLastLoadTime(now);
                    setSubtitle(getString(R.string.label_just_updated));
                }
            } else if (isFirstPageRefresh && mFeedList.isEmpty()) {
                showEmptyFeed();
            }
            mIsRefreshing = false;
        }
    }

    public void showNewPostIndicator(String serverSlug) {
        // Resetting the total makes the indicator hide only after 500 more pixels of scrolling.
        mNewPostIndicatorVisible = true;
        mNewPostScrollChange = 0;
        mNewPostIndicator.setVisibility(View.VISIBLE);
        Animations.translateY(500, mNewPostIndicator).start();
    }

    private void onNewPostIndicatorClicked() {
        // Scrolls to the top and reloads; the indicator is hidden at once, without the exit
        // animation.
        jumpToTop();
        refreshFromWeb();
        mNewPostIndicator.setVisibility(View.GONE);
        mNewPostIndicatorVisible = false;
    }

    /**
     * The cache is replaced in two steps. The insert runs in the removal callback, so it cannot
     * start before the old rows are deleted.
     */
    private void saveItems(final FeedA[] newFeed) {
        new RemoveFeedsDbRequest(new DbResultListener() {
            @Override
            public void onDbResult(Object result) {
                //Reach here if new feed deleted from offline db
                new InsertFeedDbRequest(newFeed).execute();
            }
        }).execute();
    }

    public void onSvrLikeResponse() {
        // Tracks the like only while the fragment has an activity.
        if (getActivity() != null) {
            HHAnalytics.trackEvent(getActivity(), "Liked", "", "");
        }
    }

    public void onSvrUnlikeResponse() {
        // Sets YouFragment.PENDING_UNLIKE once the server accepts an unlike.
        YouFragment.PENDING_UNLIKE = true;
    }

    private void likePhoto(String photoSlug) {

        App.getApiController().likePhoto(photoSlug, new WeakResponseListener<Void>(this, SVR_LIKE_PHOTO));
    }

    private void unlikePhoto(String photoSlug) {
        App.getApiController().unlikePhoto(photoSlug, new WeakResponseListener<Void>(this, SVR_UNLIKE_PHOTO));
    }

    private void getDataFromWeb(long feedId) {
        // A feed id of 0 means the first page; any call while a request is pending is dropped.
        if (!mIsRefreshing) {
            mIsRefreshing = true;
            loadFeedFromWebSvc(feedId);
        }
    }

    private void showEmptyFeed() {
        // Shows the empty layout with its subtitle and wires the find-friends button to
        // MainActivity, but only while the fragment is added and not detached.
        if (!isDetached() && isAdded()) {
            String username;
            username = "@" + SharedPrefsManager.getInstance(getActivity()).getUserName();
            setSubtitle(getString(R.string.empty_feed));
            mEmptyFeedLayout.setVisibility(View.VISIBLE);
            mEmptyFeedLayout.findViewById(R.id.find_friends_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).onFindFriendsClicked();
                    }
                }
            });
        }
    }

    private void hideEmptyFeed() {
        if (mEmptyFeedLayout != null) {
            mEmptyFeedLayout.setVisibility(View.GONE);
        }
    }

    private void showRemoveDialog() {
        // The user's choice returns to onRemovePhotoDialogClicked.
        RemovePhotoDialog.newInstance(this, "").show(getActivity().getFragmentManager(), "");
    }

    @Override
    public void setSubtitle(String string) {
        BaseActivity act = (BaseActivity) getActivity();
        if (act != null) {
            act.updateSubtitle(string);
        }
    }

    private View getToolbar() {
        BaseActivity act = (BaseActivity) getActivity();
        return (act != null) ? act.getToolbar() : null;
    }

    @Override
    public int getTitle() {
        return R.string.menu_feed;
    }

    @Override
    public int getSubTitle() {
        return R.string.label_just_updated;
    }

    private void setupBroadcastReceivers() {
        // Makes a new receiver on each call and registers it for the "refresh_feed" local
        // broadcast; onPause unregisters it.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        mRefreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        };
        mLocalBroadcastManager.registerReceiver(mRefreshReceiver, new IntentFilter("refresh_feed"));
    }

    @Override
    public void jumpToTop() {
        if (mFeedRecyclerListView != null) {
            // Smooth scroll, unlike the instant jump in insertNewPost.
            mFeedRecyclerListView.smoothScrollToPosition(0);
        }
    }

    private void trackFeedOpened() {
        // Runs once per onCreate. It identifies the user, copies First Seen from the super
        // properties, sets the last open time as an ISO-8601 string, adds one to the open count
        // and sends the locale's language and country.
        DateTime now = DateTime.now();
        String dateString = now.toString(ISODateTimeFormat.dateTime());

        HHAnalytics.identifyCurrentUser();

        HHAnalytics.setUserPropertyOnceWithExistingValueOfSuperProperty("First Seen");   //will use the 'First Seen' value from super properties

        HHAnalytics.setUserProperty("Last App Open", dateString);

        HHAnalytics.setUserProperty("App Version", "3.3.1");

        HHAnalytics.incrementUserProperty("App Opens", 1);

        HHAnalytics.setLocale(Locale.getDefault().getLanguage(), Locale.getDefault().getCountry());
    }

    private void trackPagesLoaded() {
        HHAnalytics.trackEngagementEventWithAction("Consumed Feed", String.valueOf(mPagesLoaded));
    }

    @Override
    public boolean trackLastUpdated() {
        // Always false.
        return false;
    }

    private void animateNewPostsOut() {
        // Resets the scroll total and the visible flag before the exit animation.
        mNewPostScrollChange = 0;
        mNewPostIndicatorVisible = false;
        Animations.translateYOff(500, mNewPostIndicator).start();
    }

    public void onEventMainThread(PhotoUploadSvc.NewPostEvent newPostEvent) {
        // The sticky event is removed before the insert so a later resume does not insert the post
        // twice.
        EventBus.getDefault().removeStickyEvent(newPostEvent);
        insertNewPost(newPostEvent);
    }

    public void insertNewPost(PhotoUploadSvc.NewPostEvent event) {
        // Looks the new photo up in the local database. If it is missing, the whole feed reloads.
        // Otherwise a row is built from the photo and the event, with the current user as owner,
        // and put first unless the list already contains it.
        long photoId = event.photoId;
        String caption = event.caption;
        boolean isPrivate = event.isPrivate;
        App.getInstance().executeDbRequest(new GetPhotoDbRequest(photoId, new DbResultListener<PhotoA>() {
            @Override
            public void onDbResult(PhotoA photo) {
                if (photo == null) {
                    refreshFromWeb();
                } else {
                    FeedA feed = new FeedA();
                    feed.setWebpThumbnailUrl(photo.getWebp_thumbnail_url());
                    feed.setWebpUrl(photo.getWebpUrl());
                    feed.setSlug(photo.getSlug());
                    feed.setCreatedAt(photo.getCreatedAt());
                    feed.setCaption(caption);
                    feed.setId(photo.getId());
                    feed.setUserId(mUserId);
                    feed.audioURL = photo.audioURL;
                    feed.privacy = isPrivate;

                    Owner owner = new Owner();
                    owner.setUsername(SharedPrefsManager.getInstance(getActivity()).getUserName());
                    owner.setWebpUrl(SharedPrefsManager.getInstance(getActivity()).getWebPUrl());
                    owner.setOwnerId(mUserId);

                    // A non-empty caption becomes the row's single sample comment with count 1; a
                    // null or empty caption leaves the comment fields unset.
                    if (caption != null && caption.length() > 0) {
                        feed.setCommentCount(1);
                        CommentSample[] comments = new CommentSample[1];
                        CommentSample comment = new CommentSample();
                        comment.setBody(caption);
                        comment.setUserId(mUserId);
                        comment.setUsername(owner.getUsername());
                        comments[0] = comment;
                        feed.setCommentSample(comments);
                    }

                    feed.setOwner(owner);

                    mSharedPrefsManager.setLastFeedSlug(feed.getSlug());

                    // Whether the post is already present is decided by FeedA's equals.
                    if (!mFeedList.contains(feed)) {
                        mFeedList.add(0, feed);
                        mFeedRecyclerAdapter.notifyDataSetChanged();
                        ((MainActivity) getActivity()).setFeedList(mFeedList);
                        // Jumps straight to the top so the new post is visible.
                        mFeedRecyclerListView.scrollToPosition(0);
                        hideEmptyFeed();
                    }
                }
            }
        }));
    }


    @Override
    public void onDestroy() {
        // Ads are destroyed before the superclass tears down the fragment.
        removeNativeAds();
        super.onDestroy();
    }




    private void loadAdsNew() {
        // Does nothing without an activity. A call within 1000 ms of the last request is dropped:
        // after a request at time t, a call at t+400 returns and one at t+1200 goes ahead.
        Note.log(TAG, "loadAdsNew: call");
        if (getActivity() != null) {

            if (lastAdLoad != 0 && System.currentTimeMillis() - lastAdLoad < 1000) {
                Note.log(TAG, "loadAdsNew: exit");
                return;

            } else {
                lastAdLoad = System.currentTimeMillis();
                Note.log(TAG, "loadAdsNew: load");

                // Marked as loaded before any reply arrives, which keeps the eligibility handler
                // from starting a second request.
                adsLoaded = true;
                createRequestParameters();
                // The loader reports through a weak listener, so a pending request does not keep
                // the fragment alive.
                MoPubNative mopubLoader = new MoPubNative(getActivity(), "YOUR_MOPUB_NATIVE_AD_UNIT_ID", new WeakMopubListener(this));

                // Maps the title, text, main image and call-to-action assets onto views in
                // my_ad_layout.
                ViewBinder myViewBinder =
                        new ViewBinder.Builder(R.layout.my_ad_layout)
                                .titleId(R.id.ad_title)
                                .textId(R.id.ad_description)
                                .mainImageId(R.id.ad_image)
                                .callToActionId(R.id.ad_link_button)
                                .build();
                CustomTrackingNativeAdRenderer moPubStaticNativeAdRenderer = new CustomTrackingNativeAdRenderer(myViewBinder);

                mopubLoader.registerAdRenderer(moPubStaticNativeAdRenderer);

                mopubLoader.makeRequest();
            }
        }
    }

    public void onNativeLoad(NativeAd ad) {
        // The ad is kept in the field so onResume can hand it to the adapter again.
        nativeAd = ad;
        mFeedRecyclerAdapter.setAd(nativeAd);
    }

    private void createRequestParameters() {
        // Built once, with four asset types and targeting keywords from ADManager; later calls
        // reuse it, so keyword changes after the first build are not picked up.
        if (mRequestParameters == null) {
            EnumSet<RequestParameters.NativeAdAsset> desiredAssets = EnumSet.of(
                    RequestParameters.NativeAdAsset.TITLE,
                    RequestParameters.NativeAdAsset.TEXT,
                    RequestParameters.NativeAdAsset.MAIN_IMAGE,
                    RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT
            );

            mRequestParameters = new RequestParameters.Builder().desiredAssets(desiredAssets).keywords(ADManager.getTargetingString()).build();
        }
    }

    /**
     * Forwards a loaded ad only while the fragment still exists. A failure is logged to
     * Crashlytics as a RuntimeException carrying the error code.
     */
    static class WeakMopubListener implements MoPubNative.MoPubNativeNetworkListener {
        private final WeakReference<FeedFragment> fragmentRef;

        public WeakMopubListener(FeedFragment fragment) {
            fragmentRef = new WeakReference<FeedFragment>(fragment);
        }

        @Override
        public void onNativeLoad(NativeAd nativeAd) {
            if(fragmentRef.get()!=null) {
                fragmentRef.get().onNativeLoad(nativeAd);
            }
        }

        @Override
        public void onNativeFail(NativeErrorCode errorCode) {
            Crashlytics.logException(new RuntimeException("onNativeFail mopub: "+errorCode.toString()));
        }
    }

    /**
     * Keeps the page so a reply can be told apart as the first page (0) or a later one; both
     * callbacks are dropped once the fragment has been collected.
     */
    private static class FeedRetrievalResponseListener implements ResponseListener<FeedA[]> {
        private WeakReference<FeedFragment> fragmentWeakReference;
        private long mPage;

        public FeedRetrievalResponseListener(FeedFragment fragment, long page) {
            fragmentWeakReference = new WeakReference<>(fragment);
            mPage = page;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            FeedFragment f = fragmentWeakReference.get();
            if (f != null) {
                f.onFeedWebError(error);
            }
        }

        @Override
        public void onResponse(FeedA[] response) {
            FeedFragment f = fragmentWeakReference.get();
            if (f != null) {
                f.onFeedResponse(response, mPage);
            }
        }
    }
}
