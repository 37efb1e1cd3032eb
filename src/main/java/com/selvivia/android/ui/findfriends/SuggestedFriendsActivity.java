/*
 * Onboarding screen that suggests people to follow from two sources: phone contacts and suggested
 * users. Each onResume clears both loaded flags and requests both lists. The data manager reports
 * each list through onDataReady or onDataError, and the screen is filled only after both have
 * reported, in either order. Follow taps call the API and change the row at once. Any finish opens
 * MainActivity.
 */
package com.selvivia.android.ui.findfriends;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.analytics.HHAnalytics;
import com.selvivia.android.network.volley.ResponseListener;
import com.selvivia.android.ui.Animations;
import com.selvivia.android.ui.activity.MainActivity;
import com.selvivia.android.ui.activity.base.BaseActivity;
import com.selvivia.android.ui.adapter.FindFriendsRecyclerAdapter;
import com.selvivia.android.utils.FollowedUsersTracker;
import com.selvivia.android.volley.VolleyError;

import java.util.List;

public class SuggestedFriendsActivity extends BaseActivity implements FindFriendsDataManager.FindFriendsDataReceiver {

    private static final String SCREEN_NAME_CONTACTS = "Onboarding Contacts List";
    private static final String SCREEN_NAME_SUGGESTED = "Onboarding User Suggestions";

    private static final String ONBOARDING_KEY = "ONBOARDING_KEY";

    private SuggestedFriendsUIBuilder mUIBuilder;
    private FindFriendsDataManager mDataManager;


    private String mUserName;
    private long mUserId;

    private boolean mSuggestedLoaded;
    private boolean mContactsLoaded;

    private List<PersonFriendItem> mSuggestedItems;
    private List<PersonFriendItem> mContactItems;


    /**
     * The "name" and "userID" extras are the ones read back in onCreate.
     */
    public static void launch(Activity origin, String name, long userId) {
        Intent intent = new Intent(origin, SuggestedFriendsActivity.class);
        intent.putExtra("name", name);
        intent.putExtra("userID", userId);
        origin.startActivity(intent);
        origin.overridePendingTransition(R.anim.anim_slide_in_from_right, R.anim.anim_slide_out_to_left);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mUserName = getIntent().getStringExtra("name");
        // A missing id gives 0, which is then passed to the data manager.
        mUserId = getIntent().getLongExtra("userID", 0);
        mUIBuilder = new SuggestedFriendsUIBuilder(this, mUserName);

        View mainView = mUIBuilder.createView();
        setContentView(mainView);

        // No data is requested here; the first load happens in onResume, which runs after
        // onCreate.
        mDataManager = new FindFriendsDataManager(this, this, mUserId, getTwitterLoginButton(), true);
        App.getInstance().trackScreenName("Onboarding Follow List");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both flags are cleared before the requests, so returning to the screen waits for both
        // fresh results before it redraws.
        mContactsLoaded = false;
        mSuggestedLoaded = false;
        // 0: phone contacts, 4: suggested users
        mDataManager.loadData(FindFriendsDataManager.CONTACTS, true);
        mDataManager.loadData(FindFriendsDataManager.SUGGESTED, true);

    }

    private void displayIfDataIsReady() {
        // Both lists must have reported. A flag set by onDataError leaves that list's field as it
        // was before: null on the first load, or the earlier list after a resume.
        if (mSuggestedLoaded && mContactsLoaded) {
            mUIBuilder.showUserResponses(mContactItems, mSuggestedItems);
        }
    }

    /**
     * type only chooses the analytics screen name. The API call, the tracker update and the button
     * changes are the same for both lists.
     */
    public void onFollowClicked(final long userId, final FindFriendsRecyclerAdapter.PersonViewHolder v, final int type) {
        App.getApiController().followUser(userId, new ResponseListener<Void>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                }
                Crashlytics.logException(new RuntimeException("error following user from FindFriends: " + error.networkResponse + " ; " + userId));
            }

            @Override
            public void onResponse(Void response) {
                FollowedUsersTracker.setFollowing(userId, App.getInstance(), true);
                // Analytics records which list the follow came from: SUGGESTED is suggestions,
                // anything else is contacts.
                String screenName = (type == FindFriendsDataManager.SUGGESTED) ? SCREEN_NAME_SUGGESTED : SCREEN_NAME_CONTACTS;
                HHAnalytics.trackFollowEventFromScreen(App.getInstance(), screenName, null);
                App.getDatabaseHelper().insertFollowee(userId);
            }

        });

        // The buttons change before the request finishes and are not restored on error.
        v.connectButton.setVisibility(View.GONE);
        v.okButton.setVisibility(View.VISIBLE);
        // Waits 400 ms, then fades the OK button out over 250 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                v.okButton.startAnimation(Animations.fadeOutOld(v.okButton, 250));
            }
        }, 400);
    }

    @Override
    public void onDataReady(List<PersonFriendItem> userResponses, int dataType) {
        // Stores the list and marks its source as loaded. Other data types are ignored but still
        // trigger the readiness check, which then does nothing new.
        switch (dataType) {
            case FindFriendsDataManager.CONTACTS:
                mContactsLoaded = true;
                mContactItems = userResponses;
                break;
            case FindFriendsDataManager.SUGGESTED:
                mSuggestedLoaded = true;
                mSuggestedItems = userResponses;
                break;
            default:
                break;
        }
        displayIfDataIsReady();
    }

    @Override
    public void onDataError(int dataType) {
        // An error still counts as loaded, so one failing source does not stop the other list from
        // being shown.
        switch (dataType) {
            case FindFriendsDataManager.CONTACTS:
                mContactsLoaded = true;
                break;
            case FindFriendsDataManager.SUGGESTED:
                mSuggestedLoaded = true;
                break;
            default:
                break;
        }
        displayIfDataIsReady();
    }

    @Override
    public void finish() {
        // MainActivity is started before this activity finishes, so the back button and every
        // other path through finish lead to the main screen.
        MainActivity.start(this);
        super.finish();
    }
}
