/*
 * Offers Twitter as a share target that opens the Twitter composer with a message built from a
 * feed item, a profile or a plain text. share first checks for an active Twitter session. Without
 * one, it sets a callback on the supplied login button and clicks it; only a successful login
 * stores the Twitter account details in SharedPrefsManager, composes the post and then registers
 * the user's Twitter friends with the server. Every composed post ends with trackShare, which
 * records analytics for the kind of share.
 */
package com.selvivia.android.sharing.app;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ResolveInfo;

import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.analytics.HHAnalytics;
import com.selvivia.android.model.FeedA;
import com.selvivia.android.model.server.responses.UserResponse;
import com.selvivia.android.network.volley.ResponseListener;
import com.selvivia.android.sharing.SharingUtil;
import com.selvivia.android.sharing.SocialUtils.CustomTwitterClient;
import com.selvivia.android.sharing.SocialUtils.TwitterUtil;
import com.selvivia.android.ui.activity.ShareProfileActivity;
import com.selvivia.android.utils.RequestUrls;
import com.selvivia.android.utils.SharedPrefsManager;
import com.selvivia.android.utils.SocialShare;
import com.selvivia.android.volley.VolleyError;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TwitterSharingApp extends DefaultSharingApp {
    private final FeedA mFeedItem;
    private final Activity mActivity;
    private final TwitterLoginButton mTwitterLoginButton;
    private final boolean mIsProfileShare;
    private final SharedPrefsManager mSharedPrefsManager;
    private final String mUsername;

    public static final int TWITTER_SHARING_TEXT_LIMIT = 125;
    private String shareText ;
    private final String mSlug;


    /**
     * Builds a share of a feed item. feedItem may be null, in which case the URL is empty and the
     * slug becomes "web". The sixth super argument is true only when the item's id equals
     * ShareProfileActivity.SHARE_ID. For a profile share the name comes from the stored user name;
     * otherwise it comes from the item's owner, or is empty when there is no item or no owner.
     */
    public TwitterSharingApp(Activity activity, FeedA feedItem, ResolveInfo resolveInfo,
                             TwitterLoginButton twitterLoginButton, boolean isProfileShare, boolean isPartyShare) {
        super(activity.getPackageManager(),
                resolveInfo,
                feedItem == null ? "" : feedItem.getUrl(),
                null,
                    null,
                feedItem == null || feedItem.getId() != ShareProfileActivity.SHARE_ID ? false : true,
                isPartyShare);
        mFeedItem = feedItem;
        mTwitterLoginButton = twitterLoginButton;
        mActivity = activity;
        mSlug = feedItem == null ? "web" : feedItem.getSlug();
        mIsProfileShare = isProfileShare;
        mSharedPrefsManager = SharedPrefsManager.getInstance(App.getInstance());
        if (mIsProfileShare) {
            mUsername = mSharedPrefsManager.getUserName();
        } else {
            mUsername = feedItem == null || feedItem.getOwner() == null ? "" : feedItem.getOwner().getUsername();
        }
    }

    /**
     * Builds a text-only share with no feed item. shareToTwitter later posts shareText as it is,
     * the slug is "web", and the name is filled in only for profile shares.
     */
    public TwitterSharingApp(Activity activity, String shareText, ResolveInfo resolveInfo,
                             TwitterLoginButton twitterLoginButton, boolean isProfileShare, boolean isPartyShare) {
        super(activity.getPackageManager(),
                resolveInfo,
                null,
                null,
                shareText,
                false,
                isPartyShare);
        mFeedItem = null;
        mTwitterLoginButton = twitterLoginButton;
        mActivity = activity;
        mSlug = "web";
        mIsProfileShare = isProfileShare;
        this.shareText = shareText;
        mSharedPrefsManager = SharedPrefsManager.getInstance(App.getInstance());
        if (mIsProfileShare) {
            mUsername = mSharedPrefsManager.getUserName();
        } else {
            mUsername = "";
        }
    }


    @Override
    public void share(final Context context, final String caption) {
        // The session decides the path: with a session the composer opens at once, and without one
        // the login flow runs first and composing waits for its callback.
        final TwitterSession twitterSession = Twitter.getSessionManager().getActiveSession();
        if (twitterSession == null) {
            // The callback is set before callOnClick below, so the login result from the button
            // reaches this share together with its context and caption.
            mTwitterLoginButton.setCallback(new Callback<TwitterSession>() {
                @Override
                public void success(Result<TwitterSession> twitterSessionResult) {
                    String userName = twitterSessionResult.data.getUserName();
                    // Account details are saved before composing, so later shares find the login
                    // state and the Twitter name and id already stored.
                    mSharedPrefsManager.isTwitterLoggedInAlready(true);
                    mSharedPrefsManager.setTwitterUserName(userName);
                    mSharedPrefsManager.setTwitterID(twitterSessionResult.data.getId());
                    mSharedPrefsManager.setShareTwitter(true);
                    shareToTwitter(context, caption);
                    registerForSocialFriendNotifications(twitterSessionResult.data.getId(), userName);
                }

                @Override
                public void failure(TwitterException e) {
                    // A failed login only broadcasts a sharing error; nothing is posted and
                    // nothing is tracked.
                    SharingUtil.broadcastSharingError(context);
                }
            });
            mTwitterLoginButton.callOnClick();
        } else {
            shareToTwitter(context, caption);
        }
    }

    /**
     * Fetches the logged-in user's Twitter friends. When the list is not empty, it sends them with
     * the user's Twitter id and name to the server's searchTwitter call. Replies and errors are
     * ignored, so this step has no effect on the share itself.
     */
    private void registerForSocialFriendNotifications(final long id, final String userName) {
        // get all the twitter friend IDs and register them
        TwitterUtil.getTwitterFriends(new TwitterUtil.TwitterUserListCallback() {
            @Override
            public void onTwitterUserListRetrieved(List<CustomTwitterClient.TwitterUser> users) {
                if (!users.isEmpty()) {
                    App.getApiController().searchTwitter(users, true, new ResponseListener<List<UserResponse>>() {
                        @Override
                        public void onResponse(List<UserResponse> response) {
                            // ignored
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // ignored
                        }
                    }, id, userName);
                }
            }

            @Override
            public void onError() {
                // ignored
            }
        });
    }

    /**
     * Message choice: profile text plus app download link, else shareText for a text-only share,
     * else caption or "<owner> posted a #selvivia", followed by a newline and the item's sharing
     * URL.
     */
    private void shareToTwitter(Context context, String caption) {
        String shareMessage = "";
        if (mIsProfileShare) {
            // A profile share ignores both the caption and the feed item, and uses the fixed
            // profile text followed by the app download link for this target.
            shareMessage = context.getString(R.string.profile_share_text) + SharingUtil.getAppDownloadLink(mResolveInfo, context);
        } else if(mFeedItem == null){
            shareMessage = shareText;
        } else {
            if (caption != null && !caption.isEmpty()) {
                shareMessage = caption + "\n" + RequestUrls.getSharingUrl(mFeedItem.getSlug());
            } else {
                shareMessage = mUsername + " posted a #selvivia\n" + RequestUrls.getSharingUrl(mFeedItem.getSlug());
            }
        }
        // The composer also receives the slug, which is "web" whenever there is no feed item.
        SocialShare.postToTwitterComposer(mActivity, shareMessage, mSlug);
        trackShare();
    }

    /**
     * Profile shares are logged as "Shared Profile" and all others as a manual "Shared SELVIVIA"
     * share. Party shares are logged a second time with the item's slug, or with the literal
     * string "null" for text shares.
     */
    private void trackShare() {
        if (mIsProfileShare) {
            Map<String, Object> properties = new HashMap<>();
            properties.put("Shared To", "Twitter");
            HHAnalytics.trackEventWithProperties(mActivity, "Shared Profile", properties);
        } else {
            Map<String, Object> properties = new HashMap<>();
            properties.put("Share Type", "Manual");
            properties.put("Shared To", "Twitter");
            HHAnalytics.trackEventWithProperties(mActivity, "Shared SELVIVIA", properties);
        }
        if (mIsPartyShare) {
            HHAnalytics.trackPartyShareEvent("Twitter", mFeedItem != null ? mFeedItem.getSlug() : "null");
        }
    }

    @Override
    public CharSequence getLabel() {
        return "Twitter";
    }

    /**
     * Twitter shares ask for a GIF, while the Vine target does not.
     */
    @Override
    public boolean requiresGif() {
        return true;
    }
}
