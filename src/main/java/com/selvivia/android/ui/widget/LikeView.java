/*
 * Renders a photo's like line: a filled or outline heart depending on whether the viewer liked it,
 * then up to two liker names and a "+ N more" tail. setLikeCount() parses likesArray as
 * comma-separated id:name entries, keeps the first two ids in fields and wraps each name and the
 * tail in ClickableSpans whose taps go to the LikeViewListener. The spans read the id, count and
 * slug fields at click time, so the latest setLikeCount() or clear() decides what they report.
 */
package com.selvivia.android.ui.widget;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selvivia.android.R;
import com.selvivia.android.ui.widget.typeface.TypefaceTextView;

public class LikeView extends LinearLayout {

    /**
     * Ids of the first and second liker, reported by the name spans; clear() resets both to an
     * empty string.
     */
    private String mLikeUserId1;
    private String mLikeUserId2;

    private String mPhotoSlug;

    /**
     * Count and slug from the last setLikeCount(), passed unchanged to onLikeMoreClicked.
     */
    private long mLikeCount;

    private ImageView mLikeIcon;
    private TypefaceTextView mLikeUsername1;

    private Context mContext;

    /**
     * Must be set before any span is tapped; the span handlers call it directly.
     */
    private LikeViewListener mListener;

    public void setLikeViewListener(LikeViewListener listener) {
        mListener = listener;
    }

    public interface LikeViewListener {
        void onLikeMoreClicked(long count, String slug, int index);
        void onLikeUsernameClicked(String userId, String normalizedUsername);
    }
    public LikeView (Context context) {
        super(context);
        init(context);
    }


    public LikeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LikeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {

        mContext = context;
        final View v = inflate(getContext(), R.layout.widget_like, null);
        mLikeIcon = (ImageView)v.findViewById(R.id.like_icon);
        mLikeUsername1 = (TypefaceTextView) v.findViewById(R.id.like_usernames);
        addView(v);
    }

    private void setIcon(int resource) {
        mLikeIcon.setBackgroundDrawable(mContext.getResources().getDrawable(resource));
    }

    /**
     * Empties the text and ids but keeps the icon and the stored count and slug.
     */
    public void clear() {
        mLikeUserId1 = "";
        mLikeUserId2 = "";
        mLikeUsername1.setText("");
    }

    public void setLikeCount(long likeCount, String likesArray, String photoSlug, boolean ilike) {

        mLikeCount = likeCount;
        mPhotoSlug = photoSlug;
        mLikeUsername1.setText("");
        mLikeUsername1.setVisibility(VISIBLE);

        if (ilike)
            setIcon(R.drawable.icon_feed_likes_solid);
        else
            setIcon(R.drawable.icon_feed_likes);

        if (likeCount == 0) {
            mLikeUsername1.setText("0");
        }
        else if (likeCount == 1) {
            // With one like the whole string is a single entry: "42:anna" gives the text ANNA and
            // the id 42, while an entry without a colon leaves the text empty. This case sets no
            // spans, so the name is not clickable.
            String[] tempPeople = likesArray.split(":");
            if (tempPeople.length > 1) {
                mLikeUsername1.setText(tempPeople[1].toUpperCase());
                mLikeUserId1 = tempPeople[0];
            }
        }
        else if (likeCount > 1) {

            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
            // Each entry is split at its colon; an entry without a name leaves a null slot in
            // peopleWhoLiked, which the null checks below skip.
            String[] likes = likesArray.split(",");

            String peopleWhoLiked[] = new String[likes.length];
            for (int i = 0; i < likes.length; i++) {
                String[] tempPeople = likes[i].split(":");
                // Only the first two entries are stored as the clickable liker ids.
                if (i==0)
                    mLikeUserId1 = tempPeople[0];
                else if (i==1)
                    mLikeUserId2 = tempPeople[0];

                if (tempPeople.length > 1) {
                    peopleWhoLiked[i] = tempPeople[1];
                }
            }

            String firstLiker = peopleWhoLiked[0];
            if (firstLiker != null && firstLiker.length() > 0) {
                spannableStringBuilder.append(peopleWhoLiked[0].toUpperCase());
                ClickableSpan firstLikerSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        mListener.onLikeUsernameClicked(mLikeUserId1, null);
                    }
                    @Override
                    public void updateDrawState(TextPaint ds) {}
                };

                // The span covers only the first name; with SPAN_EXCLUSIVE_EXCLUSIVE the ", "
                // appended next stays outside it.
                spannableStringBuilder.setSpan(firstLikerSpan, 0, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (peopleWhoLiked.length > 1) { //there's going to be a comma
                String secondLiker = peopleWhoLiked[1];
                if (secondLiker != null) {
                    int oldLength = spannableStringBuilder.length();
                    spannableStringBuilder.append(", ").append(secondLiker.toUpperCase());
                    ClickableSpan secondLikerSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            mListener.onLikeUsernameClicked(mLikeUserId2, null);
                        }
                        @Override
                        public void updateDrawState(TextPaint ds) {}
                    };
                    spannableStringBuilder.setSpan(secondLikerSpan, oldLength, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            // Start of the "+ N more" tail, where its span begins.
            int originalLength = spannableStringBuilder.length();

            if (likeCount > 2) {
                // Likers not named in likesArray: likeCount 5 with two entries gives " + 3 "
                // followed by the more string.
                long plusCount = likeCount - Long.valueOf(likes.length);
                spannableStringBuilder.append(" + ");
                spannableStringBuilder.append(Long.toString(plusCount));
                spannableStringBuilder.append(" ");
                spannableStringBuilder.append(getResources().getString(R.string.feed_more_like_count));

                ClickableSpan likeMoreSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        mListener.onLikeMoreClicked(mLikeCount, mPhotoSlug, 0);
                    }
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        // Only the tail is recoloured, so it stands apart from the plain names.
                        ds.setColor(mContext.getResources().getColor(R.color.hyper_green));
                    }
                };
                spannableStringBuilder.setSpan(likeMoreSpan, originalLength, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            } else if (likeCount == 2 && peopleWhoLiked.length == 1) {
                spannableStringBuilder.append(" + ");
                spannableStringBuilder.append("1");
                spannableStringBuilder.append(" ");
                spannableStringBuilder.append(getResources().getString(R.string.feed_more_like_count));

                ClickableSpan likeMoreSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        mListener.onLikeMoreClicked(mLikeCount, mPhotoSlug, 0);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setColor(mContext.getResources().getColor(R.color.hyper_green));
                    }
                };
                spannableStringBuilder.setSpan(likeMoreSpan, originalLength, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            mLikeUsername1.setText(spannableStringBuilder);
            // LinkMovementMethod routes taps on the text to the ClickableSpans; without it the
            // spans would not respond.
            mLikeUsername1.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
