/*
 * Shows the user's parties as a pull-to-refresh list that pages further as the user scrolls, and
 * lets the user leave or end a party from it. loadInitialWowFeed requests the first page through a
 * PartiesListener. That listener sends the result to onInitialPartiesResponse for the first page
 * or to onNextPage for later pages. mIsLoading keeps load-more and refresh from starting a second
 * request while one is pending. mLastSortDate holds the sort_date of the last loaded item and is
 * the cursor for the next page. Deletion goes from removeItem to a confirmation dialog, then to a
 * sticky EventBus event, a leaveParty call and finally removeParty.
 */
package com.selvivia.android.parties;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.analytics.HHAnalytics;
import com.selvivia.android.db.DbResultListener;
import com.selvivia.android.db.requests.RemovePartyListDbRequest;
import com.selvivia.android.db.requests.insert.InsertPartiesDbRequest;
import com.selvivia.android.model.server.responses.PartyCover;
import com.selvivia.android.network.volley.ResponseListener;
import com.selvivia.android.ui.activity.base.BaseActivity;
import com.selvivia.android.ui.fragment.base.BaseFragment;
import com.selvivia.android.ui.fragment.dialog.DeleteConfirmationDialog;
import com.selvivia.android.ui.party.PartyListRecyclerAdapter;
import com.selvivia.android.ui.refresh.CustomPtrFrameLayout;
import com.selvivia.android.ui.refresh.PtrDefaultHandler;
import com.selvivia.android.ui.refresh.PtrHandler;
import com.selvivia.android.ui.widget.FrictionRecyclerView;
import com.selvivia.android.ui.wow.LoadMoreListener;
import com.selvivia.android.utils.QuickDataManager;
import com.selvivia.android.utils.SharedPrefsManager;
import com.selvivia.android.volley.VolleyError;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PartiesFragment extends BaseFragment implements PartyListRecyclerAdapter.PartyItemListener {

    public static final String SCREEN_NAME = "Wow";
    private static final int PAGE_SIZE = 15;

    private CustomPtrFrameLayout mRefreshFrame;
    private FrictionRecyclerView mPartiesListView;

    private View progressView;
    private View mRootView;
    private View mEmptyStateView;
    private PartyListRecyclerAdapter mPartyRecyclerAdapter;
    private View mEmptyStateButton;

    /**
     * The same list object is handed to the adapter in showPartyList, so appends in onNextPage and
     * removals in removeParty change the rows the adapter draws.
     */
    private List<PartyCover> mPartyItemList;
    /**
     * Stays null until a non-empty first page arrives, and loadNextPage refuses to page without
     * it.
     */
    private String mLastSortDate;
    /**
     * Set when a request starts and cleared on both response and error, so a failed request never
     * blocks later loads.
     */
    private boolean mIsLoading;
    private LinearLayoutManager mLayoutManager;
    private long mUserId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPartyItemList = new ArrayList<>();
        // Read once per fragment; launchRemoveDialog compares it with the party host id.
        mUserId = SharedPrefsManager.getInstance(getActivity()).getUserId();
    }

    public static PartiesFragment newInstance() {
        return new PartiesFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_party_list, container, false);
        App.getInstance().trackScreenName("Party List");

        mPartiesListView = (FrictionRecyclerView) mRootView.findViewById(R.id.party_list_recycler_view);
        mPartiesListView.setVelo(0.72d);

        mEmptyStateView = mRootView.findViewById(R.id.empty_state_view);
        mEmptyStateButton = mRootView.findViewById(R.id.empty_state_button);
        progressView = mRootView.findViewById(R.id.progress_view);

        mEmptyStateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreatePartyActivity.launch(PartiesFragment.this.getActivity());
            }
        });

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int height = displayMetrics.heightPixels;

        mRefreshFrame = (CustomPtrFrameLayout) mRootView.findViewById(R.id.pull_frame);

        mRefreshFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(CustomPtrFrameLayout svRefreshFrame) {
                PartiesFragment.this.refreshFromWeb();
            }

            @Override
            public boolean checkCanDoRefresh(CustomPtrFrameLayout frame, View content, View header) {
                // Whether a pull may start is left to the default content check.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });

        mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        
        mPartiesListView.setLayoutManager(mLayoutManager);

        if (mPartyRecyclerAdapter != null) {
            if (progressView != null) {
                progressView.setVisibility(View.GONE);
            }
            mPartiesListView.setAdapter(mPartyRecyclerAdapter);
        }

        // Runs on every view creation without checking mIsLoading.
        loadInitialWowFeed();
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mPartyRecyclerAdapter != null) {
            mPartyRecyclerAdapter.notifyDataSetChanged();
        }
        // Sticky registration delivers a PartyDeleteConfirmationEvent that was posted while the
        // fragment was paused; onPause unregisters, so events are only handled while resumed.
        EventBus.getDefault().registerSticky(PartiesFragment.this);
        Crashlytics.log("PARTIES FRAGMENT ON RESUME");
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void refreshFromWeb() {
        if (!mIsLoading) {
            loadInitialWowFeed();
        }
    }

    /**
     * Clears the loading flag and ends the pull animation so the next pull or load-more can start;
     * the network response is only logged when an error object exists.
     */
    private void onWebError(VolleyError error) {
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
        if (error != null) {
            Crashlytics.log("error loading parties: " + error.networkResponse);
        }
        Crashlytics.logException(error);
        mIsLoading = false;
        if (mRefreshFrame != null) {
            mRefreshFrame.refreshComplete();
        }
    }

    private void onInitialPartiesResponse(PartyCover[] response, long lastViewed) {
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
        mIsLoading = false;
        if (mRefreshFrame != null) {
            mRefreshFrame.refreshComplete();
        }
        onInitialResponse(response, lastViewed);
    }

    /**
     * Picks one of three cases. Unchanged data is patched in place, an empty response shows the
     * empty state, and anything else rebuilds the adapter with the new list.
     */
    private void onInitialResponse(PartyCover[] partyList, long lastViewed) {
        if (mPartiesListView == null) {
            progressView.setVisibility(View.GONE);
        }
        if (notUpdated(partyList)) {
            replaceTopItems(partyList);
            // The pages loaded so far stay, so the paging cursor stays after the last of them.
            return;
        } else if (partyList.length == 0) {
            mEmptyStateView.setVisibility(View.VISIBLE);
        } else {
            mEmptyStateView.setVisibility(View.GONE);
            showPartyList(partyList, lastViewed);
        }
        // An empty response leaves the cursor as it was; otherwise it moves to the last item of
        // the first page.
        if (partyList.length != 0) {
            mLastSortDate = partyList[partyList.length - 1].sort_date;
        }
    }

    /**
     * Returns true when a real list is already shown and the response is empty, or starts with the
     * same id and holds only items already present. Presence is tested with PartyCover equality.
     * Example: shown [7,5,3] and new [7,5] gives true; new [9,7,5] gives false because the first
     * id differs; new [7,6] gives false because 6 is new.
     */
    private boolean notUpdated(PartyCover[] newPartyList) {
        if (mPartyItemList == null || mPartyItemList.isEmpty() || mPartyItemList.get(0).id == 0) {
            return false;
        }

        if (newPartyList == null || newPartyList.length == 0 || newPartyList[0] == null) {
            return true;
        }

        boolean anyNewPartyItems = false;
        for (PartyCover party : newPartyList) {
            if (!mPartyItemList.contains(party)) {
                anyNewPartyItems = true;
                break;
            }
        }

        return mPartyItemList.get(0).id == newPartyList[0].id && !anyNewPartyItems;
    }

    /**
     * Each incoming item found in the current list replaces the old object at its index and that
     * row is refreshed; items not found are ignored, so the list never grows here.
     */
    private void replaceTopItems(PartyCover[] newPartyList) {
        int location;
        for (PartyCover newParty : newPartyList) {
            location = mPartyItemList.indexOf(newParty);
            if (location >= 0) {
                mPartyItemList.set(location, newParty);
                mPartyRecyclerAdapter.notifyItemChanged(location);
            }
        }
    }

    private void loadLocalData() {
    }

    private void loadInitialWowFeed() {
        // The previous last-viewed time is read before it is overwritten with now, so the listener
        // and then the adapter receive the time of the earlier visit.
        long lastViewed = QuickDataManager.getLastViewedPartyList(getContext());
        QuickDataManager.setLastViewedPartyList(System.currentTimeMillis(), getContext());

        mIsLoading = true;

        final PartiesListener urlListener = new PartiesListener(this, false, lastViewed);

        App.getApiController().getRooms(urlListener);
    }

    /**
     * Opens the dialog for the first non-null item with that id; an unknown id does nothing.
     */
    @Override
    public void removeItem(long itemId) {
        for (PartyCover item : mPartyItemList) {
            if (item != null && item.id == itemId) {
                launchRemoveDialog(item);
                return;
            }
        }
    }

    private void launchRemoveDialog(PartyCover item) {
            int type;
            // The dialog type is 1 when the current user hosts the party and 0 otherwise, and the
            // third argument is true when privacy is 0.
            if (item.host != null && item.host.id == mUserId) {
                type = 1;
            } else {
                type = 0;
            }
            DeleteConfirmationDialog dialog =
                    DeleteConfirmationDialog.newInstance(type, item.id, item.privacy == 0);
            dialog.show(getActivity().getFragmentManager(), "DELETE PARTY");
    }

    public void onEventMainThread(final DeleteConfirmationDialog.PartyDeleteConfirmationEvent event) {
        // The sticky event is removed before acting on it, so re-registering on the next resume
        // does not deliver it again and repeat the leave request.
        EventBus.getDefault().removeStickyEvent(DeleteConfirmationDialog.PartyDeleteConfirmationEvent.class);
        App.getApiController().leaveParty(event.partyId, event.isExpire, new ResponseListener<Void>() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Crashlytics.logException(volleyError);
            }

            @Override
            public void onResponse(Void aVoid) {
                if (event.isExpire) {
                    HHAnalytics.trackPartyLeave(App.getInstance(), event.partyId, event.isPublic);
                } else {
                    HHAnalytics.trackPartyEnd(App.getInstance(), event.partyId, event.isPublic);
                }

                // The counter starts at 1, so the notified adapter position is the list index plus
                // one. For example, the item at index 2 is removed at position 3. The list only
                // changes after the server call succeeds.
                int position = 1;
                for (PartyCover party : mPartyItemList) {
                    if (party.id == event.partyId) {
                        removeParty(party, position);
                        break;
                    }
                    position++;
                }
            }
        });
    }

    public void removeParty(PartyCover item, int position) {
        mPartyItemList.remove(item);
        mPartyRecyclerAdapter.notifyItemRemoved(position);
    }

    @Override
    public int getTitle() {
        return R.string.parties;
    }

    @Override
    public int getSubTitle() {
        return R.string.label_just_updated;
    }

    @Override
    public void jumpToTop() {
        if (mPartiesListView != null) {
            mPartiesListView.smoothScrollToPosition(0);
        }
    }

    @Override
    public void refresh() {
        refreshFromWeb();
    }

    @Override
    public void setSubtitle(String string) {
        BaseActivity act = (BaseActivity) getActivity();
        if (act != null) {
            act.updateSubtitle(string);
        }
    }

    @Override
    public boolean trackLastUpdated() {
        return true;
    }

    /**
     * The fragment is held weakly so a pending request does not keep it alive, and a reply
     * arriving after it is collected is dropped. The page flag decides whether a reply is a first
     * page or a further page, and mLastViewed is only used for first pages.
     */
    private static class PartiesListener implements ResponseListener<PartyCover[]> {
        private final WeakReference<PartiesFragment> fragmentWeakReference;
        private final boolean page;
        private final long mLastViewed;

        public PartiesListener(PartiesFragment fragment, boolean page, long lastViewed) {
            fragmentWeakReference = new WeakReference<>(fragment);
            this.page = page;
            this.mLastViewed = lastViewed;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            PartiesFragment f = fragmentWeakReference.get();
            if (f != null) {
                f.onWebError(error);
            }
        }

        @Override
        public void onResponse(PartyCover[] response) {
            PartiesFragment f = fragmentWeakReference.get();
            if (f != null) {
                if (!page) {
                    f.onInitialPartiesResponse(response, mLastViewed);
                } else {
                    f.onNextPage(response);
                }
            }
        }

    }

    private void showPartyList(PartyCover[] partyItemList, long lastViewed) {
        // Arrays.asList is fixed-size, so it is wrapped in an ArrayList; the later addAll and
        // remove would otherwise throw.
        showPartyList(new ArrayList<>(Arrays.asList(partyItemList)), lastViewed);
    }

    /**
     * Does nothing until the view exists. Otherwise it makes the given list the shared list and
     * swaps in a new adapter whose load-more callback skips while a request is pending.
     */
    private void showPartyList(List<PartyCover> partyItemList, long lastViewed) {
        if (mPartiesListView != null) {
            mPartyItemList = partyItemList;
            PartyListRecyclerAdapter fis = new PartyListRecyclerAdapter(getActivity(), mPartyItemList, new LoadMoreListener() {
                @Override
                public void onLoadMore() {
                    if (!mIsLoading) {
                        loadNextPage();
                    }
                }
            }, this, lastViewed);
            mPartiesListView.swapAdapter(fis, false);
            mPartyRecyclerAdapter = fis;
        }
    }

    /**
     * Without a cursor it clears the loading flag and hides the adapter spinner instead of
     * requesting, so the list does not wait on a load that never starts. Pages pass 0 as
     * last-viewed because only first pages use it.
     */
    public void loadNextPage() {
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
        mIsLoading = true;
        if (mLastSortDate == null) {
            mIsLoading = false;
            Crashlytics.logException(new RuntimeException("NULL lastSortDate"));
            mPartyRecyclerAdapter.hideSpinner();
            return;
        }

        App.getApiController().getRoomsPage(new PartiesListener(this, true, 0), mLastSortDate);
    }

    private void saveItems(final PartyCover[] newParties) {
        new RemovePartyListDbRequest(new DbResultListener() {
            @Override
            public void onDbResult(Object result) {
                new InsertPartiesDbRequest(newParties).execute();
            }
        }).execute();

    }

    /**
     * An empty page is treated as the end of the feed and only hides the spinner. Otherwise items
     * are appended with the same one-row offset used for removal. Example: 15 shown and 15
     * received gives insertion from position 16 for 15 rows, a refresh of row 15, and a cursor at
     * the 30th item's sort_date.
     */
    private void onNextPage(PartyCover[] parties) {
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
        if (mRefreshFrame != null) {
            mRefreshFrame.refreshComplete();
        }
        mIsLoading = false;
        if (parties.length == 0) {
            mPartyRecyclerAdapter.hideSpinner();
        } else {
            List<PartyCover> newItems = new ArrayList<>(Arrays.asList(parties));
            int oldSize = mPartyItemList.size();
            mPartyItemList.addAll(newItems);
            mPartyRecyclerAdapter.notifyItemRangeInserted(oldSize + 1, parties.length);
            mPartyRecyclerAdapter.notifyItemChanged(oldSize); // just in case the last item was loading
            if (!mPartyItemList.isEmpty()) {
                mLastSortDate = mPartyItemList.get(mPartyItemList.size() - 1).sort_date;
            }
        }
    }

    @Override
    public void launchParty(PartyCover party) {
        // Taps are ignored within 650 ms of the adapter's last swipe, where 0 means no swipe yet,
        // and also when the fragment has no activity.
        if (this.getActivity() != null && (mPartyRecyclerAdapter.getLastSwipeTime() == 0 || System.currentTimeMillis() - mPartyRecyclerAdapter.getLastSwipeTime() > 650)) {
            PartyViewerActivity.launch(this.getActivity(), party, party.privacy == 0);
        }
    }
}
