/*
 * Shows party members in a grid three across, with one extra loading row at the end while more may
 * come. The constructor packs the member list into rows of three. getItemCount, getItemViewType
 * and onBindViewHolder all use the noMoreToLoad flag to decide whether a footer position exists
 * just past the last row, and binding that footer asks the load-more listener for more. Each slot
 * shows a member's image and name and opens that member's video profile when tapped; empty slots
 * are hidden.
 */
package com.selvivia.android.parties;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Point;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.selvivia.android.R;
import com.selvivia.android.model.server.responses.PartyMember;
import com.selvivia.android.ui.videoprofile.VideoProfileActivity;
import com.selvivia.android.ui.widget.GenericFooterViewHolderItem;
import com.selvivia.android.ui.widget.SelviviaImage;
import com.selvivia.android.ui.wow.LoadMoreListener;

import java.util.ArrayList;
import java.util.List;

public class PartyMemberRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Id reported for the footer position, so that stable ids cover every position, including the
     * one past the rows.
     */
    private long FOOTER_ID = 930L;
    private int REGULAR_TYPE = 0;
    private int FOOTER_TYPE = 1;
    private List<PartyMemberRowItem> mData;
    private final Resources mResources;
    private LoadMoreListener mLoadMoreListener;
    /**
     * Starts false, so the footer is present until setNoMoreToLoad is called; nothing in this
     * class sets it back.
     */
    private boolean noMoreToLoad;
    private final Activity mContext;
    private boolean mIsPrivate = true;
    private Point mScreenSize;

    public PartyMemberRecyclerAdapter(Activity context, List<PartyMember> myDataSet, boolean isPrivate,
            LoadMoreListener loadMoreListener, Point screenSize) {
        mContext = context;
        mData = convertData(myDataSet);
        mResources = mContext.getResources();
        mIsPrivate = isPrivate;
        mLoadMoreListener = loadMoreListener;
        // With stable ids, getItemId must give an id for every position: rows use their own ids
        // and the footer uses FOOTER_ID.
        setHasStableIds(true);
        mScreenSize = screenSize;
    }

    @Override
    public int getItemCount() {
        // Example: seven members make three rows. While more may load the count is 4 and position
        // 3 is the footer; after setNoMoreToLoad the count is 3.
        if (noMoreToLoad) {
            return mData.size();
        } else {
            return mData.size() + 1;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == REGULAR_TYPE) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.party_member_row, parent, false);
            holder = new PersonRowViewHolder(v, mIsPrivate, mScreenSize);
        } else {
            holder = new GenericFooterViewHolderItem(LayoutInflater.from(parent.getContext()));
        }
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        // The position equal to the row count is the footer only while more may load. This matches
        // the check in onBindViewHolder, so the footer holder is never cast to
        // PersonRowViewHolder.
        if (position >= mData.size() && !noMoreToLoad) {
            return FOOTER_TYPE;
        }

        return REGULAR_TYPE;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        if (position >= getItemCount() - 1 && !noMoreToLoad) {

            if (noMoreToLoad) {
                holder.itemView.setVisibility(View.GONE);
            } else {
                // Runs every time the footer is bound, so the listener can be asked more than
                // once.
                mLoadMoreListener.onLoadMore();
            }
        } else {
            // Every position below the footer is a row, and onCreateViewHolder builds a
            // PersonRowViewHolder for the regular type.
            final PersonRowViewHolder personHolder = (PersonRowViewHolder) holder;
            final PartyMemberRowItem item = mData.get(position);
            if (item != null) {
                bindImages(personHolder, item);
            }
        }
    }

    private void bindImages(final PersonRowViewHolder holder, final PartyMemberRowItem item) {
        bindImage(holder.leftImage, item.leftUser);
        bindImage(holder.centerImage, item.centerUser);
        bindImage(holder.rightImage, item.rightUser);
    }

    /**
     * A slot is hidden and loses its click listener when the member, its user or the user's image
     * URL is null, so a recycled view shows nothing from the previous row bound there.
     */
    private void bindImage(SelviviaImage image, final PartyMember user) {
        if (user != null && user.user != null && user.user.getWebpUrl() != null) {
            image.setVisibility(View.VISIBLE);
            image.animate(user.user.getWebpUrl(), "", 250);
            image.showCenterTag(user.user.getUserName());
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VideoProfileActivity.launch(mContext, user.user.getId(), user.user.getUserName(), user.user.getWebpUrl(), "");
                }
            });

            image.showDisabledShield(user.status == 0);
        } else {
            image.setOnClickListener(null);
            image.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public long getItemId(int position) {
        // Positions past the rows can only be the footer, which gets the fixed id.
        return position < mData.size() ? mData.get(position).getId() : FOOTER_ID;
    }

    public class PersonRowViewHolder extends RecyclerView.ViewHolder {
        @InjectView(R.id.photoL)
        public SelviviaImage leftImage;

        @InjectView(R.id.photoC)
        public SelviviaImage centerImage;

        @InjectView(R.id.photoR)
        public SelviviaImage rightImage;

        public PersonRowViewHolder(View v, boolean isPrivate, Point screenSize) {
            super(v);
            ButterKnife.inject(this, v);

            // Each slot takes a third of the screen width at a 3:4 width-to-height ratio. A
            // 1080-pixel-wide screen gives 360 by 480, and integer division drops any remainder.
            int width = screenSize.x / 3;
            int height = (int) (width * 4.0f / 3.0f);
            setParams(leftImage, width, height);
            setParams(centerImage, width, height);
            setParams(rightImage, width, height);
        }

        private void setParams(SelviviaImage image, int w, int h) {
            // Edits the view's existing layout params in place, then sets them again so the new
            // size takes effect.
            ViewGroup.LayoutParams imageParams = image.getLayoutParams();
            imageParams.width = w;
            imageParams.height = h;
            image.setLayoutParams(imageParams);
        }
    }

    private List<PartyMemberRowItem> convertData(List<PartyMember> myDataSet) {
        List<PartyMemberRowItem> data = new ArrayList<>();
        // Steps by three and fills the missing slots of the last row with null. Seven members give
        // rows [0,1,2], [3,4,5] and [6,null,null], and an empty list gives no rows.
        for (int i = 0; i < myDataSet.size(); i += 3) {
            PartyMember left = myDataSet.get(i);
            PartyMember center = i + 1 < myDataSet.size() ? myDataSet.get(i + 1) : null;
            PartyMember right = i + 2 < myDataSet.size() ? myDataSet.get(i + 2) : null;
            data.add(new PartyMemberRowItem(left, center, right));
        }
        return data;
    }

    /**
     * Only flips the flag and does not notify the list; the footer drops out the next time the
     * list reads the count.
     */
    public void setNoMoreToLoad() {
        noMoreToLoad = true;
    }
}
