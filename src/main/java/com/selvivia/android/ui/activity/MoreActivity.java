/*
 * Shows an overlay menu of actions on one user or photo over a blurred copy of the previous
 * screen, and hands the chosen action back to the launching screen. onCreate reads the target
 * user, photo and block flags from the launch extras. It compares the user id with the signed-in
 * user to choose between owner actions (remove photo, set as avatar) and visitor actions (report).
 * It blurs the static screenshot that matches the launching screen, so that screenshot has to be
 * set before the activity starts. Remove and avatar choices finish at once with a RESULT_OK
 * intent. Block and unblock call the API first and then return the new blocked state through
 * closeWithResult. Reports are sent without waiting for a reply.
 */
package com.selvivia.android.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.constant.FragmentTag;
import com.selvivia.android.network.volley.ResponseListener;
import com.selvivia.android.ui.activity.base.BaseActivity;
import com.selvivia.android.ui.widget.typeface.TypefaceButton;
import com.selvivia.android.utils.BlurBuilder;
import com.selvivia.android.utils.SharedPrefsManager;
import com.selvivia.android.volley.VolleyError;

/**
 * Class for More overlay menu
 *
 */
public class MoreActivity extends BaseActivity {
    /**
     * Result extra set to true when the owner chooses to remove the photo; see removePhoto.
     */
    public static final String REMOVE_PHOTO_EXTRA_KEY = "removePhoto";
    /**
     * Result extra set to true when the owner picks the photo as profile picture, returned
     * together with the photo id and URL extras.
     */
    public static final String UPDATE_PROFILE_PICTURE_KEY = "update_profile_photo";
    private static final String TAG = MoreActivity.class.getName();

    private TypefaceButton mRemoveBtn;
    private TypefaceButton mReportBtn;
    private TypefaceButton mProfileAvatarButton;
    private TypefaceButton mCancelBtn;
    private TypefaceButton mBlockBtn;
    private View mTopLayout;

    /**
     * Id of the user the menu acts on. It stays 0 when no extras are passed, and it is compared
     * with the signed-in user id to decide ownership.
     */
    private long mUserId;
    private String mUserName;
    /**
     * True when mUserId matches the signed-in user. This switches the menu to owner actions and
     * hides report and block.
     */
    private boolean mIsLoggedInUserPhoto;
    /**
     * Blocked state returned under the "blocked" extra; only the block and unblock success
     * callbacks change it.
     */
    private boolean mIsUserBlocked;
    /**
     * canUnblock only decides whether the block button is shown. Which call the button makes
     * depends on mCanBlock alone.
     */
    private boolean canUnblock;
    private boolean mCanBlock;
    /**
     * Launch extra keys. BUNDLE_PHOTO_ID and BUNDLE_PHOTO_URL are also reused as result extra keys
     * in setPhotoAsProfilePic.
     */
    public static String BUNDLE_USER_ID = "usrId";
    public static String BUNDLE_PHOTO_ID = "photoId";
    public static String BUNDLE_PHOTO_URL = "photoUrl";
    public static String BUNDLE_USER_NAME = "usrName";
    public static String BUNDLE_IS_USER_BLOCKED = "isUsrBlk";
    public static String BUNDLE_CAN_BLOCK = "canBlk";
    public static String BUNDLE_CAN_UNBLOCK = "can_unblock";
    public static String BUNDLE_PHOTO_SLUG = "pslug";
    /**
     * Holds a fragment tag name. FragmentTag.YOU selects the profile screenshot and the user-level
     * report and block options.
     */
    public static String BUNDLE_FROM = "from";
    private String mSlug;
    /**
     * Set in onCreate from the launching screen: true reports the photo by slug, false reports the
     * user by name.
     */
    private boolean mReportPhoto;
    private long mPhotoId;
    private String mPhotoUrl;
    private View mProfileAvatarContainer;
    private View mBlockButtonContainer;
    private View mReportButtonContainer;
    /**
     * Background for launches from anywhere except the profile tab. onDestroy clears it so the
     * bitmap is not kept after the menu closes.
     */
    public static Bitmap sScreenShot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more);
        Crashlytics.log(TAG + "ON CREATE");
        // Defaults to empty so the equalsIgnoreCase check below still works when there are no
        // extras or no BUNDLE_FROM.
        String launchingFrag = "";
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            launchingFrag = extras.getString(BUNDLE_FROM, "");
            // Missing long and boolean extras read as 0 and false. A missing user id therefore
            // makes the ownership check compare the signed-in id with 0.
            mUserId = extras.getLong(BUNDLE_USER_ID);
            mUserName = extras.getString(BUNDLE_USER_NAME, "");
            mIsUserBlocked = extras.getBoolean(BUNDLE_IS_USER_BLOCKED);
            mCanBlock = extras.getBoolean(BUNDLE_CAN_BLOCK);
            canUnblock = extras.getBoolean(BUNDLE_CAN_UNBLOCK);
            mSlug = extras.getString(BUNDLE_PHOTO_SLUG, "");
            mPhotoId = extras.getLong(BUNDLE_PHOTO_ID);
            mPhotoUrl = extras.getString(BUNDLE_PHOTO_URL);
        }
        SharedPrefsManager spm = SharedPrefsManager.getInstance(App.getInstance());
        mIsLoggedInUserPhoto = mUserId == spm.getUserId();
        mTopLayout = _findViewById(R.id.topLayout);
        // Tapping the top layout dismisses the menu without setting a result, so the caller gets
        // the default cancelled result.
        mTopLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mBlockButtonContainer = _findViewById(R.id.block_btn_container);
        mRemoveBtn = (TypefaceButton) _findViewById(R.id.remove_btn);
        mRemoveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removePhoto();
            }
        });
        mProfileAvatarContainer = _findViewById(R.id.profile_avatar_container);
        mProfileAvatarButton = (TypefaceButton) _findViewById(R.id.profile_avatar_btn);
        mProfileAvatarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPhotoAsProfilePic();
            }
        });
        mCancelBtn = (TypefaceButton) _findViewById(R.id.cancel_btn);
        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        mBlockBtn = (TypefaceButton) _findViewById(R.id.block_btn);
        // One button serves both actions: mCanBlock chooses blockUser, otherwise unblockUser. This
        // matches the red Block or plain Unblock styling set at the end of onCreate.
        mBlockBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCanBlock) {
                    blockUser();
                } else {
                    unblockUser();
                }
            }
        });

        mReportBtn = (TypefaceButton) _findViewById(R.id.report_btn);
        mReportButtonContainer = findViewById(R.id.report_btn_container);

        // The report request is sent and the menu closes right away without waiting for the
        // response. No result is set.
        mReportBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mReportPhoto) {
                    reportPhoto();
                } else {
                    reportUser();
                }
                close();
            }
        });

        // From the profile (YOU) tab it blurs ProfileActivity's screenshot, offers block and
        // reports the user. From anywhere else it blurs sScreenShot, hides block and reports the
        // photo.
        Bitmap bmpToBlur = null;
        if (launchingFrag.equalsIgnoreCase(FragmentTag.YOU.name())) {
            bmpToBlur = ProfileActivity.screenShot;
            mBlockButtonContainer.setVisibility(View.VISIBLE);
            mReportPhoto = false;
        } else {
            bmpToBlur = sScreenShot;
            mBlockButtonContainer.setVisibility(View.GONE);
            mReportPhoto = true;
        }
        // Owners see remove and set-as-avatar; everyone else sees report only.
        if (mIsLoggedInUserPhoto) {
            mReportButtonContainer.setVisibility(View.GONE);
            mReportBtn.setVisibility(View.GONE);
            mRemoveBtn.setVisibility(View.VISIBLE);
            mProfileAvatarContainer.setVisibility(View.VISIBLE);
        } else {
            mReportButtonContainer.setVisibility(View.VISIBLE);
            mReportBtn.setVisibility(View.VISIBLE);
            mRemoveBtn.setVisibility(View.GONE);
            mProfileAvatarContainer.setVisibility(View.GONE);
        }
        // The blurred screenshot becomes the window background, so the menu appears over a frosted
        // copy of the previous screen.
        Bitmap bitmap = BlurBuilder.blur(bmpToBlur);
        getWindow().setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
        if (mCanBlock) {
            mBlockBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.common_btn_red));
            mBlockBtn.setText(getString(R.string.label_block));
        } else {
            mBlockBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.common_btn_selector));
            mBlockBtn.setText(getString(R.string.label_unblock));
        }
        // The button is hidden for the user's own photo or when neither block nor unblock is
        // allowed. For example, mCanBlock=false with canUnblock=true shows an Unblock button that
        // calls unblockUser. The container above can still hide it based on the launching screen.
        if ((!mCanBlock && !canUnblock) || mIsLoggedInUserPhoto) {
            mBlockBtn.setVisibility(View.GONE);
        } else {
            mBlockBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.more, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Back uses the same slide-down exit as close and closeWithResult.
     */
    @Override
    public void onBackPressed() {
        this.finish();
        overridePendingTransition(R.anim.anim_slide_down, R.anim.anim_no_change);
    }

    private void reportUser() {
        Crashlytics.log("reportUser()");
        // Both callbacks are empty, because the report click closes the menu right after sending.
        App.getApiController().reportUser(mUserName, new ResponseListener<Void>() {
            @Override
            public void onResponse(Void response) {

            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }

    private void reportPhoto() {
        Crashlytics.log("reportPhoto()");
        App.getApiController().reportPhoto(mSlug, new ResponseListener<Void>() {
            @Override
            public void onResponse(Void response) {

            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }

    private void blockUser() {
        Crashlytics.log("blockUser()");
        // The menu closes with blocked=true only on success. On failure the error is logged and
        // the menu stays open.
        App.getApiController().blockUser(mUserId, new ResponseListener<Void>() {
            @Override
            public void onResponse(Void response) {
                mIsUserBlocked = true;
                closeWithResult();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Crashlytics.logException(error);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sScreenShot = null;
    }

    private void unblockUser() {
        Crashlytics.log("unblockUser()");
        // On success the menu closes and reports blocked=false. On failure nothing happens and the
        // menu stays open.
        App.getApiController().unblockUser(mUserId, new ResponseListener<Void>() {
            @Override
            public void onResponse(Void response) {
                mIsUserBlocked = false;
                closeWithResult();
            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }

    /**
     * Returns RESULT_OK with the current mIsUserBlocked under "blocked" so the caller can update
     * its block state.
     */
    private void closeWithResult() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("blocked", mIsUserBlocked);
        setResult(RESULT_OK, returnIntent);
        finish();
        overridePendingTransition(R.anim.anim_slide_down, R.anim.anim_no_change);
    }

    /**
     * No request is made here. The launching screen gets RESULT_OK with REMOVE_PHOTO_EXTRA_KEY set
     * to true, and any removal is left to it.
     */
    private void removePhoto() {
        Crashlytics.log("removePhoto()");
        Intent returnIntent = new Intent();
        returnIntent.putExtra(REMOVE_PHOTO_EXTRA_KEY, true);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Returns the photo id and URL from the launch extras along with UPDATE_PROFILE_PICTURE_KEY,
     * again without a network call. It finishes without the slide-down animation that close uses.
     */
    private void setPhotoAsProfilePic() {
        Crashlytics.log("setPhotoAsProfilePic()");
        Intent returnIntent = new Intent();
        returnIntent.putExtra(UPDATE_PROFILE_PICTURE_KEY, true);
        returnIntent.putExtra(BUNDLE_PHOTO_ID, mPhotoId);
        returnIntent.putExtra(BUNDLE_PHOTO_URL, mPhotoUrl);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Finishes with no result set, so the caller sees the default cancelled result.
     */
    private void close() {
        finish();
        overridePendingTransition(R.anim.anim_slide_down, R.anim.anim_no_change);
    }

}
