/*
 * Shows the full list of people for one data type. launch puts the data type, the already-fetched
 * list as Gson JSON, a can-load-more flag and a total count into the intent. onCreate builds the
 * view through FriendsListUIBuilder. If the JSON extra is present, it shows the passed list at
 * once; otherwise FindFriendsDataManager loads that type, and the result arrives in onDataReady.
 * Follow and avatar taps come back from the list through the UI builder's listener.
 */
package com.selvivia.android.ui.findfriends;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.analytics.HHAnalytics;
import com.selvivia.android.network.volley.ResponseListener;
import com.selvivia.android.ui.Animations;
import com.selvivia.android.ui.activity.base.BaseActivity;
import com.selvivia.android.ui.adapter.FriendsListRecyclerAdapter;
import com.selvivia.android.ui.videoprofile.VideoProfileActivity;
import com.selvivia.android.utils.FollowedUsersTracker;
import com.selvivia.android.utils.SharedPrefsManager;
import com.selvivia.android.volley.VolleyError;

import java.lang.reflect.Type;
import java.util.List;

public class FriendsListActivity extends BaseActivity implements FindFriendsDataManager.FindFriendsDataReceiver {

    private static final String SCREEN_NAME_PEOPLE = "People";

    private static final String DATA_TYPE_KEY = "data_type_key";
    private static final String FIRST_100_KEY = "first_hundred_key";
    private static final String CAN_LOAD_MORE_KEY = "can_load_more_key";
    private static final String TOTAL_COUNT_KEY = "total_count_key";

    private FriendsListUIBuilder mUIBuilder;
    private FindFriendsDataManager mDataManager;
    private int mDataType;
    private long mUserId;

    /**
     * The list travels as a JSON string, and onCreate decodes it with a matching TypeToken. Its
     * key and the others must match the reads in onCreate.
     */
    public static void launch(Activity originActivity, int dataType, List<PersonFriendItem> prevList, boolean canLoadMore, int totalCount) {
        Intent intent = new Intent(originActivity, FriendsListActivity.class);
        intent.putExtra(DATA_TYPE_KEY, dataType);
        Gson gson = new Gson();
        String json = gson.toJson(prevList);
        intent.putExtra(FIRST_100_KEY, json);
        intent.putExtra(CAN_LOAD_MORE_KEY, canLoadMore);
        intent.putExtra(TOTAL_COUNT_KEY, totalCount);

        originActivity.startActivity(intent);
        // Slides the new screen in from the right. finish plays the reverse slide when leaving.
        originActivity.overridePendingTransition(R.anim.anim_slide_in_from_right, R.anim.anim_slide_out_to_left);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().trackScreenName("People List");

        // A missing extra gives 0 for both the data type and the count shown in the subtitle.
        mDataType = getIntent().getIntExtra(DATA_TYPE_KEY, 0);
        int totalCount = getIntent().getIntExtra(TOTAL_COUNT_KEY, 0);

        mUserId = SharedPrefsManager.getInstance(this).getUserId();

        mDataManager = new FindFriendsDataManager(this, this, mUserId, getTwitterLoginButton(), false);
        mUIBuilder = new FriendsListUIBuilder(this);
        View view = mUIBuilder.createView(FindFriendsDataManager.getTitleForType(this, mDataType), totalCount);
        setContentView(view);
        String json = getIntent().getStringExtra(FIRST_100_KEY);
        if (json != null) {
            Gson gson = new Gson();
            // The anonymous TypeToken subclass keeps the generic element type at runtime, so Gson
            // builds PersonFriendItem objects rather than generic maps.
            Type jsonType = new TypeToken<List<PersonFriendItem>>() {
            }.getType();

            List<PersonFriendItem> prevList = gson.fromJson(json, jsonType);
            mUIBuilder.showUserResponses(prevList);
        } else {
            mDataManager.loadData(mDataType, true);
        }
    }


    /**
     * The request runs asynchronously, and the row changes at once without waiting for it. The
     * connect button is hidden and the OK button shown, then faded out. On success, the
     * followed-users tracker, the People analytics event and the local followee table are updated.
     * On error, only an exception with the user id goes to Crashlytics, and the buttons stay as
     * changed.
     */
    public void onFollowClicked(FindFriendsItem friend, final FriendsListRecyclerAdapter.PersonViewHolder v) {
        final long userId = friend.getId();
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
                String screenName = SCREEN_NAME_PEOPLE;
                HHAnalytics.trackFollowEventFromScreen(App.getInstance(), screenName, null);
                App.getDatabaseHelper().insertFollowee(userId);
            }
        });
        v.connectButton.setVisibility(View.GONE);
        v.okButton.setVisibility(View.VISIBLE);
        // Waits 400 ms, then fades the OK button out over 250 ms. The Handler is created here on
        // the calling thread.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                v.okButton.startAnimation(Animations.fadeOutOld(v.okButton, 250));
            }
        }, 400);
    }

    public void onAvatarClicked(PersonFriendItem friend) {
        // Opens the profile using the primary text as the display name and "People" as the origin
        // screen.
        VideoProfileActivity.launch(this, friend.getId(), friend.getPrimaryText(), friend.getAvatarUrl(), SCREEN_NAME_PEOPLE);
    }

    @Override
    public void finish() {
        // super.finish runs first, and then the transition overrides the default exit animation.
        super.finish();
        overridePendingTransition(R.anim.anim_slide_in_from_left, R.anim.anim_slide_out_to_right);
    }

    @Override
    public void onDataReady(List<PersonFriendItem> userResponses, int dataType) {
        mUIBuilder.showUserResponses(userResponses);
    }

    @Override
    public void onDataError(int dataType) {
    }
}
