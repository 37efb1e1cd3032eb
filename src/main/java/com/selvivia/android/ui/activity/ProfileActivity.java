/*
 * Shows a user profile hosted in a YouFragment. launch passes user id, username, avatar URL and
 * origin screen as extras. onCreate reads them, or takes the username from a link URI, then
 * decides whether the profile belongs to the signed-in user. It shows the settings or action
 * button to match, and adds the fragment under FragmentTag.YOU so later tag lookups find it. The
 * overridden header hooks resize and set the title and subtitle, and onPause broadcasts a cancel
 * event for image requests.
 */
package com.selvivia.android.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.constant.FragmentTag;
import com.selvivia.android.ui.CancelImageRequestEvent;
import com.selvivia.android.ui.activity.base.BaseActivity;
import com.selvivia.android.ui.fragment.YouFragment;
import com.selvivia.android.utils.SharedPrefsManager;

import de.greenrobot.event.EventBus;

public class ProfileActivity extends BaseActivity {
    private static final String USER_ID_KEY = "USER_ID_KEY";
    private static final String USERNAME_KEY = "USERNAME_KEY";
    private static final String ORIGIN_SCREEN_KEY = "ORIGIN_SCREEN_KEY";
    private static final String AVATAR_URL_KEY = "AVATAR_URL_KEY";
    public static Bitmap screenShot;
    /**
     * These buttons, mBackArrow and topLayout are looked up by hand in onCreate rather than
     * injected.
     */
    private ImageButton mSettingsIcon;
    private ImageButton mAction;

    @InjectView(R.id.text_container)
    View mTextContainer;

    @InjectView(R.id.profile_toolbar)
    View mToolbar;

    @InjectView(R.id.main_title)
    TextView mTitle;

    @InjectView(R.id.sub_title)
    TextView mSubtitle;

    private long mUserId;
    private String mUsername;
    private String mAvatarUrl;
    private String mOriginScreen;
    private ImageButton mBackArrow;

    private boolean mIsMyProfile;
    private YouFragment mFragment = null;
    private static final String TAG = ProfileActivity.class.getName();

    private RelativeLayout topLayout;


    public static void launch(Activity origin, long userId, String userName, String avatarUrl, String originScreen) {
        Intent profile = new Intent(origin, ProfileActivity.class);
        profile.putExtra(USER_ID_KEY, userId);
        profile.putExtra(USERNAME_KEY, userName);
        profile.putExtra(AVATAR_URL_KEY, avatarUrl);
        profile.putExtra(ORIGIN_SCREEN_KEY, originScreen);
        origin.startActivity(profile);
        origin.overridePendingTransition(R.anim.anim_slide_in_from_right, R.anim.anim_slide_out_to_left);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        ButterKnife.inject(this);
        // Cancels every request queued on the shared general image loader before this screen adds
        // its fragment.
        App.getApiController().getGeneralImageLoader().cancelAll();
        Crashlytics.log(TAG + "ON CREATE");

        App.getInstance().trackScreenName("User");

        Bundle bundle = getIntent().getExtras();
        // Without extras, mUserId stays 0 and the strings stay null, which sends the ownership
        // check to its username branch.
        if (bundle != null) {
            mUserId = bundle.getLong(USER_ID_KEY);
            mUsername = bundle.getString(USERNAME_KEY);
            mAvatarUrl = bundle.getString(AVATAR_URL_KEY);
            mOriginScreen = bundle.getString(ORIGIN_SCREEN_KEY);
        }

        // Opened from a profile link: the username follows the last '@'
        Uri data = getIntent().getData();
        if (data != null) {
            String u = data.toString();
            // For example, a URI ending in "/@alice" yields "alice". With no '@', lastIndexOf
            // gives -1, the start index becomes 0, and the whole URI string becomes the username.
            int startIndex =  u.lastIndexOf("@") + 1;
            mUsername = u.substring(startIndex);
            if (bundle != null) {
                // This reads the key "avatarUrl", not AVATAR_URL_KEY, and overwrites any avatar
                // read above.
                mAvatarUrl = bundle.getString("avatarUrl");
            }
        }

        topLayout = (RelativeLayout)_findViewById(R.id.profile_parent);

        mBackArrow = (ImageButton) _findViewById(R.id.btnBack);
        mBackArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        mAction = (ImageButton) _findViewById(R.id.btnAction);

        mAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The lookup uses the tag given at commit. Because the commit is asynchronous, a
                // tap before the fragment is attached finds null and does nothing.
                Fragment frag = getSupportFragmentManager().findFragmentByTag(FragmentTag.YOU.name());
                if (frag!=null) {
                    ((YouFragment) frag).showReportDialog();
                }
            }
        });

        mSettingsIcon = (ImageButton) _findViewById(R.id.btnSettings);

        // Determine whether or not this profile is the same as the logged in user's profile
        if (mUserId == SharedPrefsManager.getInstance(this).getUserId()) {
            mIsMyProfile = true;
        }
        else if (mUserId == 0 && mUsername != null && mUsername.equalsIgnoreCase(SharedPrefsManager.getInstance(this).getUserName())){
            // This is the fallback when no id was supplied, as for link-opened profiles. mUsername
            // is null-checked before the case-insensitive compare.
            mIsMyProfile = true;
        }
        // Must run after both buttons are found and mIsMyProfile is decided.
        prepareToolbar();

        mFragment = YouFragment.newInstance(mUserId, mUsername, mIsMyProfile, mAvatarUrl, mOriginScreen, true);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, mFragment, FragmentTag.YOU.name()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean ret = true;
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.anim_slide_in_from_left, R.anim.anim_slide_out_to_right);
                break;
            default:
                ret = super.onOptionsItemSelected(menuItem);
        }
        return ret;
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.anim_slide_in_from_left, R.anim.anim_slide_out_to_right);
    }

    /**
     * Also bound through the injector. Since prepareToolbar shows btnSettings only on the user's
     * own profile, this is normally reached only from there.
     */
    @OnClick(R.id.btnSettings)
    protected void goToShareProfile(){
        ShareProfileActivity.launch(this);
    }

    /**
     * Does nothing, so requests to show or hide a loading bar have no visible effect on this
     * screen.
     */
    @Override
    public void showLoadingBar(boolean show) {
    }

    @Override
    public void updateSubtitle(String subTitle) {
        // setTextSize(float) takes scaled pixels, so the subtitle resets to 11sp each time.
        mSubtitle.setTextSize(11);
        mSubtitle.setText(subTitle);
    }

    @Override
    public void updateSubtitle(String subTitle, boolean shrinkToFit) {
        // Returns early when the text is unchanged, which avoids redoing the measuring loop.
        if (mSubtitle.getText()!=null && mSubtitle.getText().toString().equals(subTitle)){
            return;
        }
        mSubtitle.setTextSize(11);
        mSubtitle.setText(subTitle);
        float textSize = mSubtitle.getTextSize();
        float subTitleTextSize = mSubtitle.getPaint().measureText(subTitle);
        int screenWidth = getScreenWidth();
        int padding = getResources().getDimensionPixelSize(R.dimen.default_padding_2x);
        // The limit is the screen width minus three paddings. With a width of 1080 and padding of
        // 32, text wider than 984 shrinks by 2 per pass until it measures at most 984.
        while (subTitleTextSize > (screenWidth - (3*padding))){
            textSize -= 2f;
            mSubtitle.setTextSize(textSize);
            subTitleTextSize = mSubtitle.getPaint().measureText(subTitle);
        }
    }

    @Override
    public void updateTitle(String title) {
        mTitle.setText(title);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Posts on the default EventBus, so every registered subscriber receives it.
        EventBus.getDefault().post(new CancelImageRequestEvent());
    }

    /**
     * Exactly one of the two buttons is made visible. The other keeps its layout visibility.
     */
    public void prepareToolbar(){
        if (mIsMyProfile){
            mSettingsIcon.setVisibility(View.VISIBLE);
        }
        else{
            mAction.setVisibility(View.VISIBLE);
        }
    }

    public RelativeLayout getTopLayout(){
        return topLayout;
    }

    @Override
    public View getToolbar(){
        return mToolbar;
    }

    /**
     * Returns the text container rather than the mSubtitle TextView.
     */
    @Override
    public View getSubtitle(){
        return mTextContainer;
    }
}
