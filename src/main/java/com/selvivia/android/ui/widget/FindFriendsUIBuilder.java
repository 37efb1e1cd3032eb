/*
 * Builds the Find Friends screen for its activity. createView inflates the layout, injects the
 * views and gives the list a vertical layout manager. It must run before showUserResponses, which
 * uses those injected fields. showUserResponses merges the contacts and suggestions into one list,
 * each section under its own header. It then installs a fresh adapter and hides the progress view.
 */
package com.selvivia.android.ui.widget;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.selvivia.android.R;
import com.selvivia.android.ui.activity.FindFriendsActivity;
import com.selvivia.android.ui.adapter.FindFriendsRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

public class FindFriendsUIBuilder {
    /**
     * Serves as the inflation context, the source of the header strings and the target that back
     * finishes.
     */
    private final FindFriendsActivity mActivity;

    /**
     * Left package-visible so the generated injector can assign these fields.
     */
    @InjectView(R.id.find_friends_list) RecyclerView mListView;
    @InjectView(R.id.friends_loading_progress) View mProgressView;

    private FindFriendsRecyclerAdapter mRecyclerAdapter;

    public FindFriendsUIBuilder(FindFriendsActivity act) {
        mActivity = act;
    }

    public View createView() {
        // Inflated with no parent, so the caller is responsible for attaching the returned root.
        View root = LayoutInflater.from(mActivity).inflate(R.layout.activity_find_friends, null, false);
        ButterKnife.inject(this, root);

        mListView.setLayoutManager(new LinearLayoutManager(mActivity));

        return root;
    }

    public void showUserResponses(List<FindFriendsActivity.PersonFriendItem> contactsJson, List<FindFriendsActivity.PersonFriendItem> suggestedJson) {
        List<FindFriendsActivity.FindFriendsItem> items = new ArrayList();

        // An empty or null section gets no header; if both are empty, the adapter gets an empty
        // list and the spinner is still hidden.
        if(contactsJson != null && contactsJson.size() > 0) {
            FindFriendsActivity.HeaderFriendItem item = new FindFriendsActivity.HeaderFriendItem(mActivity.getString(R.string.contacts_row_header), -2L); //header
            items.add(item);
            items.addAll(contactsJson);
        }

        if(suggestedJson != null && suggestedJson.size() > 0) {
            FindFriendsActivity.HeaderFriendItem item = new FindFriendsActivity.HeaderFriendItem(mActivity.getString(R.string.suggested_row_header), -4L); //header
            items.add(item);
            items.addAll(suggestedJson);
        }

        mRecyclerAdapter = new FindFriendsRecyclerAdapter(mActivity, items);
        // A new adapter replaces the old one on each call, so the whole list is rebuilt every
        // time.
        mListView.swapAdapter(mRecyclerAdapter, false);

        mProgressView.setVisibility(View.GONE);
    }

    @OnClick(R.id.btnBack)
    public void onBackClicked() {
        mActivity.finish();
    }

}
