/*
 * Service that downloads the current user's followed users from the API page by page and stores
 * each page in the database. For each non-empty page it inserts the users, advances the page
 * counter and requests the next page from inside the response callback. Paging stops at the first
 * empty or null page, or at an error.
 */
package com.selvivia.android.service;

import android.app.IntentService;
import android.content.Intent;

import com.selvivia.android.App;
import com.selvivia.android.db.requests.insert.InsertFolloweesDBRequest;
import com.selvivia.android.model.User;
import com.selvivia.android.network.volley.ResponseListener;
import com.selvivia.android.utils.SharedPrefsManager;
import com.selvivia.android.volley.VolleyError;

public class FetchFolloweesSvc extends IntentService {

    private static final String TAG = FetchFolloweesSvc.class.getName();
    private long mUserId;

    public FetchFolloweesSvc() {
        super("FetchFolloweesSvc");
    }

    /**
     * Next page to request; it starts at 0 and advances only after a non-empty page.
     */
    private int mCurrentPage = 0;

    @Override
    protected void onHandleIntent(Intent intent) {
        // The user whose followees are fetched is read from shared preferences, not from the
        // intent.
        mUserId = SharedPrefsManager.getInstance(this).getUserId();
        loadFolloweesFromApi();
    }

    private void loadFolloweesFromApi() {
        App.getApiController().userFollowedUsers(mCurrentPage, mUserId, "", new ResponseListener<User[]>() {
            @Override
            public void onResponse(User[] users) {
                if (users != null && users.length > 0) {
                    InsertFolloweesDBRequest dbRequest = new InsertFolloweesDBRequest(mUserId, users);
                    App.getInstance().executeDbRequest(dbRequest);
                    ++mCurrentPage;
                    loadFolloweesFromApi();
                }
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        });
    }
}
