/*
 * Binds the likes on a photo into rows that show the liker's avatar, username, time since the like
 * and a follow button. Inflated rows are reused through a holder stored as the view tag. Taps on
 * the avatar, the username or the info area all report the liker's id through onAvatarClicked. A
 * follow tap goes through followClicked, which swaps the button for a short confirmation, notifies
 * the listener and marks the user as followed in the item, so later binds keep the button hidden.
 * Only the first row gets extra top padding, equal to the toolbar height.
 */
package com.selvivia.android.ui.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.selvivia.android.R;
import com.selvivia.android.model.Like;
import com.selvivia.android.ui.Animations;
import com.selvivia.android.ui.widget.SelviviaImage;
import com.selvivia.android.ui.widget.typeface.TypefaceTextView;
import com.selvivia.android.utils.Date;
import com.selvivia.android.utils.SharedPrefsManager;

import java.util.ArrayList;

public class PhotoLikeAdapter extends ArrayAdapter<PhotoLikeAdapter.LikeItem> {
    private LayoutInflater mInflater;
    /**
     * Receives the user-id callbacks; it is called without a null check, so it must be non-null
     * whenever a row can be clicked.
     */
    private PhotoLikeListener mListener;
    private Context mContext;

    public PhotoLikeAdapter(Context context, ArrayList<LikeItem> items, PhotoLikeListener listener) {
        super(context, R.layout.list_item_photo, items);
        mContext = context;
        mListener = listener;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        View rowView = null;
        if (getCount() >= position) {
            final LikeItem likeItem = getItem(position);
            final PhotoLikeViewHolder photoLikeViewHolder;

            if (convertView == null) {
                rowView = mInflater.inflate(R.layout.list_item_photo_like, null);
                photoLikeViewHolder = new PhotoLikeViewHolder();
                photoLikeViewHolder.likeInfo = (LinearLayout) rowView.findViewById(R.id.like_info);
                photoLikeViewHolder.rootView = rowView;
                photoLikeViewHolder.userAvatar = (SelviviaImage) rowView.findViewById(R.id.user_avatar);
                photoLikeViewHolder.username = (TypefaceTextView) rowView.findViewById(R.id.username);
                photoLikeViewHolder.likesTimeAgo = (TypefaceTextView) rowView.findViewById(R.id.like_time_ago);
                photoLikeViewHolder.likesTimeAgo.setFontScale();
                photoLikeViewHolder.followButton = rowView.findViewById(R.id.followButton);
                photoLikeViewHolder.okButton = rowView.findViewById(R.id.okButton);
                photoLikeViewHolder.blockedView = rowView.findViewById(R.id.user_avatar_blocked);
                // The holder rides on the row as its tag, so a recycled convertView can give back
                // its child views without repeating findViewById.
                rowView.setTag(photoLikeViewHolder);
            } else {
                rowView = convertView;
                photoLikeViewHolder = (PhotoLikeViewHolder) rowView.getTag();
            }
            // Padding is set on every bind, in both branches, because a recycled row may
            // previously have been row 0 and still carry the toolbar padding.
            setupPadding(photoLikeViewHolder, position);


            // A final copy of the holder, so the anonymous click listener below can capture it.
            final PhotoLikeViewHolder holder = photoLikeViewHolder;
            // All four listeners are replaced on every bind, so they capture this position and
            // item rather than those the recycled row was first built for.
            photoLikeViewHolder.followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (likeItem.like != null && likeItem.like.getUser() != null) {
                        followClicked(position, holder, likeItem.like);
                    }
                }
            });
            photoLikeViewHolder.userAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (likeItem.like != null && likeItem.like.getUser() != null) {
                        mListener.onAvatarClicked(likeItem.like.getUser().getId());
                    }
                }
            });
            photoLikeViewHolder.username.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (likeItem.like != null && likeItem.like.getUser() != null) {
                        mListener.onAvatarClicked(likeItem.like.getUser().getId());
                    }
                }
            });
            photoLikeViewHolder.likeInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (likeItem.like != null && likeItem.like.getUser() != null) {
                        mListener.onAvatarClicked(likeItem.like.getUser().getId());
                    }
                }
            });
            // A sensitive user who is not a followee gets the blocked placeholder instead of the
            // avatar. For a sensitive user with isFollowee false, the avatar is GONE and
            // blockedView is VISIBLE; for a sensitive followee, the avatar is VISIBLE and
            // blockedView is INVISIBLE.
            boolean isRestricted = false;
            if (likeItem.like.getUser() != null && likeItem.like.getUser().isSensitive() && !likeItem.isFollowee) {
                isRestricted = true;
            }
            photoLikeViewHolder.userAvatar.setVisibility(isRestricted ? View.GONE : View.VISIBLE);
            photoLikeViewHolder.blockedView.setVisibility(isRestricted ? View.VISIBLE : View.INVISIBLE);

            // The relative "time ago" text is derived from the like's creation time.
            photoLikeViewHolder.likesTimeAgo.setText(Date.calculateTimePassed(mContext, likeItem.like.getCreatedAt()));
            if (likeItem.like != null && likeItem.like.getUser() != null) {
                photoLikeViewHolder.userAvatar.animate(likeItem.like.getUser().getWebpUrl(), likeItem.like.getUser().getUserName(), 60);
                photoLikeViewHolder.username.setText(likeItem.like.getUser().getUserName());

                // The follow button is hidden when the liker is already followed or is the
                // signed-in user, by the id stored in shared prefs. INVISIBLE keeps its space in
                // the row. Both branches set visibility because a recycled row may carry the other
                // state.
                if (likeItem.like.getUser().isFollowed() || likeItem.like.getUser().getId() == SharedPrefsManager.getInstance(mContext).getUserId()) {
                    photoLikeViewHolder.followButton.setVisibility(View.INVISIBLE);
                } else {
                    photoLikeViewHolder.followButton.setVisibility(View.VISIBLE);
                }
            }
        }

        return rowView;
    }

    /**
     * Gives immediate feedback: the follow button goes and the ok view appears, then after 400 ms
     * the ok view fades out over 250 ms. The Handler is created on the calling thread, which is
     * the UI thread for a click.
     */
    private void followClicked(final int position, final PhotoLikeViewHolder photoLikeViewHolder, Like like) {
        photoLikeViewHolder.followButton.setVisibility(View.GONE);
        photoLikeViewHolder.okButton.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                photoLikeViewHolder.okButton.startAnimation(Animations.fadeOutOld(photoLikeViewHolder.okButton, 250));
            }
        }, 400);
        mListener.onAddFollower(like.getUser().getId());
        // Marks the stored user as followed so that the next bind of this position, in any
        // recycled row, takes the hidden-button branch in getView.
        getItem(position).like.getUser().setFollowed(true);
    }

    /**
     * Row 0 gets a top padding of the toolbar_height dimension and every other row gets 0. Left,
     * right and bottom padding are kept as they are.
     */
    private void setupPadding(PhotoLikeViewHolder holder, int position) {
        if (position == 0) {
            holder.rootView.setPadding(holder.rootView.getPaddingLeft(), (int) mContext.getResources().getDimension(R.dimen.toolbar_height), holder.rootView.getPaddingRight(), holder.rootView.getPaddingBottom());
        } else {
            holder.rootView.setPadding(holder.rootView.getPaddingLeft(), 0, holder.rootView.getPaddingRight(), holder.rootView.getPaddingBottom());
        }
    }

    static class PhotoLikeViewHolder {
        SelviviaImage userAvatar;
        TypefaceTextView username;
        TypefaceTextView likesTimeAgo;
        View followButton;
        View okButton;
        View rootView;
        View blockedView;
        LinearLayout likeInfo;
    }

    /**
     * Pairs a like with a caller-supplied followee flag. getView uses that flag only for the
     * restricted-avatar decision, while the follow button follows the user's own isFollowed state.
     */
    public static class LikeItem {
        public Like like;
        public boolean isFollowee;

        public LikeItem(Like like, boolean isFollowee) {
            this.like = like;
            this.isFollowee = isFollowee;
        }

    }

    /**
     * Within this adapter, onAvatarClicked is called for avatar, username and info taps, and
     * onAddFollower is called for follow taps, each with the liker's user id.
     */
    public interface PhotoLikeListener {
        void onAvatarUsernameClicked(long userId);

        void onAvatarClicked(long userId);

        void onAddFollower(long userId);
    }
}
