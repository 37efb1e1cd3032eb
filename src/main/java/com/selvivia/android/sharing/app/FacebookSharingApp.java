/*
 * Shares a feed item, or plain text, to Facebook through the Facebook SDK rather than by launching
 * the app. share() first makes sure the user is connected, running two login calls in a row when
 * not, and then posts through postToFacebook. After a fresh login it also reports the user's
 * friends to the server when a feed item is set. Items whose slug ends in "dxft" go through the
 * SDK share dialog as a local video, while others are posted as a link with a caption; only the
 * link post broadcasts completion or error and records analytics.
 */
package com.selvivia.android.sharing.app;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginResult;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.analytics.HHAnalytics;
import com.selvivia.android.model.FeedA;
import com.selvivia.android.model.server.responses.UserResponse;
import com.selvivia.android.network.volley.ResponseListener;
import com.selvivia.android.sharing.SharingUtil;
import com.selvivia.android.sharing.SocialUtils.FacebookUtil;
import com.selvivia.android.ui.activity.ShareProfileActivity;
import com.selvivia.android.utils.CameraFilePathHelper;
import com.selvivia.android.utils.Note;
import com.selvivia.android.utils.SharedPrefsManager;
import com.selvivia.android.utils.SocialShare;
import com.selvivia.android.volley.VolleyError;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FacebookSharingApp extends DefaultSharingApp{

    /**
     * Class.toString() puts "class " before the full name, and that whole string is the log tag.
     */
    private static final String TAG = FacebookSharingApp.class.toString();

    private final FeedA mFeedItem;
    private final Activity mActivity;

    /**
     * These shadow the superclass fields of the same names and hold the same values that the
     * constructors pass up.
     */
    private final boolean mIsProfileShare;
    private final boolean mIsPartyShare;

    /**
     * Text for text-only shares, used as the caption when mFeedItem is null; it stays null for the
     * feed-item constructor.
     */
    String shareText;

    /**
     * A feed item whose id equals ShareProfileActivity.SHARE_ID marks a profile share; a null item
     * gives an empty url and a non-profile share.
     */
    public FacebookSharingApp(final Activity context, FeedA feedItem, ResolveInfo resolveInfo, boolean isPartyShare){
        super(context.getPackageManager(), resolveInfo, feedItem == null? "" : feedItem.getUrl(), null, null, feedItem != null && feedItem.getId() == ShareProfileActivity.SHARE_ID, isPartyShare);
        mFeedItem = feedItem;
        mActivity = context;
        mIsProfileShare = feedItem != null && feedItem.getId() == ShareProfileActivity.SHARE_ID;
        mIsPartyShare = isPartyShare;
        Note.log(TAG, "create");
    }

    /**
     * Text-only share: there is no feed item and it is never a profile share. The text is kept
     * here rather than passed to the superclass, and share() posts it as the caption.
     */
    public FacebookSharingApp(final Activity context, String text, ResolveInfo resolveInfo, boolean isPartyShare){
        super(context.getPackageManager(), resolveInfo, "", null, null, false, isPartyShare);
        mFeedItem = null;
        mActivity = context;
        shareText = text;
        mIsProfileShare = false;
        mIsPartyShare = isPartyShare;
        Note.log(TAG, "create");
    }

    @Override
    public boolean requiresGif(){
        return false;
    }

    @Override
    public void share(Context context, final String caption) {
        Note.log(TAG, "share");
        boolean isConnectedToFacebook = FacebookUtil.isConnectedToFacebook(context);
        Note.log(TAG, "isLoggedIn? " + isConnectedToFacebook);

        if(!isConnectedToFacebook) {
            // When not connected, the first login must succeed before the second, read login
            // starts, and the post happens only after both succeed. A cancel or error at either
            // step is only logged, so nothing is posted or broadcast.
            FacebookUtil.loginToFacebook(mActivity, new FacebookUtil.FacebookLoginCallback() {
                @Override
                public void onLoginSuccess(LoginResult loginResult) {
                    Note.log(TAG, "onLoginSuccess1 ");
                    FacebookUtil.loginToReadFacebook(mActivity, new FacebookUtil.FacebookLoginCallback() {
                        @Override
                        public void onLoginSuccess(LoginResult loginResult) {
                            Note.log(TAG, "onLoginSuccess2 ");
                            // If the SDK has no current profile yet, a one-shot tracker waits for
                            // it and stops itself on the first change. The post below does not
                            // wait for the profile.
                            if (Profile.getCurrentProfile() != null) {
                                updateProfile(Profile.getCurrentProfile());
                            } else {
                                ProfileTracker profileTracker = new ProfileTracker() {
                                    @Override
                                    protected void onCurrentProfileChanged(Profile oldProfile, Profile newProfile) {
                                        this.stopTracking();
                                        updateProfile(newProfile);
                                    }
                                };
                                profileTracker.startTracking();
                            }
                            String caption1 = mFeedItem == null? shareText : caption;
                            postToFacebook(mActivity, caption1);
                        }

                        @Override
                        public void onLoginCancel() {
                            Note.log(TAG, "onLoginCancel1");
                        }

                        @Override
                        public void onLoginError(FacebookException error) {
                            Note.log(TAG, "onLoginError2");
                        }
                    });
                }

                @Override
                public void onLoginCancel() {
                    Note.log(TAG, "onLoginCancel2");
                }

                @Override
                public void onLoginError(FacebookException error) {
                    Note.log(TAG, "onLoginError2");
                }

            });
        }else{
            // Already connected: text-only shares post the stored text, as on the login path.
            postToFacebook(mActivity, mFeedItem == null? shareText : caption);
        }
    }


    /**
     * Friend registration runs only for feed-item shares; text-only shares skip it.
     */
    private void updateProfile(Profile newProfile){
        Note.log(TAG, "updateProfile1 ");
        if(mFeedItem != null) {
            Note.log(TAG, "updateProfile2 ");
            registerForSocialFriendNotifications(newProfile.getId(), newProfile.getName());
        }
    }

    /**
     * Fetches the user's Facebook friends and, when the list is not empty, sends them with the
     * user's id and name to the server's Facebook search. Server errors go to Crashlytics; success
     * is only logged.
     */
    private void registerForSocialFriendNotifications(final String id, final String name) {
        Note.log(TAG, "registerForSocialFriendNotifications ");
        FacebookUtil.getFacebookFriends(new FacebookUtil.FacebookFriendSearchResult(){

            @Override
            public void onFriendSearchComplete(List<FacebookUtil.FacebookFriend> friends, Profile profile) {
                Note.log(TAG, "onFriendSearchComplete " + id + " / " + name + " / " + friends.size());
                if(friends != null && !friends.isEmpty()){
                    App.getApiController().searchFacebook(friends, true, new ResponseListener<List<UserResponse>>() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Note.log(TAG, "search_facebook > onErrorResponse");
                            Crashlytics.logException(error);
                        }

                        @Override
                        public void onResponse(List<UserResponse> response) {
                            Note.log(TAG, "search_facebook > success");
                        }
                    }, id, name);
                }
            }

            @Override
            public void onError() {
                Note.log(TAG, "getFacebookFriends > error ");
            }
        }, null);
    }

    /**
     * Tells listeners that a Facebook share has started, then picks the url and caption. A profile
     * share replaces the given caption with the localized profile text for the stored user name
     * plus the app download link, and links to that user's profile page. Any other share links to
     * the feed item.
     */
    private void postToFacebook(Activity context, String caption) {
        SharingUtil.broadcastSharingStatus(SharingUtil.STATUS_FACEBOOK_SHARING, context, false, "");
        String url = "";
        if (mIsProfileShare) {
            String userName = SharedPrefsManager.getInstance(context).getUserName();
            caption = mActivity.getString(R.string.facebook_profile_share_text, userName)
                    + SharingUtil.getAppDownloadLink(mResolveInfo, context);
            url = SharingUtil.getProfileShareUrl(userName);
        } else {
            url = SharingUtil.getUrl(mFeedItem);
        }
        boolean isVideo = mFeedItem != null && mFeedItem.getSlug() != null && mFeedItem.getSlug().endsWith("dxft");

        Note.log(TAG, "postToFacebook isVideo? " + isVideo);
        // The video branch hands only the local file to the SDK share dialog and lets the dialog
        // choose its mode; the tracking and completion broadcasts below belong to the link post
        // alone.
        if(isVideo){
            Uri videoFileUri = Uri.fromFile(new CameraFilePathHelper(mActivity).getVideoMediaFile(mFeedItem.getSlug()));
            ShareVideo video = new ShareVideo.Builder()
                    .setLocalUrl(videoFileUri)
                    .build();

            ShareVideoContent content = new ShareVideoContent.Builder()
                    .setVideo(video)
                    .build();
            ShareDialog shareDialog = new ShareDialog(mActivity);
            shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
        }else {
            Note.log(TAG, "facebookPost ");
            // Success records both the share event and the photo-sharing event, then broadcasts
            // completion; failure broadcasts an error. A missing feed item is tracked with the
            // slug "null".
            SocialShare.facebookPost(url, caption, new SocialShare.FacebookListener() {
                @Override
                public void onPostComplete(boolean success) {
                    Note.log(TAG, "facebookPost onPostComplete > " + success);
                    if (success) {
                        trackShare();
                        String slug = mFeedItem != null ? mFeedItem.getSlug() : "null";
                        HHAnalytics.trackPhotoSharingEventWithActivityType("UIActivityTypePostToFacebook", true, mIsProfileShare, mIsPartyShare, slug);
                        SharingUtil.broadcastSharingComplete(mActivity);
                    } else {
                        SharingUtil.broadcastSharingError(mActivity);
                    }
                }
            }, true);
        }

    }

    /**
     * Profile shares log "Shared Profile"; every other share logs "Shared SELVIVIA" with Share
     * Type Auto. Both name Facebook as the destination.
     */
    public void trackShare() {
        if (mIsProfileShare) {
            Map<String, Object> properties = new HashMap<String, Object>();
            properties.put("Shared To", "Facebook");
            HHAnalytics.trackEventWithProperties(mActivity, "Shared Profile", properties);
        } else {
            Map<String, Object> properties = new HashMap<String, Object>();
            properties.put("Share Type", "Auto");
            properties.put("Shared To", "Facebook");
            HHAnalytics.trackEventWithProperties(mActivity, "Shared SELVIVIA", properties);
        }
    }
}
