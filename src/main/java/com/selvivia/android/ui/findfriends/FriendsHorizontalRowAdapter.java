/*
 * Feeds a horizontal RecyclerView of friend photos from a list of PersonFriendItem. Each holder is
 * sized once when it is created, using the photo width passed to the adapter. Binding clears the
 * recycled image, loads the friend's avatar and shows a trimmed secondary text as a centred tag.
 * Both the photo and its wow tag open the friend's video profile. The list is kept by reference,
 * and getItemCount reads its size on each call.
 */
package com.selvivia.android.ui.findfriends;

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
import com.selvivia.android.ui.videoprofile.VideoProfileActivity;
import com.selvivia.android.ui.widget.SelviviaImage;

import java.util.List;

public class FriendsHorizontalRowAdapter extends RecyclerView.Adapter<FriendsHorizontalRowAdapter.FriendRowItemHolder> {

    private final List<PersonFriendItem> mFriends;
    private final Context mContext;
    private final Handler mHandler;
    private final float mPhotoWidth;

    private boolean mSingleClickCanceled;

    public FriendsHorizontalRowAdapter(Context context, List<PersonFriendItem> friends, float photo_width) {
        mContext = context;
        mFriends = friends;
        mHandler = new Handler();
        mPhotoWidth = photo_width;
    }

    @Override
    public FriendRowItemHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.friend_row_item, parent, false);
        return new FriendRowItemHolder(v, mPhotoWidth);
    }

    @Override
    public void onBindViewHolder(FriendRowItemHolder holder, final int position) {
        // The holder may be recycled, so it is cleared first; otherwise the previous friend's
        // photo could show while the new avatar loads.
        holder.image.clearImage();
        final PersonFriendItem friend = mFriends.get(position);
        holder.image.animate(friend.getAvatarUrl(), "", 250);
        String name = friend.getSecondaryText();
        if ((name != null) && (name.length() > 0)) {
            // Removes the first character of any non-empty text, for example "@anna" becomes
            // "anna". Null and empty strings pass through unchanged.
            name = name.substring(1);
        }

        // The anonymous click listeners below can only capture final locals, so the trimmed name
        // is copied here.
        final String finalName = name;
        holder.image.showCenterTag(name);

        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mContext is cast to Activity, so the adapter must be built with an Activity
                // context, or this click throws ClassCastException.
                VideoProfileActivity.launch((Activity) mContext, friend.getId(), finalName, friend.getAvatarUrl(), "Wow");
            }
        });
        // The wow tag gets its own listener with the same call, so a tap on the tag opens the same
        // profile as a tap on the photo.
        holder.image.getWowTag().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoProfileActivity.launch((Activity) mContext, friend.getId(), finalName, friend.getAvatarUrl(), "Wow");
            }
        });
    }

    @Override
    public int getItemCount() {
        return mFriends.size();
    }

    public static class FriendRowItemHolder extends RecyclerView.ViewHolder {
        @InjectView(R.id.roundup_photo)
        public SelviviaImage image;


        /**
         * The width is truncated to int, and the height keeps a 3:4 portrait ratio. For example, a
         * width of 90.0 gives 90 by 120, and 100.0 gives 100 by 133.
         */
        public FriendRowItemHolder(View itemView, float photo_width) {
            super(itemView);
            ButterKnife.inject(this, itemView);
            ViewGroup.LayoutParams layoutParams = image.getLayoutParams();
            layoutParams.width = (int) photo_width;
            layoutParams.height = (int) (photo_width * 4.0f / 3.0f);
            image.setLayoutParams(layoutParams);
        }
    }
}
