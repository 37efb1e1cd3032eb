/*
 * Adapter for one horizontal row of users. Each holder's image is sized from a width given at
 * construction, with a 3:4 width-to-height ratio. Binding loads the user's image and name tag, and
 * a click on either opens that user's VideoProfileActivity with the source "Search".
 */
package com.selvivia.android.ui.search;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.selvivia.android.R;
import com.selvivia.android.model.User;
import com.selvivia.android.ui.videoprofile.VideoProfileActivity;
import com.selvivia.android.ui.widget.SelviviaImage;

import java.util.List;

public class SuggestedSearchRowAdapter extends RecyclerView.Adapter<SuggestedSearchRowAdapter.FriendRowItemHolder> {

    private boolean mSingleClickCanceled;
    private final Context mContext;
    private final List<User> mFriends;
    private final Handler mHandler;
    private final float mPhotoWidth;

    public SuggestedSearchRowAdapter(Context context, List<User> friends, float photoWidth) {
        mContext = context;
        mFriends = friends;
        mHandler = new Handler();
        mPhotoWidth = photoWidth;
    }

    /**
     * Every holder receives the width this adapter was built with, so all photos in one row are
     * the same size.
     */
    @Override
    public FriendRowItemHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.friend_row_item, viewGroup, false);
        return new FriendRowItemHolder(v, mPhotoWidth);
    }


    @Override
    public void onBindViewHolder(FriendRowItemHolder holder, int position) {
        // Holders are recycled, so the previous user's image is cleared before the new one loads.
        holder.image.clearImage();
        // friend and name are final because the click listeners capture them.
        final User friend = mFriends.get(position);
        holder.image.animate(friend.getWebpUrl(), "", 250);

        final String name = friend.getUserName();
        holder.image.showCenterTag(name);

        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Casting mContext requires the adapter's context to be an Activity; the parent
                // adapter passes the nested list's context.
                VideoProfileActivity.launch((Activity)mContext,
                        friend.getId(),
                        name,
                        friend.getWebpUrl(), "Search");
            }
        });
        holder.image.getWowTag().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoProfileActivity.launch((Activity) mContext,
                        friend.getId(),
                        name,
                        friend.getWebpUrl(),
                        "Search");
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so a row with no users shows nothing.
        return mFriends == null ? 0 : mFriends.size();
    }

    static public class FriendRowItemHolder extends RecyclerView.ViewHolder {
        @InjectView(R.id.roundup_photo)
        public SelviviaImage image;

        public FriendRowItemHolder(View v, float photoWidth) {
            super(v);
            ButterKnife.inject(this, v);

            // params.height is computed in float before truncation: a width of 218 gives 218*4/3 =
            // 290.67, stored as 290.
            image.setShowProgressSpinner(false);

            android.view.ViewGroup.LayoutParams params = image.getLayoutParams();
            params.width = (int)photoWidth;
            params.height = (int)(photoWidth * 4/3);
            image.setLayoutParams(params);
        }
    }

}
