/*
 * Shows a flat list of people in a RecyclerView, one person row per item with no title or header
 * rows, so adapter positions equal list indices. Each bind fills in the text and photo and sends
 * avatar and follow taps to the listener given at construction. It also sets button visibility
 * from the follow state and trims the name's top padding to its glyphs.
 */
package com.selvivia.android.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.selvivia.android.R;
import com.selvivia.android.ui.findfriends.PersonFriendItem;
import com.selvivia.android.ui.widget.SelviviaImage;

import java.util.List;

public class FriendsListRecyclerAdapter extends RecyclerView.Adapter<FriendsListRecyclerAdapter.PersonViewHolder> {

    private final Context mContext;
    private List<PersonFriendItem> mData;
    private final Resources mResources;
    private final FindFriendsListListener mFindFriendsListListener;

    public FriendsListRecyclerAdapter(Context context, List<PersonFriendItem> myDataSet,  FindFriendsListListener findFriendsListListener) {
        mContext = context;
        mData = myDataSet;
        mFindFriendsListListener = findFriendsListListener;
        mResources = mContext.getResources();
        // Row identity comes from each item's getId, so ids must be unique within the list.
        setHasStableIds(true);
    }

    @Override
    public PersonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // Every view type gets the same person layout, whatever getItemViewType reports.
        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.person_friend_row, parent, false);

        return new PersonViewHolder(v);
    }

    @Override
    public void onBindViewHolder(PersonViewHolder holder, int position) {
        PersonFriendItem item = mData.get(position);
        bindPerson(holder, item, mFindFriendsListListener);
    }

    @Override
    public int getItemViewType(int position) {
        return mData.get(position).getType();
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public long getItemId(int position) {
        return mData.get(position).getId();
    }

    public class PersonViewHolder extends RecyclerView.ViewHolder {
        @InjectView(R.id.person_primary_text) public TextView primaryText;
        @InjectView(R.id.person_secondary_text) public TextView secondaryText;
        @InjectView(R.id.person_photo) public SelviviaImage selviviaImage;
        @InjectView(R.id.connectButton) public Button connectButton;
        @InjectView(R.id.okButton) public Button okButton;

        public PersonViewHolder(View v) {
            super(v);

            ButterKnife.inject(this, v);

        }
    }


    ///////////////////////////////////////////
    //             Helpers
    ///////////////////////////////////////////

    public void bindPerson(
            final PersonViewHolder holder,
            final PersonFriendItem item,
            final FindFriendsListListener listener) {
        holder.primaryText.setText(item.getPrimaryText());
        holder.secondaryText.setText(item.getSecondaryText());

        if(item.getAvatarUrl() != null) {
            holder.selviviaImage.animate(item.getAvatarUrl(), "", 60);
        } else {
            // A recycled row would otherwise keep the previous person's photo.
            holder.selviviaImage.clearImage();
        }

        // Listeners are replaced on every bind and capture this item, so a recycled row reports
        // the person it shows now.
        holder.selviviaImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAvatarClicked(item);
            }
        });

        holder.connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onFollowClicked(holder, item);
            }
        });

        // Followees see neither button; others see only the connect button, and the OK button is
        // hidden in both cases.
        if(item.isFollowee()){
            holder.connectButton.setVisibility(View.GONE);
            holder.okButton.setVisibility(View.GONE);
        }else{
            holder.connectButton.setVisibility(View.VISIBLE);
            holder.okButton.setVisibility(View.GONE);
        }

        Rect textBounds = new Rect();

        // With empty text nothing is measured and textBounds.top stays 0.
        if(holder.primaryText.getText().length() > 0) {
            holder.primaryText
                    .getPaint()
                    .getTextBounds(holder.primaryText.getText().toString(),
                    0,
                    holder.primaryText.getText().length() - 1,
                    textBounds);
        }

        double ascent = holder.primaryText.getPaint().getFontMetrics().ascent;

        // The extra 0.5 is subtracted before the cast truncates toward zero: ascent -22.0 and top
        // -16 give (int)(-6.5) = -6 pixels of top padding, pulling the text up. Font padding is
        // then switched off so it is not added back.
        holder.primaryText.setPadding(0, (int) (ascent - textBounds.top - 0.5), 0, 0);
        holder.primaryText.setIncludeFontPadding(false);
    }



    //
    // Listeners
    //
    public interface FindFriendsListListener {
        void onFollowClicked(PersonViewHolder holder, PersonFriendItem item);
        /**
         * Fired by a tap on the photo, with the item bound to that row at the time.
         */
        void onAvatarClicked(PersonFriendItem item);
    }

}
