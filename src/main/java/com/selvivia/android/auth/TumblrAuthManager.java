/*
 * Logs a user into Tumblr with email and password on a background AsyncTask. It stores the
 * resulting OAuth token and secret and the upper-cased user name in SharedPrefsManager, and keeps
 * the user's blogs for getBlogs. onPostExecute calls the registered listener on the main thread
 * for both outcomes, so registerListener must be called before loginUser. Any exception during
 * login is logged to Crashlytics and reported through onError.
 */
package com.selvivia.android.auth;

import android.content.Context;
import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.utils.SharedPrefsManager;
import com.tumblr.jumblr.JumblrClient;
import com.tumblr.jumblr.request.RequestBuilder;
import com.tumblr.jumblr.types.Blog;
import com.tumblr.jumblr.types.User;

import java.util.ArrayList;
import java.util.List;

import org.scribe.model.Token;

/**
 * This class will handle all getting and storing of critical user information on Tumblr
 */
public class TumblrAuthManager {

    private static final String TAG = "TumblrAuthManager";

    private Context mContext;
    private SharedPrefsManager mManager;
    public static final String TUMBLR_CONSUMER_KEY = "YOUR_TUMBLR_CONSUMER_KEY";
    public static final String TUMBLR_CONSUMER_SECRET = "YOUR_TUMBLR_CONSUMER_SECRET";

    private static final String REQUEST_TOKEN_URL = "https://www.tumblr.com/oauth/request_token";
    private static final String AUTH_URL = "https://www.tumblr.com/oauth/authorize";
    private static final String ACCESS_TOKEN_URL = "https://www.tumblr.com/oauth/access_token";
    private ArrayList<String> mUsernames;
    /**
     * Starts as an empty list, so getBlogs returns an empty list until a login succeeds.
     */
    private List<Blog> mBlogs = new ArrayList<>();

    public TumblrAuthManager(Context c) {
        mContext = c;
        mManager = SharedPrefsManager.getInstance(mContext);
        mUsernames = new ArrayList<>();
    }

    private onTumblrLoginCompleteListener mListener;

    public void registerListener (onTumblrLoginCompleteListener listener) {
        mListener = listener;
    }

    /**
     * Returns at once; the email must come first and the password second, the order doInBackground
     * reads them in.
     */
    public void loginUser(String email, String password) {

        new LoginTask().execute(email,password);

    }

    private class LoginTask extends AsyncTask<String, Void, Boolean> {

        private boolean hasMultipleAccounts;

        @Override
        protected Boolean doInBackground(String... strings) {

            try {

                String email = strings[0];
                String password = strings[1];

                // create the client and authenticate via xAuth
                JumblrClient client = new JumblrClient(TUMBLR_CONSUMER_KEY, TUMBLR_CONSUMER_SECRET);
                client.xauth(email, password);

                RequestBuilder builder = client.getRequestBuilder();
                // A second xAuth request through the request builder returns the Token whose token
                // and secret are stored and set on the client.
                Token tok = builder.postXAuth(email, password);

                // Get token and secret from obtained Token object
                String token = tok.getToken();
                String secret = tok.getSecret();


                // The token is set before client.user(), which reads the logged-in user's details
                // with these credentials.
                client.setToken(token, secret);

                mManager.setTumblrOAuthSecret(secret);
                mManager.setTumblrOAuthToken(token);

                User user = client.user();

                String user_name = user.getName();
                // The name is stored upper-cased.
                mManager.setTumblrFirstname(user_name.toUpperCase());

                // This replaces the list from the background thread, and getBlogs returns that
                // same list object.
                setBlogs(user.getBlogs());

            } catch (Exception e) {
                Crashlytics.logException(e);
                return false;
            }

            return true;

        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            // onTumblrLoginComplete therefore only ever receives true; failures go to onError.
            if(success) {
                mListener.onTumblrLoginComplete(success);
            }

            else mListener.onError();
        }
    }

    private void setBlogs(List<Blog> blogs) {
        mBlogs = blogs;
    }

    public List<Blog> getBlogs() {
        return mBlogs;
    }

    public interface onTumblrLoginCompleteListener {
        void onTumblrLoginComplete(boolean success);
        void onError();
    }
}
