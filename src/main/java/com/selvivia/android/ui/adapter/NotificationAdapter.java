/*
 * Backs the news RecyclerView with two row kinds: notification rows for each list entry, plus one
 * footer row at index size() until noMoreToLoad is called. Binding the footer calls the listener
 * for the next page, so paging is driven by scrolling. Each notification holder reads the type,
 * user and photo of its entry. It then sets the message, avatar, username, follow button and
 * thumbnail, and resets each of them when absent because holders are recycled. Clicks go to the
 * NotificationListener. Every created holder is also recorded so that cleanup can cancel its image
 * loads.
 */
package com.selvivia.android.ui.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvivia.android.R;
import com.selvivia.android.model.Notification;
import com.selvivia.android.model.PhotoA;
import com.selvivia.android.model.User;
import com.selvivia.android.model.server.responses.PartyCover;
import com.selvivia.android.ui.widget.SelviviaImage;
import com.selvivia.android.utils.Date;
import com.selvivia.android.utils.SharedPrefsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The news list: one row per notification (the user's avatar and name, what happened, the time
 * since, and either the photo it is about or a follow button), then a loading footer that asks for
 * the next page each time it is bound, until noMoreToLoad drops it.
 */
public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Values of a notification's notification_type.
     */
    public static final int TYPE_LIKE = 1;
    public static final int TYPE_COMMENT = 2;
    public static final int TYPE_FOLLOW = 3;
    public static final int TYPE_MENTION = 4;
    public static final int TYPE_PARTY = 5;
    public static final int TYPE_LIKES_ROLLUP = 6;

    /**
     * Row view types, chosen by position in getItemViewType.
     */
    private static final int VIEW_NOTIFICATION = 0;
    private static final int VIEW_FOOTER = 1;

    private final Activity mContext;
    private final List<Notification> mDataSet;
    private final NotificationListener mListener;
    /**
     * Only notification holders are recorded, since the footer has no images. The list keeps
     * growing as holders are created until cleanup empties it.
     */
    private final List<NotificationHolder> mHolders = new ArrayList<>();
    private boolean noMoreToLoad = false;

    public NotificationAdapter(Activity context, List<Notification> data, NotificationListener listener) {
        mContext = context;
        mDataSet = data;
        mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_FOOTER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_feed_footer, parent, false);
            // The footer holder carries no fields and needs no binding.
            return new RecyclerView.ViewHolder(v) { };
        }
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_notification, parent, false);
        NotificationHolder holder = new NotificationHolder(v);
        mHolders.add(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Binding the footer means the end of the list is on screen: ask for the next page.
        if (position >= mDataSet.size()) {
            mListener.onLoadNextPage();
            // Returning here keeps the footer holder from being cast to NotificationHolder.
            return;
        }
        ((NotificationHolder) holder).bind(mDataSet.get(position));
    }

    @Override
    public int getItemViewType(int position) {
        // With 10 notifications, positions 0 to 9 are notification rows and position 10 is the
        // footer.
        return position < mDataSet.size() ? VIEW_NOTIFICATION : VIEW_FOOTER;
    }

    @Override
    public int getItemCount() {
        // An empty list still has the footer row until the last page has been reached.
        return noMoreToLoad ? mDataSet.size() : mDataSet.size() + 1;
    }

    /**
     * Drops the footer for good; no more page requests follow.
     */
    public void noMoreToLoad() {
        noMoreToLoad = true;
        // A full refresh is needed because the item count shrinks by the footer row.
        notifyDataSetChanged();
    }

    /**
     * Cancels the image loads of every row made by this adapter.
     */
    public void cleanup() {
        for (NotificationHolder holder : mHolders) {
            holder.avatar.clearRequests();
            holder.photo.clearRequests();
        }
        // Holders created after cleanup are recorded again from an empty list.
        mHolders.clear();
    }

    /**
     * TYPE_LIKES_ROLLUP also maps to 0 here, but bind formats its message separately before this
     * value is used.
     */
    private int getMessageResource(int type) {
        switch (type) {
            case TYPE_LIKE:
                return R.string.notification_like;
            case TYPE_COMMENT:
                return R.string.notification_comment;
            case TYPE_FOLLOW:
                return R.string.notification_follow;
            case TYPE_MENTION:
                return R.string.notification_mention;
            case TYPE_PARTY:
                return R.string.notification_party;
            default:
                return 0;
        }
    }

    class NotificationHolder extends RecyclerView.ViewHolder {
        final SelviviaImage avatar;
        final TextView username;
        final TextView message;
        final TextView timeAgo;
        final SelviviaImage photo;
        final View followButton;

        NotificationHolder(View v) {
            super(v);
            avatar = (SelviviaImage) v.findViewById(R.id.user_avatar);
            username = (TextView) v.findViewById(R.id.username);
            message = (TextView) v.findViewById(R.id.notification_message);
            timeAgo = (TextView) v.findViewById(R.id.notification_time_ago);
            photo = (SelviviaImage) v.findViewById(R.id.notification_photo);
            followButton = v.findViewById(R.id.followButton);
        }

        void bind(final Notification notification) {
            final int type = notification.getNotificationType();
            // A missing detail leaves both user and photo null, which the branches below treat as
            // "no user" and "no photo".
            final User user = notification.getNotificationDetail() == null ? null : notification.getNotificationDetail().getUser();
            final PhotoA photoA = notification.getNotificationDetail() == null ? null : notification.getNotificationDetail().getPhoto();

            // A type this version does not know shows no message.
            int messageResource = getMessageResource(type);
            // A rollup formats its count into the text; for example, count 5 fills the count
            // argument of notification_likes_rollup.
            message.setText(type == TYPE_LIKES_ROLLUP
                    ? mContext.getString(R.string.notification_likes_rollup, notification.getCount())
                    : messageResource == 0 ? "" : mContext.getString(messageResource));
            timeAgo.setText(Date.calculateTimePassedShort(mContext, notification.getCreatedAt()));

            // Cleared before each bind so a recycled row never keeps the previous notification's
            // avatar.
            avatar.clearImage();
            if (user != null) {
                username.setText(user.getUserName());
                avatar.animate(user.getWebpUrl(), user.getUserName(), 60);
                View.OnClickListener userClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // One listener serves both views and tells them apart by view identity.
                        if (view == avatar) {
                            mListener.onAvatarClicked(user.getId(), user.getUserName(), user.getWebpUrl());
                        } else {
                            mListener.onUsernameClicked(user.getId(), user.getUserName(), user.getWebpUrl());
                        }
                    }
                };
                avatar.setOnClickListener(userClick);
                username.setOnClickListener(userClick);
            } else {
                // Clearing listeners keeps a recycled row from opening the previous row's user.
                username.setText("");
                avatar.setOnClickListener(null);
                username.setOnClickListener(null);
            }

            // A follow notification offers following back, unless already followed; the other
            // kinds show the photo they are about.
            boolean canFollow = type == TYPE_FOLLOW && user != null && !user.isFollowed()
                    && user.getId() != SharedPrefsManager.getInstance(mContext).getUserId();
            followButton.setVisibility(canFollow ? View.VISIBLE : View.GONE);
            // The listener is set even while the button is hidden, but the button is visible only
            // when canFollow holds, which needs a non-null user.
            followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Marking the model as followed keeps the button hidden when this row is bound
                    // again after scrolling.
                    user.setFollowed(true);
                    followButton.setVisibility(View.GONE);
                    mListener.onAddFollower(user.getId());
                }
            });

            photo.clearImage();
            // Follow notifications never show a thumbnail, even when their detail carries a photo.
            if (photoA != null && type != TYPE_FOLLOW) {
                photo.setVisibility(View.VISIBLE);
                photo.animate(photoA.getWebpUrl(), photoA.getSlug(), 60);
                photo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Rollups open by slug and count. Party notifications open a PartyCover
                        // holding only the party id. Every other type opens the photo itself.
                        if (type == TYPE_LIKES_ROLLUP) {
                            mListener.onLikesRollupClicked(photoA.getSlug(), notification.getCount());
                        } else if (type == TYPE_PARTY) {
                            PartyCover partyCover = new PartyCover();
                            partyCover.id = photoA.getPartyId();
                            mListener.onPartyClicked(partyCover);
                        } else {
                            mListener.onPhotoClicked(photoA);
                        }
                    }
                });
            } else {
                photo.setVisibility(View.GONE);
                photo.setOnClickListener(null);
            }
        }
    }

    public interface NotificationListener {
        void onAvatarClicked(long userId, String username, String userAvatar);

        void onUsernameClicked(long userId, String username, String userAvatar);

        void onPartyClicked(PartyCover partyCover);

        void onAddFollower(long id);

        void onPhotoClicked(PhotoA photo);

        void onLikesRollupClicked(String photoSlug, long number);

        void onLoadNextPage();
    }
}
