/*
 * Shows the user's notifications in a pull-to-refresh list that loads more pages on demand. A
 * refresh asks the API for the newest page (cursor 0). If the newest item differs from the one
 * shown, it replaces the adapter and list wholesale. Later pages are requested with the id of the
 * last notification received and are appended in place. Both kinds of response come back through
 * static listeners that hold the fragment only weakly, so a reply that arrives after the fragment
 * is collected is dropped. A local "pushedRecv" broadcast triggers the same refresh as pulling
 * down.
 */
package com.selvivia.android.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.analytics.HHAnalytics;
import com.selvivia.android.model.Notification;
import com.selvivia.android.model.NotificationResponse;
import com.selvivia.android.model.PhotoA;
import com.selvivia.android.model.server.responses.PartyCover;
import com.selvivia.android.network.volley.ResponseListener;
import com.selvivia.android.parties.PartyViewerActivity;
import com.selvivia.android.ui.activity.MainActivity;
import com.selvivia.android.ui.activity.PhotoDetailActivity;
import com.selvivia.android.ui.activity.PhotoLikesActivity;
import com.selvivia.android.ui.activity.base.BaseActivity;
import com.selvivia.android.ui.adapter.NotificationAdapter;
import com.selvivia.android.ui.fragment.base.BaseFragment;
import com.selvivia.android.ui.refresh.CustomPtrFrameLayout;
import com.selvivia.android.ui.refresh.PtrDefaultHandler;
import com.selvivia.android.ui.refresh.PtrHandler;
import com.selvivia.android.ui.videoprofile.VideoProfileActivity;
import com.selvivia.android.utils.ConsumedEventsUtil;
import com.selvivia.android.utils.FadeItemAnimator;
import com.selvivia.android.utils.FollowedUsersTracker;
import com.selvivia.android.utils.SharedPrefsManager;
import com.selvivia.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class NewsFragment extends BaseFragment implements NotificationAdapter.NotificationListener {

    /**
     * Static, so it is shared by every instance: set true in onResume and false in onPause,
     * letting other code tell whether this screen is in the foreground.
     */
    public static boolean IS_VISIBLE = false;

    private final int PAGE_SIZE = 20;

    private static final String SCREEN_NAME = "News";

    private long mUserId;

    /**
     * Paging cursor: the id of the last notification in the page most recently taken; 0 asks for
     * the newest page, as refreshFromWeb does.
     */
    private long mLastNotificationId = 0;
    private View mEmptyFeedLayout;
    /**
     * Backing list of the current adapter. showNotifications swaps in a fresh copy, while
     * addNotificationsToEndOfList appends to it in place, so the adapter must hold this same
     * instance.
     */
    private ArrayList<Notification> mNotificationList = new ArrayList<>();

    private RecyclerView mListView;
    private View mView;
    private CustomPtrFrameLayout refreshFrame;
    private NotificationAdapter mNotificationAdapter;
    private FadeItemAnimator mNewsItemAnimator;

    private LinearLayoutManager mLayoutManager;
    private LocalBroadcastManager mLocalBroadcastManager;
    private BroadcastReceiver mShowPushNotificationReceiver;
    /**
     * Starts true, so the adapter cannot ask for a second page before the first refresh answers.
     * Responses and errors clear it, except an empty next page, which leaves it set.
     */
    private boolean loading = true;

    public static NewsFragment newInstance() {
        return new NewsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The refresh starts here, before any view exists. A response that lands before
        // onCreateView finds no list view, so nothing is installed and the cursor stays 0.
        super.onCreate(savedInstanceState);
        mNewsItemAnimator = new FadeItemAnimator();
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        mShowPushNotificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onRefresh();
            }
        };
        // Registered here and unregistered in onDetach; each broadcast re-runs the refresh.
        mLocalBroadcastManager.registerReceiver(mShowPushNotificationReceiver, new IntentFilter("pushedRecv"));
        mLastNotificationId = 0;
        mUserId = SharedPrefsManager.getInstance(getActivity()).getUserId();
        refreshFromWeb();
    }

    @Override
    public void onDetach() {
        // The null checks cover a detach that happens before onCreate has registered anything.
        super.onDetach();
        if(mLocalBroadcastManager!=null && mShowPushNotificationReceiver!=null) {
            mLocalBroadcastManager.unregisterReceiver(mShowPushNotificationReceiver);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_news, container, false);
        bindViews(mView);
        return mView;
    }

    /**
     * Reached from the push receiver and from the pull-to-refresh handler; it always reloads the
     * newest page.
     */
    public void onRefresh() {
        refreshFromWeb();
    }

    @Override
    public void onAvatarClicked(long userId, String username, String userAvatar) {
        VideoProfileActivity.launch(getActivity(), userId, username, userAvatar, SCREEN_NAME);
    }

    @Override
    public void onUsernameClicked(long userId, String username, String userAvatar) {
        VideoProfileActivity.launch(getActivity(), userId, username, userAvatar, SCREEN_NAME);
    }

    @Override
    public void onPartyClicked(PartyCover partyCover) {
        PartyViewerActivity.launch(getActivity(), String.valueOf(partyCover.id));
    }

    @Override
    public void onAddFollower(long id) {
        App.getApiController().followUser(id, new AddFollowerResponseListener(id));
    }

    /**
     * Static and holding only the user id, so a pending follow request does not keep the fragment
     * alive.
     */
    private static class AddFollowerResponseListener implements ResponseListener<Void> {

        private final long id;

        public AddFollowerResponseListener(long id) {
            this.id = id;
        }

        @Override
        public void onResponse(Void response) {
            // Uses the application instance rather than the fragment, so the follow state and
            // analytics are recorded even if the screen has gone.
            FollowedUsersTracker.setFollowing(id, App.getInstance(), true);
            HHAnalytics.trackFollowEventFromScreen(App.getInstance(), SCREEN_NAME, null);
        }

        @Override
        public void onErrorResponse(VolleyError error) {

        }
    }

    @Override
    public void onPhotoClicked(PhotoA photo) {
        PhotoDetailActivity.launch(getActivity(), photo, "", SCREEN_NAME);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mNotificationAdapter != null) {
            // Rebinds every row on return, since data behind them may have changed while the
            // screen was paused.
            mNotificationAdapter.notifyDataSetChanged();
        }
        IS_VISIBLE = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        IS_VISIBLE = false;
    }

    @Override
    public void onLikesRollupClicked(String photoSlug, long number) {
        Intent photoLikes = new Intent(getActivity(), PhotoLikesActivity.class);
        // PhotoLikesActivity reads the slug and like count back under these two keys.
        photoLikes.putExtra("photoSlug", photoSlug);
        photoLikes.putExtra("likeCount", number);
        startActivity(photoLikes);
        getActivity().overridePendingTransition(R.anim.anim_slide_in_from_right, R.anim.anim_slide_out_to_left);
    }

    @Override
    public void onLoadNextPage() {
        if(!loading) {
            loading = true;
            getNextPageFromApi();
        }
    }

    /**
     * The first adapter is built on mNotificationList itself, so later in-place appends appear
     * after notifyDataSetChanged.
     */
    private void bindViews(View swipeView) {
        refreshFrame = (CustomPtrFrameLayout) swipeView.findViewById(R.id.swipe_container);
        refreshFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(CustomPtrFrameLayout frame) {
                onRefresh();
            }

            @Override
            public boolean checkCanDoRefresh(CustomPtrFrameLayout frame, View content, View header) {
                // A pull starts a refresh only when the content can be pulled down, as the default
                // handler decides.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
        mEmptyFeedLayout = swipeView.findViewById(R.id.emptyFeedLayout);
        mListView = (RecyclerView) swipeView.findViewById(R.id.notification_listview);
        mNotificationAdapter = new NotificationAdapter(getActivity(), mNotificationList, this);
        mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        mListView.setLayoutManager(mLayoutManager);
        mListView.setAdapter(mNotificationAdapter);
        mListView.setItemAnimator(mNewsItemAnimator);
    }

    private boolean isLastItemOnScreen() {
        // With an empty list, the layout manager reports no position (-1) and size-1 is also -1,
        // so this returns true.
        return mLayoutManager.findLastVisibleItemPosition() == (mNotificationList.size() - 1);
    }

    @Override
    public void refreshFromWeb() {
        // Cursor 0 requests the newest page; the listener holds the fragment only through a weak
        // reference.
        App.getApiController().userNotifications(0L, mUserId, new RefreshResponseListener(this));
    }


    /**
     * The weak reference lets the fragment be collected while a request is in flight; in that case
     * the reply is dropped.
     */
    private static class RefreshResponseListener implements ResponseListener<NotificationResponse> {
        private final WeakReference<NewsFragment> mNewsFragmentRef;

        public RefreshResponseListener(NewsFragment frag) {
            mNewsFragmentRef = new WeakReference<>(frag);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            if(mNewsFragmentRef.get() != null) {
                mNewsFragmentRef.get().onLoadingError();
            }
        }

        @Override
        public void onResponse(NotificationResponse response) {
            if(mNewsFragmentRef.get() != null) {
                mNewsFragmentRef.get().onRefreshResponse(response);
            }
        }
    }

    public void onRefreshResponse(NotificationResponse response) {
        // The paging cursor is taken from a refresh when the adapter holds exactly one item or when
        // the refresh replaces the list. Otherwise the cursor already reached by paging is kept.
        boolean firstLoad = mNotificationAdapter != null && mNotificationAdapter.getItemCount() == 1;
        // Kept only so the check below can tell whether showNotifications replaced the list.
        List<Notification> previousList = mNotificationList;
        List<Notification> notificationList = new ArrayList<>();
        for(Notification notification : response.getNotifications()) {
            if(isOnWhitelist(notification.getNotificationType())) {
                notificationList.add(notification);
            }
        }

        setCountTitle(response.getNotificationCount());
        saveItems(notificationList);
        showNotifications(notificationList);
        // Example: 20 notifications arrive, the last with id 480, and showNotifications swaps in a
        // new list, so the cursor becomes 480. The cursor is read from the raw response, not from
        // the filtered list.
        if((firstLoad || mNotificationList != previousList) && response.getNotifications().length-1>=0) {
            mLastNotificationId = response.getNotifications()[response.getNotifications().length-1].getId();
        }

        loading = false;
        if (refreshFrame != null) {
            refreshFrame.refreshComplete();
        }
        // When the server sent items but none passed the filter, the next page is fetched at once
        // rather than leaving the list unchanged.
        if(response.getNotifications().length>0 && notificationList.size()==0) {
            getNextPageFromApi();
        }
    }

    private boolean isOnWhitelist(int notificationType) {
        // Every type passes, so both filters copy the response unchanged.
        return true;
    }

    private void saveItems(List<Notification> notificationList) {


    }


    private void getNextPageFromApi() {
        // Records a consumed event for this screen, then requests the page after the current
        // cursor.
        ConsumedEventsUtil.consumedEventTriggered(SCREEN_NAME, App.getInstance());
        App.getApiController().userNotifications(mLastNotificationId, mUserId, new NextPageResponseListener(this));
    }

    public void onNextPageResponse(NotificationResponse response) {
        // An empty page marks the end and leaves loading set, so onLoadNextPage does nothing until
        // a refresh clears it. With no adapter, an empty page takes the else branch instead, where
        // nothing is added.
        if(response.getNotifications().length==0 && mNotificationAdapter!=null) {
            mNotificationAdapter.noMoreToLoad();
        } else {
            List<Notification> nextPage = new ArrayList<>();
            for(Notification notification : response.getNotifications()) {
                if(isOnWhitelist(notification.getNotificationType())) {
                    nextPage.add(notification);
                }
            }

            if(response.getNotifications().length-1>=0) {
                // The cursor advances past the whole raw page, including items the filter dropped.
                mLastNotificationId = response.getNotifications()[response.getNotifications().length - 1].getId();
            }
            loading = false;
            addNotificationsToEndOfList(nextPage);

            // Keeps fetching while whole pages are filtered out, so the user is not left waiting
            // on a scroll that cannot trigger.
            if(response.getNotifications().length>0 && nextPage.size()==0) {
                getNextPageFromApi();
            }
        }

    }

    /**
     * Shared by both listeners: it frees the paging flag and stops the refresh spinner so the user
     * can pull again.
     */
    public void onLoadingError () {
        loading = false;
        if (refreshFrame != null) {
            refreshFrame.refreshComplete();
        }
    }

    private static class NextPageResponseListener implements ResponseListener<NotificationResponse> {
        private final WeakReference<NewsFragment> mFragmentRef;

        public NextPageResponseListener(NewsFragment frag) {
            mFragmentRef = new WeakReference<>(frag);
        }

        @Override
        public void onResponse(NotificationResponse response) {
            if(mFragmentRef.get() != null) {
                mFragmentRef.get().onNextPageResponse(response);
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            if(mFragmentRef.get() != null) {
                mFragmentRef.get().onLoadingError();
            }
        }
    }

    private void showNotifications(List<Notification> notificationList) {
        // Replies can arrive after the user has left the screen; they are logged and ignored.
        if (!isAdded() || isDetached() || getActivity() == null || notificationList == null) {
            Crashlytics.log("Notification list returned after user left screen");
            return;
        }
        // An empty response shows the empty state and keeps the old list and adapter.
        if (notificationList.size() > 0) {
            hideEmptyFeed();
        } else {
            showEmptyFeed();
            return;
        }
        // If the newest item is already shown, nothing is rebuilt, which keeps any pages appended
        // since.
        if (notUpdated(notificationList)) {
            return;
        }

        if (mListView != null) {
            // The copy becomes both the new adapter's data and mNotificationList, so later appends
            // reach the adapter. Passing true to swapAdapter drops the old adapter's recycled
            // views.
            ArrayList<Notification> newList = new ArrayList<>(notificationList);
            NotificationAdapter newAdapter = new NotificationAdapter(getActivity(), newList, this);
            mListView.swapAdapter(newAdapter, true);
            mNotificationAdapter = newAdapter;
            mNotificationList = newList;

            if (notificationList.size() < PAGE_SIZE) {
            }
        }
    }

    // True when the current list already starts with the newest notification
    private boolean notUpdated(List<Notification> newNotificationList) {
        // Example: a shown list starting with id 900 against a new list starting with 900 gives
        // true, but 905 gives false. A shown list that is empty or starts with id 0 always gives
        // false, so it is always replaced.
        return mNotificationList != null
                && !mNotificationList.isEmpty()
                && mNotificationList.get(0).getId() != 0
                && (newNotificationList == null
                || newNotificationList.isEmpty()
                || newNotificationList.get(0) == null
                || mNotificationList.get(0).getId() == newNotificationList.get(0).getId());
    }

    private void addNotificationsToEndOfList(List<Notification> notificationList) {
        // An empty page changes nothing and skips the redraw.
        if (notificationList.size() > 0) {
            int oldSize = mNotificationList.size();
            // The previous last index is passed to the animator before the full redraw. With 20
            // rows shown, 19 is passed and the new rows start at index 20.
            mNewsItemAnimator.setDontAnimateViewPosition(oldSize-1);
            mNotificationList.addAll(notificationList);
            mNotificationAdapter.notifyDataSetChanged();

            if (notificationList.size() < PAGE_SIZE) {
            }
        }
    }

    @Override
    public int getTitle() {
        return R.string.menu_news;
    }

    private void setCountTitle(int count) {
        // The count is reported as a user property only when positive.
        if(count>0) {
            HHAnalytics.setUserProperty("Notifications Received", count);
        }

    }

    @Override
    public void onDestroyView() {
        // onCreateView builds a fresh adapter on the same list if the view is created again.
        super.onDestroyView();
        if (mNotificationAdapter != null) {
            mNotificationAdapter.cleanup();
        }
    }

    @Override
    public void jumpToTop() {
        if (mListView != null) {
            // Scrolls smoothly to the top rather than jumping.
            mListView.smoothScrollToPosition(0);
        }
    }

    @Override
    public int getSubTitle() {
        return R.string.label_just_updated;
    }

    @Override
    public void setSubtitle(String s) {
        // Null once the fragment is detached, in which case the subtitle update is skipped.
        BaseActivity act = (BaseActivity) getActivity();
        if (act != null) {
            act.updateSubtitle(s);
        }
    }

    @Override
    public boolean trackLastUpdated() {
        return true;
    }

    private void showEmptyFeed() {
        // The click handler casts the host to MainActivity, so the find-friends button works only
        // inside that activity.
        if(isDetached() || !isAdded())
            return;

        mEmptyFeedLayout.setVisibility(View.VISIBLE);
        mEmptyFeedLayout.findViewById(R.id.find_friends_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity()!=null) {
                    ((MainActivity) getActivity()).onFindFriendsClicked();
                }
            }
        });
    }

    private void hideEmptyFeed() {
        // The null check covers a refresh reply that arrives before bindViews has run.
        if(mEmptyFeedLayout!=null)
            mEmptyFeedLayout.setVisibility(View.GONE);
    }

}
