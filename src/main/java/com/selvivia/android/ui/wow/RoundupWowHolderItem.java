/*
 * Shows one roundup post in the Wow feed: a horizontal, endless strip of photos, an optional
 * common-author tag and a linkified description. bindPost must run first. It works out whether all
 * photos share one owner, sizes the strip to the row-of-two height, and fills the tag and the
 * text. bindImages then builds a RoundupRecyclerAdapter with that single-author result, jumps to
 * position 10000 and posts a WeakRunnable whose onRunableComplete shifts the strip by half a photo
 * width. Link building for the description runs on a background thread, and cleanup cancels it.
 */
package com.selvivia.android.ui.wow;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.R;
import com.selvivia.android.model.Owner;
import com.selvivia.android.model.server.responses.WowPhoto;
import com.selvivia.android.model.server.responses.WowPost;
import com.selvivia.android.ui.videoprofile.VideoProfileActivity;
import com.selvivia.android.ui.widget.typeface.TypefaceTextView;
import com.selvivia.android.utils.Linkify;
import com.selvivia.android.utils.SelviviaSize;
import com.selvivia.android.utils.references.RunnableCompleteListener;
import com.selvivia.android.utils.references.WeakRunnable;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class RoundupWowHolderItem extends WowViewHolder implements RunnableCompleteListener {
    @InjectView(R.id.roundup_recycler) public RecyclerView recyclerView;
    @InjectView(R.id.roundup_common_tag) public TypefaceTextView commonTag;
    @InjectView(R.id.roundup_photo_description) public TextView photoDescription;
    /**
     * Written in bindPost and read in bindImages, so bindPost has to run first for each post.
     */
    private boolean mHasSingleAuthor;
    private final SelviviaSize photoSize;
    private final Drawable mTagDrawable;

    /**
     * Holds the pending linkify jobs so cleanup can unsubscribe them when the row detaches.
     */
    private final CompositeSubscription mLikifySubscriptions;

    public RoundupWowHolderItem(View itemView, SelviviaSize size, Drawable tagDrawable) {
        super(itemView);
        ButterKnife.inject(this, itemView);
        photoSize = size;
        commonTag.setFontScale();
        mTagDrawable = tagDrawable;
        mLikifySubscriptions = new CompositeSubscription();
    }

    @Override
    public void bindPost(WowPost post, Activity context) {
        mHasSingleAuthor = hasSingleAuthor(post);

        // The cast requires the strip's parent to be a FrameLayout. The strip's height is set to
        // one row-of-two photo so the cells fit exactly.
        final android.widget.FrameLayout.LayoutParams listParams =
                (FrameLayout.LayoutParams)recyclerView.getLayoutParams();
        listParams.height = photoSize.height;
        recyclerView.setLayoutParams(listParams);

        // If there is a single common author display the tag. Otherwise get rid of it
        if (mHasSingleAuthor) {
            populateTagWithSingleAuthor(post, context);
        } else {
            commonTag.setVisibility(View.GONE);
        }

        // If there is a description, show it, otherwise dont
        if (post.description != null && post.description.length() > 0) {
            SpannableStringBuilder sb = new SpannableStringBuilder(post.description);
            photoDescription.setVisibility(View.VISIBLE);
            // Tagging the view with the post id lets the background linkify result check that the
            // view still shows this post before it replaces the text.
            photoDescription.setTag(post.id);
            photoDescription.setText(sb);
            // The plain text is already visible, and the links are applied later when the
            // background job finishes.
            linkifyText(photoDescription, sb, post.id, context);
        } else {
            photoDescription.setVisibility(View.GONE);
        }
    }

    @Override
    public void bindImages(WowPost post, Context context) {
        final RecyclerView.Adapter roundupAdapter = new RoundupRecyclerAdapter(context,
                post.photos, mHasSingleAuthor, photoSize, mTagDrawable);

        // Start far into the endless list so it can be scrolled in both directions
        final LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(true);
        recyclerView.setAdapter(roundupAdapter);

        // Position 10000 is not always the first photo: with 3 photos it maps to 10000 % 3 = 1,
        // the second photo.
        layoutManager.scrollToPosition(10000);

        // Posting defers onRunableComplete until the view's message queue reaches it, after this
        // bind has returned.
        recyclerView.post(new WeakRunnable<>("", this));
    }

    @Override
    public void clearImageRequests() {
        // NO OP
    }

    private void populateTagWithSingleAuthor(WowPost post, final Context c) {
        // Only called when hasSingleAuthor is true, which needs at least one photo for get(0); an
        // empty list does not count as single-author.
        commonTag.setText(post.photos.get(0).getOwner().getUsername());
        commonTag.setVisibility(View.VISIBLE);
        final Owner owner = post.photos.get(0).getOwner();
        commonTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoProfileActivity.launch((Activity) c,
                        owner.getId(),
                        owner.getUsername(),
                        owner.getWebpUrl(),
                        "Wow");
            }
        });
    }

    /**
     * Returns true only if every photo has an owner with a non-null username and all usernames
     * match ignoring case. For example, "Ann" and "ann" give true, while "Ann" and "Bob" give
     * false. Any missing owner or username gives false, and an empty list gives false because
     * common stays null.
     */
    private boolean hasSingleAuthor(WowPost post) {
        String common = null;
        for (WowPhoto photo : post.photos) {
            if (photo.getOwner() == null || photo.getOwner().getUsername() == null
                    || (common != null && !common.equalsIgnoreCase(photo.getOwner().getUsername()))) {
                return false;
            } else {
                common = photo.getOwner().getUsername();
            }
        }

        return common != null;
    }

    private void linkifyText(final TextView tv, final SpannableStringBuilder sb, final String tag, final Context c) {
        // defer calls Linkify.buildLinks only at subscription time, so the work runs on the new
        // thread, and the result is delivered on the main thread.
        mLikifySubscriptions.add(Observable.defer(new Func0<Observable<Linkify.LinkifyResult>>() {
            @Override
            public Observable<Linkify.LinkifyResult> call() {
                return Observable.just(Linkify.buildLinks(sb, c, tv, false));
            }
        })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Linkify.LinkifyResult>() {
                    @Override
                    public void call(Linkify.LinkifyResult linkifyResult) {
                        // Holders are recycled, so the result is dropped if the view has since
                        // been bound to another post.
                        if (tv.getTag().equals(tag)) {
                            tv.setMovementMethod(LinkMovementMethod.getInstance());
                            tv.setText(linkifyResult.stringBuilder);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // On failure the description keeps its plain text, and the error is only
                        // logged.
                        Crashlytics.logException(throwable);
                    }
                }));
    }

    @Override
    public void cleanup() {
        if (mLikifySubscriptions != null) {
            // clear unsubscribes the pending jobs but keeps the composite usable for later binds.
            mLikifySubscriptions.clear();
        }
    }

    @Override
    public void onRunableComplete(String tag, Object args) {
        // A horizontal LinearLayoutManager cannot scroll vertically, so only the x offset takes
        // effect. For example, 540 px cells shift the strip by 270 px.
        recyclerView.scrollBy(photoSize.width / 2, photoSize.width / 2);
    }
}
