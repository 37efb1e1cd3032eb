/*
 * Feeds a RecyclerView of parties: position 0 is a create button, positions 1 to size show
 * mDataSet entries shifted by one, and while more can load a trailing footer triggers the
 * LoadMoreListener each time it is bound. Party rows react to taps, delete clicks and horizontal
 * swipes; a left swipe first resets every bound row through mViewHolders, then slides this row's
 * cover and text left to reveal its delete frame. The activity indicator's tag carries whether a
 * swipe hid it, so a later restore can show it again.
 */
package com.selvivia.android.ui.party;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.R;
import com.selvivia.android.model.server.responses.PartyCover;
import com.selvivia.android.parties.CreatePartyActivity;
import com.selvivia.android.ui.listener.OnSwipeTouchListener;
import com.selvivia.android.ui.widget.SelviviaImage;
import com.selvivia.android.ui.wow.LoadMoreListener;
import com.selvivia.android.utils.Date;
import com.selvivia.android.utils.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class PartyListRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final int TYPE_PARTY = 0;
    private final int TYPE_CREATE_BUTTON = 1;
    private final int TYPE_FOOTER = 2;
    private final Activity mContext;
    private final List<PartyCover> mDataSet;
    private final LoadMoreListener mLoadMoreListener;
    private final List<PartyListHolderItem> mViewHolders;
    private final PartyItemListener mRemoveItemListener;
    /**
     * Epoch millisecond timestamp, compared against each party's last activity to decide whether
     * the activity indicator is shown.
     */
    private final long mLastViewedPartyList;
    private FooterViewHolderItem mLastFooter;
    /**
     * Set by hideSpinner; once true the footer slot is dropped from the item count.
     */
    private boolean noMoreToLoad = false;
    /**
     * Time of the latest swipe in either direction on any row, read through getLastSwipeTime.
     */
    private long lastSwipeTime;

    public PartyListRecyclerAdapter(Activity context, List<PartyCover> data, LoadMoreListener loadMoreListener, PartyItemListener removeItemListener, long lastViewed) {
        mContext = context;
        mDataSet = data;
        mLoadMoreListener = loadMoreListener;
        mViewHolders = new ArrayList<>();
        mRemoveItemListener = removeItemListener;
        mLastViewedPartyList = lastViewed;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder;

        if (viewType == TYPE_FOOTER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_feed_footer, parent, false);
            holder = new FooterViewHolderItem(v);
            mLastFooter = (FooterViewHolderItem) holder;
        } else if (viewType == TYPE_CREATE_BUTTON) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_create_button, parent, false);
            holder = new CreateButtonHolderItem(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_party, parent, false);
            holder = new PartyListHolderItem(v, mRemoveItemListener);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Position 0 is the create button, which has nothing to bind.
        if (position < 0 || position == 0) {
            return;
        }

        // Only the footer sits past the data; every bind of it asks the listener for the next
        // page.
        if (position > mDataSet.size()) {
            FooterViewHolderItem item = (FooterViewHolderItem) holder;
            item.rootView.setVisibility(View.VISIBLE);

            mLoadMoreListener.onLoadMore();

        } else {

            PartyListHolderItem item = (PartyListHolderItem)holder;
            setupPadding(item, position);
            // Adapter positions are offset by the create button, so position 1 shows mDataSet
            // index 0.
            item.bind(mDataSet.get(position - 1), mContext, mLastViewedPartyList);
            // A new swipe listener is attached on each bind so it points at this holder's current
            // row.
            item.itemView.setOnTouchListener(new OnSwipeTouchListener(mContext, new PartyListSwipeListener(item)));

            // Collects each distinct party holder ever bound, so eraseOtherDeleteKeys can reset
            // all of them.
            if (!mViewHolders.contains(item)) {
                mViewHolders.add(item);
            }
        }
    }

    public void eraseOtherDeleteKeys() {
        for (PartyListHolderItem item : mViewHolders) {
            item.restoreOriginalState(true);
        }
    }

    @Override
    public int getItemCount() {
        // Data plus the create button, plus the footer while loading may continue; for example 4
        // parties give 6 items, or 5 after hideSpinner.
        return noMoreToLoad ? mDataSet.size() + 1 : mDataSet.size()+2;
    }

    private void setupPadding(PartyListHolderItem vhi, int position) {
        // The last party row gets bottom padding equal to the toolbar height and its text is
        // lifted by half of it; with a 56 px toolbar the padding is 56 and the translation is -28.
        // Other rows are reset to zero because holders are recycled between positions.
        if (position == mDataSet.size()) {
            int toolH = (int)mContext.getResources().getDimension(R.dimen.toolbar_height);
            vhi.itemView.setPadding(vhi.itemView.getPaddingLeft(), 0, vhi.itemView.getPaddingRight(), toolH);
            vhi.textRootView.setTranslationY(((toolH / 2) * -1));


        } else {
            vhi.itemView.setPadding(vhi.itemView.getPaddingLeft(), 0, vhi.itemView.getPaddingRight(), 0);
            vhi.textRootView.setTranslationY(0);
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        // Limits the call to rows whose position maps into mDataSet; the position is shifted by
        // one for the create button.
        if (holder != null && holder.getAdapterPosition() <= mDataSet.size() && holder.getPosition() > 0) {
            if (holder instanceof PartyListHolderItem) {
                PartyCover party = mDataSet.get(holder.getPosition() - 1);
                PartyListHolderItem item = (PartyListHolderItem)holder;
                item.cover.animate(party.cover.webp_thumbnail_url, "", 0);
            }
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        if (holder != null) {
            try {
                // Footer and create button holders fail this cast and the exception is swallowed,
                // so only party covers are cleared.
                PartyListHolderItem item = (PartyListHolderItem) holder;
                item.cover.clearImage();
            } catch (Exception e) { }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // 0 maps to the create button, 1 to size to party rows, and anything beyond to the footer.
        return position == 0 ? TYPE_CREATE_BUTTON :
                position <= mDataSet.size() ? TYPE_PARTY : TYPE_FOOTER;
    }

    public void hideSpinner() {
        // Removes the footer slot and redraws the whole list so it disappears.
        noMoreToLoad = true;
        notifyDataSetChanged();
    }

    public long getLastSwipeTime() {
        return lastSwipeTime;
    }

    public static class PartyListHolderItem extends RecyclerView.ViewHolder {

        @InjectView(R.id.party_title)
        TextView title;
        @InjectView(R.id.party_cover)
        SelviviaImage cover;
        @InjectView(R.id.party_subtitle)
        TextView subtitle;
        @InjectView(R.id.party_list_item_date)
        TextView date;
        @InjectView(R.id.partyListItemRootView)
        View textRootView;
        @InjectView(R.id.party_delete_button_frame)
        View deleteButtonContainer;
        @InjectView(R.id.activity_indicator)
        View activityIndicator;

        private final PartyItemListener mRemoveItemListener;

        public PartyListHolderItem(View itemView, PartyItemListener listener) {
            super(itemView);
            ButterKnife.inject(this, itemView);

            // Hidden until checkLastViewed decides otherwise during bind.
            activityIndicator.setVisibility(View.GONE);

            cover.useNoise();
            mRemoveItemListener = listener;

            // Gap of 5 units converted to pixels between the title text and the lock icon set in
            // setupTitle.
            title.setCompoundDrawablePadding(ViewUtil.convertToPx(5, title.getResources()));
        }

        public void bind(final PartyCover party, Activity a, long lastViewedParty) {

            // reset any swipe state left over from a recycled view
            restoreOriginalState(false);

            setupTitle(party);

            setupSubtitle(party);

            checkLastViewed(party, lastViewedParty);

            cover.animate(party.cover.webp_thumbnail_url, party.cover.slug, 0);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mRemoveItemListener.launchParty(party);
                }
            });

            deleteButtonContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mRemoveItemListener.removeItem(party.id);
                }
            });
        }

        /**
         * Shows the indicator when the party's last activity came after lastViewedParty. Example:
         * viewed 10 minutes ago and active 3 minutes ago gives 600000 - 180000 > 0, so it is
         * shown. An unparsable last_activity hides it and is logged to Crashlytics.
         */
        private void checkLastViewed(PartyCover party, long lastViewedParty) {
            long timeSinceLastCheck = System.currentTimeMillis() - lastViewedParty;
            boolean showIndicator;
            try {
                //only show indicator if last activity is more recent than last time viewed
                showIndicator = timeSinceLastCheck - Date.calculateTimePassedInMilis(party.last_activity) > 0;
            } catch (IllegalArgumentException e) {
                showIndicator = false;
                Crashlytics.log("error time check: " + party.last_activity);
                Crashlytics.logException(e);
            }
            activityIndicator.setVisibility(showIndicator ? View.VISIBLE : View.GONE);
        }

        public View getRootView() {
            return itemView;
        }

        private void setupTitle(PartyCover party) {
            title.setText(party.title);

            // Expired parties are white; live ones are purple when privacy is 0 and green
            // otherwise.
            if (!party.expired) {
                if (party.privacy == 0) {
                    title.setTextColor(title.getContext().getResources().getColor(R.color.hyper_purple));
                } else {
                    title.setTextColor(title.getContext().getResources().getColor(R.color.hyper_green));
                }
            } else {
                title.setTextColor(title.getContext().getResources().getColor(R.color.white));
            }

            // The lock is shown for privacy 0 whether or not the party has expired; setBounds
            // gives it a 9 by 11 size converted to pixels, since setCompoundDrawables draws at the
            // drawable's bounds.
            if (party.privacy == 0) {
                Drawable lock = title.getContext().getResources().getDrawable(R.drawable.private_party_icon);
                int width = ViewUtil.convertToPx(9, title.getContext().getResources());
                int height = ViewUtil.convertToPx(11, title.getContext().getResources());
                lock.setBounds( 0, 0, width, height);
                title.setCompoundDrawables( null, null, lock, null);
            } else {
                title.setCompoundDrawables( null, null, null, null);
            }
        }

        private void setupSubtitle(PartyCover party) {
            // With no photos the subtitle reads LONELY and the date is hidden.
            if (party.photos_count == 0) {
                subtitle.setText("LONELY");
                date.setVisibility(View.GONE);
            } else if (party.expired) {
                subtitle.setText(party.photos_count + " POSTS");
                date.setVisibility(View.GONE);
            } else {
                subtitle.setText(party.cover.owner.getUsername().toUpperCase());

                date.setVisibility(View.VISIBLE);
                date.setText(Date.calculateTimePassedShort(date.getContext(), party.last_activity));
            }
        }

        /**
         * Returns the row to its unswiped look. With respectActiviyTag true the indicator is shown
         * again if a left swipe had hidden it; with false it is hidden. Either way the tag is
         * reset to false afterwards.
         */
        public void restoreOriginalState(boolean respectActiviyTag) {
            cover.setTranslationX(0);
            textRootView.setTranslationX(0);
            deleteButtonContainer.setVisibility(View.GONE);

            if (respectActiviyTag) {
                if ((Boolean)activityIndicator.getTag()) {
                    activityIndicator.setVisibility(View.VISIBLE);
                }
            } else {
                activityIndicator.setVisibility(View.GONE);
            }
            activityIndicator.setTag(new Boolean(false));
            getRootView().setBackgroundColor(cover.getResources().getColor(R.color.common_screen_bg));
        }
    }

    /**
     * launchParty is called on a row tap and removeItem with the party id on a delete frame tap.
     */
    public interface PartyItemListener {
        public void launchParty(PartyCover party);
        public void removeItem(long id);
    }

    public class FooterViewHolderItem extends RecyclerView.ViewHolder {
        public View rootView;

        public FooterViewHolderItem(View itemView) {
            super(itemView);
            rootView = itemView;
        }
    }

    /**
     * An inner class, so the button can launch CreatePartyActivity from the adapter's activity.
     */
    public class CreateButtonHolderItem extends RecyclerView.ViewHolder {
        public View rootView;

        public CreateButtonHolderItem(View itemView) {
            super(itemView);
            rootView = itemView;
            rootView.findViewById(R.id.create_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CreatePartyActivity.launch(mContext);
                }
            });
        }
    }

    private class PartyListSwipeListener implements OnSwipeTouchListener.SwipeListener {

        private final PartyListHolderItem mViewHolder;

        public PartyListSwipeListener(PartyListHolderItem item) {
            mViewHolder = item;
        }

        @Override
        public void onSwipeLeft(MotionEvent originEvent) {
            lastSwipeTime = System.currentTimeMillis();

            // Resets every bound row, this one included, so only one delete frame is open at a
            // time.
            eraseOtherDeleteKeys();
            // Cover and text both move left by the cover's width, uncovering the delete frame
            // behind them.
            mViewHolder.cover.setTranslationX(mViewHolder.cover.getWidth() * -1);
            mViewHolder.textRootView.setTranslationX(mViewHolder.cover.getWidth() * -1);
            mViewHolder.getRootView().setBackgroundColor(mViewHolder.cover.getResources().getColor(R.color.selected_list_item));
            mViewHolder.deleteButtonContainer.setVisibility(View.VISIBLE);

            // A visible indicator is hidden while the delete frame shows, and the tag records that
            // so restoreOriginalState(true) can bring it back.
            if (mViewHolder.activityIndicator.getVisibility() == View.VISIBLE) {
                mViewHolder.activityIndicator.setVisibility(View.GONE);
                //remember the indicator so restoring the item shows it again
                mViewHolder.activityIndicator.setTag(new Boolean(true));
            }
        }

        @Override
        public void onSwipeRight(MotionEvent originEvent) {
            lastSwipeTime = System.currentTimeMillis();
            mViewHolder.restoreOriginalState(true);
        }
    }
}
