/*
 * Builds the share chooser for feed items, private items and web text, and produces the looping
 * GIFs that some share targets need. The share entry points ask the package manager for activities
 * that accept a plain-text send, turn each result into a SharingApp through getSharingApps or
 * getWebSharingApps, and show them in a themed AlertDialog. In the item dialogs, tapping a row
 * either shares at once or first runs a background GIF job. The GIF path, saveAnimatedGifLocally,
 * cuts five frames (or stabilized frames) into an eight-frame forward-and-back loop, posts
 * progress on EventBus and keeps the result on disk under its id. The remaining static helpers
 * build share texts, Instagram intents, analytics events and local status broadcasts.
 */
package com.selvivia.android.sharing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.analytics.HHAnalytics;
import com.selvivia.android.camera.filter.BaseFilter;
import com.selvivia.android.camera.stabilization.ImageStabilizer;
import com.selvivia.android.model.FeedA;
import com.selvivia.android.model.events.GifStatusEvent;
import com.selvivia.android.notifications.GlobalMessageEvent;
import com.selvivia.android.sharing.SocialUtils.FacebookUtil;
import com.selvivia.android.sharing.app.DefaultSharingApp;
import com.selvivia.android.sharing.app.FacebookSharingApp;
import com.selvivia.android.sharing.app.InstagramSharingApp;
import com.selvivia.android.sharing.app.SaveVideoSharingApp;
import com.selvivia.android.sharing.app.SharingApp;
import com.selvivia.android.sharing.app.TumblrSharingApp;
import com.selvivia.android.sharing.app.TwitterSharingApp;
import com.selvivia.android.sharing.app.VineSharingApp;
import com.selvivia.android.ui.activity.ShareProfileActivity;
import com.selvivia.android.ui.activity.base.BaseActivity;
import com.selvivia.android.utils.AnimatedGifEncoder;
import com.selvivia.android.utils.BackgroundJob;
import com.selvivia.android.utils.CameraFilePathHelper;
import com.selvivia.android.utils.CompatUtil;
import com.selvivia.android.utils.RequestUrls;
import com.selvivia.android.utils.SharedPrefsManager;
import com.selvivia.android.utils.TypefaceManager;
import com.twitter.sdk.android.Twitter;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * All members are static and the only fields are constants, so nothing is kept between calls
 * except GIF files on disk.
 */
public class SharingUtil {

    /**
     * Status tags for Facebook, Tumblr and Twitter sharing; this class only declares them.
     */
    public static final String STATUS_FACEBOOK_SHARING = "fbShare";
    public static final String STATUS_TUMBLR_SHARING = "tumblrShare";
    public static final String STATUS_TWITTER_SHARING = "twitShare";

    /**
     * These are exact package names. getVideoApps and the custom network maps compare them with
     * equals, while shareToInstagram matches Instagram with contains.
     */
    private static final String VINE_ANDROID_PACKAGE = "co.vine.android";
    private static final String INSTAGRAM_ANDROID_PACKAGE = "com.instagram.android";

    /**
     * Fallback returned by getCreatorName when the item has no owner or the owner has no username.
     */
    private static final String DEFAULT_CREATOR_NAME = "SELVIVIA";

    /**
     * Shows the full share chooser for a feed item, and does nothing when getUrl yields null.
     * creatorUsername is passed into getSharingApps as its text argument, so the custom network
     * apps and default entries receive the username. The caption is supplied only later, to
     * share() or to the GIF worker.
     */
    public static void shareItem(
            final FeedA feedItem,
            final BaseActivity context,
            int cachedWidth,
            final String creatorUsername,
            final Bitmap bitmap,
            boolean isPartyShare
    ) {
        final String url = getUrl(feedItem);
        if (url == null) {
            return;
        }
        // The empty plain-text send intent serves only as a query: every activity able to receive
        // shared text becomes a candidate row.
        Intent search = createSearchIntent();
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> shareApps = packageManager.queryIntentActivities(search, 0);
        final FeedShareAdapter adapter = new FeedShareAdapter(
                context,
                getSharingApps(
                        shareApps,
                        context,
                        url,
                        feedItem,
                        cachedWidth,
                        creatorUsername,
                        isPartyShare
                )
        );
        // The Popup theme wrapper styles only the dialog, and rows appear in the order
        // getSharingApps produced.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                R.style.Popup))
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharingApp sharingApp = (SharingApp) adapter.getItem(which);
                        // A GIF is built only when all three conditions hold: a source bitmap
                        // exists, the chosen target needs a GIF, and no GIF is cached for this
                        // slug. Otherwise the target shares right away with the caption. This
                        // includes a GIF-needing target when no bitmap was given.
                        if (bitmap != null &&
                                sharingApp.requiresGif() &&
                                !gifPresent(feedItem)) {
                            // The worker receives the chosen app, caption, slug and bitmap, so any
                            // share that follows GIF creation is left to it.
                            BackgroundJob creator =
                                    new BackgroundJob<>(new CreateSelviviaGifBackgroundWorker(
                                            context, sharingApp, feedItem.getCaption(),
                                            feedItem.getSlug(),
                                            bitmap));
                            creator.execute();
                        } else {
                            sharingApp.share(context, feedItem.getCaption());
                        }
                    }
                });
        builder.show();
    }

    /**
     * Same dialog flow as shareItem, but the list holds only the save-video option, so private
     * items never reach the installed share targets.
     */
    public static void sharePrivateItem(
            final FeedA feedItem,
            final BaseActivity context,
            int cachedWidth,
            final String creatorUsername,
            final Bitmap bitmap,
            boolean isPartyShare
    ) {
        final String url = getUrl(feedItem);
        if (url == null) {
            return;
        }
        List<SharingApp> sharingApps = new ArrayList<>();
        sharingApps.add(new SaveVideoSharingApp(
                context, cachedWidth, feedItem, isPartyShare));

        final FeedShareAdapter adapter = new FeedShareAdapter(context, sharingApps);
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                R.style.Popup))
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharingApp sharingApp = (SharingApp) adapter.getItem(which);
                        // Same GIF check as in shareItem; for the single save-video row it matters
                        // only if that app reports requiresGif.
                        if (bitmap != null &&
                                sharingApp.requiresGif() &&
                                !gifPresent(feedItem)) {
                            BackgroundJob creator =
                                    new BackgroundJob<>(new CreateSelviviaGifBackgroundWorker(
                                            context, sharingApp, feedItem.getCaption(),
                                            feedItem.getSlug(),
                                            bitmap));
                            creator.execute();
                        } else {
                            sharingApp.share(context, feedItem.getCaption());
                        }
                    }
                });
        builder.show();
    }

    /**
     * Shares arbitrary text. A null webText shows nothing. Otherwise the same candidate query
     * feeds getWebSharingApps, and the tapped app shares the text unchanged, with no GIF step.
     */
    public static void shareWeb(String webText, final BaseActivity context, boolean isPartyShare) {
        if (webText == null) {
            return;
        }
        final String text = webText;
        Intent search = createSearchIntent();
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> shareApps = packageManager.queryIntentActivities(search, 0);
        final FeedShareAdapter adapter = new FeedShareAdapter(context,
                getWebSharingApps(shareApps, text, context, isPartyShare));

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context,
                R.style.Popup))
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharingApp sharingApp = (SharingApp) adapter.getItem(which);
                        sharingApp.share(context, text);
                    }
                });
        builder.show();
    }

    /**
     * Checks only the non-stabilized GIF for the slug (the false argument), so an item whose only
     * cached GIF is stabilized still triggers generation in the share dialogs.
     */
    private static boolean gifPresent(FeedA feed) {
        CameraFilePathHelper filePathHelper =
                new CameraFilePathHelper(App.getInstance());
        File gif = filePathHelper
                .getAnimatedGifFile(
                        feed.getSlug(), false);
        return gif.exists();
    }

    /**
     * Query-only intent. Its empty EXTRA_TEXT has no effect on which activities match; matching
     * depends on the action and the MIME type.
     */
    private static Intent createSearchIntent() {
        String text = "";
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.setType("text/plain");
        return sendIntent;
    }

    /**
     * Picks the text by three cases. A null text gives the default text with the item URL. A
     * non-null text with a non-empty url is replaced by the profile text, so text "hi" with url
     * "x" sends the profile message. A non-null text with a null or empty url is sent as given.
     * Slugs ending in "dxft" get no text extras at all, only the plain-text type. Otherwise the
     * same text also goes into sms_body, which SMS apps read.
     */
    public static Intent createIntent(Context context, String url, ResolveInfo ri,
                                      String text, String slug) {
        if (text == null) {
            text = createDefaultSharingText(context, url, ri);
        } else if (url != null && !url.isEmpty()) {
            text = createShareProfileSharingText(context, url, ri);
        }
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        if (slug == null || !slug.endsWith("dxft")) {
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            sendIntent.putExtra("sms_body", text);
        }
        sendIntent.setType("text/plain");
        return sendIntent;
    }

    /**
     * Profile message resource followed directly by the download link, but only for targets listed
     * in packages_with_download_link.
     */
    public static String createShareProfileSharingText(Context context, String url,
                                                       ResolveInfo ri) {
        StringBuilder text = new StringBuilder();
        text.append(context.getString(R.string.profile_share_text));

        String downloadLink = getAppDownloadLink(ri, context);
        if (downloadLink != null) {
            text.append(downloadLink);
        }
        return text.toString();
    }

    /**
     * Concatenates share_text and the URL. Only when the target package has a download link does
     * it add the download_link_text separator and that link. No spaces are inserted, so any
     * separators must live in the string resources.
     */
    public static String createDefaultSharingText(Context context, String url, ResolveInfo ri) {
        StringBuilder text = new StringBuilder();
        text.append(context.getString(R.string.share_text));
        text.append(url);
        String downloadLink = getAppDownloadLink(ri, context);
        if (downloadLink != null) {
            text.append(context.getString(R.string.download_link_text));
            text.append(downloadLink);
        }
        return text.toString();
    }

    /**
     * feedItem itself must be non-null; only the owner and the username are checked for null.
     */
    public static String getCreatorName(FeedA feedItem) {
        String creatorName = DEFAULT_CREATOR_NAME;
        if (feedItem.getOwner() != null && feedItem.getOwner().getUsername() != null) {
            creatorName = feedItem.getOwner().getUsername();
        }
        return creatorName;
    }

    /**
     * Orders share targets for the chooser. A resolved activity counts as preferred when its
     * package name contains one of the preferred_network_order entries. The first matching entry
     * wins, and only the last activity for each entry is kept, because SparseArray.put overwrites.
     * Every other activity becomes a DefaultSharingApp in query order.
     */
    private static List<SharingApp> getSharingApps(List<ResolveInfo> resolveInfos,
                                                   BaseActivity context, String url,
                                                   FeedA feedItem, int cachedWidth,
                                                   String text, boolean isPartyShare) {
        // Slugs ending in that suffix suppress the save-video option further down.
        boolean videoOnly = feedItem != null
                            && feedItem.getSlug() != null
                            && feedItem.getSlug().endsWith("dxft");
        PackageManager pm = context.getPackageManager();
        List<SharingApp> apps = new ArrayList<>();
        String[] preferredNetworks =
                context.getResources().getStringArray(R.array.preferred_network_order);
        // Keyed by index into preferredNetworks, so prefApps.get(i) later returns the activity for
        // the i-th preferred network, or null when none resolved.
        SparseArray<ResolveInfo> prefApps = new SparseArray<>(preferredNetworks.length);
        for (ResolveInfo info : resolveInfos) {
            boolean isPrefApp = false;
            for (int i = 0; i < preferredNetworks.length; i++) {
                String network = preferredNetworks[i];
                if (info.activityInfo.packageName.contains(network)) {
                    prefApps.put(i, info);
                    isPrefApp = true;
                    break;
                }
            }
            if (!isPrefApp) {
                // The profile flag passed here is true when the item's id equals
                // ShareProfileActivity.SHARE_ID.
                apps.add(DefaultSharingApp.create(pm, info, url, feedItem.getSlug(),
                        text, feedItem.getId() == ShareProfileActivity.SHARE_ID, isPartyShare));
            }
        }

        String saveVideoSharingOption = context.getString(R.string.save_video_link);
        // Walking the preferred networks from last to first while inserting at slot 1 leaves the
        // custom apps in preferred order, right after the first entry. Example with order [A, B,
        // C] and non-preferred apps [X, Y]: C gives [X, C, Y], then B gives [X, B, C, Y]. A
        // preferred network without a custom app goes to slot 0 instead, ahead of everything. The
        // slot-1 insert requires the list to hold at least one entry when it runs.
        for (int i = preferredNetworks.length - 1; i >= 0; i--) {
            ResolveInfo ri = prefApps.get(i);
            if (ri != null) {
                SharingApp app;
                // A null feedItem selects the custom apps built from the creator text instead of
                // from the item.
                if (feedItem == null) {
                    app = getCustomSharingApp(context, ri, text, cachedWidth, isPartyShare);
                } else {
                    app = getCustomSharingApp(context, ri, feedItem, cachedWidth, isPartyShare);
                }

                // getCustomSharingApp returns null when the package name is not an exact key of
                // the custom map, even though it matched a preferred entry by substring.
                if (app != null) {
                    apps.add(1, app);
                } else {
                    apps.add(0, DefaultSharingApp.create(pm, ri, url, feedItem.getSlug(),
                            text, feedItem.getId() == ShareProfileActivity.SHARE_ID, isPartyShare));
                }
            }

            // The save-video row is placed by matching its label in the same preferred list, so
            // its slot follows the same reverse-insert rule as the custom apps. This check runs
            // even when no activity resolved for that entry.
            if (!videoOnly &&
                    preferredNetworks[i].equals(saveVideoSharingOption)) {
                apps.add(1, new SaveVideoSharingApp(context, cachedWidth, feedItem, isPartyShare));
            }
        }
        // Video apps are added last. They keep any fixed slot they report, and a position of -1
        // means append. Because these run after the other inserts, their slot index applies to the
        // list as it stands by then; a slot past its end appends.
        List<SharingApp> videoApps =
                getVideoApps(pm, feedItem, context, cachedWidth, isPartyShare);
        for (SharingApp app : videoApps) {
            if (app.getPosition() == -1) {
                apps.add(app);
            } else {
                apps.add(Math.min(app.getPosition(), apps.size()), app);
            }
        }
        return apps;
    }

    /**
     * Builds the whole custom map for the text variant and returns the entry whose key equals the
     * activity's package name exactly, or null otherwise. All four apps are constructed anew on
     * each call.
     */
    private static SharingApp getCustomSharingApp(BaseActivity activity, ResolveInfo ri,
                                                  String text, int width, boolean isPartyShare) {
        SharingApp app = null;
        Map<String, SharingApp> customShareNetworkMap =
                getCustomSharingNetworks(activity, ri, text, width, isPartyShare);
        for (String key : customShareNetworkMap.keySet()) {
            if (key.equals(ri.activityInfo.packageName)) {
                app = customShareNetworkMap.get(key);
                break;
            }
        }
        return app;
    }

    /**
     * Feed-item counterpart of the text overload above, with the same exact-match lookup.
     */
    private static SharingApp getCustomSharingApp(BaseActivity activity, ResolveInfo ri,
                                                  FeedA feedItem, int width, boolean isPartyShare) {
        SharingApp app = null;
        Map<String, SharingApp> customShareNetworkMap =
                getCustomSharingNetworks(activity, ri, feedItem, width, isPartyShare);
        for (String key : customShareNetworkMap.keySet()) {
            if (key.equals(ri.activityInfo.packageName)) {
                app = customShareNetworkMap.get(key);
                break;
            }
        }
        return app;
    }

    /**
     * Maps exact package names to custom apps built for a feed item. The Twitter app gets the
     * activity's login button and a profile flag that is true only for a non-null item whose id
     * equals SHARE_ID.
     */
    private static Map<String, SharingApp> getCustomSharingNetworks(
            BaseActivity activity, ResolveInfo ri, FeedA feedItem, int width, boolean isPartyShare) {
        Map<String, SharingApp> customSharingNetworkMap = new HashMap<>();
        customSharingNetworkMap.put("com.twitter.android", new TwitterSharingApp(
                activity, feedItem, ri, activity.getTwitterLoginButton(),
                feedItem != null && feedItem.getId() == ShareProfileActivity.SHARE_ID, isPartyShare
        ));
        customSharingNetworkMap.put("com.facebook.katana",
                new FacebookSharingApp(activity, feedItem, ri, isPartyShare));
        customSharingNetworkMap.put(VINE_ANDROID_PACKAGE,
                new VineSharingApp(activity, feedItem, width, ri, isPartyShare));
        customSharingNetworkMap.put("com.tumblr",
                new TumblrSharingApp(activity, feedItem, ri, isPartyShare));
        return customSharingNetworkMap;
    }

    /**
     * Text variant with the same four package keys, each app built from the text. The Twitter
     * profile flag is always false here.
     */
    private static Map<String, SharingApp> getCustomSharingNetworks(
            BaseActivity activity, ResolveInfo ri, String text, int width, boolean isPartyShare) {
        Map<String, SharingApp> customSharingNetworkMap = new HashMap<>();
        customSharingNetworkMap.put("com.twitter.android", new TwitterSharingApp(
                activity, text, ri, activity.getTwitterLoginButton(), false, isPartyShare
        ));
        customSharingNetworkMap.put("com.facebook.katana",
                new FacebookSharingApp(activity, text, ri, isPartyShare));
        customSharingNetworkMap.put(VINE_ANDROID_PACKAGE,
                new VineSharingApp(activity, text, width, ri, isPartyShare));
        customSharingNetworkMap.put("com.tumblr",
                new TumblrSharingApp(activity, text, ri, isPartyShare));
        return customSharingNetworkMap;
    }

    /**
     * Finds Instagram and Vine through launcher activities rather than share handlers. They
     * therefore appear whenever they have a launcher entry, independent of the plain-text query.
     * Each matching launcher activity yields one app, and the caller places these by their
     * reported position.
     */
    private static List<SharingApp> getVideoApps(PackageManager pm, FeedA feedItem,
                                                 Activity context, int width,
                                                 boolean isPartyShare) {
        List<SharingApp> videoApps = new ArrayList<>();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        ArrayList<ResolveInfo> resInfo = (ArrayList) pm.queryIntentActivities(intent, 0);
        for (int i = 0; i < resInfo.size(); i++) {
            ResolveInfo ri = resInfo.get(i);
            String packageName = ri.activityInfo.packageName;
            if (packageName.equals(INSTAGRAM_ANDROID_PACKAGE)) {
                videoApps.add(
                        new InstagramSharingApp(context, feedItem, width, ri, isPartyShare));
            }
            if (packageName.equals(VINE_ANDROID_PACKAGE)) {
                videoApps.add( new VineSharingApp(context, feedItem, width, ri, isPartyShare));
            }
        }
        return videoApps;
    }

    /**
     * Null when the item or its slug is null; shareItem and sharePrivateItem then show nothing.
     */
    public static String getUrl(FeedA feedItem) {
        String feedItemSlug = (feedItem == null) ? null : feedItem.getSlug();
        return (feedItemSlug == null) ? null : RequestUrls.getSharingUrl(feedItemSlug);
    }

    public static String getProfileShareUrl(String username) {
        return RequestUrls.getProfileSharingUrl(username);
    }

    /**
     * Places the slug between a fixed prefix and a /gif suffix, with no encoding applied to the
     * slug.
     */
    public static String getGifSharingUrl(String slug) {
        return "http://images.gifhost.example/3/" + slug + "/gif";
    }

    public static void shareToInstagram(File video, String caption, String creatorName,
                                        Context context, boolean manual,
                                        boolean profileShare, boolean isPartyShare, String slug) {
        trackShareToInstagram(context, manual, profileShare, isPartyShare, slug);

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("video/*");

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resInfo = pm.queryIntentActivities(share, 0);
        List<LabeledIntent> intentList = new ArrayList<>();
        Intent intent = new Intent();
        boolean instgramFound = false;
        for (int i = 0; i < resInfo.size(); i++) {
            ResolveInfo ri = resInfo.get(i);
            String packageName = ri.activityInfo.packageName;
            if (packageName.contains(INSTAGRAM_ANDROID_PACKAGE)) {
                intent = new Intent();
                intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                intent.setPackage(packageName);
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("video/*");

                if (video != null) {
                    Uri uri = Uri.fromFile(video);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                } else {
                    Crashlytics.logException(new RuntimeException(
                            "Tried to share to instagram but file was null"));
                }

                if (creatorName != null) {
                    String igCaption = getInstagramText(context, caption, creatorName);
                    intent.putExtra(Intent.EXTRA_TEXT, igCaption);
                }

                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm),
                        ri.icon));
                // Setting i to the list size ends the loop after the first match.
                i = resInfo.size();
                instgramFound = true;
            }
        }

        if (!instgramFound) {
            Crashlytics.logException(new RuntimeException(
                    "Tried to share to instagram but app not found"));
        }

        context.startActivity(intent);
    }

    /**
     * Emits one to three events: an auto-share event unless manual, then always either a profile
     * share or a SELVIVIA share tagged Manual or Auto, and a party event when isPartyShare.
     * Example: manual=false, profileShare=false and isPartyShare=true send the auto event, Shared
     * SELVIVIA with Share Type Auto, and the party event for the slug.
     */
    private static void trackShareToInstagram(Context context, boolean manual,
                                              boolean profileShare, boolean isPartyShare,
                                              String slug) {
        if (!manual) {
            HHAnalytics.trackSharingEventWithAction("Auto Share", "Opened Instagram");
        }
        if (profileShare) {
            Map<String, Object> properties = new HashMap<>();
            properties.put("Shared To", "Instagram");
            HHAnalytics.trackEventWithProperties(context, "Shared Profile", properties);
        } else {
            String shareType = manual ? "Manual" : "Auto";
            Map<String, Object> properties = new HashMap<>();
            properties.put("Share Type", shareType);
            properties.put("Shared To", "Instagram");
            HHAnalytics.trackEventWithProperties(context, "Shared SELVIVIA", properties);
        }
        if (isPartyShare) {
            HHAnalytics.trackPartyShareEvent("Instagram", slug);
        }
    }

    /**
     * Null or empty captions use the one-placeholder resource with only the creator name.
     * Otherwise the two-placeholder resource receives the caption, then the creator name, so that
     * resource's placeholders must follow that order.
     */
    private static String getInstagramText(Context c, String caption, String creatorName) {
        String ret;
        if (caption == null || caption.isEmpty()) {
            ret = String.format(c.getString(
                    R.string.instagram_share_text_no_caption), creatorName);
        } else {
            ret = String.format(c
                    .getString(R.string.instagram_share_text_caption), caption, creatorName);
        }
        return ret;
    }

    /**
     * packages_with_download_link and download_link_keys are parallel arrays. The index of the
     * first entry contained in the package name selects the key appended to the download base,
     * which is formatted with the stored username. Example: a match at index 2 gives base plus
     * downloadKeys[2]. Returns null when no entry matches.
     */
    public static String getAppDownloadLink(ResolveInfo resolveInfo, Context context) {
        String downloadLink = null;
        String[] packagesWithDownloadLink =
                context.getResources().getStringArray(R.array.packages_with_download_link);
        for (int i = 0; i < packagesWithDownloadLink.length; i++) {
            if (resolveInfo.activityInfo.packageName.contains(packagesWithDownloadLink[i])) {
                String[] downloadKeys =
                        context.getResources().getStringArray(R.array.download_link_keys);
                String selviviaDownloadBase = context.getString(R.string.selvivia_download_link,
                        SharedPrefsManager.getInstance(context).getUserName());
                downloadLink = selviviaDownloadBase + downloadKeys[i];
                break;
            }
        }
        return downloadLink;
    }

    /**
     * Sends an in-process broadcast on the status_action action carrying the status, the file path
     * and whether the status may be cancelled. Only receivers registered with
     * LocalBroadcastManager for that action get it.
     */
    public static void broadcastSharingStatus(String status, Context c, boolean canCancel,
                                              String path) {
        Intent localIntentForService = new Intent("status_action");
        localIntentForService.putExtra("com.selvivia.android.service.extra.FILE_PATH", path);
        localIntentForService.putExtra("com.hyperhyper.selvivia.android.service.extra.STATUS", status);
        localIntentForService.putExtra("can_cancel_status", canCancel);
        LocalBroadcastManager.getInstance(c).sendBroadcast(localIntentForService);
    }

    /**
     * Same action with status "complete" and no path or cancel extras, so receivers must handle
     * those extras being absent.
     */
    public static void broadcastSharingComplete(Context c) {
        Intent localIntentForService = new Intent("status_action");
        localIntentForService.putExtra("com.hyperhyper.selvivia.android.service.extra.STATUS", "complete");
        LocalBroadcastManager.getInstance(c).sendBroadcast(localIntentForService);
    }

    /**
     * Error counterpart of broadcastSharingComplete, with status "error".
     */
    public static void broadcastSharingError(Context c) {
        Intent localIntentForService = new Intent("status_action");
        localIntentForService.putExtra("com.hyperhyper.selvivia.android.service.extra.STATUS", "error");
        LocalBroadcastManager.getInstance(c).sendBroadcast(localIntentForService);
    }

    /**
     * Asks the media scanner to index the file so galleries can list it, and returns the file URI
     * used for that request. sendBroadcast is asynchronous, so the file may not be indexed yet
     * when this returns.
     */
    public static Uri scanMedia(Context context, File file) {
        Uri uri = Uri.fromFile(file);
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        context.sendBroadcast(scanFileIntent);
        return uri;
    }

    /**
     * Decodes the strip from fileName and passes the same path as the strips file, so the source
     * image is deleted once the GIF is written. No filter is applied and the GIF is not
     * stabilized.
     */
    public static boolean saveAnimatedGifLocally(String gifID, String fileName,
                                                 boolean showAttribution, Context c) {
        return saveAnimatedGifLocally(gifID, getBitmapFromFile(fileName),
                fileName, showAttribution, c, null, false);
    }

    /**
     * Decodes the strip from fileName but passes no strips file, so the source image is kept.
     */
    public static boolean saveAnimatedGifLocally(String gifID, String fileName,
                                                 boolean showAttribution, Context c,
                                                 BaseFilter filter, boolean isStabilized) {
        return saveAnimatedGifLocally(gifID, getBitmapFromFile(fileName),
                null, showAttribution, c, filter, isStabilized);
    }

    /**
     * Takes an already decoded strip, and nothing is deleted afterwards.
     */
    public static boolean saveAnimatedGifLocally(String gifID, Bitmap newPhoto,
                                                 boolean showAttribution, Context c,
                                                 BaseFilter filter, boolean isStabilized) {
        return saveAnimatedGifLocally(gifID, newPhoto, null, showAttribution,
                c, filter, isStabilized);
    }

    /**
     * Writes the GIF for gifID unless its target file already exists; in that case nothing is
     * generated and the strips file is left alone. Exceptions are caught and logged to
     * Crashlytics, and an out-of-space error is also posted as a sticky message. The method
     * returns true on every normal return, including after a caught failure.
     */
    public static boolean saveAnimatedGifLocally(String gifID, Bitmap newPhoto,
                                                 String stripsFileName,
                                                 boolean showAttribution, Context c,
                                                 BaseFilter filter, boolean isStabilized) {
        try {
            CameraFilePathHelper filePathHelper =
                    new CameraFilePathHelper(App.getInstance());

            File fileSave = filePathHelper.getAnimatedGifFile(gifID, isStabilized);
            if (!fileSave.exists()) {
                // The whole GIF is built in memory before the file is opened. A generation
                // failure, including a null bitmap from a failed decode, therefore leaves no file
                // behind.
                byte[] gif = isStabilized ? generateStableGIF(newPhoto, c, gifID, filter)
                        : generateGIF(newPhoto, showAttribution, c, gifID, filter);
                FileOutputStream outStream = new FileOutputStream(fileSave.getPath());
                // The written flag deletes a partly written file when write throws, so a later
                // call does not take it for a cached GIF. close still runs first.
                boolean written = false;
                try {
                    outStream.write(gif);
                    written = true;
                } finally {
                    outStream.close();
                    if (!written) {
                        fileSave.delete();
                    }
                }
                // The strips file is removed only after a successful write, so the source survives
                // an encoding failure.
                if (stripsFileName != null) {
                    File strips = new File(stripsFileName);
                    if (strips.exists()) {
                        strips.delete();
                    }
                }
            }
        } catch (Exception e) {
            // ENOSPC in the exception message marks a full disk. The message is posted sticky so
            // that a subscriber registering later still receives it.
            if (e != null && e.getMessage() != null && e.getMessage().contains("ENOSPC")) {
                // no storage space message
                GlobalMessageEvent message = new GlobalMessageEvent(
                        App.getInstance().getString(R.string.no_storage_space_error),
                        false);
                EventBus.getDefault().postSticky(message);
            }
            Crashlytics.logException(new RuntimeException(
                            "ERROR saving GIF locally: " + e.getMessage() + " ; " + gifID));
        }
        return true;
    }

    /**
     * Default options decode at full size. BitmapFactory.decodeFile returns null when the file is
     * missing or cannot be decoded.
     */
    private static Bitmap getBitmapFromFile(String fileName) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        return BitmapFactory.decodeFile(fileName, opt);
    }

    /**
     * Encodes a looping GIF from a strip of five frames stacked vertically, played as 0, 1, 2, 3,
     * 4, 3, 2, 1 at 10 frames per second. The loop thus runs forward and back without repeating
     * the end frames. When attribution is requested, the uppercased stored username is stamped on
     * each frame.
     */
    private static byte[] generateGIF(Bitmap newPhoto, boolean showAttribution,
                                      Context c, String progressID, BaseFilter filter) {
        String creator = null;
        Typeface typeface = null;
        // Username and typeface are read only when attribution is on. Otherwise both stay null and
        // drawWatermark is never called.
        if (showAttribution) {
            creator = SharedPrefsManager.getInstance(c).getUserName().toUpperCase();
            typeface = TypefaceManager.getInstance(c).createDefaultTypeface();
        }
        Bitmap watermarkImage = null;
        // The filter's watermark image is scaled once to the full strip size and reused for every
        // frame.
        if (filter != null && filter.getHiResWatermarkImage() != null) {
            watermarkImage = Bitmap.createScaledBitmap(
                    filter.getLowResWatermarkImage(),
                    newPhoto.getWidth(), newPhoto.getHeight(),
                    true);
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        AnimatedGifEncoder e = new AnimatedGifEncoder();
        e.setFrameRate(10);
        e.setQuality(20);
        // start must precede addFrame and finish must follow the last frame; the encoded bytes
        // accumulate in bos.
        e.start(bos);

        // Integer division: a 1003-pixel-high strip gives 200-pixel frames at y = 0, 200, 400, 600
        // and 800, and the last 3 rows are ignored.
        int frameHeight = (newPhoto.getHeight() / 5);
        int frameWidth = newPhoto.getWidth();
        Bitmap tempBitmap;
        for (int i = 0; i < 5; i++) {
            tempBitmap = Bitmap.createBitmap(newPhoto, 0, i * frameHeight, frameWidth,
                    frameHeight);
            if (filter != null) {
                tempBitmap = filter.filterImage(tempBitmap, i, watermarkImage, c);
            }
            // Progress posts 6 and 20 around the first frame and 58 and 72 around the fifth
            // ((i+1)*13 minus or plus 7). The mirrored frames then move it from 82 to 100.
            EventBus.getDefault().post(new GifStatusEvent((i+1) * 13 - 7, progressID));
            if (showAttribution) {
                EncodeVideoUtil.drawWatermark(tempBitmap, c, creator, typeface, false);
            }
            e.addFrame(tempBitmap);
            // Each crop is recycled right after addFrame, so only one cropped frame is held at a
            // time.
            tempBitmap.recycle();
            EventBus.getDefault().post(new GifStatusEvent((i+1) * 13 + 7, progressID));
        }
        // Frames 3, 2 and 1 are cut from the strip again to close the loop, so frames 0 and 4
        // appear once each.
        tempBitmap = Bitmap.createBitmap(newPhoto, 0, frameHeight * 3, frameWidth, frameHeight);
        if (filter != null) {
            tempBitmap = filter.filterImage(tempBitmap, 3, watermarkImage, c);
        }
        EventBus.getDefault().post(new GifStatusEvent(82, progressID));
        if (showAttribution) {
            EncodeVideoUtil.drawWatermark(tempBitmap, c, creator, typeface, false);
        }
        e.addFrame(tempBitmap);
        tempBitmap.recycle();
        EventBus.getDefault().post(new GifStatusEvent(88, progressID));

        tempBitmap = Bitmap.createBitmap(newPhoto, 0, frameHeight * 2, frameWidth, frameHeight);
        if (filter != null) {
            tempBitmap = filter.filterImage(tempBitmap, 2, watermarkImage, c);
        }
        EventBus.getDefault().post(new GifStatusEvent(92, progressID));
        if (showAttribution) {
            EncodeVideoUtil.drawWatermark(tempBitmap, c, creator, typeface, false);
        }
        e.addFrame(tempBitmap);
        tempBitmap.recycle();
        EventBus.getDefault().post(new GifStatusEvent(96, progressID));

        tempBitmap = Bitmap.createBitmap(newPhoto, 0, frameHeight * 1, frameWidth, frameHeight);
        if (filter != null) {
            tempBitmap = filter.filterImage(tempBitmap, 1, watermarkImage, c);
        }
        if (showAttribution) {
            EncodeVideoUtil.drawWatermark(tempBitmap, c, creator, typeface, false);
        }
        e.addFrame(tempBitmap);
        tempBitmap.recycle();
        EventBus.getDefault().post(new GifStatusEvent(100, progressID));
        // finish completes the GIF in bos, and the byte array is taken only after it.
        e.finish();

        if (watermarkImage != null) {
            watermarkImage.recycle();
        }

        return bos.toByteArray();
    }

    /**
     * Like generateGIF, but the frames come from ImageStabilizer.stabilizeFrames, which must
     * return at least five bitmaps, indexed 0 to 4. Attribution is always drawn and filterImage is
     * called on every frame, so filter must be non-null here. The random UUID gives each
     * stabilization run its own identifier.
     */
    private static byte[] generateStableGIF(
            Bitmap newPhoto, Context c, String progressID, BaseFilter filter) {
        List<Bitmap> stabilizedBitmaps = ImageStabilizer
                .stabilizeFrames(newPhoto, UUID.randomUUID().toString());
        Bitmap watermarkImage = null;
        if (filter != null && filter.getHiResWatermarkImage() != null) {
            watermarkImage = Bitmap.createScaledBitmap(
                    filter.getLowResWatermarkImage(),
                    newPhoto.getWidth(), newPhoto.getHeight(),
                    true);
        }

        String creator = SharedPrefsManager.getInstance(c).getUserName().toUpperCase();
        Typeface typeface = TypefaceManager.getInstance(c).createDefaultTypeface();

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        AnimatedGifEncoder e = new AnimatedGifEncoder();
        e.setFrameRate(10);
        e.setQuality(20);
        e.start(bos);

        Bitmap tempBitmap;
        for (int i = 0; i < 5; i++) {
            tempBitmap = Bitmap.createBitmap(stabilizedBitmaps.get(i), 0, 0,
                    stabilizedBitmaps.get(i).getWidth(),
                    stabilizedBitmaps.get(i).getHeight());
            // On the first frame the scaled watermark is cropped from its top-left corner to the
            // stabilized frame size, and that crop is reused for all later frames. A frame larger
            // than the strip would make createBitmap throw.
            if (watermarkImage != null && i == 0) {
                watermarkImage = Bitmap.createBitmap(watermarkImage, 0, 0,
                        stabilizedBitmaps.get(i).getWidth(),
                        stabilizedBitmaps.get(i).getHeight());
            }
            tempBitmap = filter.filterImage(tempBitmap, i, watermarkImage, c);
            EncodeVideoUtil.drawWatermark(tempBitmap, c, creator, typeface, false);
            e.addFrame(tempBitmap);
            tempBitmap.recycle();
            // Progress here is 13, 26, 39, 52 and 65 for the five forward frames, then 82 to 100
            // for the mirrored ones.
            EventBus.getDefault().post(new GifStatusEvent((i + 1) * 13, progressID));
        }

        // frames 3, 2 and 1 follow again in reverse order
        EventBus.getDefault().post(new GifStatusEvent(82, progressID));
        tempBitmap = Bitmap.createBitmap(stabilizedBitmaps.get(3), 0, 0,
                stabilizedBitmaps.get(3).getWidth(),
                stabilizedBitmaps.get(3).getHeight());
        tempBitmap = filter.filterImage(tempBitmap, 3, watermarkImage, c);
        EncodeVideoUtil.drawWatermark(tempBitmap, c, creator, typeface, false);
        e.addFrame(tempBitmap);
        EventBus.getDefault().post(new GifStatusEvent(88, progressID));

        EventBus.getDefault().post(new GifStatusEvent(92, progressID));
        tempBitmap = Bitmap.createBitmap(stabilizedBitmaps.get(2), 0, 0,
                stabilizedBitmaps.get(2).getWidth(),
                stabilizedBitmaps.get(2).getHeight());
        tempBitmap = filter.filterImage(tempBitmap, 2, watermarkImage, c);
        EncodeVideoUtil.drawWatermark(tempBitmap, c, creator, typeface, false);
        e.addFrame(tempBitmap);
        EventBus.getDefault().post(new GifStatusEvent(96, progressID));

        tempBitmap = Bitmap.createBitmap(stabilizedBitmaps.get(1), 0, 0,
                stabilizedBitmaps.get(1).getWidth(),
                stabilizedBitmaps.get(1).getHeight());
        tempBitmap = filter.filterImage(tempBitmap, 1, watermarkImage, c);
        EncodeVideoUtil.drawWatermark(tempBitmap, c, creator, typeface, false);
        e.addFrame(tempBitmap);
        EventBus.getDefault().post(new GifStatusEvent(100, progressID));
        e.finish();

        // The stabilized frames are recycled only after all eight frames are encoded, because the
        // mirrored frames are cut from them again.
        for (Bitmap b: stabilizedBitmaps) {
            b.recycle();
        }

        if (watermarkImage != null) {
                watermarkImage.recycle();
        }

        return bos.toByteArray();
    }

    /**
     * Below API 21 this reports true without any check; from 21 on the result depends on
     * CompatUtil's contacts permission check.
     */
    public static boolean isConnectedToContacts(Activity activity) {
        return Build.VERSION.SDK_INT < 21 ||
                CompatUtil.hasContactsPermissions(activity);
    }

    /**
     * True when the Twitter SDK session manager holds an active session.
     */
    public static boolean isConnectedToTwitter() {
        return Twitter.getSessionManager().getActiveSession() != null;
    }

    public static boolean isConnectedToFacebook(Context context) {
        return FacebookUtil.isConnectedToFacebook(context);
    }


    /**
     * Same ordering scheme as getSharingApps, applied to plain web text. Default apps get an empty
     * URL, the literal slug "web" and a false profile flag. Custom apps are built from the text
     * with width 0. No save-video or video apps are added.
     */
    private static List<SharingApp> getWebSharingApps(List<ResolveInfo> resolveInfos, String text,
                                                      BaseActivity context, boolean isPartyShare) {
        PackageManager pm = context.getPackageManager();
        List<SharingApp> apps = new ArrayList<>();
        String[] preferredNetworks =
                context.getResources().getStringArray(R.array.preferred_network_order);
        SparseArray<ResolveInfo> prefApps = new SparseArray<>(preferredNetworks.length);
        for (ResolveInfo info : resolveInfos) {
            boolean isPrefApp = false;
            for (int i = 0; i < preferredNetworks.length; i++) {
                String network = preferredNetworks[i];
                if (info.activityInfo.packageName.contains(network)) {
                    prefApps.put(i, info);
                    isPrefApp = true;
                    break;
                }
            }
            if (!isPrefApp) {
                apps.add(DefaultSharingApp.create(pm, info, "", "web",
                        text, false, isPartyShare));
            }
        }

        // The reverse walk with slot-1 inserts keeps the custom apps in preferred order after the
        // first entry. Unmatched preferred networks go to slot 0.
        for (int i = preferredNetworks.length - 1; i >= 0; i--) {
            ResolveInfo ri = prefApps.get(i);
            if (ri != null) {
                SharingApp app = getCustomSharingApp(context, ri, text, 0, isPartyShare);
                if (app != null) {
                    apps.add(1, app);
                } else {
                    apps.add(0, DefaultSharingApp.create(pm, ri, "", "web",
                            text, false, isPartyShare));
                }
            }
        }
        return apps;
    }
}
