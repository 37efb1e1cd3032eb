/*
 * Sets up push notifications and opens what a notification points to. registerIfNeccessary reuses
 * a token stored in SharedPrefsManager, or when none is stored fetches one from Google Cloud
 * Messaging on an AsyncTask. It saves that token, then sends it to the API from onPostExecute. A
 * successful API call marks the token registered in prefs; a failure is reported to Crashlytics
 * with the HTTP status. parseIncommingIntent checks a notification Intent's extras in a fixed
 * order and launches the photo, profile or party screen.
 */
package com.selvivia.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.analytics.HHAnalytics;
import com.selvivia.android.network.volley.ResponseListener;
import com.selvivia.android.notifications.PushNotificationReceiver;
import com.selvivia.android.parties.PartyViewerActivity;
import com.selvivia.android.ui.activity.PhotoDetailActivity;
import com.selvivia.android.ui.activity.ProfileActivity;
import com.selvivia.android.volley.VolleyError;

public class NotificationManager {

    public static void unregisterForNotifications(Context c) {

        String updateGoogleTokenCode = c.getString(R.string.zero_push_token);
        String oldGoogleToken = SharedPrefsManager.getInstance(App.getInstance()).getDevicePushToken();

    }

    /**
     * A stored token is sent to the API on every call, even if it was registered before; the
     * Mixpanel people object is looked up only on the fetch path and may be null.
     */
    public static void registerIfNeccessary(Context appContext) {

        String cachedToken = SharedPrefsManager.getInstance(App.getInstance()).getDevicePushToken();
        if (cachedToken != null && !cachedToken.isEmpty()) {
            // a token was already stored, register it with the api
            registerPushToken(cachedToken);
        } else {
            MixpanelAPI mp = App.getInstance().getMixPanel();
            MixpanelAPI.People people = mp == null ? null : mp.getPeople();
            registerForPushNotifications(appContext, people);
        }

    }

    private static void registerForPushNotifications(Context appContext, final MixpanelAPI.People people) {

        final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(appContext);
        String updateGoogleTokenCode = appContext.getString(R.string.zero_push_token);

        if (gcm != null) {

            // The GCM register call blocks, so it runs in doInBackground; onPostExecute then hands
            // the result to registerPushToken on the main thread.
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    // Stays empty if registration throws, and registerPushToken returns at once on
                    // an empty token, so a failed fetch sends nothing to the API.
                    String msg = "";
                    try {
                        String user_token = gcm.register("YOUR_GCM_SENDER_ID");
                        msg = user_token;
                        // The token is saved before the API hears of it, so the next
                        // registerIfNeccessary call takes the cached path even if this API call
                        // fails.
                        SharedPrefsManager.getInstance(App.getInstance()).setDevicePushToken(user_token);
                        HHAnalytics.setUserProperty("Notifications Enabled", true);

                    } catch (Exception ex) {
                        Crashlytics.getInstance().core.logException(ex);
                    }
                    return msg;
                }

                @Override
                protected void onPostExecute(String token) {
                    registerPushToken(token);
                }

            }.execute(null, null, null);
        }
    }

    private static void registerPushToken(final String token) {

        // Drops null or empty tokens, which covers the empty result of a failed GCM fetch.
        if (token == null || token.isEmpty()) {
            return;
        }

        App.getApiController().registerPushNotifications(SharedPrefsManager.getInstance(App.getInstance()).getUserId(), token, App.getInstance(), new ResponseListener<Void>() {

            @Override
            public void onResponse(Void response) {
                SharedPrefsManager.getInstance(App.getInstance()).setPushTokenRegistered(true);
            }

            @Override
            public void onErrorResponse(VolleyError error) {

                // Stays -1112 when the error carries no network response, so the report always
                // includes some code.
                int responseCode = -1112;
                if (error.networkResponse != null) {
                    responseCode = error.networkResponse.statusCode;
                }

                RuntimeException e = new RuntimeException("Error registering for push tokens: " + token + " : " + String.valueOf(responseCode));
                Crashlytics.logException(e);

            }
        });
    }

    /**
     * Opens the photo (or its comments), profile or party that a notification's intent names;
     * returns false when it names none of them.
     */
    public static boolean parseIncommingIntent(Intent intent, Activity origin) {

        // Photo is checked first, then profile, then room, so an intent carrying both a photo slug
        // and a user id opens the photo.
        if (intent.hasExtra(PushNotificationReceiver.EXTRA_PHOTO_SLUG)) {
            launchPhoto(intent, origin);
        } else if (intent.hasExtra(PushNotificationReceiver.EXTRA_PROFILE_USER_ID)) {
            launchProfile(intent, origin);
        } else if (intent.hasExtra(PushNotificationReceiver.EXTRA_PHOTO_ROOM_ID)) {
            launchParty(intent, origin);
        } else {
            return false;
        }
        return true;
    }

    private static void launchParty(Intent intent, Activity origin) {

        // Reads a literal key; it must equal the PushNotificationReceiver constant tested in
        // parseIncommingIntent for the extra to be found.
        String roomID = intent.getStringExtra("extra_photo_room_id");
        PartyViewerActivity.launch(origin, roomID);
    }

    private static void launchProfile(Intent intent, Activity origin) {

        HHAnalytics.trackEngagementEventWithAction("Acted On Notification", "User");

        // get the activity info
        long userId = intent.getLongExtra("extra_profile_user_id", 0);
        String userName = intent.getStringExtra("extra_profile_user_name");

        // open the activity now
        ProfileActivity.launch(origin, userId, userName, null, null);
    }

    private static void launchPhoto(Intent intent, Activity origin) {

        HHAnalytics.trackEngagementEventWithAction("Acted On Notification", "Selvivia");

        // get the slug
        String slug = intent.getStringExtra("extra_photo_slug");

        // Defaults to false, which opens the photo itself rather than its comments.
        boolean goToComments = intent.getBooleanExtra("go_to_comments", false);

        // open the photo view
        PhotoDetailActivity.launch(origin, slug, goToComments);
    }

}
