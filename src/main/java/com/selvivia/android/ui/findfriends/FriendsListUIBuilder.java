/*
 * Builds and updates the view for FriendsListActivity. createView must run before
 * showUserResponses, because the injected fields are null until it has run. createView inflates
 * the layout, gives the list a vertical linear layout and fills both titles. showUserResponses
 * replaces the list's adapter and hides the progress view. Taps in the list reach the activity
 * through a listener that holds it weakly.
 */
package com.selvivia.android.ui.findfriends;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.selvivia.android.R;
import com.selvivia.android.ui.adapter.FriendsListRecyclerAdapter;

import java.lang.ref.WeakReference;
import java.util.List;

public class FriendsListUIBuilder {

    @InjectView(R.id.find_friends_list)
    RecyclerView mListView;

    @InjectView(R.id.friends_loading_progress)
    View mProgressView;

    @InjectView(R.id.main_title)
    TextView mMainTitle;

    @InjectView(R.id.sub_title)
    TextView mSubTitle;

    private final FriendsListActivity mActivity;

    private FriendsListRecyclerAdapter mRecyclerAdapter;

    public FriendsListUIBuilder(FriendsListActivity act) {
        mActivity = act;
    }

    public View createView(String title, int count) {
        // Inflated with no parent, so the returned root is handed to setContentView by the
        // activity.
        View v = LayoutInflater.from(mActivity).inflate(R.layout.activity_friends_list, null, false);
        ButterKnife.inject(this, v);
        mListView.setLayoutManager(new LinearLayoutManager(mActivity));
        // number_of_people is a format string that takes the count. For example, a count of 42
        // fills its placeholder with 42.
        mSubTitle.setText(String.format(mActivity.getString(R.string.number_of_people), count));
        mMainTitle.setText(title);
        return v;
    }

    public void showUserResponses(List<PersonFriendItem> friends) {
        // A new adapter is built on every call, so each call shows exactly the list passed in.
        mRecyclerAdapter = new FriendsListRecyclerAdapter(mActivity, friends, new ListListener(mActivity));
        // Passing false keeps the current item views for reuse instead of removing and recycling
        // them all.
        mListView.swapAdapter(mRecyclerAdapter, false);
        mProgressView.setVisibility(View.GONE);
    }

    @OnClick(R.id.btnBack)
    public void onBackClicked() {
        mActivity.finish();
    }

    private static class ListListener implements FriendsListRecyclerAdapter.FindFriendsListListener {

        /**
         * Held weakly so the list's listener does not keep a finished activity alive. Once the
         * activity is collected, taps are ignored.
         */
        private final WeakReference<FriendsListActivity> mActivityReference;

        public ListListener(FriendsListActivity activity) {
            mActivityReference = new WeakReference<FriendsListActivity>(activity);
        }

        @Override
        public void onAvatarClicked(PersonFriendItem item) {
            if (mActivityReference.get() != null) {
                mActivityReference.get().onAvatarClicked(item);
            }
        }

        @Override
        public void onFollowClicked(FriendsListRecyclerAdapter.PersonViewHolder holder, PersonFriendItem item) {
            if (mActivityReference.get() != null) {
                mActivityReference.get().onFollowClicked(item, holder);
            }
        }
    }
}
