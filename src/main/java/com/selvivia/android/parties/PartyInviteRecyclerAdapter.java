/*
 * Shows a list of users to invite to a party, one row per User, and reports taps on a row's photo
 * or add button to a PartyInviteListener. Each row's holder is styled once for a private or public
 * party, then rebound per position with the user's names, photo and click handlers. The add
 * button's visibility comes from asking the owning PartyInviteActivity whether the user is already
 * added. The photo animation restarts when a row is attached to the window and is cleared when the
 * row is detached.
 */
package com.selvivia.android.parties;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.selvivia.android.R;
import com.selvivia.android.model.User;
import com.selvivia.android.ui.widget.SelviviaImage;

import java.lang.ref.WeakReference;
import java.util.List;

public class PartyInviteRecyclerAdapter extends RecyclerView.Adapter<PartyInviteRecyclerAdapter.PersonViewHolder> {


    public static interface PartyInviteListener {

        public void onAvatarClicked(User user);
        public void onAddClicked(User user);

    }

    /**
     * Holds one row's views. isPrivate picks the add button's background and text colour once,
     * when the holder is created, so a holder keeps that style through every rebind.
     */
    public class PersonViewHolder extends RecyclerView.ViewHolder {

        @InjectView(R.id.person_primary_text)
        public TextView primaryText;
        @InjectView(R.id.person_secondary_text)
        public TextView secondaryText;
        @InjectView(R.id.person_photo)
        public SelviviaImage selviviaImage;
        @InjectView(R.id.addButton)
        public Button addButton;

        public PersonViewHolder(View v, boolean isPrivate) {
            super(v);
            ButterKnife.inject(this, v);
            if (isPrivate) {
                addButton.setBackground(v.getResources().getDrawable(R.drawable.private_invite_add_button_background));
                addButton.setTextColor(v.getResources().getColor(R.color.light_purple));
            } else {
                addButton.setBackground(v.getResources().getDrawable(R.drawable.public_invite_add_button_background));
                addButton.setTextColor(v.getResources().getColor(R.color.hyper_green));
            }
        }
    }

    /**
     * Held weakly so the adapter does not keep the activity alive. Once the activity is collected,
     * get() returns null and every add button is shown.
     */
    private final WeakReference<PartyInviteActivity> mActivityRef;
    private List<User> mData;
    private final PartyInviteListener mListener;
    private final Context mContext;
    /**
     * The constructor always replaces this default, and onCreateViewHolder passes the value to
     * every new holder.
     */
    private boolean mIsPrivate = true;

    public PartyInviteRecyclerAdapter(Context context, List<User> myDataSet, boolean isPrivate, PartyInviteListener listener, PartyInviteActivity activity) {
        mContext = context;
        mData = myDataSet;
        mListener = listener;
        mIsPrivate = isPrivate;
        mActivityRef = new WeakReference<PartyInviteActivity>(activity);
        // Stable ids come from getItemId, where a null entry reports -1.
        setHasStableIds(true);
    }

    @Override
    public PersonViewHolder onCreateViewHolder(ViewGroup parent,
                                               int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.party_invite_friend_row, parent, false);
        PersonViewHolder vh = new PersonViewHolder(v, mIsPrivate);
        return vh;
    }

    @Override
    public void onBindViewHolder(PersonViewHolder holder, int position) {

        setupPadding(holder, position);

        final User item = mData.get(position);

        bindPerson(holder, item);

    }

    /**
     * Only the first row gets extra top padding (default_padding) and every other row gets 0. The
     * else branch matters because holders are recycled: a holder that last showed position 0 would
     * otherwise keep the gap when rebound at, say, position 5.
     */
    private void setupPadding(RecyclerView.ViewHolder holder, int position) {

        if (position == 0) {
            holder.itemView.setPadding(holder.itemView.getPaddingLeft(),
                    (int) mContext.getResources().getDimension(R.dimen.default_padding),
                    holder.itemView.getPaddingRight(),
                    holder.itemView.getPaddingBottom());
        }
        else {
            holder.itemView.setPadding(holder.itemView.getPaddingLeft(),
                    0,
                    holder.itemView.getPaddingRight(),
                    holder.itemView.getPaddingBottom());
        }
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public long getItemId(int position) {
        return mData.get(position) == null ? -1 : mData.get(position).getId();
    }

    public void bindPerson(PersonViewHolder holder, final User item) {

        // A null user clears the row's texts and click listeners left by the recycled holder.
        if (item != null) {
            holder.primaryText.setText(item.getUserName());
            holder.secondaryText.setText(item.getDisplayName());
            if (item.getWebpUrl() != null) {
                holder.selviviaImage.animate(item.getWebpUrl(), "", 60);
            }

            holder.selviviaImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onAvatarClicked(item);
                }
            });

            holder.addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button hides at once so a second tap cannot add the user again, and a
                    // later rebind recomputes its visibility from isUserAdded.
                    v.setVisibility(View.GONE);
                    mListener.onAddClicked(item);

                }
            });

            // Both branches set visibility because a recycled holder may still carry GONE from
            // another user.
            if (mActivityRef.get() != null && mActivityRef.get().isUserAdded(item)) {
                holder.addButton.setVisibility(View.GONE);
            } else {
                holder.addButton.setVisibility(View.VISIBLE);
            }

        } else {
            holder.primaryText.setText("");
            holder.secondaryText.setText("");
            holder.selviviaImage.setOnClickListener(null);
            holder.addButton.setOnClickListener(null);
        }

    }

    /**
     * getPosition can be -1 (no position) or past the end after the data changed, so both bounds
     * are checked before reading the user whose photo animation is restarted.
     */
    public void onViewAttachedToWindow(PersonViewHolder holder) {
        if (holder != null && holder.getPosition() < mData.size()) {
            if (holder != null && holder.getPosition() >= 0 && holder.getPosition() < mData.size() && mData.get(holder.getPosition()) != null && mData.get(holder.getPosition()).getWebpUrl() != null) {
                holder.selviviaImage.animate(mData.get(holder.getPosition()).getWebpUrl(), "", 60);
            }
        }
    }


    /**
     * Releases the image when the row leaves the window, and onViewAttachedToWindow loads it
     * again.
     */
    public void onViewDetachedFromWindow(PersonViewHolder holder) {
        if (holder != null) {
            try {
                holder.selviviaImage.clearImage();
            } catch (Exception e) {
                // ignored so a failed clear does not crash
            }
        }

    }


}
