/*
 * Wraps one activity found by the package manager as a share target and starts it with an explicit
 * intent. The label and icon load from the ResolveInfo. share() logs a generic share event, builds
 * the base intent through SharingUtil, points it at that exact activity and, when a slug is set,
 * attaches a local GIF or video file. Subclasses keep these fields but replace share() with their
 * own flows.
 */
package com.selvivia.android.sharing.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;

import com.selvivia.android.analytics.HHAnalytics;
import com.selvivia.android.sharing.SharingUtil;
import com.selvivia.android.utils.CameraFilePathHelper;

/**
 * Default sharing app
 */
public class DefaultSharingApp implements SharingApp {
    /**
     * Position that every plain app reports; subclasses may return another value, as the Instagram
     * target returns 0.
     */
    public static final int DEFAULT_POSITION = -1;
    protected final PackageManager mPackageManager;
    protected final ResolveInfo mResolveInfo;
    protected final String mUrl;
    private final String mSlug;

    private final boolean mIsProfileShare;
    protected final boolean mIsPartyShare;
    protected final String mShareText;

    /**
     * The constructor is protected, so code outside this package and its subclasses builds
     * instances through create(). The slug may be null, which skips the file attachment in
     * share().
     */
    protected DefaultSharingApp(PackageManager packageManager, ResolveInfo resolveInfo, String url, String slug, String text, boolean isProfileShare, boolean isPartyShare) {
        mPackageManager = packageManager;
        mResolveInfo = resolveInfo;
        mUrl = url;
        mSlug = slug;
        mShareText = text;
        mIsProfileShare = isProfileShare;
        mIsPartyShare = isPartyShare;
    }

    @Override
    public CharSequence getLabel() {
        return mResolveInfo.loadLabel(mPackageManager);
    }

    @Override
    public Drawable getIcon() {
        return mResolveInfo.loadIcon(mPackageManager);
    }

    @Override
    public int getPosition(){
        return DEFAULT_POSITION;
    }


    @Override
    public void share(Context context, String caption) {
        ActivityInfo ai = mResolveInfo.activityInfo;
        ComponentName component = new ComponentName(ai.applicationInfo.packageName, ai.name);
        CharSequence appLabel = this.getLabel();
        // A null label becomes an empty string, so the analytics call always gets a value.
        String appLabelString = "";
        if(appLabel != null)
            appLabelString = appLabel.toString();
        HHAnalytics.trackShareGeneric(ai.applicationInfo.packageName, appLabelString, mIsProfileShare, mIsPartyShare, mSlug);

        Intent intent = SharingUtil.createIntent(context, mUrl, mResolveInfo, mShareText, mSlug);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // NEW_TASK lets startActivity work from a context that is not an Activity; on Lollipop and
        // later, NEW_DOCUMENT also opens the target in its own recents entry.
        intent.setFlags(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT :
                Intent.FLAG_ACTIVITY_NEW_TASK);

        // The explicit component sends the intent straight to the chosen activity instead of
        // showing a chooser.
        intent.setComponent(component);
        if(mSlug != null) {
            CameraFilePathHelper filePathHelper = new CameraFilePathHelper(context);
            boolean gifFileExists = filePathHelper.getAnimatedGifFile(mSlug, false).exists();
            // The GIF wins when it exists. A slug ending in "dxft" attaches the video only if that
            // file is on disk; otherwise the intent keeps what createIntent set.
            if (gifFileExists) {
                Uri uri = Uri.fromFile(filePathHelper.getAnimatedGifFile(mSlug, false));
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.setType("image/gif");
            } else if (mSlug.endsWith("dxft") && filePathHelper.getVideoMediaFile(mSlug).exists()) {
                intent.setType("video/*");
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(filePathHelper.getVideoMediaFile(mSlug)));
            }
        }

        context.startActivity(intent);
    }

    @Override
    public boolean requiresGif(){
        return true;
    }

    public static DefaultSharingApp create(PackageManager packageManager, ResolveInfo resolveInfo, String url, String slug, String text, boolean isProfile, boolean isPartyShare) {
        return new DefaultSharingApp(packageManager, resolveInfo, url, slug, text, isProfile, isPartyShare);
    }
}
