/*
 * Lets the user pick one of three notification modes and returns the choice to the caller as an
 * int under SETTING_KEY. Callers can use the static helpers without starting the activity: one
 * maps a code to an enabled flag, the other to a display string.
 */
package com.selvivia.android.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.selvivia.android.R;
import com.selvivia.android.ui.activity.base.BaseActivity;

/**
 * Activity to pick notification settings
 */
public class NotificationSettingsActivity extends BaseActivity {

    public static final String SETTING_KEY = "notification_setting_key";

    /**
     * Codes stored under SETTING_KEY. Any other value is off for isEnabled and shows as "ERROR" in
     * getStringForType.
     */
    public static final int NOTIFICATION_SETTING_NONE = 0;
    public static final int NOTIFICATION_SETTING_ALL = 1;
    public static final int NOTIFICATION_SETTING_FRIENDS = 2;

    /**
     * Both "all" and "friends only" count as enabled; only NONE and unknown codes are off.
     */
    public static boolean isEnabled(int type) {
        return (type == NOTIFICATION_SETTING_ALL || type == NOTIFICATION_SETTING_FRIENDS);
    }

    public static String getStringForType(int type, Context context) {
        String result = "ERROR";

        if (type == NOTIFICATION_SETTING_ALL) {
            result = context.getResources().getString(R.string.notification_setting_all);
        } else if (type == NOTIFICATION_SETTING_FRIENDS) {
            result = context.getResources().getString(R.string.notification_setting_follow);
        } else if (type == NOTIFICATION_SETTING_NONE) {
            result = context.getResources().getString(R.string.notification_setting_off);
        }

        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_options);
        ButterKnife.inject(this);
    }

    @OnClick(R.id.all_notifications)
    public void onAllNotificationsClicked(){
        // The launching intent is reused as the result, so the caller gets its own extras back
        // plus SETTING_KEY.
        Intent data = getIntent();
        data.putExtra(SETTING_KEY, NOTIFICATION_SETTING_ALL);
        setResult(RESULT_OK, data);
        finish();
    }

    @OnClick(R.id.friends_only)
    public void onFriendsOnlyClicked(){
        Intent data = getIntent();
        data.putExtra(SETTING_KEY, NOTIFICATION_SETTING_FRIENDS);
        setResult(RESULT_OK, data);
        finish();
    }

    @OnClick(R.id.no_notifications)
    public void onNoNotificationsClicked(){
        Intent data = getIntent();
        data.putExtra(SETTING_KEY, NOTIFICATION_SETTING_NONE);
        setResult(RESULT_OK, data);
        finish();
    }

    @OnClick(R.id.cancel_btn)
    public void onCancelButtonClicked(){
        // There is no setResult here, so the caller receives RESULT_CANCELED and no setting.
        finish();
    }

}
