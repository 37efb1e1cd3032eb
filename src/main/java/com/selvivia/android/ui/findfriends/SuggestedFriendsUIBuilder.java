/*
 * Builds the suggested-friends screen for an activity. createView inflates the layout and injects
 * its views, and it must run before showUserResponses, because fillList writes to the injected
 * list view and progress view. Each response call rebuilds the whole list: contacts come first and
 * suggestions second, each under its own header. It then installs a new adapter and hides the
 * spinner. Follow taps go back to the activity through a weakly held listener, and the done button
 * finishes the activity.
 */
package com.selvivia.android.ui.findfriends;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.selvivia.android.R;
import com.selvivia.android.ui.adapter.FindFriendsRecyclerAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SuggestedFriendsUIBuilder {

    private final SuggestedFriendsActivity mActivity;
    private final String mUsername;
    @InjectView(R.id.find_friends_list)
    RecyclerView mListView;
    @InjectView(R.id.friends_loading_progress)
    View mProgressView;

    private FindFriendsRecyclerAdapter mRecyclerAdapter;

    private List<PersonFriendItem> mLocalContactFriends;
    private List<PersonFriendItem> mSuggestedFriends;

    public SuggestedFriendsUIBuilder(final SuggestedFriendsActivity act, final String username) {
        mActivity = act;
        mUsername = username;
    }

    public View createView() {
        // No parent is passed, so the root is not attached anywhere, and its XML layout params do
        // not apply until the caller adds it.
        final View root = LayoutInflater.from(mActivity).inflate(R.layout.activity_suggested_friends, null, false);
        ButterKnife.inject(this, root);
        mListView.setLayoutManager(new LinearLayoutManager(mActivity));
        return root;
    }

    public void showUserResponses(final List<PersonFriendItem> localContacts,
                                  final List<PersonFriendItem> suggestedFriends) {
        mLocalContactFriends = localContacts;
        mSuggestedFriends = suggestedFriends;
        fillList();
    }

    private void fillList() {
        final List<FindFriendsItem> itemList = new ArrayList<>();
        // A null or empty list adds neither its header nor its rows. If both lists are empty, the
        // adapter gets an empty list and the spinner is still hidden.
        if (mLocalContactFriends != null && mLocalContactFriends.size() > 0) {
            itemList.add(new HeaderFriendItem(mActivity.getString(R.string.contacts_row_header),
                    -2L));
            itemList.addAll(mLocalContactFriends);
        }

        if (mSuggestedFriends != null && mSuggestedFriends.size() > 0) {
            itemList.add(new HeaderFriendItem(mActivity.getString(R.string.suggested_row_header),
                    -4L));
            itemList.addAll(mSuggestedFriends);
        }

        mRecyclerAdapter = new FindFriendsRecyclerAdapter(mActivity, itemList, new ListListener(mActivity), getTitleText());
        // Passing false replaces any adapter from an earlier call without first removing and
        // recycling the item views already shown.
        mListView.swapAdapter(mRecyclerAdapter, false);
        mProgressView.setVisibility(View.GONE);
    }

    @OnClick(R.id.done_btn)
    public void onDoneClicked() {
        mActivity.finish();
    }

    private SpannableStringBuilder getTitleText() {
        final SpannableStringBuilder ssb = new SpannableStringBuilder(String.format(
                mActivity.getString(R.string.follow_these_people), mUsername.toUpperCase()));
        // The span starts at a fixed index of 4 and runs for the length of the username. For the
        // username "kim", characters 4 to 6 turn green, because the end index 7 is exclusive.
        final int start = 4;

        ssb.setSpan(new ForegroundColorSpan(mActivity.getResources().getColor(R.color.hyper_green)),
                start, start + mUsername.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return ssb;
    }

    private static class ListListener implements FindFriendsRecyclerAdapter.SuggestedFriendsListListener {

        /**
         * Because the activity is held weakly, the adapter's listener does not keep it reachable.
         * Once the activity is collected, follow taps are ignored.
         */
        private final WeakReference<SuggestedFriendsActivity> mActivityReference;

        public ListListener(final SuggestedFriendsActivity activity) {
            mActivityReference = new WeakReference<SuggestedFriendsActivity>(activity);
        }

        @Override
        public void onFollowClicked(FindFriendsRecyclerAdapter.PersonViewHolder holder, FindFriendsItem item) {
            if (mActivityReference.get() != null) {
                mActivityReference.get().onFollowClicked(item.getId(), holder, item.getDataType());
            }
        }
    }
}
