/*
 * Runs the main Wow feed list, with one row per post plus a trailing footer row whose binding asks
 * the LoadMoreListener for more posts. getItemViewType picks a layout for each post (link with
 * title, link without title, video, roundup or regular). onCreateViewHolder inflates that layout
 * into a RegularWowHolderItem or RoundupWowHolderItem, using photo sizes computed once from the
 * screen width. Post text is bound in onBindViewHolder, while images are bound only when a row
 * attaches to the window. When a row detaches, its images are released and the holder is cleaned
 * up.
 */
package com.selvivia.android.ui.wow;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.R;
import com.selvivia.android.model.server.responses.WowPost;
import com.selvivia.android.utils.SelviviaSize;

import java.util.List;

public class WowRecyclerAdapter extends RecyclerView.Adapter<WowViewHolder> {

    /**
     * View type ids returned by getItemViewType; TYPE_FOOTER is used only for the extra last
     * position.
     */
    private final int TYPE_REGULAR = 0;
    private final int TYPE_ROUNDUP = 1;
    private final int TYPE_FOOTER = 2;
    private final int TYPE_LINK_TITLE = 3;
    private final int TYPE_LINK_NO_TITLE = 4;
    private final int TYPE_VIDEO = 5;

    private final List<WowPost> mDataSet;
    private final Activity mContext;
    private final LoadMoreListener mListener;

    /**
     * Inset in pixels; loadResources subtracts it from each side of the screen width for the inset
     * sizes.
     */
    private int mDefaultInset;

    /**
     * These are set once in loadResources and stay null if it returns early.
     */
    private SelviviaSize fullRowOfTwoSize;
    private SelviviaSize insetRowOfTwoSize;
    private SelviviaSize insetFullSize;
    private SelviviaSize fullSize;
    private Drawable tagDrawable;

    public WowRecyclerAdapter(Activity context,
                              List<WowPost> dataSet,
                              LoadMoreListener listener) {

        mContext = context;
        // loadResources reads mContext, so mContext must be assigned before this call.
        loadResources();
        mDataSet = dataSet;
        mListener = listener;
    }

    @Override
    public WowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        WowViewHolder holder;

        if (viewType == TYPE_ROUNDUP) {
            final View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.wow_list_roundup, parent, false);
            holder = new RoundupWowHolderItem(v, fullRowOfTwoSize, tagDrawable);
        } else if (viewType == TYPE_FOOTER) {
            final View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_feed_footer, parent, false);
            holder = new FooterViewHolderItem(v);
        } else if (viewType == TYPE_LINK_TITLE) {
            final View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.wow_list_link_title, parent, false);
            // The link and video types all use RegularWowHolderItem and differ only in the layout
            // inflated.
            holder = new RegularWowHolderItem(v, fullRowOfTwoSize,
                    insetRowOfTwoSize, mDefaultInset, insetFullSize, fullSize, tagDrawable);
        } else if (viewType == TYPE_LINK_NO_TITLE) {
            final View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.wow_list_link_no_title, parent, false);
            holder = new RegularWowHolderItem(v, fullRowOfTwoSize,
                    insetRowOfTwoSize, mDefaultInset, insetFullSize, fullSize, tagDrawable);
        } else if (viewType == TYPE_VIDEO) {
            final View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.wow_video_item, parent, false);
            holder = new RegularWowHolderItem(v, fullRowOfTwoSize,
                    insetRowOfTwoSize, mDefaultInset, insetFullSize, fullSize, tagDrawable);
        } else {
            final View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.wow_list_regular, parent, false);
            holder = new RegularWowHolderItem(v, fullRowOfTwoSize, insetRowOfTwoSize,
                    mDefaultInset, insetFullSize, fullSize, tagDrawable);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(WowViewHolder holder, int position) {
        // The position equal to the data size is the footer, and binding it asks for more posts.
        // For example, with 20 posts, binding position 20 calls onLoadMore.
        if (position < mDataSet.size()) {
            WowPost post = mDataSet.get(position);
            setupPadding(holder, position);
            holder.bindPost(post, mContext);
        } else {
            mListener.onLoadMore();
        }
    }

    @Override
    public int getItemCount() {
        // The +1 is the footer row, so an empty data set still shows the footer and triggers a
        // load.
        return mDataSet.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Checks run in a fixed order: a post with both link_url and link_text non-empty is a link
        // row, then a non-empty video_url makes a video row, and only then is is_roundup
        // considered. A null post falls back to a regular row.
        if (position < mDataSet.size()) {
            if (mDataSet != null && mDataSet.get(position) != null) {
                if (mDataSet.get(position).link_url != null && !mDataSet.get(position).link_url.isEmpty()
                        && mDataSet.get(position).link_text != null && !mDataSet.get(position).link_text.isEmpty()) {
                    if (mDataSet.get(position).title != null && !mDataSet.get(position).title.isEmpty()) {
                        return TYPE_LINK_TITLE;
                    } else {
                        return TYPE_LINK_NO_TITLE;
                    }
                } else if (mDataSet.get(position).video_url != null && !mDataSet.get(position).video_url.isEmpty()) {
                    return TYPE_VIDEO;
                } else {
                    return mDataSet.get(position).is_roundup ? TYPE_ROUNDUP : TYPE_REGULAR;
                }
            }
            return TYPE_REGULAR;
        } else {
            return TYPE_FOOTER;
        }
    }

    // Sets the top padding of the first element to the toolbar height, and of all others to 0
    private void setupPadding(final RecyclerView.ViewHolder vhi, final int position) {
        if (position == 0) {
            // Sets the top padding to the height of the toolbar
            vhi.itemView.setPadding(
                    vhi.itemView.getPaddingLeft(),
                    (int)mContext.getResources().getDimension(R.dimen.toolbar_height),
                    vhi.itemView.getPaddingRight(),
                    vhi.itemView.getPaddingBottom());
        } else {
            // Holders are recycled, so one that was used at position 0 must lose its toolbar
            // padding here.
            vhi.itemView.setPadding(
                    vhi.itemView.getPaddingLeft(),
                    0,
                    vhi.itemView.getPaddingRight(),
                    vhi.itemView.getPaddingBottom());
        }
    }

    /**
     * Each early return logs to Crashlytics and leaves every size, the inset and tagDrawable
     * unset.
     */
    private void loadResources() {
        if (mContext == null) {
            Crashlytics.log("null context load Wow resource");
            return;
        }

        final WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

        if (wm == null) {
            Crashlytics.log("null windowmanager load Wow resource");
            return;
        }

        final Display display = wm.getDefaultDisplay();

        if (display == null) {
            Crashlytics.log("null display load Wow resource");
            return;
        }

        Point point = new Point();
        display.getSize(point);
        final int deviceWidth = point.x;
        mDefaultInset = mContext.getResources().getDimensionPixelOffset(R.dimen.default_wow_inset);

        // If a full-width row of two is displayed
        int displayedWidth = deviceWidth / 2;
        // Every height is 4/3 of its width in integer math. For example, a 1080 px screen gives
        // 540 x 720 for this size.
        int displayedHeight = displayedWidth * 4 / 3;
        fullRowOfTwoSize = new SelviviaSize(displayedWidth, displayedHeight);

        // If an inset row is displayed
        displayedWidth = (deviceWidth - mDefaultInset * 2) / 2;
        // With a 1080 px screen and a 16 px inset, the width is (1080 - 32) / 2 = 524 and the
        // height is 698, truncated from 698.67.
        displayedHeight = displayedWidth * 4 / 3;
        insetRowOfTwoSize = new SelviviaSize(displayedWidth, displayedHeight);

        // If an inset single item is displayed
        displayedWidth = deviceWidth - mDefaultInset * 2;
        // With the same numbers, the width is 1048 and the height is 1397.
        displayedHeight = displayedWidth * 4 / 3;
        insetFullSize = new SelviviaSize(displayedWidth, displayedHeight);

        // If a single full-width item is displayed
        displayedWidth = deviceWidth;
        displayedHeight = displayedWidth * 4 / 3;
        // A 1080 px screen gives 1080 x 1440.
        fullSize = new SelviviaSize(displayedWidth, displayedHeight);

        tagDrawable = ContextCompat.getDrawable(mContext, R.drawable.animated_image_view_tag_white);
    }

    @Override
    public void onViewAttachedToWindow(WowViewHolder holder) {
        // Images are bound on attach rather than on bind. The footer position, and any negative
        // position, never reaches bindImages.
        if (holder != null && holder.getPosition() < mDataSet.size()) {
            // Only bind images when the position is a valid index into the data set
            if (holder != null && holder.getPosition() >= 0 && holder.getPosition() < mDataSet.size()) {
                holder.bindImages(mDataSet.get(holder.getPosition()), mContext);
            }
        }
    }

    @Override
    public void onViewDetachedFromWindow(WowViewHolder holder) {
        if (holder != null) {
            // An exception from clearImageRequests is swallowed so that cleanup still runs.
            try {
                holder.clearImageRequests();
            } catch (Exception e) {
            }
            holder.cleanup();
        }
    }

    /**
     * Holds the footer row, which has no post, so every hook does nothing.
     */
    public class FooterViewHolderItem extends WowViewHolder {

        public FooterViewHolderItem(View itemView) {
            super(itemView);
        }

        @Override
        public void bindPost(WowPost post, Activity c) {

        }

        @Override
        public void bindImages(WowPost post, Context c) {

        }

        @Override
        public void clearImageRequests() {

        }

        @Override
        public void cleanup() {

        }
    }
}
