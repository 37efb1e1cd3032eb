/*
 * Offers Vine as a share target that works through a cropped video instead of a posted message.
 * For a feed item, share registers this object for sticky EventBus events and opens
 * CropVideoActivity. When a MakingVideoActivity.SaveVideoResult arrives, onEvent stops listening
 * and, on success, logs the share and opens the Vine app at the resolved activity. Text-only
 * shares skip the video and use the default share.
 */
package com.selvivia.android.sharing.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.selvivia.android.analytics.HHAnalytics;
import com.selvivia.android.model.FeedA;
import com.selvivia.android.ui.activity.CropVideoActivity;
import com.selvivia.android.ui.activity.MakingVideoActivity;
import com.selvivia.android.ui.activity.ShareProfileActivity;

import de.greenrobot.event.EventBus;

public class VineSharingApp extends DefaultSharingApp {

    private static final int VINE_DEFAULT_POSITION = 6;

    private final FeedA mFeedItem;
    private final Activity mActivity;
    private final int mFeedItemWidth;

    /**
     * Always passes an empty URL to the base class; feedItemWidth is kept so it can be handed to
     * the crop screen when sharing.
     */
    public VineSharingApp(Activity activity, FeedA feedItem, int feedItemWidth, ResolveInfo resolveInfo, boolean isPartyShare) {
        super(activity.getPackageManager(),
                resolveInfo,
                "",
                null,
                null,
                feedItem == null || feedItem.getId() != ShareProfileActivity.SHARE_ID ? false : true,
                isPartyShare);
        mFeedItem = feedItem;
        mActivity = activity;
        mFeedItemWidth = feedItemWidth;
    }

    public VineSharingApp(Activity activity,String shareText, int feedItemWidth, ResolveInfo resolveInfo, boolean isPartyShare) {
        super(activity.getPackageManager(),
                resolveInfo,
                "",
                null,
                shareText,
                false,
                isPartyShare);
        mFeedItem = null;
        mActivity = activity;
        mFeedItemWidth = feedItemWidth;
    }


    @Override
    public void share(Context context, String caption) {
        // A text-only share has no post to crop into a video, so it is sent as plain text, the
        // default way; the crop screen needs a feed item.
        if (mFeedItem == null) {
            super.share(context, caption);
            return;
        }
        // Registration comes before the crop screen opens, so the SaveVideoResult it produces is
        // delivered to onEvent.
        EventBus.getDefault().registerSticky(this);
        CropVideoActivity.launch(mActivity, mFeedItem, true, mFeedItemWidth, false, mFeedItem.audioURL);
    }

    /**
     * Handles one result per share. The sticky event is removed so a later registration does not
     * receive it again, and this object unregisters. A failed result ends the share with no
     * further action.
     */
    public void onEvent(MakingVideoActivity.SaveVideoResult videoResult) {
        EventBus.getDefault().removeStickyEvent(videoResult);
        EventBus.getDefault().unregister(this);
        if (videoResult.success) {

            String slug;
            if(mFeedItem != null){
                slug = mFeedItem.getSlug();
            } else {
                slug = "null";
            }

            HHAnalytics.trackPhotoSharingEventWithActivityType(
                    "HHSaveToVineActivityType",
                    true,
                    mFeedItem.getId() == ShareProfileActivity.SHARE_ID ? true : false,
                    mIsPartyShare,
                    slug);
            // Opens Vine the way a launcher does: a main, launcher-category intent aimed at the
            // resolved activity, started in its own task. No media or text is attached to the
            // intent.
            ActivityInfo activity = mResolveInfo.activityInfo;
            ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
            Intent i = createVineIntent();
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            i.setComponent(name);
            mActivity.startActivity(i);
        }
    }

    /**
     * Always reports position 6, whatever the feed item.
     */
    @Override
    public int getPosition() {
        return VINE_DEFAULT_POSITION;
    }

    private Intent createVineIntent() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_MAIN);
        return sendIntent;
    }

    @Override
    public boolean requiresGif() {
        return false;
    }
}
