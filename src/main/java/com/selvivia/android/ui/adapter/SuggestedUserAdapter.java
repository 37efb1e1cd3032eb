/*
 * Binds suggested users to list rows that show an avatar, a name and an optional description. Each
 * row also has a follow button, which is hidden for users already followed and for the signed-in
 * user's own id. Rows are inflated once and reused through a holder kept in the row's tag. Tapping
 * follow passes the user's id to the listener given at construction, swaps the follow button for
 * an ok button, and fades the ok button out after a short delay.
 */
package com.selvivia.android.ui.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.selvivia.android.R;
import com.selvivia.android.model.User;
import com.selvivia.android.ui.Animations;
import com.selvivia.android.ui.widget.SelviviaImage;
import com.selvivia.android.ui.widget.typeface.TypefaceTextView;
import com.selvivia.android.utils.SharedPrefsManager;

import java.util.ArrayList;

public class SuggestedUserAdapter extends ArrayAdapter<User> {

    private Context mContext;
    private LayoutInflater mInflater;
    private int originalX;
    /**
     * Receives the id of each user followed from a row; it is set once in the constructor and
     * called with no null check, so callers must pass a non-null listener.
     */
    private SuggestedUserListener mListener;

    public SuggestedUserAdapter(Context context, ArrayList<User> items, SuggestedUserListener listener) {
        super(context, R.layout.list_item_photo, items);
        mContext = context;
        mListener = listener;
        mInflater = (LayoutInflater) context.getSystemService(android.app.Service.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        SuggestedUserViewHolder holder;
        final User user = getItem(position);
        // A null view means no row is available to recycle, so the layout is inflated and its
        // child views are looked up once and cached in a holder; recycled rows get their holder
        // back from the tag.
        if(convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_suggested_user, null);
            holder = new SuggestedUserViewHolder();

            holder.userAvatar = (SelviviaImage) convertView.findViewById(R.id.user_avatar);
            holder.username = (TypefaceTextView) convertView.findViewById(R.id.username);
            holder.userDescription = (TypefaceTextView) convertView.findViewById(R.id.description);
            originalX = holder.userDescription.getWidth();
            holder.userDescription.setFontScale();

            holder.followButton = convertView.findViewById(R.id.followButton);
            holder.okButton = convertView.findViewById(R.id.okButton);

            convertView.setTag(holder);
        } else {
            holder = (SuggestedUserViewHolder) convertView.getTag();
        }

        // Final copy so the anonymous click listener below can capture the holder.
        final SuggestedUserViewHolder holder1 = holder;


        // A null or empty description clears any text a recycled row may still hold.
        if(user.description != null && user.description.length() > 0) {
            holder.userDescription.setText(user.description);
            // shift the description left by half of 10% of its text width
            float newWidth = holder.userDescription.getPaint().measureText(user.description);
            // For a measured text width of 200 px, diff is 200 - 180 = 20, so the view moves 10 px
            // to the left.
            float diff = newWidth-newWidth* .9f;
            holder.userDescription.setTranslationX(diff / -2.0f);
        } else {
            holder.userDescription.setText("");
        }

        if (holder.followButton != null) {
            // The listener is set again on every bind because a recycled row still carries the
            // previous user's listener; this one captures the current position, holder and user.
            holder.followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    processRowClick(position, holder1, user);
                }
            });
        }
        holder.userAvatar.animate(user.getWebpUrl(), user.getUserName(), 60);
        holder.username.setText(user.getUserName());

        // INVISIBLE rather than GONE, so the hidden button keeps its space in the row.
        if (user.isFollowed() || user.getId() == SharedPrefsManager.getInstance(mContext).getUserId()) {
            holder.followButton.setVisibility(View.INVISIBLE);
        } else {
            holder.followButton.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * Notifies the listener first, then replaces the follow button with the ok button, using GONE
     * so the follow button's space is freed. After 400 ms the ok button starts the fade-out from
     * Animations.fadeOutOld. The Handler binds to the calling thread's looper, which is the main
     * thread when this runs from a click.
     */
    private void processRowClick(int position, final SuggestedUserViewHolder suggestedUserViewHolder, User user) {
        mListener.onAddFollower(user.getId());
        suggestedUserViewHolder.followButton.setVisibility(View.GONE);
        suggestedUserViewHolder.okButton.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // This method will be executed once the timer is over
                suggestedUserViewHolder.okButton.startAnimation(Animations.fadeOutOld(suggestedUserViewHolder.okButton, 250));
            }
        }, 400);



    }

    public interface SuggestedUserListener{
        void onAddFollower(long userId);
    }

    /**
     * Caches a row's child views so a recycled row needs no findViewById calls; okButton is only
     * made visible after a follow tap.
     */
    static class SuggestedUserViewHolder {
        SelviviaImage userAvatar;
        TypefaceTextView username;
        TypefaceTextView userDescription;
        View followButton;
        View okButton;
    }
}
