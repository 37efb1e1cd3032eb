/*
 * Shows suggested accounts after sign-up and lets the user follow them before continuing to the
 * main screen. onCreate binds the views and an adapter over mUsersList, then fills the header with
 * the saved username and requests suggestions. The response is appended to that same list and the
 * adapter is notified. Following writes the followee to the local db and calls the follow API,
 * tracking analytics only on success. Errors from both requests are ignored.
 */
package com.selvivia.android.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.selvivia.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.analytics.HHAnalytics;
import com.selvivia.android.db.requests.insert.InsertFolloweeDbRequest;
import com.selvivia.android.model.User;
import com.selvivia.android.network.volley.ResponseListener;
import com.selvivia.android.ui.activity.base.BaseActivity;
import com.selvivia.android.ui.adapter.SuggestedUserAdapter;
import com.selvivia.android.ui.widget.typeface.TypefaceButton;
import com.selvivia.android.ui.widget.typeface.TypefaceTextView;
import com.selvivia.android.utils.SharedPrefsManager;

import java.util.ArrayList;
import java.util.Arrays;

public class SuggestedUserActivity extends BaseActivity implements SuggestedUserAdapter.SuggestedUserListener {

    private static final String TAG = SuggestedUserActivity.class.getName();
    private static final String SCREEN_NAME = "Onboarding Suggested";
    TypefaceButton mDoneBtn;
    TypefaceTextView mUserName;
    private SuggestedUserAdapter mSuggestedUsersAdapter;
    /**
     * Backing list shared with the adapter; it is changed in place, not reassigned, so
     * notifyDataSetChanged shows the new rows.
     */
    private ArrayList<User> mUsersList = new ArrayList<>();
    private ListView mSuggestedUsersListView;

    public static void start(Context context) {
        Intent intent = new Intent(context, SuggestedUserActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggested_users);
        Crashlytics.log(TAG + "ON CREATE");
        getWindow().setFormat(PixelFormat.RGBA_8888);

        mUserName = (TypefaceTextView) findViewById(R.id.userName);
        mDoneBtn = (TypefaceButton) findViewById(R.id.done_btn);

        mDoneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Done opens the main screen and finishes this one, so back does not return here.
                MainActivity.start(SuggestedUserActivity.this);
                finish();
            }
        });

        mSuggestedUsersAdapter = new SuggestedUserAdapter(this, mUsersList, this);
        mSuggestedUsersListView = (ListView) findViewById(R.id.suggested_users);
        mSuggestedUsersListView.setAdapter(mSuggestedUsersAdapter);

        loadPage();
    }

    @Override
    public void onAddFollower(long userID) {
        // The local followee row is written before the API call and is kept even if the call
        // fails.
        App.getInstance().executeDbRequest(new InsertFolloweeDbRequest(userID));
        App.getApiController().followUser(userID, new ResponseListener<Void>() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }

            @Override
            public void onResponse(Void response) {
                HHAnalytics.trackFollowEventFromScreen(App.getInstance(), SCREEN_NAME, null);
            }
        });
    }

    private void loadPage(){
        // The stored username is upper-cased with an @ prefix; e.g. "sam" shows as "@SAM".
        String userName = "@" + SharedPrefsManager.getInstance(this).getUserName().toUpperCase();
        mUserName.setText(userName);
        loadSuggestedUsers();
    }

    private void loadSuggestedUsers() {
        App.getApiController().suggestedUsers(new ResponseListener<User[]>() {

            @Override
            public void onErrorResponse(VolleyError error) {
            }

            @Override
            public void onResponse(User[] response) {
                // Appends to the shared list in place and then refreshes the adapter; an empty
                // array leaves the list unchanged.
                mUsersList.addAll(new ArrayList<>(Arrays.asList(response)));
                mSuggestedUsersAdapter.notifyDataSetChanged();

            }
        });
    }

}
