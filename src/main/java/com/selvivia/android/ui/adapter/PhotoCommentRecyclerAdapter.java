/*
 * Shows the comments on a photo, each as an uppercased username followed by the comment body.
 * Tapping the username opens that user's profile unless a swipe was recorded within the last 600
 * ms. Links in each comment are built on a new thread and applied on the main thread only if the
 * text view still carries the same comment id. Every mention set found is stored by comment id in
 * mCommentors. A user can delete their own comments, or any comment when mCanDeleteAll is set, by
 * swiping left to reveal a delete control whose click reports the bound position. Every created
 * holder is kept in mViewHolders so that eraseOtherDeleteKeys and clearPadding can reach them,
 * until cleanup() drops that list and cancels any pending link work.
 */
package com.selvivia.android.ui.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.model.CommentSample;
import com.selvivia.android.ui.RootViewHolder;
import com.selvivia.android.ui.listener.OnSwipeTouchListener;
import com.selvivia.android.ui.videoprofile.VideoProfileActivity;
import com.selvivia.android.ui.widget.SelviviaImage;
import com.selvivia.android.ui.widget.typeface.TypefaceTextView;
import com.selvivia.android.utils.Linkify;
import com.selvivia.android.utils.SharedPrefsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class PhotoCommentRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<CommentSample> mData;
    private Activity mContext;
    /**
     * Maps each comment id to the mention set returned by Linkify. Entries are added as link
     * building finishes and are never removed here.
     */
    private Map<Long, Set<String>> mCommentors;
    /**
     * Filled in onCreateViewHolder and emptied only in cleanup(), so it includes holders that are
     * currently off screen.
     */
    private final List<PhotoCommentHolder> mViewHolders;
    private PhotoCommentListener mListener;
    private CompositeSubscription mLikifySubscriptions;
    /**
     * Static, so it is shared by all instances. A value of 0 means no swipe has been recorded, and
     * isCloseToLastSwipe() then returns false.
     */
    public static long lastSwipe = 0;
    private final Resources mResources;
    private final long myUserId;
    private final boolean mCanDeleteAll;
    private final int mRegularColor;
    private final int mPrivateColor;

    public PhotoCommentRecyclerAdapter(Activity context, List<CommentSample> data, PhotoCommentListener listener, boolean canDeleteAll) {
        mData = data;
        mContext = context;
        mListener = listener;
        mCommentors = new HashMap<>();
        mViewHolders = new ArrayList<>();
        mLikifySubscriptions = new CompositeSubscription();
        mResources = mContext.getResources();
        mRegularColor = context.getResources().getColor(R.color.hyper_green);
        mPrivateColor = context.getResources().getColor(R.color.hyper_purple);
        // Read once, so comment ownership checks use the user id that was stored when the adapter
        // was built.
        myUserId = SharedPrefsManager.getInstance(mContext).getUserId();
        mCanDeleteAll = canDeleteAll;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_photo_comment, parent, false);
        PhotoCommentHolder vh = new PhotoCommentHolder(v);
        mViewHolders.add(vh);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        // - get element from data set at this position
        // - replace the contents of the view with that element

        final CommentSample comment = mData.get(position);

        final PhotoCommentHolder photoCommentHolder = (PhotoCommentHolder) viewHolder;

        boolean canDelete = false;

        // A null comment is logged here and the bind stops, since the lines after this dereference it.
        if (comment != null && comment.getUserId() == myUserId) {
            canDelete = true;
        } else if (comment == null) {
            Crashlytics.logException(new RuntimeException("comment == null PhotoCommentsFragment"));
            // A recycled holder must not keep the previous comment's text or delete handlers.
            photoCommentHolder.comment.setText("");
            photoCommentHolder.deleteContainer.setOnClickListener(null);
            photoCommentHolder.mainLayout.setOnTouchListener(null);
            return;
        }

        // Deletion is allowed when the viewer wrote the comment or when the adapter was built with
        // canDeleteAll.
        if (canDelete || mCanDeleteAll) {
            canDelete = true;
        } else {
            canDelete = false;
        }

        final Drawable backgroundDrawable;
        // Private comments use their own background even when the viewer wrote them. Own-comment
        // styling applies only to public comments.
        if (comment.isPrivate()) {
            backgroundDrawable = mResources.getDrawable(R.drawable.private_comment_item_background);
        } else if (myUserId == comment.getUserId()) {
            backgroundDrawable = mResources.getDrawable(R.drawable.black_comment_item_background);
        } else {
            backgroundDrawable = mResources.getDrawable(R.drawable.grey_comment_item_background);
        }

        photoCommentHolder.comment.setBackground(backgroundDrawable);

        setupPadding(photoCommentHolder, position);

        final TextView commentTextView = photoCommentHolder.comment;

        final long commentTag = comment.getId();

        // This id tag lets the asynchronous callback in linkifyText detect that the view was
        // rebound to another comment before the links were ready.
        commentTextView.setTag(commentTag);

        // A null username becomes "", so the text then starts with a single space and no profile
        // span is added.
        final String username = comment.getUsername() == null ? "" : comment.getUsername().toUpperCase();
        final SpannableStringBuilder firstCommentStringBuilder = new SpannableStringBuilder(username + " " + comment.getBody());
        final long userId = comment.getUserId();
        final String spanUsername = username;
        final ClickableSpan firstUserSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (mContext != null && !isCloseToLastSwipe()) {
                    VideoProfileActivity.launch(mContext, userId, spanUsername, null, null);
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Get rid of the default underline styling
                ds.setColor(mContext.getResources().getColor(R.color.white));
            }
        };
        if (comment.getUsername() != null && comment.getUsername().length() > 0) {
            // The span covers only the name. For example, username "ann" and body "hi" give "ANN
            // hi" with the span from 0 to 3.
            firstCommentStringBuilder.setSpan(firstUserSpan, 0, comment.getUsername().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        commentTextView.setText(firstCommentStringBuilder);

        int color;
        if (comment.isPrivate()) {
            color = mPrivateColor;
        } else {
            color = mRegularColor;
        }

        // The plain text is shown first, and the linkified version replaces it once it is ready.
        // Private comments get purple links and others get green.
        linkifyText(commentTextView, firstCommentStringBuilder, commentTag, color);

        photoCommentHolder.userAvatar.setTag(comment.getUser().getId());
        photoCommentHolder.mainLayout.setTag(position);

        //only specifically hide sensitive content for users we are not following
        boolean isFollowee = App.getDatabaseHelper().isFollowee(SharedPrefsManager.getInstance(mContext).getUserId(), comment.getUser().getId());
        boolean show = true;
        if (!isFollowee) {
            if (comment.getUser().isSensitive()) {
                show = false;
            }
        }
        photoCommentHolder.userAvatar.showImage(show);

        // Handlers are either installed or explicitly cleared, because a recycled holder could
        // otherwise keep the delete controls of a comment the viewer may not delete.
        if (canDelete) {
            photoCommentHolder.deleteContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the position captured at bind time, then collapses the delete
                    // controls on every holder.
                    mListener.onCommentLongClick(position);
                    eraseOtherDeleteKeys();
                }
            });


            photoCommentHolder.mainLayout.setOnTouchListener(new OnSwipeTouchListener(mContext, new CommentOnSwipeTouchListener(photoCommentHolder)));
        } else {
            photoCommentHolder.deleteContainer.setOnClickListener(null);
            photoCommentHolder.mainLayout.setOnTouchListener(null);
        }
    }

    private void linkifyText(final TextView tv, final SpannableStringBuilder sb, final long tag, final int color) {
        // defer makes buildLinks run at subscription time on the new thread rather than on the
        // calling thread.
        mLikifySubscriptions.add(Observable.defer(new Func0<Observable<Linkify.LinkifyResult>>() {
            @Override
            public Observable<Linkify.LinkifyResult> call() {
                return Observable.just(Linkify.buildLinks(
                        sb,
                        mContext,
                        tv, false, color));
            }
        }).subscribeOn(Schedulers.newThread())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(new Action1<Linkify.LinkifyResult>() {
                      @Override
                      public void call(Linkify.LinkifyResult linkifyResult) {
                          // The mention set is stored even when the view has since been rebound,
                          // so mCommentors still collects results for comments that scrolled away.
                          mCommentors.put(tag, linkifyResult.atMentions);
                          // Both tags are boxed Long values, so equals compares comment ids. Text
                          // from a stale result is dropped.
                          if (tv.getTag().equals(tag)) {
                              tv.setText(linkifyResult.stringBuilder);
                              tv.setMovementMethod(LinkMovementMethod.getInstance());
                          }
                      }
                  }, new Action1<Throwable>() {
                      @Override
                      public void call(Throwable throwable) {
                          Crashlytics.logException(throwable);
                      }
                  }
        ));
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Clearing the CompositeSubscription unsubscribes pending link work, so no callback reaches a
     * view afterwards. The subscription stays usable for later adds.
     */
    public void cleanup() {
        if (mLikifySubscriptions != null) {
            mLikifySubscriptions.clear();
        }
        mViewHolders.clear();
    }

    public boolean isCloseToLastSwipe() {
        // For example, with lastSwipe at 10000 ms and the current time at 10400 ms, the difference
        // of 400 is below 600, so the method returns true and clicks are ignored.
        return lastSwipe != 0 && System.currentTimeMillis() - lastSwipe < 600;
    }

    public void setupPadding(PhotoCommentHolder vhi, int position) {
        // The first row's top padding is the toolbar height plus comment_padding. The last row has
        // comment_padding on top and comment_padding_2x at the bottom. All others have
        // comment_padding on top only. A single comment counts as the first row, so it gets no
        // extra bottom padding.
        if (position == 0) {
            vhi.mainLayout.setPadding(vhi.mainLayout.getPaddingLeft(), (int) mContext.getResources().getDimension(R.dimen.toolbar_height) + (int) (mContext.getResources().getDimension(R.dimen.comment_padding)),
                    vhi.mainLayout.getPaddingRight(), 0);
        } else if (mData != null && position == mData.size() - 1) {
            vhi.mainLayout.setPadding(vhi.mainLayout.getPaddingLeft(), (int) mContext.getResources().getDimension(R.dimen.comment_padding),
                    vhi.mainLayout.getPaddingRight(), (int) mContext.getResources().getDimension(R.dimen.comment_padding_2x));
        } else {
            vhi.mainLayout.setPadding(vhi.mainLayout.getPaddingLeft(), (int) mContext.getResources().getDimension(R.dimen.comment_padding),
                    vhi.mainLayout.getPaddingRight(), 0);
        }
    }


    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        // A holder without a valid position in the current data is skipped, so the lookup below
        // cannot go out of range.
        if (holder == null || holder.getPosition() < 0 || holder.getPosition() >= mData.size()) {
            return;
        }
       final CommentSample commentSample = mData.get(holder.getPosition());
        if (commentSample != null) {

            PhotoCommentHolder item = (PhotoCommentHolder) holder;
            item.userAvatar.animate(commentSample.getUser().getWebpUrl(), commentSample.getUser().getWebpUrl(), 60);
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        if (holder != null) {
            PhotoCommentHolder item = (PhotoCommentHolder) holder;
            // This clears the avatar loaded in onViewAttachedToWindow, so detached rows do not
            // keep images.
            item.userAvatar.clearImage();
        }
    }


    public Map<Long, Set<String>> getComentorSet(){
        return mCommentors;
    }

    /**
     * Hides the delete controls and resets the offsets on every created holder, including
     * off-screen ones. onSwipeLeft calls this before revealing its own row, so only one row stays
     * open.
     */
    public void eraseOtherDeleteKeys() {
        for (PhotoCommentHolder holder : mViewHolders) {
            holder.restoreOriginalState();
        }
    }

    /**
     * Applies the standard padding to every bound holder except the first row, which removes the
     * last row's extra bottom padding.
     */
    public void clearPadding() {
        for (PhotoCommentHolder holder : mViewHolders) {
            holder.clearPadding();
        }
    }

    private class CommentOnSwipeTouchListener implements OnSwipeTouchListener.SwipeListener {

        private final PhotoCommentHolder mPhotoCommentHolder;

        public CommentOnSwipeTouchListener(PhotoCommentHolder holder) {
            mPhotoCommentHolder = holder;
        }

        @Override
        public void onSwipeLeft(final MotionEvent originEvent) {
            eraseOtherDeleteKeys();
            // Shifts the avatar and the comment 100 px left to make room for the delete controls
            // shown below.
            mPhotoCommentHolder.userAvatar.setTranslationX(-100);
            mPhotoCommentHolder.comment.setTranslationX(-100);
            mPhotoCommentHolder.deleteButton.setVisibility(View.VISIBLE);
            mPhotoCommentHolder.deleteBorder.setVisibility(View.VISIBLE);
            mPhotoCommentHolder.deleteContainer.setVisibility(View.VISIBLE);
        }

        @Override
        public void onSwipeRight(MotionEvent originEvent) {
            mPhotoCommentHolder.userAvatar.setTranslationX(0);
            mPhotoCommentHolder.comment.setTranslationX(0);
            mPhotoCommentHolder.deleteButton.setVisibility(View.GONE);
            mPhotoCommentHolder.deleteBorder.setVisibility(View.GONE);
            mPhotoCommentHolder.deleteContainer.setVisibility(View.GONE);
        }
    }

    public interface PhotoCommentListener {

        void onAvatarClicked(long userId);

        void onCommentClick(int index);

        void onAtMentionClicked(long userId);

        void onCommentLongClick(int index);
    }

    public class PhotoCommentHolder extends RecyclerView.ViewHolder implements RootViewHolder {

        RelativeLayout mainLayout;
        TypefaceTextView comment;
        SelviviaImage userAvatar;
        View deleteButton;
        View deleteBorder;
        View deleteContainer;

        public PhotoCommentHolder(View v) {
            super(v);

            deleteButton = v.findViewById(R.id.comment_delete_button);
            deleteBorder = v.findViewById(R.id.comment_delete_border);
            deleteContainer = v.findViewById(R.id.comment_delete_button_frame);
            mainLayout = (RelativeLayout) v.findViewById(R.id.main_layout);

            getAdapterPosition();

            comment = (TypefaceTextView) v.findViewById(R.id.comment);
            comment.setLinkTextColor(mContext.getResources().getColor(R.color.hyper_green));
            comment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isCloseToLastSwipe()) {
                        // The position is read at click time with getAdapterPosition(), while the
                        // delete click passes the position captured when the row was bound.
                        mListener.onCommentClick(getAdapterPosition());
                    }
                }
            });
            userAvatar = (SelviviaImage) v.findViewById(R.id.user_avatar);
            userAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tag holds the comment author's id as a Long, set in onBindViewHolder.
                    mListener.onAvatarClicked((Long) view.getTag());
                }
            });
        }

        @Override
        public View getRootView() {
            // Returns mainLayout, the layout that gets the padding and the swipe listener, rather
            // than the inflated root view.
            return mainLayout;
        }

        public void restoreOriginalState() {
            deleteButton.setVisibility(View.GONE);
            deleteBorder.setVisibility(View.GONE);
            deleteContainer.setVisibility(View.GONE);
            userAvatar.setTranslationX(0);
            comment.setTranslationX(0);
        }

        public void clearPadding() {
            // The tag is the bound position as an Integer. A null tag means the holder was never
            // bound. Position 0 keeps its toolbar inset.
            if (mainLayout.getTag() != null && !mainLayout.getTag().equals(0)) {
                mainLayout.setPadding(mainLayout.getPaddingLeft(), (int) mContext.getResources().getDimension(R.dimen.comment_padding),
                        mainLayout.getPaddingRight(), 0);
            }
        }

    }


}
