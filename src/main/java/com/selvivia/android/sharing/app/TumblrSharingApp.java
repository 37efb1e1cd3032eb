/*
 * Posts a feed item's GIF link to Tumblr with OAuth credentials kept in shared preferences. When
 * the token or secret is missing, share() shows the login fragment and posts from its completion
 * callback, reading the credentials again. Every finished post, successful or not, ends with a
 * completion broadcast.
 */
package com.selvivia.android.sharing.app;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.selvivia.android.R;
import com.selvivia.android.analytics.HHAnalytics;
import com.selvivia.android.auth.TumblrAuthManager;
import com.selvivia.android.constant.FragmentTag;
import com.selvivia.android.model.FeedA;
import com.selvivia.android.sharing.SharingUtil;
import com.selvivia.android.ui.activity.ShareProfileActivity;
import com.selvivia.android.ui.fragment.AuthFragment;
import com.selvivia.android.utils.SharedPrefsManager;
import com.selvivia.android.utils.SocialShare;

public class TumblrSharingApp extends DefaultSharingApp {
    private final FeedA mFeedItem;
    private final FragmentActivity mFragmentActivity;

    public TumblrSharingApp(FragmentActivity context, FeedA feedItem, ResolveInfo resolveInfo, boolean isPartyShare){
        super(context.getPackageManager(), resolveInfo, feedItem == null? "" : feedItem.getUrl(), null, null, feedItem != null && feedItem.getId() == ShareProfileActivity.SHARE_ID, isPartyShare);
        mFeedItem = feedItem;
        mFragmentActivity = context;
    }

    /**
     * Text-only share: the text goes to the superclass, while share() posts whatever caption it is
     * given.
     */
    public TumblrSharingApp(FragmentActivity context, String text, ResolveInfo resolveInfo, boolean isPartyShare){
        super(context.getPackageManager(), resolveInfo,  "" , null, text, false, isPartyShare);
        mFeedItem = null;
        mFragmentActivity = context;
    }
    @Override
    public boolean requiresGif(){
        return false;
    }

    @Override
    public void share(final Context context, final String caption) {
        String token = SharedPrefsManager.getInstance(context).getTumblrOAuthToken();
        String tokenSecret =  SharedPrefsManager.getInstance(context).getTumblrOAuthSecret();
        // Both values are tested with isEmpty, so the preferences must return non-null strings
        // here; an empty token or secret means the user is not signed in.
        if (!token.isEmpty() && !tokenSecret.isEmpty()) {
            shareToTumblr(context, caption, token, tokenSecret);
        } else {
            // The login fragment replaces the content of top_container and goes on the back stack,
            // so back returns to the previous screen.
            AuthFragment fragment = new AuthFragment();
            fragment.addLoginCompleteListener(new TumblrAuthManager.onTumblrLoginCompleteListener() {
                @Override
                public void onTumblrLoginComplete(boolean success) {
                    // The credentials are read again because the values read before login were
                    // empty.
                    String token =  SharedPrefsManager.getInstance(context).getTumblrOAuthToken();
                    String tokenSecret =  SharedPrefsManager.getInstance(context).getTumblrOAuthSecret();
                    shareToTumblr(context, caption, token, tokenSecret);
                }

                @Override
                public void onError() {
                    SharingUtil.broadcastSharingError(context);
                }
            });

            FragmentManager fragmentManager = mFragmentActivity.getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.addToBackStack(FragmentTag.CAMERA_SHARE_TUMBLR.name());
            fragmentTransaction.setCustomAnimations(R.anim.anim_slide_in_from_right, R.anim.anim_slide_out_to_left);
            // commitAllowingStateLoss lets the transaction run even after the activity has saved
            // its state, at the cost of losing it on restore.
            fragmentTransaction.replace(R.id.top_container, fragment, FragmentTag.CAMERA_SHARE_TUMBLR.name()).commitAllowingStateLoss();
        }
    }


    /**
     * Broadcasts that a Tumblr share has started, then posts the GIF sharing url built from the
     * item's slug together with the caption.
     */
    private void shareToTumblr(final Context context, String caption, String tumblrToken, String tumblrSecret){
        SharingUtil.broadcastSharingStatus(SharingUtil.STATUS_TUMBLR_SHARING, context, false, "");
        SocialShare.postToTumblr(tumblrToken, tumblrSecret, SharingUtil.getGifSharingUrl(mFeedItem.getSlug()), caption, new SocialShare.TumblrListener() {
            @Override
            public void onPostComplete(Boolean result) {
                // Success records the share event and failure shows an error toast. Completion is
                // broadcast in both cases, never an error.
                if (result) {
                    String slug = mFeedItem != null ? mFeedItem.getSlug() : "null";
                    HHAnalytics.trackPhotoSharingEventWithActivityType("PHShareToTumblrActivityType", true, mFeedItem.getId() == ShareProfileActivity.SHARE_ID,  mIsPartyShare, slug);
                } else {
                    Toast.makeText(context, R.string.tumblr_share_error, Toast.LENGTH_LONG).show();
                }
                SharingUtil.broadcastSharingComplete(context);
            }
        });
    }
}
