/*
 * Turns the hashtags and @mentions in a TextView's text into colored, clickable spans. The
 * buildLinks overloads settle on a link color and all end in the five-argument builder. The
 * default color is a resource color; the String overload parses a color string instead. That
 * builder finds matches with two regexes, puts a HashTagSpan or ProfileSpan over each one, and
 * collects the mention names without their '@'. Each span keeps a weak reference to the Activity
 * and opens the hashtag screen or a profile when tapped. buildCommentLinks runs the mention pass
 * alone on an Editable, adding color-only spans.
 */
package com.selvivia.android.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.selvivia.android.R;
import com.selvivia.android.ui.activity.HashTagActivity;
import com.selvivia.android.ui.videoprofile.VideoProfileActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Linkify {

    public static LinkifyResult buildLinks(Context c, TextView tv, boolean shouldSetText) {
        // The context is cast to Activity in the final overload only when a tag or mention is
        // found, so a non-Activity context fails only for text that has links.
        return buildLinks(c, tv, shouldSetText, c.getResources().getColor(R.color.hyper_green));
    }

    public static LinkifyResult buildLinks(Context c, TextView tv, boolean shouldSetText, int linkColor) {
        // Copies the current text so spans go onto this builder; the TextView itself changes only
        // when shouldSetText is true.
        SpannableStringBuilder linkBuilder = new SpannableStringBuilder(tv.getText());
        return buildLinks(linkBuilder, c, tv, shouldSetText, linkColor);
    }

    public static LinkifyResult buildLinks(SpannableStringBuilder linkBuilder, Context c, TextView tv, boolean shouldSetText) {
        return buildLinks(linkBuilder, c, tv, shouldSetText, c.getResources().getColor(R.color.hyper_green));
    }

    /**
     * A null or empty string falls back to the resource color; otherwise Color.parseColor throws
     * IllegalArgumentException on text it can't parse, while "#00FF00" gives an opaque green int.
     */
    public static LinkifyResult buildLinks(SpannableStringBuilder linkBuilder, Context c, TextView tv, boolean shouldSetText, String linkColor) {
        int color = 0;
        if(linkColor!=null && !linkColor.isEmpty()) {
            color = Color.parseColor(linkColor);
        } else {
            color = c.getResources().getColor(R.color.hyper_green);
        }
        return buildLinks(linkBuilder, c, tv, shouldSetText, color);
    }

    public static LinkifyResult buildLinks(SpannableStringBuilder linkBuilder, Context c, TextView tv, boolean shouldSetText, int linkColor) {


        // Matches run on the TextView's current text while spans are set on linkBuilder, so the
        // offsets line up only when linkBuilder holds that same text, as it does in the overloads
        // that build it from tv.getText().
        String comment = tv.getText().toString();

        LinkifyResult linkCompilation = new LinkifyResult();

        // A '#' followed by 1 to 140 ASCII word characters or Unicode letters: "#party2night!"
        // matches [0,12). A longer tag is linked over its first 140 characters only, because the
        // next find needs a fresh '#'.
        Pattern hashtags = Pattern.compile("((?:#){1}[\\w\\d\\p{L}]{1,140})");

        List<int[]> results = new ArrayList<>();

        Matcher matcher = hashtags.matcher(comment);
        while (matcher.find()) {
            int[] currentSpan = new int[2];
            currentSpan[0] = matcher.start();
            currentSpan[1] = matcher.end();
            results.add(currentSpan);
        }

        List<int[]> atMentions = new ArrayList<>();

        // Only ASCII letters, digits and underscore: in "hi @ann_b." the match is [3,10) and the
        // stored name is "ann_b".
        Pattern mentions = Pattern.compile("(@[a-zA-Z0-9_]+)");

        matcher = mentions.matcher(comment);
        while (matcher.find()) {
            int[] currentSpan = new int[2];
            currentSpan[0] = matcher.start();
            currentSpan[1] = matcher.end();
            atMentions.add(currentSpan);
        }

        for (int[] span : results) {

            // Neither character class contains '#' or '@', so hashtag and mention ranges never
            // overlap and the two span passes can't collide.
            ClickableSpan linkSpan = new HashTagSpan((Activity) c, comment, span[0], span[1], linkColor);
            linkBuilder.setSpan(linkSpan, span[0], span[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        for (int[] span : atMentions) {

            ClickableSpan linkSpan = new ProfileSpan((Activity) c, comment, span[0], span[1], linkColor);
            // Skips the '@' so the set holds bare names; a repeated mention collapses to one entry
            // in the HashSet, but each occurrence still gets its own span.
            String atMention = comment.subSequence(span[0] + 1, span[1]).toString();
            linkCompilation.atMentions.add(atMention);
            linkBuilder.setSpan(linkSpan, span[0], span[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // LinkMovementMethod is what routes taps to the ClickableSpans; without it the spans only
        // draw in color.
        if(shouldSetText) {
            tv.setText(linkBuilder);
            tv.setMovementMethod(LinkMovementMethod.getInstance());
        }
        linkCompilation.stringBuilder = linkBuilder;
        return linkCompilation;
    }

    /**
     * Returned by buildLinks: the spanned text, plus the distinct mention names found in it.
     */
    public static class LinkifyResult {

        public SpannableStringBuilder stringBuilder;
        public Set<String> atMentions = new HashSet<>();
    }

    /**
     * The weak reference lets the span, which lives on in the view's text, avoid holding the
     * Activity alive; the offsets index the text captured at build time.
     */
    private static class ProfileSpan extends ClickableSpan {

        private final WeakReference<Activity> mContextRef;
        private final String mText;
        private final int mSpan1;
        private final int mSpan0;
        private final int mColor;

        public ProfileSpan(Activity c, String textCon, int span0, int span1, int linkColor) {

            mContextRef = new WeakReference<>(c);
            mText = textCon;
            mSpan0 = span0;
            mSpan1 = span1;
            mColor = linkColor;
        }

        @Override
        public void onClick(View widget) {

            Activity c = mContextRef.get();
            if (c != null) {

                // mSpan0 + 1 drops the '@' so the profile is opened by bare username.
                VideoProfileActivity.launch(c, 0, mText.subSequence( mSpan0 + 1, mSpan1).toString(), null, null);
            }

        }

        /**
         * Once the Activity has been collected, the paint keeps its default color instead of the
         * link color.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
            Activity c = mContextRef.get();
            if (c != null) {
                ds.setColor(mColor);
            }
        }
    }

    /**
     * Same layout as ProfileSpan; a tap opens the hashtag screen with the tag text minus its '#'.
     */
    static class HashTagSpan extends ClickableSpan {

        private final WeakReference<Activity> mContextRef;
        private final String mText;
        private final int mSpan1;
        private final int mSpan0;
        private final int mColor;

        public HashTagSpan(Activity c, String textCon, int span0, int span1, int linkColor) {

            mContextRef = new WeakReference<>(c);
            mText = textCon;
            mSpan0 = span0;
            mSpan1 = span1;
            mColor = linkColor;
        }

        @Override
        public void onClick(View widget) {

            Activity c = mContextRef.get();
            if (c != null) {
                HashTagActivity.launch(c, mText.subSequence(mSpan0 + 1, mSpan1).toString());
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            Activity c = mContextRef.get();
            if (c != null) {
                ds.setColor(mColor);
            }
        }
    }

    /**
     * Mention-only pass for an editable comment: spans go straight onto linkBuilder, each painted
     * with color, and only the set of names is returned. Their onClick is empty, so they mark
     * mentions without navigating.
     */
    public static Set<String> buildCommentLinks(Editable linkBuilder, final int color) {

        LinkifyResult linkCompilation = new LinkifyResult();

        List<int[]> atMentions = new ArrayList<>();

        Pattern mentions = Pattern.compile("(@[a-zA-Z0-9_]+)");
        // Matches directly on the Editable, so the offsets always fit the text the spans are set
        // on.
        Matcher matcher = mentions.matcher(linkBuilder);
        while (matcher.find()) {
            int[] currentSpan = new int[2];
            currentSpan[0] = matcher.start();
            currentSpan[1] = matcher.end();
            atMentions.add(currentSpan);
        }

        for (int[] span : atMentions) {

            ClickableSpan linkSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(color);
                }
            };
            String atMention = linkBuilder.subSequence(span[0] + 1, span[1]).toString();
            linkCompilation.atMentions.add(atMention);
            // Each call adds new span objects, so running this twice on the same text stacks a
            // second span over every mention.
            linkBuilder.setSpan(linkSpan, span[0], span[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return linkCompilation.atMentions;
    }



}
