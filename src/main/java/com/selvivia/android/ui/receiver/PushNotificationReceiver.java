/*
 * Turns an incoming push intent into either a tray notification or an in-app signal. onReceive
 * reads the extras and checks whether any activity is visible. If none is visible, it builds a
 * notification whose tap action comes from getPendingIntent. getPendingIntent picks a comments,
 * photo, profile or plain MainActivity target from the type and the deep link. Each of those
 * targets starts from getBaseIntent and adds its own extras. If an activity is visible, only a
 * local broadcast is sent and no notification is posted.
 */
package com.selvivia.android.ui.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.model.Photo;
import com.selvivia.android.ui.activity.MainActivity;

public class PushNotificationReceiver extends WakefulBroadcastReceiver {

    /**
     * Keys read from the incoming push extras; the deep link key is only searched for the comment
     * marker.
     */
    public static final String PUSH_EXTRA_TYPE = "type";
    public static final String PUSH_EXTRA_ID = "id";
    public static final String PUSH_EXTRA_MSG = "message";
    public static final String PUSH_EXTRA_DEEP_LINK_URL = "deeplink_url";
    public static final String PUSH_EXTRA_USER_ID = "user_id";

    /**
     * Within this receiver only photo and user are compared with the push type, and comment is
     * searched for inside the deep link URL; the other values are not read here.
     */
    public static final String NOTIFICATION_USER = "user";
    public static final String NOTIFICATION_PHOTO = "photo";
    public static final String NOTIFICATION_COMMENT = "comment";
    public static final String NOTIFICATION_MENTION = "mention";
    public static final String NOTIFICATION_LIKE = "like";
    public static final String NOTIFICATION_FACEBOOK = "fb";
    public static final String NOTIFICATION_TWITTER = "tw";
    public static final String NOTIFICATION_SENSITIVE = "youNasty";
    public static final String NOTIFICATION_FOLLOWING = "following";
    public static final String NOTIFICATION_CONTACT = "contact";
    public static final String NOTIFICATION_WOW = "wow";

    /**
     * Extras written onto the MainActivity intent built for a tapped notification.
     */
    public static final String EXTRA_IS_PUSH_NOTIFICATION = "extra_is_push_notification";
    public static final String EXTRA_PROFILE_USER_ID = "extra_profile_user_id";
    public static final String EXTRA_PROFILE_USER_NAME = "extra_profile_user_name";
    public static final String EXTRA_PHOTO_SLUG = "extra_photo_slug";
    public static final String EXTRA_GO_TO_COMMENTS = "go_to_comments";

    /**
     * Reassigned on every onReceive call, so it holds no state between pushes.
     */
    LocalBroadcastManager mLocalBroadcastManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(App.getInstance());

        Bundle extras = intent.getExtras();

        // A push with no extras is logged as a non-fatal exception and otherwise ignored.
        if (extras == null) {
            Crashlytics.logException(new RuntimeException("Extras are empty in PushNotificationReceiver"));
        } else {
            final String id = extras.getString(PUSH_EXTRA_ID);
            final String type = extras.getString(PUSH_EXTRA_TYPE);
            final String msg = extras.getString(PUSH_EXTRA_MSG);
            final String userId = extras.getString(PUSH_EXTRA_USER_ID);
            final String deepLinkUrl = extras.getString(PUSH_EXTRA_DEEP_LINK_URL);

            // The push is dropped only when all four fields are null; a deep link URL alone is not
            // enough to show anything.
            if (id == null && type == null && msg == null && userId == null) {
                return;
            }
            // The visibility check chooses between posting a system notification and sending an
            // in-app broadcast.
            if (!App.isAnyActivityVisible()) {
                // selvivia is not in the foreground
                boolean goToComments = (deepLinkUrl != null && deepLinkUrl.contains(NOTIFICATION_COMMENT));
                // Create NotificationBuilder with desired config
                NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(App.getInstance());
                NotificationManager manager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                // This is null when the push has no type, so the notification is then posted
                // without a tap action.
                PendingIntent contentIntent = getPendingIntent(context, type, id, userId, goToComments);

                notifyBuilder
                        .setContentTitle("Selvivia")
                        .setContentText(msg)
                        .setSmallIcon(R.drawable.status_icon_og)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                        .setContentIntent(contentIntent)
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_ALL);

                Notification notification = notifyBuilder.build();
                // Because the id is always 1, each new push replaces the previous notification
                // instead of stacking beside it.
                manager.notify(1, notification);
            } else {
                // Only the action name is broadcast, so none of the push fields reach the
                // listener.
                Intent showPushIntent = new Intent("pushedRecv");
                mLocalBroadcastManager.sendBroadcast(showPushIntent);
            }
        }
    }

    /**
     * Checks run in order: a null type gives null, then a comment deep link wins over the type.
     * For example, type "photo" with a deep link containing "comment" opens comments, not photo
     * detail. The photo and user type checks ignore case.
     */
    private PendingIntent getPendingIntent(Context context, String type, String id, String userId, boolean goToComments) {
        if (type == null) {
            return null;
        } else if (goToComments) {
            return getPhotoCommentsIntent(context, type, id);
        } else if (type.equalsIgnoreCase(NOTIFICATION_PHOTO)) {
            return getPhotoDetailIntent(context, type, id);
        } else if (type.equalsIgnoreCase(NOTIFICATION_USER)) {
            // A "user" push without a numeric user_id falls back to opening MainActivity.
            try {
                // Long.parseLong(null) also throws NumberFormatException, so a missing user_id
                // takes the same fallback.
                return getProfileIntent(context, type, Long.parseLong(userId));
            } catch (NumberFormatException e) {
                return PendingIntent.getActivity(context, 0, getBaseIntent(context, type), PendingIntent.FLAG_UPDATE_CURRENT);
            }
        } else {
            return PendingIntent.getActivity(context, 0, getBaseIntent(context, type), PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a receiver context
     * rather than from an activity.
     */
    private Intent getBaseIntent(Context context, String type) {
        Intent intent = new Intent()
                .setClass(context, MainActivity.class)
                .putExtra(EXTRA_IS_PUSH_NOTIFICATION, true)
                .putExtra(PUSH_EXTRA_TYPE, type);

        // Use FLAG_ACTIVITY_SINGLE_TOP so that repeated notifications don't create
        // multiple instances
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        return intent;
    }

    private PendingIntent getProfileIntent(Context context, String type, long userId) {
        Intent intent = getBaseIntent(context, type)
                .putExtra(EXTRA_PROFILE_USER_ID, userId);

        // Request code 0 with FLAG_UPDATE_CURRENT means this PendingIntent and the plain fallback
        // share one slot, and the latest push's extras replace the earlier ones.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent getPhotoDetailIntent(Context context, String type, String slug) {
        Intent intent = getBaseIntent(context, type);

        // The push id is used as the photo slug and passed through a Photo object only to read it
        // back.
        Photo p = new Photo();
        p.setSlug(slug);

        Bundle b = new Bundle();
        b.putString(EXTRA_PHOTO_SLUG, p.getSlug());
        intent.putExtras(b);

        // Photo detail and comment intents share request code 1000, so the newer one updates the
        // extras of the older.
        return PendingIntent.getActivity(context, 1000, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent getPhotoCommentsIntent(Context context, String type, String slug) {
        Intent intent = getBaseIntent(context, type);

        Photo p = new Photo();
        p.setSlug(slug);

        Bundle b = new Bundle();
        b.putString(EXTRA_PHOTO_SLUG, p.getSlug());
        // Differs from the photo detail intent only by this flag, which asks MainActivity to open
        // the comments.
        b.putBoolean(EXTRA_GO_TO_COMMENTS, true);
        intent.putExtras(b);

        return PendingIntent.getActivity(context, 1000, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
