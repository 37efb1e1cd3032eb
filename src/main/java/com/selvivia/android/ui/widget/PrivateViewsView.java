/*
 * Shows how many times a feed item was viewed, inside one inflated layout holding an icon and a
 * text view. bindViews picks the form. The item's owner sees a comma-separated list of viewer
 * names, each a clickable span, followed by a clickable "+ N MORE" when the total exceeds the
 * listed names. Anyone else sees the raw count. Span clicks go to the LikeView.LikeViewListener
 * given through setLikeViewListener, which is read only when a span is tapped, so it has to be set
 * before the text can be clicked.
 */
package com.selvivia.android.ui.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.R;
import com.selvivia.android.model.FeedA;
import com.selvivia.android.ui.widget.typeface.TypefaceTextView;

public class PrivateViewsView extends LinearLayout {

    private LikeView.LikeViewListener mListener;
    private Context mContext;

    private ImageButton mLikeIcon;
    private TypefaceTextView mLikeUsername1;
    private String mLikeUserId1, mLikeUserId2;
    private String mPhotoSlug;
    private long mLikeCount;


    public PrivateViewsView(Context context) {
        super(context);
        init(context);
    }

    public PrivateViewsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PrivateViewsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void setLikeViewListener(LikeView.LikeViewListener listener) {
        mListener = listener;
    }

    /**
     * Inflates the layout with no parent and then adds it as the only child, so the icon and text
     * view are looked up on the inflated view rather than on this one.
     */
    private void init(Context context) {
        this.mContext = context;
        View v = inflate(getContext(), R.layout.widget_views, null);
        mLikeIcon = (ImageButton) v.findViewById(R.id.views_icon);
        // Tints the icon drawable white with SRC_ATOP, which keeps its shape and alpha but
        // replaces its colour.
        mLikeIcon.getDrawable().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP);
        mLikeUsername1 = (TypefaceTextView) v.findViewById(R.id.view_usernames);
        addView(v);
    }

    private void setIcon(int drawableId) {
        mLikeIcon.setBackgroundDrawable(mContext.getResources().getDrawable(drawableId));
    }

    public void clear() {
        mLikeUserId1 = "";
        mLikeUserId2 = "";
        mLikeUsername1.setText("");
    }

    /**
     * Shows the feed's stored count plus one without writing it back to the feed, so calling twice
     * still shows the same value; a count of "41" displays "42". A count that is not an integer
     * leaves the text as it was and only logs the value and the exception.
     */
    public void increment(FeedA feed) {
        try {
            int viewCount = Integer.parseInt(feed.getViewCount());
            viewCount += 1;
            mLikeUsername1.setText(String.valueOf(viewCount));
        } catch (Exception e) {
            Crashlytics.log("Error parsing view count: " + feed.getViewCount());
            Crashlytics.logException(e);
        }
    }

    /**
     * Compares the owner id with the caller's id; a feed without an owner always gets the plain
     * count.
     */
    public void bindViews(final FeedA feed, long myUserId) {
        if (feed.getOwner() != null && feed.getOwner().getOwnerId() == myUserId) {
            bindViewsArray(feed);
        } else {
            mLikeUsername1.setText(feed.getViewCount());
        }
    }

    /**
     * Builds the viewer list from viewsArray, split on commas into "userId:username" entries.
     * Names are upper-cased and separated by ", ". Each name gets its own span over exactly its
     * characters, starting at the builder length recorded before appending. An entry with no colon
     * ends the method before any text is set, leaving the previous text in place.
     */
    private void bindViewsArray(final FeedA feed) {
        if (feed == null || feed.viewsArray == null) return;
        SpannableStringBuilder builder = new SpannableStringBuilder();
        String[] split = feed.viewsArray.split(",");
        StringBuilder countText = new StringBuilder();
        for (int i = 0; i < split.length; i++) {
            // each entry is "userId:username"
            int colonIndex = split[i].indexOf(':');
            if (colonIndex < 0) return;
            final String userId = split[i].substring(0, colonIndex);
            final String username = split[i].substring(colonIndex + 1);
            int start = builder.length();
            builder.append(username.toUpperCase());
            createSpan(userId, username, builder, start);
            if (i != split.length - 1)
                builder.append(", ");
        }

        // Viewers not named in the list are the total count minus the number of entries, so
        // viewsArray "5:ann,9:bob" with a count of "7" reads "ANN, BOB + 5 MORE". A count equal to
        // or below the entry count adds no suffix.
        int totalViewCount = Integer.parseInt(feed.getViewCount());
        int extraCount = totalViewCount - split.length;
        if (extraCount > 0) {
            int start = builder.length();
            String spanText = " + " + extraCount + " MORE";
            builder.append(spanText);
            ClickableSpan morePersonsSpan = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    // Passes the total, the feed slug and the constant 1 to the listener.
                    mListener.onLikeMoreClicked(totalViewCount, feed.getSlug(), 1);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(mContext.getResources().getColor(R.color.hyper_purple));
                }
            };
            builder.setSpan(morePersonsSpan, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        mLikeUsername1.setText(builder);
        // LinkMovementMethod is what makes the ClickableSpans respond to taps; without it the text
        // would display but ignore clicks.
        mLikeUsername1.setMovementMethod(LinkMovementMethod.getInstance());

    }

    /**
     * Wraps the text from start to the current builder end in a span that reports the viewer id.
     * The empty updateDrawState keeps the name in the text view's normal style instead of
     * ClickableSpan's default underlined link colour.
     */
    private void createSpan(final String userId, String username, SpannableStringBuilder builder, int start) {
        ClickableSpan usernameSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                mListener.onLikeUsernameClicked(userId, null);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
            }

        };
        builder.setSpan(usernameSpan, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

}
