/*
 * Supplies a horizontal, effectively endless strip of photos for one roundup post. For any
 * non-empty list it reports Integer.MAX_VALUE items and maps each position back onto the list by
 * modulo. Each cell loads its photo and gets a double-click listener. A single click schedules a
 * delayed WeakRunnable that calls back into onRunableComplete. A double click sets a flag shared
 * by all cells and likes the photo, so the pending callback finds the flag, clears it and does not
 * open the detail screen.
 */
package com.selvivia.android.ui.wow;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.analytics.HHAnalytics;
import com.selvivia.android.model.server.responses.WowPhoto;
import com.selvivia.android.network.volley.ResponseListener;
import com.selvivia.android.ui.Animations;
import com.selvivia.android.ui.activity.PhotoDetailActivity;
import com.selvivia.android.ui.listener.DoubleClickListener;
import com.selvivia.android.ui.videoprofile.VideoProfileActivity;
import com.selvivia.android.ui.widget.SelviviaImage;
import com.selvivia.android.utils.SelviviaSize;
import com.selvivia.android.utils.references.RunnableCompleteListener;
import com.selvivia.android.utils.references.WeakRunnable;
import com.selvivia.android.volley.VolleyError;

import java.util.List;

public class RoundupRecyclerAdapter extends RecyclerView.Adapter<RoundupItemHolder>
        implements RunnableCompleteListener<WowPhoto>{
    private final List<WowPhoto> mPhotos;
    private final Context mContext;
    private final SelviviaSize mPhotoSize;
    private final boolean mShowUsername;
    private final Handler mHandler;

    /**
     * Set by a double click and read by the next onRunableComplete, which resets it instead of
     * launching the detail screen; one flag serves every cell of this adapter.
     */
    private boolean mSingleClickCanceled;
    private final Drawable mTagBackground;

    public RoundupRecyclerAdapter(Context c,
                                  List<WowPhoto> photos,
                                  boolean showUsername,
                                  SelviviaSize size,
                                  Drawable tagBackground) {
        mContext = c;
        mPhotos = photos;
        mShowUsername = false;
        mPhotoSize = size;
        mHandler = new Handler();
        mTagBackground = tagBackground;
    }

    @Override
    public RoundupItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.roundup_list_item, parent, false);

        return new RoundupItemHolder(v, mPhotoSize);
    }

    @Override
    public void onBindViewHolder(RoundupItemHolder holder, final int position) {
        holder.image.clearImage();
        // Positions wrap around the photo list, e.g. with 3 photos position 10001 maps to photo 2;
        // an empty list reports no items (getItemCount), so this never divides by zero.
        final WowPhoto photo = mPhotos.get(position % mPhotos.size());

        holder.image.animate(photo.getWebpUrl(), "", 250);
        setPhotoOnClickListener(photo, mContext, holder.image);

        if (mShowUsername) {
            holder.image.showWowTag(photo.getOwner().getUsername());
            holder.image.getWowTag().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VideoProfileActivity.launch((Activity)mContext,
                            photo.getOwner().getId(),
                            photo.getOwner().getUsername(),
                            photo.getOwner().getWebpUrl(),
                            "Wow");
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null or empty list yields 0 items, so onBindViewHolder is never reached for it. Any
        // other list reports Integer.MAX_VALUE, which lets RoundupWowHolderItem start at position
        // 10000 and scroll either way.
        return mPhotos == null || mPhotos.isEmpty() ? 0 : Integer.MAX_VALUE;
    }

    @Override
    public void onViewDetachedFromWindow(RoundupItemHolder holder) {
        // Exceptions from clearing are swallowed so that detaching a cell never throws.
        if (holder != null) {
            try {
                holder.image.clearImage();
            } catch (Exception e) {
                // Squelch
            }
        }
    }

    private void setPhotoOnClickListener(final WowPhoto photo, final Context c, final SelviviaImage image) {
        image.setOnClickListener(new DoubleClickListener() {

            @Override
            public void onSingleClick(View v) {
                // Waits 240 ms before opening the detail screen so a double click in between can
                // set mSingleClickCanceled first. The WeakRunnable is given this adapter and the
                // photo, which reach onRunableComplete as its args.
                mHandler.postDelayed(new WeakRunnable<>("", RoundupRecyclerAdapter.this, photo), 240);
            }

            @Override
            public void onDoubleClick(View v) {
                mSingleClickCanceled = true;
                like(photo, image);
            }
        });
    }

    /**
     * The heart animation plays at once, without waiting for the like request. A successful
     * response records two analytics events, and an error response is ignored.
     */
    private void like(final WowPhoto photo, SelviviaImage image) {
        App.getApiController().likePhoto(photo.getSlug(), new ResponseListener<Void>() {
            @Override
            public void onResponse(Void response) {
                HHAnalytics.trackEngagementEventWithAction("Like", "");
                HHAnalytics.trackEvent(mContext, "Liked", "", "");
            }

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        Animations.animateHeart(image, image.getContext(), false);
    }

    @Override
    public void onRunableComplete(String tag, WowPhoto args) {
        // A double click already handled this tap, so the flag is consumed and no screen opens.
        if (mSingleClickCanceled) {
            mSingleClickCanceled = false;
        } else {
            // mContext must be an Activity for this cast. A photo without an owner passes an empty
            // username.
            PhotoDetailActivity.launch((Activity)mContext, args.getSlug(),
                    args.getWebpUrl(), args.getId(), args.getOwner() != null ? args.getOwner().getUsername() : "",
                    "Wow", "");
        }
    }
}
