/*
 * Drives Facebook login and the friends Graph request through the Facebook SDK and hands results
 * to small listener interfaces. loginAndReturnFriendList chains the steps: a publish-permission
 * login, then a read-permission login for user_friends, then getFacebookFriends once a current
 * Profile is known. Each login registers its listener on LoginManager with the app-wide
 * CallbackManager just before starting, so the login result is routed through WeakFacebookCallback
 * to that listener. Failures and cancellations are logged to Crashlytics and end in the caller's
 * onError.
 */
package com.selvivia.android.sharing.SocialUtils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.gson.Gson;
import com.selvivia.android.App;
import com.selvivia.android.utils.Note;
import com.selvivia.android.utils.SharedPrefsManager;

import java.util.Arrays;
import java.util.List;

public class FacebookUtil {
    private static final String TAG = "FacebookUtil";

    /**
     * Gson target for the Graph response: the data array maps to a list whose entries keep only id
     * and name.
     */
    public static class FacebookFriendResponse {
        public List<FacebookFriend> data;
    }

    public static class FacebookFriend {
        public long id;
        public String name;
    }

    public static interface FacebookFriendSearchResult {
        void onFriendSearchComplete(List<FacebookFriend> result, Profile profile);
        void onError();
    }

    public static interface FacebookLoginCallback {
        void onLoginSuccess(LoginResult loginResult);
        void onLoginCancel();
        void onLoginError(FacebookException error);
    }

    /**
     * Both conditions must hold, the stored share-to-Facebook preference and a current access
     * token; either one alone gives false.
     */
    public static boolean isConnectedToFacebook(Context context) {
        return SharedPrefsManager.getInstance(context).getShareFacebook() &&
                AccessToken.getCurrentAccessToken() != null;
    }

    /**
     * The callback is registered before the login starts so that this login's result reaches
     * listener; both login methods use the same CallbackManager from App.
     */
    public static void loginToFacebook(final Activity originActivity, final FacebookLoginCallback listener) {
        Note.log(TAG, "loginToFacebook");
        LoginManager.getInstance().registerCallback(App.getInstance().getFacebookCallbackManager(),
                new WeakFacebookCallback(listener));
        LoginManager.getInstance().logInWithPublishPermissions(originActivity, Arrays.asList("publish_actions"));
    }

    /**
     * Same pattern as loginToFacebook, but asks for the user_friends read permission, which the
     * friends request needs.
     */
    public static void loginToReadFacebook(final Activity originActivity, final FacebookLoginCallback listener) {
        Note.log(TAG, "loginToReadFacebook");
        LoginManager.getInstance().registerCallback(App.getInstance().getFacebookCallbackManager(), new WeakFacebookCallback(listener));
        LoginManager.getInstance().logInWithReadPermissions(originActivity, Arrays.asList("user_friends"));
    }

    /**
     * Fetches up to 5000 friends in one asynchronous GET to /me/friends with the current access
     * token and parses the raw body with Gson. onFriendSearchComplete is called with a null list
     * when the response or its parsed body is null, and onError is never called here. Malformed
     * JSON makes fromJson throw inside onCompleted instead of reaching the listener.
     */
    public static void getFacebookFriends(final FacebookFriendSearchResult result, final Profile profile) {
        Note.log(TAG, "getFacebookFriends");
        Bundle publishParams = new Bundle();
        publishParams.putString("limit", "5000");
        GraphRequest gr = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/friends",
                publishParams,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        Note.log(TAG, "getFacebookFriends onCompleted");
                        List<FacebookFriend> data = null;
                        if (response != null) {
                            Note.log(TAG, "getFacebookFriends onCompleted response != null");
                            FacebookFriendResponse friendResponse = new Gson().fromJson(response.getRawResponse(), FacebookFriendResponse.class);
                            if (friendResponse != null) {
                                Note.log(TAG, "getFacebookFriends onCompleted friendResponse != null");
                                data = friendResponse.data;
                            }
                        }
                        result.onFriendSearchComplete(data, profile);
                    }
                });
        gr.executeAsync();
    }

    public static void loginAndReturnFriendList(
            final Activity originActivity,
            final FacebookFriendSearchResult listener) {
        Note.log(TAG, "loginAndReturnFriendList");
        // The read login starts only from the publish login's success handler, so the two
        // permission requests run one after another, never together.
        loginToFacebook(originActivity, new FacebookLoginCallback() {
            @Override
            public void onLoginSuccess(LoginResult loginResult) {
                Note.log(TAG, "loginAndReturnFriendList onLoginSuccess");
                loginToReadFacebook(originActivity, new FacebookLoginCallback() {
                    @Override
                    public void onLoginSuccess(LoginResult loginResult) {
                        Note.log(TAG, "loginAndReturnFriendList onLoginSuccess2");
                        // The profile may not be loaded yet right after login; a ProfileTracker
                        // then waits for the first profile change, stops itself so it fires only
                        // once, and fetches friends with the new profile.
                        if (Profile.getCurrentProfile() != null) {
                            getFacebookFriends(listener, Profile.getCurrentProfile());
                        } else {
                            ProfileTracker tracker = new ProfileTracker() {
                                @Override
                                protected void onCurrentProfileChanged(Profile oldProfile,
                                                                       Profile newProfile) {
                                    stopTracking();
                                    getFacebookFriends(listener, newProfile);
                                }
                            };
                            tracker.startTracking();
                        }
                    }

                    @Override
                    public void onLoginCancel() {
                        Note.log(TAG, "loginAndReturnFriendList onLoginCancel");
                    // Cancelling either login is reported to Crashlytics as a RuntimeException so
                    // it appears among logged exceptions, then ends the flow through
                    // listener.onError.
                    Crashlytics.logException(new RuntimeException("loginToReadFacebook - onLoginCancel"));
                    listener.onError();
                    }

                    @Override
                    public void onLoginError(FacebookException error) {
                        Note.log(TAG, "loginAndReturnFriendList onLoginError");
                    Crashlytics.log("loginToReadFacebook - onLoginError");
                    Crashlytics.logException(error);
                    listener.onError();
                    }
                });
            }

            @Override
            public void onLoginCancel() {
                Note.log(TAG, "loginAndReturnFriendList onLoginCancel2");
                Crashlytics.logException(new RuntimeException("loginAndReturnFriendList - onLoginCancel"));
                listener.onError();
            }

            @Override
            public void onLoginError(FacebookException error) {
                Note.log(TAG, "loginAndReturnFriendList onLoginError");
                Crashlytics.log("loginAndReturnFriendList - onLoginError");
                Crashlytics.logException(error);
                listener.onError();
            }
        });
    }

    /**
     * Adapts the SDK's FacebookCallback to FacebookLoginCallback. The listener is kept in a plain
     * final field, and a null listener turns every callback into logging only. onError also sends
     * the exception to Crashlytics, so in loginAndReturnFriendList a login error is logged once
     * here and once in the inner handler.
     */
    private static class WeakFacebookCallback implements FacebookCallback<LoginResult> {
        private final FacebookLoginCallback mListenerRef;

        public WeakFacebookCallback(FacebookLoginCallback listener) {
            Note.log(TAG, "WeakFacebookCallback create");
            this.mListenerRef = listener;
        }

        @Override
        public void onSuccess(LoginResult loginResult) {
            Note.log(TAG, "WeakFacebookCallback onSuccess");
            if (mListenerRef != null) {
                Note.log(TAG, "WeakFacebookCallback onSuccess2");
                mListenerRef.onLoginSuccess(loginResult);
            }
        }

        @Override
        public void onCancel() {
            Note.log(TAG, "WeakFacebookCallback onCancel");
            if (mListenerRef != null) {
                Note.log(TAG, "WeakFacebookCallback onCancel2");
                mListenerRef.onLoginCancel();
            }
        }

        @Override
        public void onError(FacebookException error) {
            Note.log(TAG, "WeakFacebookCallback onError");
            Crashlytics.getInstance().core.logException(error);
            if (mListenerRef != null) {
                Note.log(TAG, "WeakFacebookCallback onError2");
                mListenerRef.onLoginError(error);
            }
        }
    }

}
