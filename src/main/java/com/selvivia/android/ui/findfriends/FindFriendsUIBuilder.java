/*
 * Builds the find-friends screen for FindFriendsActivity. The constructor measures a photo width
 * from the display and creates the vertical adapter over the activity's row list; createView then
 * inflates the layout, injects the views, and hooks up pull-to-refresh and the list. The show and
 * set methods forward per-row state changes to the adapter, which repaints the matching row. Row
 * clicks reach the activity through FindFriendsUIEventListener, which holds the activity weakly.
 */
package com.selvivia.android.ui.findfriends;

import android.content.Context;
import android.graphics.Point;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.R;
import com.selvivia.android.ui.activity.ShareProfileActivity;
import com.selvivia.android.ui.findfriends.data.FriendRow;
import com.selvivia.android.ui.refresh.CustomPtrFrameLayout;
import com.selvivia.android.ui.refresh.PtrDefaultHandler;
import com.selvivia.android.ui.refresh.PtrHandler;

import java.lang.ref.WeakReference;
import java.util.List;

public class FindFriendsUIBuilder {

    @InjectView(R.id.find_friends_vertical_list)
    RecyclerView mVerticalListView;
    @InjectView(R.id.btnProfileShare)
    ImageButton mProfileButton;
    @InjectView(R.id.pull_frame)
    CustomPtrFrameLayout refreshFrame;

    private final FindFriendsActivity mActivity;

    /**
     * Created in the constructor and attached to the list in createView; every state method
     * forwards to it.
     */
    private FindFriendsVerticalRecyclerAdapter mRecyclerAdapter;

    public FindFriendsUIBuilder(FindFriendsActivity context, List<FriendRow> rowData) {

        mActivity = context;

        float photoWidth = loadPhotoWidth();

        mRecyclerAdapter = new FindFriendsVerticalRecyclerAdapter(context, rowData,
                new FindFriendsUIEventListener(context), photoWidth);
    }

    public View createView() {
        // Inflated with no parent, so the caller decides where the root view goes; injection has
        // to follow before refreshFrame or mVerticalListView are used.
        View root = LayoutInflater.from(mActivity).inflate(R.layout.activity_find_friends, null, false);
        ButterKnife.inject(this, root);

        refreshFrame.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(final CustomPtrFrameLayout frame, final View content, final View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(final CustomPtrFrameLayout frame) {
                mActivity.refreshAll();
                if (refreshFrame != null) {
                    refreshFrame.refreshComplete();
                }
            }
        });

        mVerticalListView.setLayoutManager(new LinearLayoutManager(mActivity));
        mVerticalListView.setAdapter(mRecyclerAdapter);

        return root;
    }

    @OnClick(R.id.btnBack)
    public void onBackClicked() {
        mActivity.finish();
    }

    @OnClick(R.id.btnProfileShare)
    public void onProfileShareClicked() {
        ShareProfileActivity.launch(mActivity);
    }

    /**
     * The adapter uses dataType as the row index into the list passed to the constructor, so it
     * must be a valid position there.
     */
    public void showData(List<PersonFriendItem> friends, int dataType) {
        mRecyclerAdapter.showData(friends, dataType);
    }

    public void setRefreshing(int dataType) {
        mRecyclerAdapter.setRefreshing(dataType);
    }

    public void showConnecting(int dataType) {
        mRecyclerAdapter.showConnecting(dataType);
    }

    public void showNotConnected(int dataType) {
        mRecyclerAdapter.showNotConnected(dataType);
    }

    public void showError(int dataType) {
        mRecyclerAdapter.showError(dataType);
    }

    /**
     * One photo is the display width divided by 3.5, so three and a half photos fit across the
     * screen; for example, 1080 px gives 308.57 px.
     */
    private float loadPhotoWidth() {
        if (mActivity == null) {
            Crashlytics.log("null context load Wow resource");
        }
        WindowManager wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            Crashlytics.log("null windowmanager load Wow resource");
        }
        Display display = wm.getDefaultDisplay();
        if (display == null) {
            Crashlytics.log("null display load Wow resource");
        }
        Point size = new Point();
        display.getSize(size);
        return size.x / 3.5f;
    }

    public void refreshAdapters() {
        mRecyclerAdapter.refreshAdapters();
    }

    /**
     * Keeps only a weak reference to the activity, so rows holding this listener do not keep a
     * finished activity alive; each call does nothing once the activity has been collected.
     */
    public static class FindFriendsUIEventListener {

        private final WeakReference<FindFriendsActivity> mActivityRef;

        public FindFriendsUIEventListener(FindFriendsActivity activity) {
            mActivityRef = new WeakReference<>(activity);
        }

        public void connectRequest(int dataType) {
            if (mActivityRef.get() != null) {
                mActivityRef.get().onConnectionRequested(dataType);
            }
        }

        public void inviteRequest(int dataType) {
            if (mActivityRef.get() != null) {
                mActivityRef.get().onInviteRequested(dataType);
            }
        }

        public void launchDetailView(int dataType) {
            if (mActivityRef.get() != null) {
                mActivityRef.get().launchDetailView(dataType);
            }
        }

        /**
         * Retry asks the activity to refresh just this one row.
         */
        public void retry(int dataType) {
            if (mActivityRef.get() != null) {
                mActivityRef.get().refreshRow(dataType);
            }
        }
    }
}
