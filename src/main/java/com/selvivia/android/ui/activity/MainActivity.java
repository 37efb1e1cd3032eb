/*
 * Hosts the four list tabs in one fragment container and routes launches, notification taps and
 * tab taps to them. onCreate caches the signed-in user, wires buttons and services, then either
 * restores the saved tab or opens the feed and handles a notification or the open-to-camera
 * setting; onNewIntent repeats the notification step for later taps. The current tab is remembered
 * by its FragmentTag name, which is also the fragment's tag in the container, so it can be found
 * again after recreation. Feed fragments can block all touches through setTouchEnabled while their
 * list changes.
 */
package com.selvivia.android.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.camera.CameraActivity;
import com.selvivia.android.constant.FragmentTag;
import com.selvivia.android.constant.UserManager;
import com.selvivia.android.model.FeedA;
import com.selvivia.android.notifications.PushNotificationReceiver;
import com.selvivia.android.parties.PartiesFragment;
import com.selvivia.android.service.FetchRemoteFiltersService;
import com.selvivia.android.ui.activity.base.BaseActivity;
import com.selvivia.android.ui.findfriends.FindFriendsActivity;
import com.selvivia.android.ui.fragment.FeedFragment;
import com.selvivia.android.ui.fragment.NativeWowFragment;
import com.selvivia.android.ui.fragment.NewsFragment;
import com.selvivia.android.ui.fragment.base.BaseFragment;
import com.selvivia.android.ui.search.SearchActivity;
import com.selvivia.android.ui.videoprofile.VideoProfileActivity;
import com.selvivia.android.utils.FileUploadManager;
import com.selvivia.android.utils.NotificationManager;
import com.selvivia.android.utils.QuickDataManager;
import com.selvivia.android.utils.SharedPrefsManager;

import java.util.List;

/**
 * The home screen of a signed-in user: a tab bar over the feed, wow, parties and news lists, with
 * buttons for the camera, search and the user's own profile. It opens what a tapped push
 * notification points at.
 */
public class MainActivity extends BaseActivity {

    /** Set when a new profile photo is on its way up; the profile screens show it meanwhile. */
    public static boolean PROFILE_UPDATE_PENDING = false;

    private static final String TAG = MainActivity.class.getName();
    private static final String SCREEN_NAME = "Main";
    private static final String CURRENT_TAB_KEY = "current_tab";
    private static final String OPEN_CAMERA_KEY = "open_camera";

    private RelativeLayout mTopLayout;
    private TextView mTitle;
    private TextView mSubtitle;
    private View mFeedTab;
    private View mWowTab;
    private View mPartiesTab;
    private View mNewsTab;

    private FragmentTag mCurrentTab;
    private boolean mTouchEnabled = true;

    /**
     * Always asks for the camera; onCreate opens it only if the user's setting allows it and no
     * notification took priority.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(OPEN_CAMERA_KEY, true);
        if (!(context instanceof Activity)) {
            // Starting an activity from a non-Activity context requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Crashlytics.log(TAG + "ON CREATE");

        SharedPrefsManager prefs = SharedPrefsManager.getInstance(this);
        // The signed-in user is copied into UserManager before any tab fragment is created below.
        UserManager.LOGGED_IN_USER_ID = prefs.getUserId();
        UserManager.LOGGED_IN_USERNAME = prefs.getUserName();

        mTopLayout = (RelativeLayout) findViewById(R.id.main_top_layout);
        mTitle = (TextView) findViewById(R.id.main_title);
        mSubtitle = (TextView) findViewById(R.id.sub_title);
        mFeedTab = findViewById(R.id.tab_feed);
        mWowTab = findViewById(R.id.tab_wow);
        mPartiesTab = findViewById(R.id.tab_parties);
        mNewsTab = findViewById(R.id.tab_news);

        mFeedTab.setOnClickListener(new TabClickListener(FragmentTag.FEED));
        mWowTab.setOnClickListener(new TabClickListener(FragmentTag.WOW));
        mPartiesTab.setOnClickListener(new TabClickListener(FragmentTag.PARTIES));
        mNewsTab.setOnClickListener(new TabClickListener(FragmentTag.NEWS));
        findViewById(R.id.tab_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCamera();
            }
        });
        findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchActivity.launch(MainActivity.this);
            }
        });
        findViewById(R.id.btnProfile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openOwnProfile();
            }
        });

        // Posts finished in the camera reach the upload service through FileUploadManager.
        FileUploadManager.init(getApplicationContext());
        NotificationManager.registerIfNeccessary(getApplicationContext());
        // Started on every creation of this screen, including recreation.
        startService(new Intent(this, FetchRemoteFiltersService.class));

        if (savedInstanceState != null && savedInstanceState.getString(CURRENT_TAB_KEY) != null) {
            // The fragment manager restores the fragment itself, so only the tab highlight and
            // title are re-applied; if no fragment with that tag is found, the title is left as it
            // is.
            mCurrentTab = FragmentTag.valueOf(savedInstanceState.getString(CURRENT_TAB_KEY));
            showTabState(mCurrentTab, (BaseFragment) getSupportFragmentManager().findFragmentByTag(mCurrentTab.name()));
        } else {
            selectTab(FragmentTag.FEED);
            // The "open to camera" setting: entering the app (start) goes straight to the camera,
            // unless a notification asked for something else.
            if (!openPushTarget(getIntent()) && getIntent().getBooleanExtra(OPEN_CAMERA_KEY, false)
                    && QuickDataManager.getOpenFromCamera(App.getInstance())) {
                openCamera();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent makes getIntent() return this latest one.
        setIntent(intent);
        openPushTarget(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.getInstance().trackScreenName(SCREEN_NAME);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mCurrentTab != null) {
            // Nothing is saved before a tab is chosen, and onCreate then starts on the feed.
            outState.putString(CURRENT_TAB_KEY, mCurrentTab.name());
        }
    }

    /**
     * Shows the tab's list in the container; tapping the tab already shown scrolls it to the top.
     */
    private void selectTab(FragmentTag tab) {
        Fragment current = getSupportFragmentManager().findFragmentByTag(tab.name());
        // The same tab with a live fragment only scrolls to the top; no new fragment is made.
        if (tab == mCurrentTab && current != null) {
            ((BaseFragment) current).jumpToTop();
            return;
        }
        BaseFragment fragment;
        switch (tab) {
            case WOW:
                fragment = NativeWowFragment.newInstance();
                break;
            case PARTIES:
                fragment = PartiesFragment.newInstance();
                break;
            case NEWS:
                fragment = NewsFragment.newInstance();
                break;
            // FEED and any tag not listed above get the feed list.
            default:
                fragment = FeedFragment.newInstance();
                break;
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment, tab.name())
                .commitAllowingStateLoss();
        mCurrentTab = tab;
        showTabState(tab, fragment);
    }

    private void showTabState(FragmentTag tab, BaseFragment fragment) {
        mFeedTab.setSelected(tab == FragmentTag.FEED);
        mWowTab.setSelected(tab == FragmentTag.WOW);
        mPartiesTab.setSelected(tab == FragmentTag.PARTIES);
        mNewsTab.setSelected(tab == FragmentTag.NEWS);
        // A title of 0 means the fragment has none, and the previous title stays.
        if (fragment != null && fragment.getTitle() != 0) {
            mTitle.setText(fragment.getTitle());
        }
        // The subtitle is cleared on every tab change; fragments set their own through
        // updateSubtitle.
        mSubtitle.setText("");
    }

    private class TabClickListener implements View.OnClickListener {
        private final FragmentTag mTab;

        TabClickListener(FragmentTag tab) {
            mTab = tab;
        }

        @Override
        public void onClick(View v) {
            selectTab(mTab);
        }
    }

    private void openCamera() {
        startActivity(new Intent(this, CameraActivity.class));
        overridePendingTransition(R.anim.anim_slide_up, R.anim.anim_no_change);
    }

    private void openOwnProfile() {
        SharedPrefsManager prefs = SharedPrefsManager.getInstance(this);
        // Reads the profile data from preferences at tap time and passes this screen's name as
        // where the profile was opened from.
        VideoProfileActivity.launch(this, prefs.getUserId(), prefs.getUserName(), prefs.getWebPUrl(), SCREEN_NAME);
    }

    public void onFindFriendsClicked() {
        startActivity(new Intent(this, FindFriendsActivity.class));
        // Slides in from the right, unlike the camera and crop screens, which slide up.
        overridePendingTransition(R.anim.anim_slide_in_from_right, R.anim.anim_slide_out_to_left);
    }

    /**
     * Opens the photo, comments, profile, party or link a tapped notification carries; a
     * notification with none of these shows the news list. Returns false for an intent that is
     * not from a notification.
     */
    private boolean openPushTarget(Intent intent) {
        if (intent == null || !intent.getBooleanExtra(PushNotificationReceiver.EXTRA_IS_PUSH_NOTIFICATION, false)) {
            return false;
        }
        // Handled once, so recreating the screen does not open it again.
        intent.removeExtra(PushNotificationReceiver.EXTRA_IS_PUSH_NOTIFICATION);

        Uri link = intent.getData();
        // A view action with a link opens it outside this screen; any other notification is parsed
        // by NotificationManager, and when that returns false the news tab is shown.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && link != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, link));
        } else if (!NotificationManager.parseIncommingIntent(intent, this)) {
            selectTab(FragmentTag.NEWS);
        }
        // True for every notification intent, even when only the news tab was shown.
        return true;
    }

    /** Blocks taps while the feed swaps its list, so none lands on a row that is going away. */
    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While disabled, events are consumed here and super is never called, so no view receives
        // them.
        return !mTouchEnabled || super.dispatchTouchEvent(ev);
    }

    /** The feed hands on its current list; this screen keeps nothing of it. */
    public void setFeedList(List<FeedA> feedList) {
    }

    /** The screen's root, captured as the backdrop of the "more" overlay. */
    public RelativeLayout getTopLayout() {
        return mTopLayout;
    }

    @Override
    public void updateTitle(String title) {
        // Overrides the title set by showTabState until the next tab change with a titled
        // fragment.
        mTitle.setText(title);
    }

    @Override
    public void updateSubtitle(String subTitle) {
        mSubtitle.setText(subTitle);
    }

    @Override
    public void updateSubtitle(String subTitle, boolean shrinkToFit) {
        mSubtitle.setText(subTitle);
    }
}
