/*
 * Shows who liked or viewed a photo. launch packs a type, photo slug and like count into Intent
 * extras and slides the new screen in from the right. onCreate reads those values back, fills the
 * header title and subtitle, and passes the same three values to a PhotoLikesFragment placed in
 * fragment_container. The back button, the home menu item and the system back key all finish the
 * screen with the reverse slide.
 */
package com.selvivia.android.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.ui.activity.base.BaseActivity;
import com.selvivia.android.ui.fragment.PhotoLikesFragment;

public class PhotoLikesActivity extends BaseActivity {
    public static final String SCREEN_NAME = "Likes";

    @InjectView(R.id.btnBack)
    ImageButton mBackArrow;
    @InjectView(R.id.main_title)
    TextView mTitle;
    @InjectView(R.id.sub_title)
    TextView mSubtitle;

    private static final String PHOTO_SLUG_KEY = "photoSlug";
    private static final String LIKE_COUNT_KEY = "likeCount";
    private static final String TYPE_KEY = "viewType";
    private long mLikeCount;
    private String mPhotoSlug;
    private int type;
    private static final String TAG = PhotoLikesActivity.class.getName();

    /**
     * The extras written here use the same keys that onCreate reads back. type selects the title:
     * 0 shows likes, and any other value shows views.
     */
    public static void launch(Activity origin, int type, String photoSlug, long likeCount) {
        Intent photoLikes = new Intent(origin, PhotoLikesActivity.class);
        photoLikes.putExtra(TYPE_KEY, type);
        photoLikes.putExtra(LIKE_COUNT_KEY, likeCount);
        photoLikes.putExtra(PHOTO_SLUG_KEY, photoSlug);
        origin.startActivity(photoLikes);
        origin.overridePendingTransition(R.anim.anim_slide_in_from_right, R.anim.anim_slide_out_to_left);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_likes);

        // Must follow setContentView, because the injected views are looked up in the content view
        // and stay null until then.
        ButterKnife.inject(this);

        App.getInstance().trackScreenName(SCREEN_NAME);
        Crashlytics.log(TAG + "ON CREATE");
        Bundle bundle = getIntent().getExtras();
        // With no extras, mPhotoSlug stays null, mLikeCount 0 and type 0. The screen then shows
        // the likes title with no subtitle, and the fragment gets a null slug.
        if (bundle!=null){
            mPhotoSlug = bundle.getString(PHOTO_SLUG_KEY);
            mLikeCount = bundle.getLong(LIKE_COUNT_KEY);
            type = bundle.getInt(TYPE_KEY);

            // The subtitle is only set for a positive count. For example, 12 is formatted into
            // people_count, while 0 leaves the layout's subtitle unchanged.
            if (mLikeCount > 0) {
                String peopleCount = String.format(getString(R.string.people_count), mLikeCount);
                mSubtitle.setText(peopleCount);
            }
        }

        mTitle.setText((type==0) ? R.string.likes:R.string.views);

        PhotoLikesFragment frag = PhotoLikesFragment.newInstance(mPhotoSlug, mLikeCount, type);
        // A new fragment replaces whatever is in the container on every onCreate, including a
        // recreated one.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, frag).commit();
    }

    /**
     * Reached through the injector's debounced listener on btnBack, and delegates to onBackPressed
     * so both paths share the same exit animation.
     */
    @OnClick(R.id.btnBack)
    public void onBackButtonClicked() {
        onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean ret = true;
        switch (menuItem.getItemId()) {
            // Mirrors onBackPressed. Every other item falls through to the superclass, whose
            // result is returned.
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.anim_slide_in_from_left, R.anim.anim_slide_out_to_right);
                break;
            default:
                ret = super.onOptionsItemSelected(menuItem);
        }
        return ret;
    }

    /**
     * super is not called, so finishing and the slide-out animation are the whole back behaviour.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.anim_slide_in_from_left, R.anim.anim_slide_out_to_right);
    }
}
