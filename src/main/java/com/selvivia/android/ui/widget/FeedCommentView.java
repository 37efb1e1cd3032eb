/*
 * Shows up to three sample comments for a feed item in one text view, plus a "more" line with the
 * remaining public count and the private count. setFeedComment stores the item's identifiers for
 * the click callbacks, builds the comment text with a clickable span for each username, and starts
 * a background Linkify pass. That result is applied only if the text view's tag still names the
 * same item. Clicks on a username or on the more line go to the FeedCommentViewListener, and
 * pending Linkify work is held in a CompositeSubscription that is cleared when the view detaches.
 */
package com.selvivia.android.ui.widget;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.R;
import com.selvivia.android.model.CommentSample;
import com.selvivia.android.ui.widget.typeface.TypefaceTextView;
import com.selvivia.android.utils.Linkify;

import java.lang.ref.WeakReference;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class FeedCommentView extends LinearLayout {
    private final static String TAG = FeedCommentView.class.getName();
    private TypefaceTextView mCommentMore;
    private TypefaceTextView mComment1;
    private long mFeedDbId;
    private long mCount;
    private String mPhotoSlug;
    private long mSelviviaAuthorId;
    private FeedCommentViewListener mListener;
    private Context mContext;
    private boolean mIsPrivate;
    private CompositeSubscription mLikifySubscriptions;

    public FeedCommentView(Context context) {
        super(context);
        init(context);
    }

    public FeedCommentView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    public FeedCommentView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        init(context);
    }

    public void setFeedCommentViewListener(FeedCommentViewListener listener) {
        mListener = listener;
    }

    public void setFeedComment(final long feedDbId,
                               final long count,
                               final long privateCount,
                               final CommentSample[] comments,
                               final String slug,
                               final long selviviaAuthorId,
                               final boolean isPrivate) {
        // The colour follows isPrivate: purple for private items and green otherwise. It is used
        // for the more line and passed on to Linkify.
        int color;
        if (isPrivate) {
            color = getResources().getColor(R.color.hyper_purple);
        } else {
            color = getResources().getColor(R.color.hyper_green);
        }
        mCommentMore.setTextColor(color);


        // These fields are read later by the more-line click handler, so they must describe the
        // item that is now bound.
        mCount = count;
        mPhotoSlug = slug;
        mFeedDbId = feedDbId;
        mSelviviaAuthorId = selviviaAuthorId;
        mIsPrivate = isPrivate;
        // A null comments array is treated as empty when only privateCount is positive.
        if ((count > 0 && comments != null) || privateCount > 0) {
            final CommentSample[] samples = comments != null ? comments : new CommentSample[0];
            SpannableStringBuilder commentStringBuilder = new SpannableStringBuilder();
            // The feed id as a string is the token that ties the async Linkify result to this
            // binding; a recycled view bound to another item carries another tag, and the stale
            // result is dropped.
            String tag = "";

            // Only the first three samples are appended; any further ones are ignored.
            if (samples.length > 0) {
                tag = String.valueOf(mFeedDbId);
                mComment1.setTag(tag);
                appendComment(samples[0],
                        commentStringBuilder
                );
            }

            if (samples.length >= 2) {
                appendComment(samples[1],
                        commentStringBuilder
                );
            }

            if (samples.length >= 3) {
                appendComment(samples[2],
                        commentStringBuilder
                );
            }

            // The "more" line is rebuilt, or hidden, for every bound item.
            setupMore(count, privateCount, samples);

            if (samples.length > 0) {
                mComment1.setText(commentStringBuilder);
                mComment1.setVisibility(View.VISIBLE);
                linkifyText(mComment1, commentStringBuilder, tag, color);
            } else {
                // Only a private count: the previous item's samples must not stay shown.
                mComment1.setTag("");
                mComment1.setText("");
                mComment1.setVisibility(View.GONE);
            }
        } else {
            clear();
        }
    }

    private void appendComment(final CommentSample comment, SpannableStringBuilder builder) {
        // Each comment after the first starts on a new line. The click span starts at preString
        // and ends one past the username's length: for a first comment "ANN hi" it covers "ANN "
        // (0 to 4). For a second comment appended after 6 characters, the newline sits at 6 and
        // the span covers 6 to 10, the newline plus "BOB".
        int preString = builder.length();
        if (preString != 0) {
            builder.append("\n");
        }

        // A null username becomes an empty string and gets no span; a null user gives a null
        // avatar URL for the click callback.
        final String username = comment.getUsername() == null ? "" : comment.getUsername().toUpperCase();
        final String webpUrl = comment.getUser() == null ? null : comment.getUser().getWebpUrl();

        builder.append(username + " " + comment.getBody());

        final long userId = comment.getUserId();
        final CommentClickedSpan userClick = new CommentClickedSpan(userId,
                mListener,
                mContext.getResources().getColor(R.color.white),
                webpUrl
        );

        if (comment.getUsername() != null && comment.getUsername().length() > 0) {
            builder.setSpan(userClick,
                    preString,
                    1 + preString + comment.getUsername().length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }
    }

    /**
     * N is count minus the samples shown, capped at 3: count 10 with 3 samples gives "+ 7 "
     * followed by the string resource. With a private count of 2 as well, a grey " + " separator
     * and a purple "2 PRIVATE" follow. With count 3 or less only the private part can appear, and
     * if neither part applies the line is hidden.
     */
    private void setupMore(final long count, final long privateCount, CommentSample[] comments) {

        SpannableStringBuilder moreMessage = new SpannableStringBuilder();

        boolean hasMoreMessage = false;
        if (count > 3) {
            hasMoreMessage = true;

            long currentCommentsShowing = 0;
            if (comments.length == 1) {
                currentCommentsShowing = 1;
            } else if (comments.length == 2) {
                currentCommentsShowing = 2;
            } else if (comments.length > 2) {
                currentCommentsShowing = 3;
            }

            final long commentCount = count - currentCommentsShowing;
            moreMessage.append("+ " + commentCount + " ").append(getResources().getString(R.string.feed_more_comment_count));
        }

        if (privateCount > 0) {
            if (hasMoreMessage) {
                // The separator is added only when a public part precedes it, and its span covers
                // exactly the three characters of " + ".
                int preString = moreMessage.length();
                moreMessage.append(" + ");
                moreMessage.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.common_grey_text)),
                        preString,
                        preString + 3,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            int preString = moreMessage.length();
            moreMessage.append(privateCount + " PRIVATE");
            moreMessage.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.hyper_purple)),
                    preString,
                    moreMessage.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (moreMessage.length() > 0) {
            mCommentMore.setText(moreMessage);
            mCommentMore.setVisibility(View.VISIBLE);
        } else {
            mCommentMore.setVisibility(View.GONE);
        }
    }

    /**
     * Linkify.buildLinks runs on a new thread and the result is set on the main thread. The tag
     * check discards results for a view that has since been rebound, and failures are only logged
     * to Crashlytics.
     */
    private void linkifyText(final TextView tv, final SpannableStringBuilder sb, final String tag, final int color) {
        mLikifySubscriptions.add(
                Observable.defer(new Func0<Observable<Linkify.LinkifyResult>>() {
                    @Override
                    public Observable<Linkify.LinkifyResult> call() {
                        return Observable.just(Linkify.buildLinks(sb, mContext, tv, false, color));
                    }
                })
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Linkify.LinkifyResult>() {
                            @Override
                            public void call(Linkify.LinkifyResult sb) {
                                if (tv.getTag().equals(tag)) {
                                    tv.setText(sb.stringBuilder);
                                    tv.setMovementMethod(LinkMovementMethod.getInstance());
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                Crashlytics.logException(throwable);
                            }
                        })
        );
    }

    /**
     * Hides both lines but leaves the tag as it was.
     */
    public void clear() {
        mComment1.setText("");
        mComment1.setVisibility(View.GONE);
        mCommentMore.setVisibility(View.GONE);
    }

    private void init(Context context) {
        mContext = context;
        mLikifySubscriptions = new CompositeSubscription();
        // The layout is inflated without a parent and then added, so it becomes the single child
        // of this LinearLayout.
        View v = inflate(getContext(), R.layout.widget_feed_comment, null);

        mCommentMore = (TypefaceTextView) v.findViewById(R.id.comment_more);
        mComment1 = (TypefaceTextView) v.findViewById(R.id.comment1);

        mCommentMore.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // mListener must be set before the more line is clicked; it receives the values
                // stored by the last setFeedComment.
                mListener.onCommentMoreClicked(mFeedDbId,
                        mCount,
                        mPhotoSlug,
                        mSelviviaAuthorId,
                        mIsPrivate
                );
            }
        });

        addView(v);
    }

    /**
     * Holds the listener through a weak reference, so a span kept alive by the text does not keep
     * the listener reachable; once the listener is collected, clicks do nothing.
     */
    private static class CommentClickedSpan extends ClickableSpan {
        private final long userId;
        private final WeakReference<FeedCommentViewListener> mListenerRef;
        private final int color;
        private final String url;

        public CommentClickedSpan(final long userId, final FeedCommentViewListener listener, final int color, final String url) {
            this.userId = userId;
            this.mListenerRef = new WeakReference<>(listener);
            this.color = color;
            this.url = url;
        }

        @Override
        public void onClick(View widget) {
            if (mListenerRef.get() != null) {
                mListenerRef.get().onCommentUsernameClicked(userId, url);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Sets only the colour and does not call the base method, so the default link colour
            // and underline are not applied.
            ds.setColor(color);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Cancels pending Linkify work before detaching so no result is applied to a detached
        // view.
        cleanup();
        super.onDetachedFromWindow();
    }

    public void cleanup() {
        if (mLikifySubscriptions != null) {
            // clear, unlike unsubscribe, leaves the composite usable, so the view can start new
            // Linkify work after it is reattached and rebound.
            mLikifySubscriptions.clear();
        }
    }

    public interface FeedCommentViewListener {
        void onCommentMoreClicked(final long feedDbId,
                                  final long count,
                                  final String slug,
                                  final long authorId,
                                  final boolean isPrivate
        );

        void onCommentUsernameClicked(final long userId, final String webpUrl);
    }
}
