/*
 * Backs the vertical find-friends list with one row per FriendRow in the list it was given,
 * creating FindFriendsRowViewHolder rows and binding each from its data. The UI builder's state
 * methods change a row's state field and call notifyItemChanged, so the next bind shows the new
 * state. refreshAdapters reaches every holder created so far to redraw their photo strips.
 */
package com.selvivia.android.ui.findfriends;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selvivia.android.R;
import com.selvivia.android.ui.findfriends.data.FriendRow;

import java.util.ArrayList;
import java.util.List;

public class FindFriendsVerticalRecyclerAdapter extends RecyclerView.Adapter<FindFriendsRowViewHolder> {

    /**
     * Every holder made by onCreateViewHolder is kept here so refreshAdapters can reach all rows;
     * holders are only ever added.
     */
    private final List<FindFriendsRowViewHolder> mViewHolders;
    private final Context mContext;
    private final List<FriendRow> mDataSet;
    private final FindFriendsUIBuilder.FindFriendsUIEventListener mFindFriendsUIEventListener;
    private final float mPhotoWidth;

    public FindFriendsVerticalRecyclerAdapter(Context context, List<FriendRow> rowData,
                                              FindFriendsUIBuilder.FindFriendsUIEventListener findFriendsUIEventListener, float photoWidth) {
        mContext = context;
        mDataSet = rowData;
        mFindFriendsUIEventListener = findFriendsUIEventListener;
        mPhotoWidth = photoWidth;
        mViewHolders = new ArrayList<>();
    }

    @Override
    public FindFriendsRowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.find_friends_row, parent, false);
        FindFriendsRowViewHolder holder = new FindFriendsRowViewHolder(v, mFindFriendsUIEventListener, mPhotoWidth);
        mViewHolders.add(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(FindFriendsRowViewHolder holder, int position) {
        if (position < getItemCount()) {
            FriendRow post = mDataSet.get(position);
            holder.bindRow(post, position);
            // Padding is set after bindRow, so the first row gets a top padding equal to the
            // toolbar height, and a recycled holder at any other position has that padding
            // removed.
            setupPadding(holder, position);
        }
    }

    public void setupPadding(FindFriendsRowViewHolder holder, int position) {
        View container = holder.mContainer;
        if (position == 0) {
            container.setPadding(0, mContext.getResources().getDimensionPixelSize(R.dimen.toolbar_height), 0, 0);
        } else if (container.getPaddingTop() > 0) {
            container.setPadding(0, 0, 0, 0);
        }
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    /**
     * dataType doubles as the row's position, so it both indexes mDataSet and names the row to
     * redraw; the state numbers match those bindRow switches on, here 2 for loaded.
     */
    public void showData(List<PersonFriendItem> friends, int dataType) {
        FriendRow row = mDataSet.get(dataType);
        row.friends = friends;
        row.state = 2;
        notifyItemChanged(dataType);
    }

    public void showError(int dataType) {
        mDataSet.get(dataType).state = 4;
        notifyItemChanged(dataType);
    }

    public void setRefreshing(int dataType) {
        mDataSet.get(dataType).state = 3;
        notifyItemChanged(dataType);
    }

    public void showConnecting(int dataType) {
        mDataSet.get(dataType).state = 1;
        notifyItemChanged(dataType);
    }

    public void showNotConnected(int dataType) {
        mDataSet.get(dataType).state = 0;
        notifyItemChanged(dataType);
    }

    public void refreshAdapters() {
        if (mViewHolders != null && !mViewHolders.isEmpty()) {
            for (FindFriendsRowViewHolder viewHolder : mViewHolders) {
                viewHolder.refresh();
            }
        }
    }
}
