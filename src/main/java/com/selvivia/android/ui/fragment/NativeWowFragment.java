/*
 * Shows a vertically scrolling feed of posts fetched PAGE_SIZE at a time, with pull-to-refresh and
 * load-more paging. onCreate starts the first fetch before any view exists. Each response comes
 * back through a listener that holds only a weak reference, then goes either to onInitialResponse,
 * which replaces the list and adapter, or to onNextPage, which appends. mIsLoading is shared by
 * refresh and load-more, so only one request runs at a time. mLastWowPostDate, the created_date of
 * the last loaded post, is the cursor for the next page, and scrolling past one screen height
 * fires a consumed-content event once per resume.
 */
package com.selvivia.android.ui.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.model.server.responses.WowPost;
import com.selvivia.android.network.volley.ResponseListener;
import com.selvivia.android.ui.activity.base.BaseActivity;
import com.selvivia.android.ui.fragment.base.BaseFragment;
import com.selvivia.android.ui.refresh.CustomPtrFrameLayout;
import com.selvivia.android.ui.refresh.PtrDefaultHandler;
import com.selvivia.android.ui.refresh.PtrHandler;
import com.selvivia.android.ui.wow.LoadMoreListener;
import com.selvivia.android.ui.wow.WowRecyclerAdapter;
import com.selvivia.android.utils.ConsumedEventsUtil;
import com.selvivia.android.utils.SharedPrefsManager;
import com.selvivia.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NativeWowFragment extends BaseFragment {
    /**
     * Sent as the count for the first fetch and for every following page.
     */
    private static final int PAGE_SIZE = 15;

    public static final String SCREEN_NAME = "Wow";

    /**
     * Paging cursor: the created_date of the last post in the list, set after each initial and
     * next-page response; it stays unchanged when a page comes back empty.
     */
    private String mLastWowPostDate;

    private View mWowContainer;
    private CustomPtrFrameLayout mRefreshFrame;
    private List<WowPost> mWowPostList;
    private LinearLayoutManager mLayoutManager;
    private RecyclerView mWowRecyclerListView;
    private WowRecyclerAdapter mWowRecyclerAdapter;
    private View mRootView;
    /**
     * Set before each request and cleared on success or error; refreshFromWeb and the load-more
     * callback skip new requests while it is true.
     */
    private boolean mIsLoading;
    /**
     * Total vertical scroll in pixels since the fragment was made; it is never reset, so it keeps
     * growing across resumes.
     */
    private int scrollAmnt;
    /**
     * Lets the consumed event fire only once, until the next onResume sets it again.
     */
    private boolean mCheckConsumedEvent = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWowPostList = new ArrayList<>();
        // The fetch starts here, before onCreateView, so its response may arrive while the
        // RecyclerView is still null.
        loadInitialWowFeed();
    }

    public static NativeWowFragment newInstance() {
        return new NativeWowFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_wow_native, container, false);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Screen height in pixels is the threshold for the consumed event below.
        int height = displayMetrics.heightPixels;
        mRefreshFrame = (CustomPtrFrameLayout) mRootView.findViewById(R.id.pull_frame);
        mRefreshFrame.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(CustomPtrFrameLayout frame, View content, View header) {
                // Pull-to-refresh only starts when the content is scrolled to its top, as judged
                // by the default handler check.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(CustomPtrFrameLayout frame) {
                refreshFromWeb();
            }
        });

        mWowRecyclerListView = (RecyclerView) mRootView.findViewById(R.id.wow_recycler_view);
        mWowRecyclerListView.setHasFixedSize(true);
        mWowContainer = mRootView.findViewById(R.id.wow_container);
        mWowRecyclerListView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy){
                super.onScrolled(recyclerView, dx, dy);
                scrollAmnt += dy;
                // Example: with a 1920-pixel screen, scrolls of 1000 and then 1000 make 2000,
                // which passes the threshold and fires the event. Because scrollAmnt is not reset,
                // after a resume the first scroll fires again at once if the total is already
                // above height.
                if (mCheckConsumedEvent && scrollAmnt > height){
                    mCheckConsumedEvent = false;
                    ConsumedEventsUtil.consumedEventTriggered(SCREEN_NAME,App.getInstance());
                }
            }
        });
        mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL,
                false);
        mWowRecyclerListView.setLayoutManager(mLayoutManager);
        // When the view is recreated after data has loaded, the existing adapter is reattached, so
        // the list reappears without a new fetch.
        if (mWowRecyclerAdapter != null) {
            mWowRecyclerListView.setAdapter(mWowRecyclerAdapter);
        }
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mCheckConsumedEvent = true;
        if (mWowRecyclerAdapter != null) {
            // Rebinds the rows in case their data changed while the screen was hidden.
            mWowRecyclerAdapter.notifyDataSetChanged();
        }
        Crashlytics.log("WOWFRAGMENT ON RESUME");
    }

    @Override
    public void refreshFromWeb() {
        // A refresh asked for during a load is dropped, not queued.
        if (!mIsLoading) {
            loadInitialWowFeed();
        }
    }

    private void onWebError(VolleyError error) {
        // Clears the loading flag and stops the refresh spinner; the current list is left as it
        // was.
        mIsLoading = false;
        if (mRefreshFrame != null) {
            mRefreshFrame.refreshComplete();
        }
    }

    /**
     * page chooses the route: true appends and false replaces. The array is copied into an
     * ArrayList because Arrays.asList gives a fixed-size list, and the list later grows through
     * addAll.
     */
    private void onWowPostsResponse(WowPost[] response, boolean page) {
        mIsLoading = false;
        if (mRefreshFrame != null) {
            mRefreshFrame.refreshComplete();
        }
        List<WowPost> posts = new ArrayList(Arrays.asList(response));
        if (page) {
            onNextPage(posts);
        } else {
            onInitialResponse(posts);
        }
    }

    private void onNextPage(List<WowPost> response) {
        // oldSize is the first inserted position: with 15 posts shown and 15 new ones, rows 15 to
        // 29 are announced as inserted.
        int oldSize = mWowPostList.size();
        mWowPostList.addAll(response);
        mWowRecyclerAdapter.notifyItemRangeInserted(oldSize, response.size());
        if (!mWowPostList.isEmpty()) {
            mLastWowPostDate = mWowPostList.get(mWowPostList.size() - 1).created_date;
        }
    }

    private void onInitialResponse(List<WowPost> postList) {
        WowRecyclerAdapter newAdapter;

        // Returns without touching the list when the new feed starts with the same post, so a
        // refresh that brings nothing new keeps the scroll position.
        if (notUpdated(postList)) {
            return;
        }
        // If the view has not been created yet, the response is discarded.
        if (mWowRecyclerListView == null){
            return;
        }
        
        if (!postList.isEmpty()) {
            // Stores the id of the newest post, which is the first in the list.
            SharedPrefsManager.getInstance(getActivity()).setLastWowId(postList.get(0).id);
        }
        mWowPostList = postList;

        if (!postList.isEmpty()) {
            mLastWowPostDate = postList.get(postList.size() - 1).created_date;
        }

        // A fresh adapter is built for each initial load; its load-more callback asks for the next
        // page only when no request is running.
        newAdapter = new WowRecyclerAdapter(getActivity(), mWowPostList, new LoadMoreListener() {

            @Override
            public void onLoadMore() {
                if (!mIsLoading) {
                    loadNextPage();
                }
            }
        });
        mWowRecyclerListView.swapAdapter(newAdapter, false);
        mWowRecyclerAdapter = newAdapter;
        jumpToTop();
    }

    private void loadInitialWowFeed() {
        mIsLoading = true;
        // Each request gets its own listener with page false, so its answer replaces the feed.
        App.getApiController().getWow(PAGE_SIZE, new WowPostsRetrievalResponseListener(this, false));
    }

    public void loadNextPage() {
        mIsLoading = true;
        // Asks for PAGE_SIZE posts after the cursor date; the listener's page flag, true, makes
        // the answer append.
        App.getApiController().getWowPage(PAGE_SIZE, mLastWowPostDate, new WowPostsRetrievalResponseListener(this, true));
    }

    @Override
    public int getTitle() {
        return R.string.menu_wow;
    }

    @Override
    public int getSubTitle() {
        return R.string.label_just_updated;
    }

    @Override
    public void jumpToTop() {
        if (mWowRecyclerListView != null) {
            mWowRecyclerListView.smoothScrollToPosition(0);
        }
    }

    @Override
    public void refresh() {
        refreshFromWeb();
    }

    private boolean notUpdated(List<WowPost> newPosts) {
        // Returns true only when the shown feed has a first post with an id and the new feed is
        // empty, starts with null, or starts with a post of the same id. An empty current list
        // returns false, so any answer is applied; a non-empty current list with an empty answer
        // returns true, so the old posts stay.
        if (mWowPostList == null || mWowPostList.isEmpty() || mWowPostList.get(0).id == null) {
            return false;
        }
        else if (newPosts == null || newPosts.isEmpty() || newPosts.get(0) == null) {
            return true;
        }
        else {
            return mWowPostList.get(0).id.equals(newPosts.get(0).id);
        }
    }

    @Override
    public void setSubtitle(String string) {
        BaseActivity act = ((BaseActivity)getActivity());
        if (act != null) {
            act.updateSubtitle(string);
        }
    }

    @Override
    public boolean trackLastUpdated() {
        return true;
    }

    private static class WowPostsRetrievalResponseListener implements ResponseListener<WowPost[]> {
        /**
         * Weak reference, so a pending request does not keep the fragment alive; if the fragment
         * has been collected, the response or error is ignored.
         */
        private WeakReference<NativeWowFragment> fragmentWeakReference;
        private boolean mPage;

        public WowPostsRetrievalResponseListener(NativeWowFragment fragment, boolean page) {
            this.fragmentWeakReference = new WeakReference(fragment);
            mPage = page;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            NativeWowFragment f = fragmentWeakReference.get();
            if (f != null) {
                f.onWebError(error);
            }
        }

        @Override
        public void onResponse(WowPost[] response) {
            NativeWowFragment f = fragmentWeakReference.get();
            if (f != null) {
                f.onWowPostsResponse(response, mPage);
            }
        }
    }
}
