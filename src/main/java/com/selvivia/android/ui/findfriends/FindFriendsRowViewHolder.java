/*
 * Renders one section of the find-friends list for a single friend source, showing either a
 * connect prompt, a loading indicator, a horizontal strip of friend photos, an empty message or an
 * error. FindFriendsVerticalRecyclerAdapter creates the holder and calls bindRow with the row's
 * FriendRow and list position. bindRow sizes the row, hides every state view, rewires the click
 * handlers and then reveals only the views for the row's state. Clicks go back through the shared
 * listener carrying the row's dataTypeId, and refresh redraws the photo strip already attached.
 */
package com.selvivia.android.ui.findfriends;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.selvivia.android.R;
import com.selvivia.android.ui.findfriends.data.FriendRow;
import com.selvivia.android.ui.widget.typeface.TypefaceButton;

import java.util.List;

public class FindFriendsRowViewHolder extends RecyclerView.ViewHolder {

    /**
     * Shared by every row; each click handler forwards the bound row's dataTypeId to it.
     */
    private final FindFriendsUIBuilder.FindFriendsUIEventListener mListener;
    @InjectView(R.id.find_friends_row_container)
    View mContainer;
    @InjectView(R.id.find_friend_type_title)
    TextView mTitleTextView;
    @InjectView(R.id.find_friend_type_icon)
    View mIconTextView;
    @InjectView(R.id.find_friends_row_list)
    RecyclerView mRecyclerView;
    @InjectView(R.id.no_friends_message_container)
    View mNoFriendsMessageContainer;
    @InjectView(R.id.no_friends_message_text_view)
    TextView mNoFriendsMessageTextView;
    @InjectView(R.id.not_connected_message)
    View mNotConnectedMessage;
    @InjectView(R.id.not_connected_text_view)
    TextView mNotConnectedTextView;
    @InjectView(R.id.connect_button)
    TypefaceButton mConnectButton;
    @InjectView(R.id.retry_button)
    TypefaceButton mRetryButton;
    @InjectView(R.id.invite_message)
    TypefaceButton mInviteMessage;
    @InjectView(R.id.find_friend_type_count)
    TextView mCountTextView;
    @InjectView(R.id.loading_progress)
    View mProgressContainer;
    @InjectView(R.id.loading_progress_message)
    TextView mProgressMessage;
    @InjectView(R.id.see_more)
    View mSeeMoreView;
    @InjectView(R.id.error_message)
    View mErrorView;

    /**
     * Assigned only when a row with friends is bound, and not cleared when the holder is rebound
     * to another state; refresh notifies it whenever it is non-null.
     */
    private FriendsHorizontalRowAdapter roundupAdapter;
    private final float mPhotoWidth;

    public FindFriendsRowViewHolder(View itemView, FindFriendsUIBuilder.FindFriendsUIEventListener listener, float photoWidth) {
        super(itemView);
        ButterKnife.inject(this, itemView);
        mListener = listener;
        mPhotoWidth = photoWidth;
    }

    public void bindRow(final FriendRow row, int position) {

        // The holder may be recycled from a row in a different state, so clearing has to happen
        // before the switch shows anything, and the listeners are replaced so clicks report this
        // row's dataTypeId instead of the previous row's.
        setHeight(position);
        clearPreviousState();
        setupOnClickListeners(row);

        mConnectButton.useBold();
        mInviteMessage.useBold();
        mRetryButton.useBold();

        mIconTextView.setBackgroundResource(row.icon);
        mTitleTextView.setText(row.title);

        // states: 0 not connected, 1 connecting, 2 data loaded, 3 refreshing, 4 error
        switch(row.state) {
            // A state outside 0 to 4 matches no case, so the row shows only its title, icon and
            // the empty count left by clearPreviousState.
            case 0:
                showNotConnectedView(row);
                break;
            case 1:
                {
                    // The string resource is a format that takes the row title, so the message
                    // names the source being connected.
                    String connectingMessage = mContainer.getContext().getString(R.string.finding_your_friends);
                    mProgressMessage.setText(String.format(connectingMessage, row.title));
                    mProgressMessage.setVisibility(View.VISIBLE);
                    mProgressContainer.setVisibility(View.VISIBLE);
                }
                break;
            case 2:
                // A null list and an empty list are treated alike, as loaded with no friends.
                if (row.friends == null || row.friends.isEmpty()) {
                    mNoFriendsMessageContainer.setVisibility(View.VISIBLE);
                    String callToAction = mContainer.getContext().getString(R.string.no_friends);
                    mNoFriendsMessageTextView.setText(String.format(callToAction, row.title));
                } else {
                    bindImages(row.friends);
                    mSeeMoreView.setVisibility(View.VISIBLE);
                }
                break;
            // Refreshing shows the progress area without its message, since clearPreviousState
            // left mProgressMessage hidden; any earlier photo strip stays hidden too.
            case 3:
                mProgressContainer.setVisibility(View.VISIBLE);
                break;
            case 4:
                mErrorView.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void bindImages(List<PersonFriendItem> friends) {
        // The count is the list size as text, e.g. 12 friends shows "12".
        mCountTextView.setText("" + friends.size());

        // A new adapter is built on every bind, replacing the previous one; the strip scrolls
        // horizontally inside the vertical list.
        roundupAdapter = new FriendsHorizontalRowAdapter(mRecyclerView.getContext(), friends, mPhotoWidth);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(mIconTextView.getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setNestedScrollingEnabled(true);
        mRecyclerView.setAdapter(roundupAdapter);
        mRecyclerView.setVisibility(View.VISIBLE);
    }

    private void clearPreviousState() {
        mRecyclerView.setVisibility(View.GONE);
        mNoFriendsMessageContainer.setVisibility(View.GONE);
        mNotConnectedMessage.setVisibility(View.GONE);
        mProgressContainer.setVisibility(View.GONE);
        mProgressMessage.setVisibility(View.GONE);
        mSeeMoreView.setVisibility(View.GONE);
        mErrorView.setVisibility(View.GONE);
        mCountTextView.setText("");
    }

    private void setupOnClickListeners(final FriendRow row) {
        mConnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.connectRequest(row.dataTypeId);
            }
        });

        mInviteMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.inviteRequest(row.dataTypeId);
            }
        });

        mSeeMoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.launchDetailView(row.dataTypeId);
            }
        });

        mRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.retry(row.dataTypeId);
            }
        });
    }

    /**
     * Row height is the top bar plus one photo at 4:3 height to width, plus the toolbar height for
     * the first row. For example, a 1080 px wide screen gives a photo width of 1080 / 3.5 = 308.57
     * and a photo height of 411.43; with a 150 px bar the row is 561 px after truncation to int,
     * plus the toolbar height at position 0.
     */
    private void setHeight(int position) {
        int paddingHeight = 0;

        if (position == 0) {
            paddingHeight = mContainer.getContext().getResources().getDimensionPixelSize(R.dimen.toolbar_height);
        }

        float photoHeight = 4 * mPhotoWidth / 3f;
        int barHeight = mRecyclerView.getContext().getResources().getDimensionPixelOffset(R.dimen.find_friends_top_bar_height);
        ViewGroup.LayoutParams layoutParams = mContainer.getLayoutParams();
        layoutParams.height = (int)(barHeight + photoHeight + paddingHeight);
        mContainer.setLayoutParams(layoutParams);
    }

    private void showNotConnectedView(FriendRow row) {

        String callToAction = mContainer.getContext().getString(R.string.find_friends_call_to_action);
        // A title containing the lowercase text contact is replaced by the word friends in the
        // prompt; any other title is inserted as given.
        String name = row.title.contains("contact") ? "friends" : row.title;
        mNotConnectedTextView.setText(String.format(callToAction, name));
        mNotConnectedMessage.setVisibility(View.VISIBLE);

    }

    /**
     * Redraws the current photo strip in place without rebinding the row; it does nothing if this
     * holder has never shown friends.
     */
    public void refresh() {
        if (roundupAdapter != null) {
            roundupAdapter.notifyDataSetChanged();
        }
    }
}
