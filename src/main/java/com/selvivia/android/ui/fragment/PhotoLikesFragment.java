/*
 * Shows a paged, pull-to-refresh list of the users who liked or viewed one photo, depending on the
 * type argument. The first page is requested in onActivityCreated and again on refresh, using id
 * 0. Endless scroll requests each later page using the id of the last loaded like. Each network
 * response goes to processResponse, which works out follow state off the main thread and then
 * appends the items to mLikeList, the list the adapter displays. mIsLoading is shared between the
 * scroll trigger and the completion paths, so scrolling starts no new page while one it started is
 * pending. Follow taps from the adapter call the API and cache the followed user locally.
 */
package com.selvivia.android.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.analytics.HHAnalytics;
import com.selvivia.android.model.Like;
import com.selvivia.android.model.PhotoLikes;
import com.selvivia.android.model.PhotoViews;
import com.selvivia.android.network.volley.ResponseListener;
import com.selvivia.android.ui.adapter.PhotoLikeAdapter;
import com.selvivia.android.ui.fragment.base.BaseFragment;
import com.selvivia.android.ui.listener.EndlessScrollListener;
import com.selvivia.android.ui.refresh.CustomPtrFrameLayout;
import com.selvivia.android.ui.refresh.PtrDefaultHandler;
import com.selvivia.android.ui.refresh.PtrHandler;
import com.selvivia.android.ui.videoprofile.VideoProfileActivity;
import com.selvivia.android.utils.FollowedUsersTracker;
import com.selvivia.android.utils.SharedPrefsManager;
import com.selvivia.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

public class PhotoLikesFragment extends BaseFragment implements
        PhotoLikeAdapter.PhotoLikeListener {

    private static final String SCREEN_NAME = "Likes";
    private static final String TAG = PhotoLikesFragment.class.getName();
    /**
     * Load-more fires only when the list holds more than this many items. For example, with
     * exactly 3 items the scroll trigger resets mIsLoading and requests nothing.
     */
    private static final int MIN_LOAD_MORE_SIZE = 3;

    private PhotoLikeAdapter photoLikesAdapter;
    /**
     * Backing list shared with the adapter by reference. It is cleared on refresh and appended to
     * on the main thread after each page arrives.
     */
    private ArrayList<PhotoLikeAdapter.LikeItem> mLikeList;
    private ListView likeListView;
    private CustomPtrFrameLayout refreshFrame;
    private View swipeView;
    /**
     * Set when the scroll trigger starts a page. Cleared when a page is appended or a request
     * fails.
     */
    private boolean mIsLoading;
    private String mPhotoSlug;
    private long mLikeCount;
    private View mProgressView;
    /**
     * Passed as the last-like id for the first page, on both the initial load and refresh.
     */
    int DEFAULT_LAST_LIKE_ID = 0;
    /**
     * Read from the "type" argument. It stays 0, which means likes, when no arguments are set.
     */
    private int mType;

    public PhotoLikesFragment() {
        // Created in the constructor, so the same list instance outlives view recreation and is
        // handed to each new adapter.
        mLikeList = new ArrayList<>();
    }

    /**
     * PhotoLikesFragment requires a photoSlug
     */
    public static PhotoLikesFragment newInstance(String photoSlug, long likeCount, int type) {
        // The values go into the arguments Bundle, so Android can restore them when it recreates
        // the fragment.
        PhotoLikesFragment fragment = new PhotoLikesFragment();
        Bundle args = new Bundle();
        args.putString("photoSlug", photoSlug);
        args.putLong("likeCount", likeCount);
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        swipeView = inflater.inflate(R.layout.fragment_photo_likes, container, false);

        Bundle bundle = getArguments();
        // Without arguments, the slug stays null and the type stays 0.
        if(bundle != null){
            mPhotoSlug = bundle.getString("photoSlug");
            mLikeCount = bundle.getLong("likeCount");
            mType = bundle.getInt("type");
        }

        mProgressView = swipeView.findViewById(R.id.likes_loading_progress);

        // The adapter gets this fragment as its listener for avatar clicks and follow taps.
        photoLikesAdapter = new PhotoLikeAdapter(getActivity(), mLikeList, this);
        likeListView = (ListView) swipeView.findViewById(R.id.likes_listview);
        likeListView.setAdapter(photoLikesAdapter);

        likeListView.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public void onLoadMore() {
                if (!mIsLoading) {
                    mIsLoading = true;

                    // Paging key is the id of the last item's like. For example, if that like's id
                    // is 512, the request passes 512 as lastLikeId.
                    if(mLikeList.size() > MIN_LOAD_MORE_SIZE){
                        loadPhotosForType(mLikeList.get(mLikeList.size()-1).like.getId(), mPhotoSlug);
                    } else {
                        // Resetting here lets a later scroll trigger try again once the list has
                        // grown.
                        mIsLoading = false;
                    }
                }
            }

            @Override
            public void onScrollCallback(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        refreshFrame = (CustomPtrFrameLayout)  swipeView.findViewById(R.id.swipe_container);

        refreshFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(CustomPtrFrameLayout frame) {
                refresh();
            }

            @Override
            public boolean checkCanDoRefresh(CustomPtrFrameLayout frame, View content, View header) {
                // Pull-to-refresh is allowed only when the library's default check says the
                // content can be pulled down.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });

        return swipeView;
    }

    @Override
    public void refresh(){
        // Clearing and notifying first shows an empty list while the first page reloads. Refresh
        // does not check mIsLoading.
        mLikeList.clear();
        if(photoLikesAdapter != null) {
            photoLikesAdapter.notifyDataSetChanged();
        }
        loadPhotosForType(DEFAULT_LAST_LIKE_ID, mPhotoSlug);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first page is requested once the activity exists, because the response path checks
        // getActivity.
        loadPhotosForType(DEFAULT_LAST_LIKE_ID, mPhotoSlug);
    }

    @Override
    public void onAvatarUsernameClicked(long userId) {
        VideoProfileActivity.launch(getActivity(), userId, null, null, SCREEN_NAME);
    }

    @Override
    public void onAvatarClicked(long userId) {
        VideoProfileActivity.launch(getActivity(), userId, null, null, SCREEN_NAME);
    }

    @Override
    public void onAddFollower(final long userId) {
        // On success the followed user is cached and a follow event is tracked for this screen.
        // Failures are ignored.
        App.getApiController().followUser(userId, new ResponseListener<Void>() {
            @Override
            public void onResponse(Void response) {
                // Cache followed users locally
                FollowedUsersTracker.setFollowing(userId, App.getInstance(), true);
                HHAnalytics.trackFollowEventFromScreen(App.getInstance(), SCREEN_NAME, null);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
    }

    /**
     * Builds the items on the io scheduler, because processResponseSynchronous does a database
     * lookup for each like. It then switches to the main thread to append the items, hide the
     * spinner, end the refresh animation and clear mIsLoading. Errors are only logged, which
     * leaves mIsLoading and the refresh indicator unchanged.
     */
    private void processResponse(final PhotoLikes response) {
        // defer postpones the synchronous work until subscription, so it runs on the io thread
        // rather than the caller's thread.
        Observable.defer(new Func0<Observable<List<PhotoLikeAdapter.LikeItem>>>() {
            @Override
            public Observable<List<PhotoLikeAdapter.LikeItem>> call() {

                List<PhotoLikeAdapter.LikeItem> chunkLikeItems = processResponseSynchronous(response);

                return Observable.just(chunkLikeItems);
            }
        }).subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Action1<List<PhotoLikeAdapter.LikeItem>>() {
            @Override
            public void call(List<PhotoLikeAdapter.LikeItem> processedItems) {
                if(mProgressView != null){
                    mProgressView.setVisibility(View.GONE);
                }

                if(mLikeList != null) {
                    mLikeList.addAll(processedItems);
                }

                if(photoLikesAdapter != null) {
                    photoLikesAdapter.notifyDataSetChanged();
                }
                if(refreshFrame != null) {
                    refreshFrame.refreshComplete();
                }
                mIsLoading = false;
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                Crashlytics.logException(throwable);
            }
        });
    }


    /**
     * Same pipeline as the PhotoLikes overload, applied to a views response.
     */
    private void processResponse(final PhotoViews response) {
        Observable.defer(new Func0<Observable<List<PhotoLikeAdapter.LikeItem>>>() {
            @Override
            public Observable<List<PhotoLikeAdapter.LikeItem>> call() {

                List<PhotoLikeAdapter.LikeItem> chunkLikeItems = processResponseSynchronous(response);

                return Observable.just(chunkLikeItems);
            }
        }).subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Action1<List<PhotoLikeAdapter.LikeItem>>() {
            @Override
            public void call(List<PhotoLikeAdapter.LikeItem> processedItems) {
                if(mProgressView != null){
                    mProgressView.setVisibility(View.GONE);
                }

                if(mLikeList != null) {
                    mLikeList.addAll(processedItems);
                }

                if(photoLikesAdapter != null) {
                    photoLikesAdapter.notifyDataSetChanged();
                }
                if(refreshFrame != null) {
                    refreshFrame.refreshComplete();
                }
                mIsLoading = false;
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                Crashlytics.logException(throwable);
            }
        });
    }

    /**
     * Pairs each like with whether the signed-in user follows that like's user, checked in the
     * local database by the stored user id. Likes without a user get false, and the response order
     * is kept.
     */
    private List<PhotoLikeAdapter.LikeItem> processResponseSynchronous(PhotoLikes response) {
        List<PhotoLikeAdapter.LikeItem> processedItems = new ArrayList<>();


        for (Like like : response.getLikes()) {
            boolean isFollowee = false;
            if (like.getUser() != null) {
                isFollowee = App.getDatabaseHelper().isFollowee(SharedPrefsManager.getInstance(getActivity()).getUserId(), like.getUser().getId());
            }
            processedItems.add(new PhotoLikeAdapter.LikeItem(like, isFollowee));
        }
        return processedItems;
    }

    /**
     * Same mapping for a views response, which also exposes its entries through getLikes.
     */
    private List<PhotoLikeAdapter.LikeItem> processResponseSynchronous(PhotoViews response) {
        List<PhotoLikeAdapter.LikeItem> processedItems = new ArrayList<>();


        for (Like like : response.getLikes()) {
            boolean isFollowee = false;
            if (like.getUser() != null) {
                isFollowee = App.getDatabaseHelper().isFollowee(SharedPrefsManager.getInstance(getActivity()).getUserId(), like.getUser().getId());
            }
            processedItems.add(new PhotoLikeAdapter.LikeItem(like, isFollowee));
        }
        return processedItems;
    }

    /**
     * Single entry point used by the first load, refresh and paging.
     */
    private void loadPhotosForType(long lastLikeId, String slug){
        // type 0 lists likes, any other type lists views
        if(mType == 0){
            loadPhotoLikesFromApi(lastLikeId, slug);
        } else {
            loadPhotoViewsFromApi(lastLikeId, slug);
        }
    }

    private void loadPhotoLikesFromApi(long lastLikeId, String slug){
        App.getApiController().photoLikes(lastLikeId, slug, new ResponseListener<PhotoLikes>() {
            @Override
            public void onResponse(PhotoLikes response) {

                // Responses that arrive after the fragment is detached or has lost its activity
                // are dropped, since processing needs the activity for the shared preferences
                // lookup.
                if(!isDetached() && getActivity()!=null) {
                    processResponse(response);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // A failure clears mIsLoading so that scrolling can retry, and stops the
                // pull-to-refresh spinner.
                mIsLoading = false;
                if(refreshFrame != null) {
                    refreshFrame.refreshComplete();
                }
            }
        });
    }

    private void loadPhotoViewsFromApi(long lastLikeId, String slug){
        // Mirrors loadPhotoLikesFromApi, with the same drop-if-detached and failure handling.
        App.getApiController().photoViews(lastLikeId, slug, new ResponseListener<PhotoViews>() {
            @Override
            public void onResponse(PhotoViews response) {

                if(!isDetached() && getActivity()!=null)
                {
                    processResponse(response);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                mIsLoading = false;
                if(refreshFrame != null) {
                    refreshFrame.refreshComplete();
                }
            }
        });
    }
}
