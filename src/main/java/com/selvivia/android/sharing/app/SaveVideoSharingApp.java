/*
 * Offers a "save video" entry in the share list that renders the feed item's video through
 * CropVideoActivity instead of sending it to another app. The label and icon come from this app's
 * resources. share() subscribes to the EventBus before launching the activity, and the
 * SaveVideoResult it later receives is only tracked, then removed and unsubscribed.
 */
package com.selvivia.android.sharing.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;

import com.selvivia.android.R;
import com.selvivia.android.analytics.HHAnalytics;
import com.selvivia.android.model.FeedA;
import com.selvivia.android.ui.activity.CropVideoActivity;
import com.selvivia.android.ui.activity.MakingVideoActivity;
import com.selvivia.android.ui.activity.ShareProfileActivity;
import com.selvivia.android.utils.SharedPrefsManager;

import de.greenrobot.event.EventBus;

public class SaveVideoSharingApp implements SharingApp {
    private final String mSlug;
    private final FeedA mFeedItem;
    private final Activity mActivity;
    private final int mFeedItemWidth;
    private final boolean mIsPartyShare;

    public SaveVideoSharingApp(Activity context, int feedItemWidth, FeedA feedItem, boolean isPartyShare){
        mActivity = context;
        mFeedItem = feedItem;
        mFeedItemWidth = feedItemWidth;
        mIsPartyShare = isPartyShare;
        // With no feed item the slug is the string "null", so analytics always gets a value.
        mSlug = feedItem != null ? feedItem.getSlug() : "null";
    }

    @Override
    public int getPosition(){
        return DefaultSharingApp.DEFAULT_POSITION;
    }

    @Override
    public CharSequence getLabel() {
        return mActivity.getString(R.string.save_video);
    }

    @Override
    public Drawable getIcon() {
        return mActivity.getResources().getDrawable(R.drawable.ic_save_video);
    }

    @Override
    public boolean requiresGif(){
        return false;
    }

    @Override
    public void share(Context context, String caption) {
        EventBus.getDefault().registerSticky(this);
        if(mFeedItem != null) {
            // Marks items whose owner differs from the signed-in user; the flag is passed on to
            // the crop activity.
            boolean notOwnSelvivia = mFeedItem.getUserId() != SharedPrefsManager.getInstance(mActivity).getUserId();
            CropVideoActivity.launch(mActivity, mFeedItem, false, notOwnSelvivia, mFeedItemWidth, false, mFeedItem.audioURL);
        }
    }

    /**
     * The save event is tracked whatever result.success holds.
     */
    public void onEvent(MakingVideoActivity.SaveVideoResult result) {
        HHAnalytics.trackPhotoSharingEventWithActivityType("HHSaveVideoActivityType", true, mFeedItem != null && mFeedItem.getId() == ShareProfileActivity.SHARE_ID, mIsPartyShare, mSlug);
        EventBus.getDefault().removeStickyEvent(result);
        EventBus.getDefault().unregister(this);
    }
}
