package com.selvivia.android.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.mopub.nativeads.NativeAd;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.db.requests.insert.InsertViewedSelviviaDbRequest;
import com.selvivia.android.model.FeedA;
import com.selvivia.android.model.ViewedSelvivia;
import com.selvivia.android.network.volley.ResponseListener;
import com.selvivia.android.ui.fragment.FeedFragment;
import com.selvivia.android.ui.listener.DoubleClickListener;
import com.selvivia.android.ui.tooltip.TooltipView;
import com.selvivia.android.ui.widget.FeedCommentView;
import com.selvivia.android.ui.widget.LikeView;
import com.selvivia.android.ui.widget.SelviviaImage;
import com.selvivia.android.ui.widget.PrivateViewsView;
import com.selvivia.android.ui.widget.ToggleImageButton;
import com.selvivia.android.ui.widget.typeface.TypefaceTextView;
import com.selvivia.android.utils.ConsumedEventsUtil;
import com.selvivia.android.utils.Date;
import com.selvivia.android.utils.Note;
import com.selvivia.android.volley.VolleyError;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class NewFeedRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    implements LikeView.LikeViewListener, FeedCommentView.FeedCommentViewListener {
    private static final String TAG = NewFeedRecyclerAdapter.class.getName();
    private final List<FeedA> mDataSet;
    private final Context mContext;

    private FeedListener mFeedListener;
    /**
     * Id of the signed-in user, compared with post owners to decide whether a private post's view
     * is counted and whether its share button is shown.
     */
    private final long mUserId;

    /**
     * Photo size in pixels: the width is the screen width passed in and the height is derived from
     * it at a 3:4 ratio in the constructor; every item holder sizes its photo container with
     * these.
     */
    private int mImageWidth;
    private int mImageHeight;
    /**
     * Screen height in pixels, used by playAudio(int, int) to measure how much of a row lies above
     * the bottom edge.
     */
    private int mScreenH;

    /**
     * Set by onPause and cleared by onResume; the inner holders read it so that neither a finished
     * prepare nor a playAudio call starts sound while the screen is paused.
     */
    private boolean isPaused;

    /**
     * Holder from the most recent bindPhotoDetail call; every photo-detail method touches only
     * this one holder.
     */
    private ViewHolderItem mViewHolderItem; // only used in photoDetail view

    /**
     * View types returned by getItemViewType and switched on in onCreateViewHolder.
     */
    private static final int ITEM = 0;
    private static final int FOOTER = 1;
    private static final int AD = 2;

    /**
     * When true, each feed row that has audio starts playing as soon as its player is prepared,
     * rather than waiting for playAudio(int, int).
     */
    private boolean playCurrentAudioOnLoad;
    /**
     * Chooses between bindPhotoDetail and the feed binding path; only useDetailLoader sets it.
     */
    private boolean isPhotoDetail = false;
    private boolean mUseDetailLoader = false;
    private boolean mShowPadding = true;

    /**
     * Optional ad; while it is non-null, adapter position 0 is the ad and every data index is the
     * adapter position minus one.
     */
    private NativeAd mNativeAd;

    private List<Long> mLocalViewed;
    /**
     * Every item holder ever created by onCreateViewHolder, kept so onPause and playAudio(int,
     * int) can reach each holder's MediaPlayer, including holders the RecyclerView currently has
     * off screen.
     */
    private List<ViewHolderItem> mViewHolderItems;

    public NewFeedRecyclerAdapter(Context context, List<FeedA> myDataSet, FeedListener listener, long userId, int screenW, int screenH) {
        super();
        mDataSet = myDataSet;
        mContext = context;
        mFeedListener = listener;
        mUserId = userId;
        // Stable ids come from getItemId, which returns the post id for data rows.
        setHasStableIds(true);

        mImageWidth = screenW;
        mScreenH = screenH;
        // A 3:4 portrait frame, so a 1080-pixel-wide screen gives 1080 * 4 / 3 = 1440 pixels of
        // photo height.
        mImageHeight = mImageWidth * 4 / 3;
        mViewHolderItems = new ArrayList<ViewHolderItem>();
    }

    public void setShowPadding(boolean showPadding) {
        mShowPadding = showPadding;
    }

    @Override
    public int getItemViewType(int position) {
        // Example with an ad and 5 posts (7 rows): position 0 is AD, positions 1 to 5 are ITEM
        // because they are below 5 + 1, and position 6 is FOOTER. Without an ad, positions 0 to 4
        // are ITEM and position 5 is FOOTER.
        if (position == 0 && mNativeAd != null) {
            return AD;
        } else if ((mNativeAd == null && position < mDataSet.size()) || (mNativeAd != null && position < mDataSet.size() + 1)) {
            return ITEM;
        }
        return FOOTER;
    }

    @Override
    public void onLikeUsernameClicked(String note, String slug) {
        mFeedListener.onLikeUserClicked(note, slug);
    }

    @Override
    public void onLikeMoreClicked(long id, String slug, int usernames) {
        mFeedListener.onLikeMoreClicked(id, slug, usernames);
    }

    @Override
    public void onCommentUsernameClicked(long userId, String username) {
        mFeedListener.onCommentUserClicked(userId, username);
    }

    @Override
    public void onCommentMoreClicked(long id, long count, String slug, long charsLeft, boolean isPrivate) {
        mFeedListener.onCommentMoreClicked(id, count, slug, charsLeft, isPrivate);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                           int viewType) {

        RecyclerView.ViewHolder vh;

        if (viewType == AD) {
            // The ad SDK builds its own view; onBindViewHolder then renders and prepares the ad
            // into it.
            View adView = mNativeAd.createAdView(mContext, parent);
            vh = new AdViewHolder(adView);
        } else if (viewType == ITEM) {
            View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.feed_list_item, parent, false);
            vh = new ViewHolderItem(v);
            // Registered so the audio loops in onPause and playAudio(int, int) can reach this
            // holder even after it scrolls away.
            mViewHolderItems.add((ViewHolderItem) vh);
        } else {
            View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_feed_footer, parent, false);
            vh = new FooterViewHolderItem(v);
        }

        return vh;
    }

    /**
     * Recycled holders keep the tints that setupPrivacy applied to a previous post, so these are
     * cleared and the like icon is put back to its unliked image before the new post is styled.
     */
    private void reset(ViewHolderItem vhi) {
        vhi.likeBtn.getDrawable().clearColorFilter();
        vhi.shareBtn.getDrawable().clearColorFilter();
        vhi.commentBtn.getDrawable().clearColorFilter();
        vhi.fsBtn.getBackground().clearColorFilter();

        vhi.likeBtn.setImageResource(R.drawable.btn_feed_like);
    }

    public void playCurrentAudioOnLoad(boolean playCurrentAudioOnLoad) {
        this.playCurrentAudioOnLoad = playCurrentAudioOnLoad;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Note.log(TAG, "bind feed item: " + position + " // " + playCurrentAudioOnLoad);
        if (isPhotoDetail) {
            bindPhotoDetail(holder, position);
        } else {
            // The ad takes adapter position 0, so with an ad adapter position 1 reads data index
            // 0; without an ad both are the same.
            int adjustedPosition = mNativeAd == null ? position : position - 1;

            if (position == 0 && mNativeAd != null) {
                mNativeAd.renderAdView(holder.itemView);
                mNativeAd.prepare(holder.itemView);
            } else {
                // Positions at or past the data size belong to the footer, which needs no binding.
                if (adjustedPosition < mDataSet.size()) {
                    FeedA feed = mDataSet.get(adjustedPosition);
                    final ViewHolderItem vhi = (ViewHolderItem) holder;

                    // Releases the previous post's player and forgets its URL, so a recycled
                    // holder can never replay the old post's audio.
                    vhi.reset();

                    setupPadding(vhi, adjustedPosition);

                    if (feed.audioURL != null) {
                        // The flag has to be set before loadAudio, because the prepared callback
                        // reads it to decide whether to start playback.
                        if (playCurrentAudioOnLoad) {
                            vhi.setPlayWhenReady();
                        }

                        vhi.loadAudio(feed.audioURL);
                    } else {
                        vhi.clearAudio();
                    }

                    vhi.likeBtn.setVisibility(View.VISIBLE);
                    // This runs before setupPrivacy in the same bind, so the colours setupPrivacy
                    // picks are always applied to freshly cleared drawables.
                    reset(vhi);

                    vhi.likes.clear();
                    vhi.comments.clear();
                    vhi.heart.setVisibility(View.GONE);

                    // The filter button appears only for a filter with a non-empty id, and shows
                    // that filter's code as its text.
                    if (feed.filter != null && feed.filter.id != null && !feed.filter.id.isEmpty()) {
                        vhi.fsBtn.setText(feed.filter.code);
                        vhi.fsBtn.setVisibility(View.VISIBLE);
                    } else {
                        vhi.fsBtn.setVisibility(View.GONE);
                    }

                    if (feed.getOwner() != null) {
                        vhi.username.setText(feed.getOwner().getUsername());
                        vhi.avatarPhoto.animate(feed.getOwner().getWebpUrl(), feed.getOwner().getUsername(), 60);
                    } else {
                        Crashlytics.logException(new RuntimeException("feed.getOwner() is null"));
                    }

                    // Private posts show a count of views in place of likes, so only one of the
                    // two widgets is visible at a time.
                    if (feed.privacy) {
                        vhi.likes.setVisibility(View.GONE);
                        vhi.views.setVisibility(View.VISIBLE);

                        vhi.views.bindViews(feed, mUserId);
                    } else {
                        vhi.likes.setVisibility(View.VISIBLE);
                        vhi.views.setVisibility(View.GONE);

                        vhi.likes.setLikeCount(feed.getLikeCount(), feed.getLikesArray(), feed.getSlug(), feed.isLiked());
                        vhi.likeBtn.setImageResource(feed.isLiked() ? R.drawable.btn_like_on : R.drawable.btn_feed_like);
                    }

                    vhi.lastUpdateTime.setText(Date.calculateTimePassedShort(mContext, feed.getCreatedAt()));
                    vhi.feedPhoto.animate(feed.getWebpUrl(), "", mImageWidth);

                    // Comments are shown when either the public or the private comment count is
                    // positive.
                    if (feed.getCommentCount() > 0 || feed.getPrivateCommentCount() > 0) {
                        vhi.comments.setFeedComment(feed.getId(), feed.getCommentCount(), feed.getPrivateCommentCount(), feed.getCommentSample(), feed.getSlug(), feed.getUserId(), feed.privacy);
                        vhi.comments.setVisibility(View.VISIBLE);
                    } else {
                        vhi.comments.setVisibility(View.GONE);
                    }

                    if (feed.getEventInfo() != null) {
                        if (feed.getEventInfo().getName() == null) {
                            vhi.locationLayout.setVisibility(View.GONE);
                        } else {
                            vhi.locationLayout.setVisibility(View.VISIBLE);
                            vhi.location.setText(feed.getEventInfo().getName());
                        }
                    } else {
                        vhi.locationLayout.setVisibility(View.GONE);
                    }

                    // set position to tags for later identification
                    vhi.avatarPhoto.setTag(adjustedPosition);
                    // Every click listener set up in ViewHolderItem reads these tags, so
                    // FeedListener always receives data-set indices, never adapter positions
                    // shifted by the ad.
                    vhi.username.setTag(adjustedPosition);
                    vhi.likeBtn.setTag(adjustedPosition);
                    vhi.commentBtn.setTag(adjustedPosition);
                    vhi.feedPhoto.setTag(adjustedPosition);
                    vhi.moreBtn.setTag(adjustedPosition);
                    vhi.shareBtn.setTag(adjustedPosition);
                    vhi.fsBtn.setTag(adjustedPosition);

                    // Runs last, because it overrides the like button visibility and the icon
                    // tints set earlier in this bind.
                    setupPrivacy(feed, vhi, adjustedPosition);
                }

                // consume the feed event once the list is bound up to position 3
                if (position == 3) {
                    // Position here is the adapter position, so with an ad present this fires on
                    // the third post rather than the fourth.
                    ConsumedEventsUtil.consumedEventTriggered("Feed", App.getInstance());
                }
            }
        }

    }

    /**
     * Styles a row for a private or public post and, for a private post by another user whose id
     * is not yet in FeedFragment.viewedIds, records a view. An adjustedPosition of -1 means the
     * call came from updatePhotoDetail: the view widget is bumped on the next frame instead of
     * updating the stored count through PhotoViewRunnable.
     */
    private void setupPrivacy(final FeedA feed, final ViewHolderItem vhi, int adjustedPosition) {
        int iconColor;

        int feedGray = mContext.getResources().getColor(R.color.feed_gray);

        if (feed.privacy) {
            vhi.likeBtn.setVisibility(View.GONE);
            vhi.privacyIndicator.setVisibility(View.VISIBLE);

            // The private-post tooltip names the owner, or formats with an empty string when the
            // owner is missing.
            vhi.privacyTooltip.setText(String.format(
                mContext.getResources().getString(R.string.private_post_info_tooltip), feed.getOwner() != null ? feed.getOwner().getUsername() : ""));
            vhi.privacyIndicator.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    vhi.privacyTooltip.setVisibility(View.VISIBLE);

                    // The Handler is tied to the looper of the thread handling the click and hides
                    // the tooltip 2000 ms after it appears.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            vhi.privacyTooltip.setVisibility(View.GONE);
                        }
                    }, 2000);

                }

            });

            iconColor = mContext.getResources().getColor(R.color.hyper_purple);

            long viewedID = feed.getId();

            // Posts owned by the current user are never counted, and an id already in the shared
            // set is skipped, so each post is reported once per set contents even when a row is
            // rebound while scrolling.
            if ((FeedFragment.viewedIds == null || !FeedFragment.viewedIds.contains(viewedID))
                && mUserId != feed.getUserId()) {

                FeedFragment.viewedIds.add(viewedID);
                if (adjustedPosition == -1) {
                    vhi.likeBtn.post(new Runnable() {
                        @Override
                        public void run() {
                            vhi.views.increment(feed);
                            notifyDataSetChanged();
                        }
                    });
                } else {
                    // After 1050 ms the runnable adds one to the post's stored view count; it
                    // keeps only a weak reference, so an adapter that is gone by then is skipped.
                    vhi.likeBtn.postDelayed(new PhotoViewRunnable(feed.getViewCount(), adjustedPosition, this), 1050L);
                }

                // The server is told about the view whatever the local path; the listener stores
                // the view locally only on success.
                App.getApiController().viewPhoto(feed.getSlug(), new PhotoViewResponseListener(viewedID));
            }
        } else {
            vhi.likeBtn.setVisibility(View.VISIBLE);
            vhi.privacyIndicator.setVisibility(View.GONE);

            iconColor = mContext.getResources().getColor(R.color.hyper_green);
        }

        if (feed.privacy) {
            long ownerId = feed.getOwner() != null ? feed.getOwner().getOwnerId() : feed.getUserId();
            // A private post can be shared only by its owner; the owner id falls back to the
            // post's user id when the owner object is missing.
            vhi.shareBtn.setVisibility(ownerId != mUserId ? View.GONE : View.VISIBLE);
        } else {
            vhi.shareBtn.setVisibility(View.VISIBLE);
        }

        // mutate() gives this view its own drawable state, so the tint does not spread to other
        // buttons that share the same resource.
        vhi.shareBtn.getDrawable().mutate().setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);

        // A liked post keeps the coloured btn_like_on image untinted; only the unliked icon takes
        // the privacy colour.
        if (!feed.isLiked()) {
            vhi.likeBtn.getDrawable().mutate().setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
        }

        vhi.commentBtn.getDrawable().mutate().setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);

        vhi.fsBtn.getBackground().mutate().setColorFilter(feedGray, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Called from PhotoViewRunnable with the count captured when the view was recorded: "41" is
     * stored back as "42". A count that is not a number or an index no longer in the list is
     * logged and nothing changes.
     */
    public void onPhotoViewRunnableComplete(String viewCountStr, int adjustedPosition) {
        try {
            Integer viewCount = Integer.parseInt(viewCountStr) + 1;
            mDataSet.get(adjustedPosition).setViewCount(viewCount.toString());
            notifyDataSetChanged();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Photo-detail binding uses the adapter position directly as the data index, with no ad shift,
     * and sets only photo, owner, audio and tags; likes, time, comments, location, filter and
     * privacy are filled in later by updatePhotoDetail.
     */
    private void bindPhotoDetail (RecyclerView.ViewHolder holder, int position) {
        if (position < mDataSet.size()) {
            FeedA feed = mDataSet.get(position);
            final ViewHolderItem vhi = (ViewHolderItem) holder;

            // Remembered so the public photo-detail methods and onPause/onResume act on this
            // holder.
            mViewHolderItem = vhi;

            setupPadding(vhi, position);

            vhi.clearAudio();
            mViewHolderItem.audioIndicator.setVisibility(View.GONE);
            if (feed.audioURL != null) {
                mViewHolderItem.audioProgressBar.setVisibility(View.VISIBLE);
                vhi.loadAudio(feed.audioURL);
                // Setting the flag after loadAudio still works: prepareAsync returns at once and
                // the prepared callback runs only after this method has returned.
                vhi.setPlayWhenReady();
            } else {
                mViewHolderItem.audioProgressBar.setVisibility(View.GONE);
            }

            vhi.likes.clear();
            vhi.comments.clear();
            vhi.heart.setVisibility(View.GONE);

            // Switches the photo widget to its detail loading mode before the image is requested
            // below.
            vhi.feedPhoto.useDetailLoader();

            vhi.feedPhoto.animate(feed.getWebpUrl(), "", mImageWidth);

            if (feed.getOwner() != null) {
                vhi.username.setText(feed.getOwner().getUsername());
                vhi.avatarPhoto.animate(feed.getOwner().getWebpUrl(), feed.getOwner().getUsername(), 60);
            } else {
                Crashlytics.logException(new RuntimeException("feed.getOwner() is null"));
            }

            mViewHolderItem.comments.setVisibility(View.GONE);
            mViewHolderItem.locationLayout.setVisibility(View.GONE);
            mViewHolderItem.locationLayout.setVisibility(View.GONE);

            vhi.avatarPhoto.setTag(position);
            vhi.username.setTag(position);
            vhi.likeBtn.setTag(position);
            vhi.commentBtn.setTag(position);
            vhi.feedPhoto.setTag(position);
            vhi.moreBtn.setTag(position);
            vhi.shareBtn.setTag(position);
            vhi.fsBtn.setTag(position);
        }
    }

    // We can use same photo detail item since only update on 1 item at a time
    public void animatePhotoDetail(FeedA feed) {
        if (mViewHolderItem != null) {
            mViewHolderItem.feedPhoto.animate(feed.getWebpUrl(), "", mImageWidth);
            if (feed.getOwner() != null) {
                mViewHolderItem.avatarPhoto.animate(feed.getOwner().getWebpUrl(), feed.getOwner().getUsername(), 60);
            }
        }
    }

    /**
     * Refreshes every part of the remembered photo-detail holder from the given post; the photo
     * image is reloaded only when updateAnimation is true. Audio is always torn down and, when the
     * post has a URL, reloaded and set to play once prepared.
     */
    public void updatePhotoDetail(FeedA feed, boolean updateAnimation) {
        if (mViewHolderItem != null) {
            updateLikesForPhotoDetail(feed);

            if (feed.audioURL != null) {
                mViewHolderItem.clearAudio();
                mViewHolderItem.loadAudio(feed.audioURL);
                mViewHolderItem.setPlayWhenReady();
            } else {
                mViewHolderItem.clearAudio();
            }

            if (updateAnimation) {
                mViewHolderItem.feedPhoto.animate(feed.getWebpUrl(), "", mImageWidth);
            }

            // Detail view uses the long form of elapsed time, where feed rows use the short form.
            mViewHolderItem.lastUpdateTime.setText(Date.calculateTimePassed(mContext, feed.getCreatedAt()));

            if (feed.getOwner() != null) {
                mViewHolderItem.username.setText(feed.getOwner().getUsername());
            }

            if (feed.getCommentCount() > 0 || feed.getPrivateCommentCount() > 0) {
                mViewHolderItem.comments.setFeedComment(feed.getId(), feed.getCommentCount(), feed.getPrivateCommentCount(), feed.getCommentSample(), feed.getSlug(), feed.getUserId(), feed.privacy);
                mViewHolderItem.comments.setVisibility(View.VISIBLE);
            } else {
                mViewHolderItem.comments.setVisibility(View.GONE);
            }

            if (feed.getEventInfo() != null) {
                if (feed.getEventInfo().getName() == null) {
                    mViewHolderItem.locationLayout.setVisibility(View.GONE);
                } else {
                    mViewHolderItem.locationLayout.setVisibility(View.VISIBLE);
                    mViewHolderItem.location.setText(feed.getEventInfo().getName());
                }
            } else {
                mViewHolderItem.locationLayout.setVisibility(View.GONE);
            }

            if (feed.getOwner() != null) {
                mViewHolderItem.avatarPhoto.animate(feed.getOwner().getWebpUrl(), feed.getOwner().getUsername(), 60);
            }

            if (feed.filter != null && feed.filter.id != null && !feed.filter.id.isEmpty()) {
                mViewHolderItem.fsBtn.setText(feed.filter.code);
                mViewHolderItem.fsBtn.setVisibility(View.VISIBLE);
            } else {
                mViewHolderItem.fsBtn.setVisibility(View.GONE);
            }

            // Passing -1 tells setupPrivacy to bump the view widget right away rather than
            // schedule a count update by list index.
            setupPrivacy(feed, mViewHolderItem, -1);
        }
    }

    /**
     * Reads mViewHolderItem without a null check, so it must only be called after bindPhotoDetail
     * has stored a holder; updatePhotoDetail checks this before calling it.
     */
    public void updateLikesForPhotoDetail(FeedA feed) {
        if (feed.privacy) {
            mViewHolderItem.likes.setVisibility(View.GONE);
            mViewHolderItem.views.setVisibility(View.VISIBLE);

            mViewHolderItem.views.bindViews(feed, mUserId);
        } else {
            mViewHolderItem.likes.setVisibility(View.VISIBLE);
            mViewHolderItem.views.setVisibility(View.GONE);

            mViewHolderItem.likes.setLikeCount(feed.getLikeCount(), feed.getLikesArray(), feed.getSlug(), feed.isLiked());
            mViewHolderItem.likeBtn.setImageResource(feed.isLiked() ? R.drawable.btn_like_on : R.drawable.btn_feed_like);
        }
    }

    @Override
    public long getItemId(int position) {
        // Same ad shift as onBindViewHolder; non-data rows (ad, footer) share the id -1.
        int dataPosition = mNativeAd == null ? position : position - 1;
        // Example with an ad: position 0 gives data index -1 and id -1, position 1 gives the first
        // post's id.
        return dataPosition >= 0 && dataPosition < mDataSet.size() ? mDataSet.get(dataPosition).getId() : -1;
    }

    @Override
    public int getItemCount() {
        // One or zero posts get no footer; otherwise one footer row is added, so 5 posts give 6
        // rows, or 7 with an ad.
        int size = mDataSet.size() == 0 || mDataSet.size() == 1 ? mDataSet.size() : mDataSet.size() + 1;

        if (mNativeAd != null) {
            size += 1;
        }

        return size;
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        // Need to call this method manually to kick off the image loading
        if (holder != null && holder.getPosition() > -1 && holder.getPosition() < mDataSet.size() + (mNativeAd == null ? 0 : 1) &&
                !(holder instanceof FooterViewHolderItem) && !(holder.getPosition() == 0 && mNativeAd != null)) {
            // The check above leaves only data rows, so with an ad adapter position 1 reads data
            // index 0.
            int adjustedPosition = mNativeAd == null ? holder.getPosition() : holder.getPosition() - 1;

            FeedA feed = mDataSet.get(adjustedPosition);
            ViewHolderItem item = (ViewHolderItem) holder;
            // Images are cleared in onViewDetachedFromWindow, so they are requested again each
            // time a row returns to the screen.
            item.feedPhoto.animate(feed.getWebpUrl(), "", mImageWidth);
            if (feed.getOwner() != null) {
                item.avatarPhoto.animate(feed.getOwner().getWebpUrl(), feed.getOwner().getUsername(), 60);
            } else if (!isPhotoDetail) {
                Crashlytics.logException(new RuntimeException("feed.getOwner() == null"));
            }
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder)
    {
        try {
            if (holder != null) {
                ViewHolderItem vhi = ((ViewHolderItem) holder);
                // Releases the photo, avatar and audio of rows leaving the screen; audio comes
                // back only through a later playAudio or a rebind.
                vhi.feedPhoto.clearImage();
                vhi.avatarPhoto.clearImage();
                vhi.clearAudio();
            }
        } catch (Exception e) {
            // ignored; footer and ad holders are not ViewHolderItems
        }
    }

    /**
     * Because holders are recycled, every branch sets both top and bottom padding. The first row
     * gets a toolbar-height top padding, the last row a toolbar-height bottom padding, and the
     * rest the bottom padding captured from the layout at creation. With one post, the first-row
     * branch wins, so it gets only the top padding.
     */
    private void setupPadding(ViewHolderItem vhi, int position) {
        if (mShowPadding) {
            if (position == 0) {
                vhi.rootView.setPadding(vhi.rootView.getPaddingLeft(),
                        (int) mContext.getResources().getDimension(R.dimen.toolbar_height),
                        vhi.rootView.getPaddingRight(),
                        vhi.rootPaddingBottom);
            } else if (position == mDataSet.size() - 1) {
                vhi.rootView.setPadding(vhi.rootView.getPaddingLeft(),
                        0,
                        vhi.rootView.getPaddingRight(),
                        (int) mContext.getResources().getDimension(R.dimen.toolbar_height));
            } else {
                vhi.rootView.setPadding(vhi.rootView.getPaddingLeft(),
                        0,
                        vhi.rootView.getPaddingRight(),
                        vhi.rootPaddingBottom);
            }
        }
    }

    /**
     * Puts the adapter into photo-detail mode; call this before binding so onBindViewHolder takes
     * the photo-detail path.
     */
    public void useDetailLoader() {
        mUseDetailLoader = true;
        isPhotoDetail = true;
    }

    public void setLocalViewed(List<Long> localViewed) {
        mLocalViewed = localViewed;
    }

    public void destroy() {
    }

    /**
     * Drops the ad; the ad row disappears and all later positions shift back by one after the
     * refresh.
     */
    public void destroyAds() {
        mNativeAd = null;
        notifyDataSetChanged();
    }

    /**
     * A null ad causes no refresh; use destroyAds to remove an ad already shown.
     */
    public void setAd(NativeAd nativeAd) {
        mNativeAd = nativeAd;

        if (mNativeAd != null) {
            notifyDataSetChanged();
        }
    }

    /**
     * Photo detail releases only its one holder's player; the feed releases the player of every
     * holder in mViewHolderItems, whether on screen or not.
     */
    public void onPause() {
        isPaused = true;
        if (isPhotoDetail) {
            if (mViewHolderItem != null) {
                mViewHolderItem.clearAudio();
            }
        } else {
            if (mViewHolderItems != null) {
                for (ViewHolderItem vhi : mViewHolderItems) {
                    vhi.clearAudio();
                }
            }
        }
    }

    /**
     * Only photo detail restarts audio here; feed audio starts again only through playAudio(int,
     * int).
     */
    public void onResume() {
        isPaused = false;
        if (isPhotoDetail && mViewHolderItem != null) {
            mViewHolderItem.playAudio();
        }
    }

    /**
     * Pauses every holder whose layout position is outside the visible range and plays the rest at
     * a volume based on how much of the row shows: a row 800 px tall with y = -200 is 600 / 800 =
     * 0.75 visible, and one at y = 1500 on a 1920 px screen is 420 / 800 = 0.525.
     */
    public void playAudio(int firstVisible, int lastVisible) {
        if (mViewHolderItems != null) {
            for (ViewHolderItem vhi : mViewHolderItems) {
                if (!isOnScreen(firstVisible, lastVisible, vhi.getLayoutPosition())) {
                    vhi.stopAudio();
                } else {
                    float y = vhi.rootView.getY();
                    float stillOnScreen = y < 0 ? vhi.rootView.getHeight() + y : mScreenH - y;
                    // A zero distance yields zero, so the row is treated as fully hidden instead
                    // of dividing by the row height.
                    float percentageVisible =
                            stillOnScreen == 0 ? 0 : (stillOnScreen / (float) vhi.rootView.getHeight());
                    vhi.playAudio(percentageVisible);
                }
            }
        }
    }

    private boolean isOnScreen(int firstVisible, int lastVisible, int position) {
        return position >= firstVisible && position <= lastVisible;
    }

    public class ViewHolderItem extends RecyclerView.ViewHolder {
        public View rootView;
        /**
         * Bottom padding from the inflated layout, restored by setupPadding for rows that are not
         * last.
         */
        private int rootPaddingBottom;
        public SelviviaImage feedPhoto;
        public ImageView heart;
        private ProgressBar audioProgressBar;
        private ImageView audioIndicator;
        public SelviviaImage avatarPhoto;
        public TypefaceTextView username;
        public TypefaceTextView lastUpdateTime;

        public LikeView likes;
        public PrivateViewsView views;

        public FeedCommentView comments;

        public ToggleImageButton likeBtn;

        private View privacyIndicator;
        public TooltipView privacyTooltip;
        public ImageButton commentBtn;
        public ImageButton shareBtn;
        public ImageButton moreBtn;

        public LinearLayout locationLayout;
        public TypefaceTextView location;

        public Button fsBtn;

        private MediaPlayer audioMediaPlayer;
        /**
         * URL of the current post's audio, kept so playAudio can reload the track after clearAudio
         * has released the player; reset() clears it.
         */
        private String murl;
        /**
         * Visibility fraction from the last playAudio call, reused as the volume when the prepared
         * callback starts playback.
         */
        private float mVolumne;
        /**
         * Requests playback once the player is prepared; onPrepared consumes it, and stopAudio and
         * clearAudio cancel it.
         */
        private boolean playWhenReady;
        /**
         * True from loadAudio until onPrepared runs while not paused; playAudio will not touch the
         * player in that window.
         */
        private boolean isLoadingAudio;

        public ViewHolderItem(View v) {
            super(v);
            rootView = v;
            rootPaddingBottom = v.getPaddingBottom();
            feedPhoto = (SelviviaImage) rootView.findViewById(R.id.feed_photo);
            View selviviaContainer = rootView.findViewById(R.id.selvivia_container);
            heart = (ImageView) rootView.findViewById(R.id.heart);

            // Fixes the photo container at the adapter's 3:4 size before any image loads, so rows
            // keep their height while images arrive.
            RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(mImageWidth, mImageHeight);

            selviviaContainer.setLayoutParams(imageViewParams);

            audioProgressBar = (ProgressBar) rootView.findViewById(R.id.audio_progress_bar);
            audioIndicator = (ImageView) rootView.findViewById(R.id.audio_indicator);

            avatarPhoto = (SelviviaImage) rootView.findViewById(R.id.feed_user_avatar);
            username = (TypefaceTextView) rootView.findViewById(R.id.feed_username);
            lastUpdateTime = (TypefaceTextView) rootView.findViewById(R.id.feed_last_update_time);
            likes = (LikeView) rootView.findViewById(R.id.feed_like);
            likes.setLikeViewListener(NewFeedRecyclerAdapter.this);

            views = (PrivateViewsView) rootView.findViewById(R.id.feed_views);
            views.setLikeViewListener(NewFeedRecyclerAdapter.this);

            comments = (FeedCommentView) rootView.findViewById(R.id.feed_comments);
            comments.setFeedCommentViewListener(NewFeedRecyclerAdapter.this);

            likeBtn = (ToggleImageButton) rootView.findViewById(R.id.like_btn);

            privacyIndicator = rootView.findViewById(R.id.privacy_indicator);
            privacyTooltip = (TooltipView) rootView.findViewById(R.id.privacy_tooltip);
            commentBtn = (ImageButton) rootView.findViewById(R.id.comment_btn);
            shareBtn = (ImageButton) rootView.findViewById(R.id.share_btn);
            moreBtn = (ImageButton) rootView.findViewById(R.id.more_btn);

            locationLayout = (LinearLayout) rootView.findViewById(R.id.feed_location_layout);
            location = (TypefaceTextView) rootView.findViewById(R.id.feed_location);

            fsBtn = (Button) rootView.findViewById(R.id.fs_btn);
            fsBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each listener below reads the data index that onBindViewHolder or
                    // bindPhotoDetail stored in the clicked view's tag.
                    mFeedListener.onFSButtonClicked((Integer) view.getTag());
                }
            });
            avatarPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mFeedListener.onAvatarClicked((Integer) view.getTag());
                }
            });
            username.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mFeedListener.onAvatarUsernameClicked((Integer) view.getTag());
                }
            });
            commentBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mFeedListener.onCommentBtnClicked((Integer) view.getTag());
                }
            });
            shareBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Sends the bitmap currently shown in the photo along with the index, for the
                    // host to share.
                    mFeedListener.onShareBtnClicked((Integer) view.getTag(), feedPhoto.getImage());
                }
            });
            likeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mFeedListener.onLikeBtnClicked((Integer) view.getTag());
                }
            });
            moreBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mFeedListener.onMoreBtnClicked((Integer) view.getTag());
                }
            });

            // Only a double tap reaches the listener; single taps on the photo do nothing.
            feedPhoto.setOnClickListener(new DoubleClickListener() {
                @Override
                public void onSingleClick(View v) {
                }

                @Override
                public void onDoubleClick(View v) {
                    mFeedListener.onPhotoDoubleTap((Integer) v.getTag());
                }
            });
        }

        public void setPlayWhenReady() {
            playWhenReady = true;
        }
        /**
         * Creates a fresh looping player for the URL, routed through the app's proxy URL, and
         * prepares it in the background; playback waits for onPrepared. An IOException from
         * setDataSource is logged and leaves the holder unable to play until the next load.
         */
        public void loadAudio(String url) {
            isLoadingAudio = true;
            murl = url;

            try {
                audioMediaPlayer = new MediaPlayer();
                audioMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                audioMediaPlayer.setDataSource(App.getInstance().getProxy().getProxyUrl(url));
                audioMediaPlayer.setLooping(true);

                audioMediaPlayer.setOnPreparedListener(new AudioPreparedListener(this));

                audioMediaPlayer.prepareAsync();
            } catch (IOException ioe) {
                // the audio is not playable; just report it
                Crashlytics.logException(ioe);
            }
        }

         /**
          * Pauses but keeps the prepared player, so a later playAudio resumes without reloading.
          */
         public void stopAudio() {
             playWhenReady = false;
             if (audioMediaPlayer != null && audioMediaPlayer.isPlaying()) {
                 audioMediaPlayer.pause();
             }
         }

         /**
          * Stops and releases the player and hides the audio indicator and progress bar; murl is
          * kept, so playAudio can reload the same track later.
          */
         public void clearAudio() {
             playWhenReady = false;
             if (audioMediaPlayer != null) {
                 if (audioMediaPlayer.isPlaying()) {
                     audioMediaPlayer.stop();
                 }
                 audioMediaPlayer.release();
                 audioMediaPlayer = null;
             }

             audioProgressBar.setVisibility(View.GONE);
             audioIndicator.setVisibility(View.GONE);
             ((AnimationDrawable) audioIndicator.getDrawable()).stop();
         }

        class AudioPreparedListener implements MediaPlayer.OnPreparedListener {
            private final WeakReference<ViewHolderItem> mItemRef;

            public AudioPreparedListener(ViewHolderItem item) {
                // weak reference so the MediaPlayer callback doesn't keep the holder alive
                mItemRef = new WeakReference<ViewHolderItem>(item);
            }

            @Override
            public void onPrepared(MediaPlayer mp) {
                if (mItemRef.get() != null) {
                    mItemRef.get().onPrepared();
                }
            }
        }

        /**
         * While paused the callback is ignored: isLoadingAudio stays set and the pending
         * playWhenReady request is not consumed.
         */
        public void onPrepared() {
            if (!isPaused) {
                isLoadingAudio = false;
                if (playWhenReady) {
                    playWhenReady = false;
                    playAudio(mVolumne);
                }
            }
        }

        /**
         * Photo-detail entry point used by onResume.
         */
        public void playAudio() {
            playAudio(100);
        }

        /**
         * If the player was released but a URL is known, it is reloaded and marked to play once
         * prepared; if a prepared player exists, its volume is set and it starts unless it is
         * already playing. A player still loading is left alone.
         */
        public void playAudio(float percentage) {
            if (!isPaused) {
                mVolumne = percentage;
                if (audioMediaPlayer == null && murl != null) {
                    playWhenReady = true;
                    this.loadAudio(murl);
                } else if (audioMediaPlayer != null && !isLoadingAudio) {
                    // full volume in photo detail, scaled by visibility in the feed
                    float volume = 1;
                    if (!isPhotoDetail) {
                        volume = 1 * percentage;
                    }
                    audioMediaPlayer.setVolume(volume, volume);

                    if (!audioMediaPlayer.isPlaying()) {
                        audioIndicator.setVisibility(View.VISIBLE);
                        ((AnimationDrawable) audioIndicator.getDrawable()).start();
                        audioMediaPlayer.start();
                        if (audioProgressBar != null) {
                            audioProgressBar.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }

         /**
          * Forgets the URL before releasing, so a later playAudio on this recycled holder cannot
          * reload the previous post's track.
          */
         public void reset() {
             murl = null;
             clearAudio();
         }
    }

    /**
     * Footer and ad holders carry no fields; their binding is done elsewhere or not at all.
     */
    public class FooterViewHolderItem extends RecyclerView.ViewHolder {

        public FooterViewHolderItem(View v) {
            super(v);
        }
    }

    public class AdViewHolder extends RecyclerView.ViewHolder {

        public AdViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Callbacks for row actions; every int position is a data-set index taken from a view tag, not
     * an adapter position.
     */
    public interface FeedListener {
        public void onAvatarClicked(int position);
        public void onAvatarUsernameClicked(int position);
        public void onPhotoDoubleTap(int position);
        public void onLikeBtnClicked(int position);
        public void onCommentBtnClicked(int position);
        public void onShareBtnClicked(int position, Bitmap image);
        public void onMoreBtnClicked(int position);
        public void onFSButtonClicked(int position);
        public void onCommentMoreClicked(long id, long count, String slug, long charsLeft, boolean isPrivate);
        public void onLikeMoreClicked(long id, String slug, int usernames);
        public void onLikeUserClicked(String note, String slug);
        public void onCommentUserClicked(long userId, String username);
    }

    /**
     * Delayed task posted by setupPrivacy that passes the captured view count and data index back
     * to onPhotoViewRunnableComplete.
     */
    static class PhotoViewRunnable implements Runnable {
        final int position;
        final String viewCount;
        final WeakReference<NewFeedRecyclerAdapter> mAdapterReference;

        public PhotoViewRunnable(String viewCount, int position, NewFeedRecyclerAdapter adapter) {
            this.position = position;
            this.viewCount = viewCount;
            mAdapterReference = new WeakReference<NewFeedRecyclerAdapter>(adapter);
        }

        @Override
        public void run() {
            if (mAdapterReference.get() != null) {
                mAdapterReference.get().onPhotoViewRunnableComplete(viewCount, position);
            }
        }
    }

    /**
     * Called back by the API after a view report; on success the post id and the current time are
     * written to the local database as a ViewedSelvivia row.
     */
    static class PhotoViewResponseListener implements ResponseListener<Void> {
        private final long viewID;

        public PhotoViewResponseListener(long viewedID) {
            viewID = viewedID;
        }

        @Override
        public void onResponse(Void response) {
            ViewedSelvivia viewedSelvivia = new ViewedSelvivia();

            viewedSelvivia.selviviaId = viewID;
            viewedSelvivia.createdAt = System.currentTimeMillis();

            App.getInstance().executeDbRequest(new InsertViewedSelviviaDbRequest(viewedSelvivia));
        }

        @Override
        public void onErrorResponse(VolleyError error) {
        }
    }
}
