/*
 * Receives push broadcasts and either shows a system notification or tells the running app.
 * onReceive reads the push extras. When App.isAnyActivityVisible() is false it builds a
 * notification whose tap action comes from getPendingIntent; otherwise it sends a local
 * "pushedRecv" broadcast and posts a PushNotificationEvent on EventBus. getPendingIntent picks one
 * builder by priority: deep link first, then comments, photo, user and room, falling back to a
 * plain MainActivity launch. Each builder starts from getBaseIntent; request codes 0, 1000, 2000
 * and 3000 keep the kinds apart, with photo detail and comments sharing 1000.
 */
package com.selvivia.android.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.model.PhotoA;
import com.selvivia.android.ui.activity.MainActivity;

import de.greenrobot.event.EventBus;

public class PushNotificationReceiver extends BroadcastReceiver {
    // Push extras arrive in a bundle; read them with these keys.
    public static final String PUSH_EXTRA_MSG = "message", PUSH_EXTRA_TYPE = "type", PUSH_EXTRA_ID = "id", PUSH_EXTRA_USER_ID = "user_id", PUSH_EXTRA_UNIQUE_ID = "notification_id";
    public static final String PUSH_EXTRA_DEEP_LINK_URL = "deeplink_url";
    public static final String PUSH_EXTRA_ROOM_ID = "room_id";

    /**
     * Extras put on the MainActivity launch intent, unlike the PUSH_EXTRA_ keys read from the
     * incoming push.
     */
    public static final String EXTRA_IS_PUSH_NOTIFICATION = "extra_is_push_notification";
    public static final String EXTRA_PROFILE_USER_NAME = "extra_profile_user_name";
    public static final String EXTRA_PROFILE_USER_ID = "extra_profile_user_id";
    public static final String EXTRA_PHOTO_SLUG = "extra_photo_slug";
    public static final String EXTRA_PHOTO_ROOM_ID = "extra_photo_room_id";
    public static final String EXTRA_GO_TO_COMMENTS = "go_to_comments";

    /**
     * Values of the push type extra; the code below compares only photo, user and room, ignoring
     * case.
     */
    public static final String NOTIFICATION_MENTION = "mention";
    public static final String NOTIFICATION_LIKE = "like";
    public static final String NOTIFICATION_COMMENT = "comment";
    public static final String NOTIFICATION_WOW = "wow";
    public static final String NOTIFICATION_FOLLOWING = "following";
    public static final String NOTIFICATION_USER = "user";
    public static final String NOTIFICATION_PHOTO = "photo";
    public static final String NOTIFICATION_PARTY = "room";
    public static final String NOTIFICATION_SENSITIVE = "youNasty";
    public static final String NOTIFICATION_CONTACT = "contact";
    public static final String NOTIFICATION_FACEBOOK = "fb";
    public static final String NOTIFICATION_TWITTER = "tw";

    /**
     * Fetched again on every onReceive from the App instance.
     */
    LocalBroadcastManager mLocalBroadcastManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(App.getInstance());
        Bundle extras = intent.getExtras();
        // A push without extras is only logged; no notification or event follows.
        if (extras == null) {
            Crashlytics.logException(new RuntimeException("Extras are empty in PushNotificationReceiver"));
        } else {
            // A missing id defaults to "0"; a present value must parse as a long.
            long uniqueID = Long.parseLong(extras.getString(PUSH_EXTRA_UNIQUE_ID, "0"));
            String campaignID = extras.getString(PUSH_EXTRA_ID);
            String msg = extras.getString(PUSH_EXTRA_MSG);
            String type = extras.getString(PUSH_EXTRA_TYPE);
            String userID = extras.getString(PUSH_EXTRA_USER_ID);
            String deeplinkURL = extras.getString(PUSH_EXTRA_DEEP_LINK_URL);
            String roomID = extras.getString(PUSH_EXTRA_ROOM_ID);

            // A push carrying only a room id, or none of these keys, is dropped silently.
            if (campaignID != null || type != null || msg != null || userID != null || deeplinkURL != null) {
                boolean goToComments = false;

                if (deeplinkURL != null) {
                    // Any occurrence of "comment" in the link turns this on, e.g. a URL ending in
                    // /comments.
                    goToComments = deeplinkURL.contains("comment");
                }

                if (!App.isAnyActivityVisible()) {
                    int soundId;
                    // Room pushes get the invite sound; every other type, or a missing type, gets
                    // the post sound.
                    if (type != null && type.equalsIgnoreCase(NOTIFICATION_PARTY)) {
                        soundId = R.raw.invite;
                    } else {
                        soundId = R.raw.post;
                    }

                    NotificationCompat.Builder nb = new NotificationCompat.Builder(App.getInstance());
                    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // May be null when there is no deep link and no type; the notification then
                    // has no tap action.
                    PendingIntent pendingIntent = getPendingIntent(context, type, campaignID, userID, goToComments, roomID, deeplinkURL);

                    // Sound is set explicitly as an android.resource URI built from the raw
                    // resource id on the notification stream, while the defaults add only
                    // vibration; autoCancel removes the notification once it is tapped.
                    nb.setContentTitle("Selvivia")
                            .setContentText(msg) // The text of the notification
                            .setSmallIcon(R.drawable.status_icon_og)
                            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                            .setContentIntent(pendingIntent)
                            .setSound(
                                    Uri.parse("android.resource://"
                                            + context.getPackageName() + "/" + soundId)
                                    , AudioManager.STREAM_NOTIFICATION
                            )
                            .setDefaults(Notification.DEFAULT_VIBRATE)
                            .setAutoCancel(true);

                    Notification notification = nb.build();

                    Long notificationIdLong = uniqueID;
                    if (uniqueID == 0) {
                        notificationIdLong = 0L;
                    }

                    // intValue keeps the low 32 bits, so 4294967297 becomes 1; pushes with the
                    // same resulting id, including all those without an id (0), replace one
                    // another in the tray.
                    int notificationId = notificationIdLong.intValue();
                    nm.notify(notificationId, notification);
                } else {
                    // Show indicator
                    Intent broadCastIntent = new Intent("pushedRecv");
                    // Sent through LocalBroadcastManager, so it reaches only receivers inside this
                    // app.
                    mLocalBroadcastManager.sendBroadcast(broadCastIntent);

                    // Notify user of txt
                    PushNotificationEvent notificationEvent = new PushNotificationEvent();
                    notificationEvent.message = msg;
                    notificationEvent.type = type;

                    if (userID != null) {
                        // A user id that is not a number is left unset; the event is still posted.
                        try {
                            notificationEvent.userID = Long.parseLong(userID);
                        } catch (NumberFormatException e) {
                            Crashlytics.logException(e);
                        }
                    }

                    // The push id extra is handed on as the slug.
                    notificationEvent.slug = campaignID;
                    notificationEvent.comment = goToComments;
                    EventBus.getDefault().post(notificationEvent);
                }
            }
        }
    }

    public static PendingIntent getPendingIntent(Context context, String type, String campaignID, String userID,
                                                 boolean goToComments, String roomID, String deeplinkUrl) {
        // A non-empty deep link wins over every type-based choice.
        if (deeplinkUrl != null && !deeplinkUrl.isEmpty()) {
            return getDeeplinkIntent(context, deeplinkUrl, type);
        } else {
            if (type == null) {
                return null;
            }

            // Checked before the type, so a comments request opens comments whatever the type is.
            if (goToComments) {
                return getPhotoCommentsIntent(context, type, campaignID);
            } else if (type.equalsIgnoreCase(NOTIFICATION_PHOTO)) {
                return getPhotoDetailIntent(context, type, campaignID);
            } else if (type.equalsIgnoreCase(NOTIFICATION_USER)) {
                // A "user" push without a numeric user_id falls back to opening MainActivity.
                try {
                    return getProfileIntent(context, type, Long.parseLong(userID));
                } catch (NumberFormatException e) {
                    return PendingIntent.getActivity(context, 0, getBaseIntent(context, type),
                            PendingIntent.FLAG_UPDATE_CURRENT);
                }
            } else if (type.equalsIgnoreCase(NOTIFICATION_PARTY)) {
                return getPartyIntent(context, type, roomID);
            } else {
                // Request code 0 is also used by the deep link intents; with FLAG_UPDATE_CURRENT a
                // new one rewrites the extras of an earlier pending intent still waiting.
                return PendingIntent.getActivity(
                        context,
                        0,
                        getBaseIntent(context, type),
                        PendingIntent.FLAG_UPDATE_CURRENT);
            }
        }
    }

    public static PendingIntent getDeeplinkIntent(Context context, String deeplinkUrl, String type) {
        Intent intent = getBaseIntent(context, type);
        intent.setAction(Intent.ACTION_VIEW);
        // Action and data take part in intent matching, so deep links with different URLs get
        // separate pending intents despite sharing request code 0.
        intent.setData(Uri.parse(deeplinkUrl));

        PendingIntent pendInt = PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        return pendInt;
    }

    private static Intent getBaseIntent(Context context, String type) {
        Intent intent;
        // Every push intent opens MainActivity and carries the push flag and the type, which the
        // builders below extend.
        intent = new Intent().setClass(context, MainActivity.class);
        intent.putExtra(EXTRA_IS_PUSH_NOTIFICATION, true);
        intent.putExtra(PUSH_EXTRA_TYPE, type);

        // Launch in a new task, reusing the activity if it is already on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return intent;
    }

    private static PendingIntent getProfileIntent(Context context, String type, long userID) {
        Intent intent = getBaseIntent(context, type);
        // Stored as a long extra, so readers must fetch it with getLongExtra.
        intent.putExtra(EXTRA_PROFILE_USER_ID, userID);

        // Request code 2000 keeps profile intents apart from the others; a newer profile push
        // updates the user id of one still waiting.
        PendingIntent pendInt = PendingIntent.getActivity(
                context,
                2000,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        return pendInt;
    }

    private static PendingIntent getPartyIntent(Context context, String type, String partyID) {
        Intent intent = getBaseIntent(context, type);
        intent.putExtra(EXTRA_PHOTO_ROOM_ID, partyID);

        // Request code 3000; the room id may be null when the push had none.
        PendingIntent pendInt = PendingIntent.getActivity(
                context,
                3000,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        return pendInt;
    }

    private static PendingIntent getPhotoDetailIntent(Context context, String type, String slug) {
        Intent intent = getBaseIntent(context, type);
        // The slug passes through a PhotoA, and what getSlug() returns is what goes in the bundle.
        PhotoA Photo = new PhotoA();
        Photo.setSlug(slug);

        Bundle photoToDetailBundle = new Bundle();
        photoToDetailBundle.putString(EXTRA_PHOTO_SLUG, Photo.getSlug());
        intent.putExtras(photoToDetailBundle);

        // Request code 1000 is shared with getPhotoCommentsIntent; the two intents differ only in
        // extras, which do not count in matching, so with FLAG_UPDATE_CURRENT the newer one's
        // extras replace the older's.
        PendingIntent pendInt = PendingIntent.getActivity(
                context,
                1000,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        return pendInt;
    }

    private static PendingIntent getPhotoCommentsIntent(Context context, String type, String slug) {
        Intent intent = getBaseIntent(context, type);
        PhotoA Photo = new PhotoA();
        Photo.setSlug(slug);

        Bundle photoToDetailBundle = new Bundle();
        photoToDetailBundle.putString(EXTRA_PHOTO_SLUG, Photo.getSlug());
        // The only difference from getPhotoDetailIntent: this flag asks for the comments to be
        // opened.
        photoToDetailBundle.putBoolean(EXTRA_GO_TO_COMMENTS, true);
        intent.putExtras(photoToDetailBundle);

        PendingIntent pendInt = PendingIntent.getActivity(
                context,
                1000,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        return pendInt;
    }

}
