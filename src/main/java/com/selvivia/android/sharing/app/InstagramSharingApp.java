/*
 * Shares a feed item to Instagram as a video. Items whose slug ends in "dxft" already have a local
 * video and go to SharingUtil at once. Any other item is first rendered by CropVideoActivity, and
 * this object waits on the EventBus for the SaveVideoResult before sharing the file it produced.
 */
package com.selvivia.android.sharing.app;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ResolveInfo;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.R;
import com.selvivia.android.model.FeedA;
import com.selvivia.android.sharing.SharingUtil;
import com.selvivia.android.ui.activity.CropVideoActivity;
import com.selvivia.android.ui.activity.MakingVideoActivity;
import com.selvivia.android.ui.activity.ShareProfileActivity;
import com.selvivia.android.utils.CameraFilePathHelper;

import java.io.File;

import de.greenrobot.event.EventBus;

public class InstagramSharingApp extends DefaultSharingApp{

    private final FeedA mFeedItem;
    private final int mFeedItemWidth;
    private final Activity mActivity;

    /**
     * The feed item must not be null, since the constructor reads its id to set the profile flag.
     */
    public InstagramSharingApp(Activity context, FeedA feedItem, int feedItemWidth, ResolveInfo resolveInfo, boolean isPartyShare){
        super(context.getPackageManager(), resolveInfo, "" , null, null, feedItem.getId() == ShareProfileActivity.SHARE_ID, isPartyShare);
        mFeedItem = feedItem;
        mActivity = context;
        mFeedItemWidth = feedItemWidth;
    }

    /**
     * Returns 0 instead of DEFAULT_POSITION.
     */
    @Override
    public  int getPosition(){
        return 0;
    }

    @Override
    public boolean requiresGif(){
        return false;
    }

    @Override
    public void share(Context context,  String caption) {
        if(mFeedItem != null && mFeedItem.getSlug() != null && mFeedItem.getSlug().endsWith("dxft")) {
            File f = new CameraFilePathHelper(mActivity).getVideoMediaFile(mFeedItem.getSlug());
            SharingUtil.shareToInstagram(f, "", "", mActivity, true, false, false, mFeedItem.getSlug());
        }else{
            // Other items first render a video; the result comes back through onEvent. Sticky
            // registration also delivers a SaveVideoResult posted before this call.
            EventBus.getDefault().registerSticky(this);
            CropVideoActivity.launch(mActivity, mFeedItem, true, mFeedItemWidth, true, mFeedItem.audioURL);
        }
    }

    /**
     * Removing the sticky event keeps it from reaching later subscribers, and unregistering means
     * this instance handles only one result. On success the rendered file is shared with the
     * item's caption and its owner's username, or null when there is no owner. On failure the slug
     * and file go to Crashlytics and the user sees a general error toast.
     */
    public void onEvent(MakingVideoActivity.SaveVideoResult result) {
        EventBus.getDefault().removeStickyEvent(result);
        EventBus.getDefault().unregister(this);

        if(result.success) {
            String username = (mFeedItem.getOwner() == null) ? null : mFeedItem.getOwner().getUsername();
            boolean isProfileShare = mFeedItem.getId() == ShareProfileActivity.SHARE_ID;
            SharingUtil.shareToInstagram(result.videoFile, mFeedItem.getCaption(), username, mActivity, true, isProfileShare, mIsPartyShare, mFeedItem.getSlug());
        }else{
            Crashlytics.logException(new RuntimeException(result.slug + " ; " + result.videoFile));
            if(mActivity != null) {
                Toast.makeText(mActivity, R.string.general_contact_error_message, Toast.LENGTH_LONG).show();
            }
        }
    }

}
