/*
 * Hosts the comments list for one post under a bar whose subtitle shows the comment count. A
 * caller starts it through launch, which packs the post's database id, comment count, slug, author
 * id and privacy flag into the intent. onCreate reads those extras back and hands them to a new
 * PhotoCommentsFragment on first creation only. The subtitle is updated later through setSubtitle
 * or the base-class updateSubtitle hook. Back closes the screen with a slide opposite to the one
 * launch uses.
 */
package com.selvivia.android.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.ui.activity.base.BaseActivity;
import com.selvivia.android.ui.fragment.PhotoCommentsFragment;

/**
 * Screen of a post's comments (PhotoCommentsFragment) under a bar with the comment count.
 */
public class PhotoCommentsActivity extends BaseActivity {
    private static final String TAG = PhotoCommentsActivity.class.getName();
    private static final String SCREEN_NAME = "Comments";
    private static final String FEED_DB_ID_KEY = "feedDbId";
    private static final String COMMENT_COUNT_KEY = "commentCount";
    private static final String PHOTO_SLUG_KEY = "photoSlug";
    private static final String AUTHOR_ID_KEY = "authorId";
    private static final String IS_PRIVATE_KEY = "isPrivatePost";

    private TextView mSubtitle;

    /** An author id of -1 means unknown; the comments screen then looks it up by slug. */
    public static void launch(long feedDbId, long commentCount, String photoSlug, Activity origin,
                              long authorId, boolean isPrivate) {
        // Every extra written here must be read back in onCreate under the same key, with the
        // matching type.
        Intent intent = new Intent(origin, PhotoCommentsActivity.class);
        intent.putExtra(FEED_DB_ID_KEY, feedDbId);
        intent.putExtra(COMMENT_COUNT_KEY, commentCount);
        intent.putExtra(PHOTO_SLUG_KEY, photoSlug);
        intent.putExtra(AUTHOR_ID_KEY, authorId);
        intent.putExtra(IS_PRIVATE_KEY, isPrivate);
        origin.startActivity(intent);
        // Slides in from the right; onBackPressed plays the mirror slide when closing.
        origin.overridePendingTransition(R.anim.anim_slide_in_from_right, R.anim.anim_slide_out_to_left);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_comments);
        Crashlytics.log(TAG + "ON CREATE");
        App.getInstance().trackScreenName(SCREEN_NAME);

        // The subtitle view is looked up once here, so setSubtitle works only after onCreate has
        // run.
        mSubtitle = (TextView) findViewById(R.id.sub_title);
        ImageButton back = (ImageButton) findViewById(R.id.btnBack);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // On recreation the fragment manager restores the existing fragment, so replacing it again
        // would throw away its state.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            // Missing extras fall back to 0 for the id and count, and to -1 for the author, which
            // is the "unknown" value described on launch.
            PhotoCommentsFragment fragment = PhotoCommentsFragment.newInstance(
                    intent.getLongExtra(FEED_DB_ID_KEY, 0),
                    intent.getStringExtra(PHOTO_SLUG_KEY),
                    intent.getLongExtra(COMMENT_COUNT_KEY, 0),
                    intent.getLongExtra(AUTHOR_ID_KEY, -1),
                    intent.getBooleanExtra(IS_PRIVATE_KEY, false));
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .commit();
        }
    }

    public void setSubtitle(String subtitle) {
        mSubtitle.setText(subtitle);
    }

    @Override
    public void updateSubtitle(String subTitle) {
        setSubtitle(subTitle);
    }

    @Override
    public void onBackPressed() {
        finish();
        // Runs after finish so the closing slide mirrors the opening one: in from the left, out to
        // the right.
        overridePendingTransition(R.anim.anim_slide_in_from_left, R.anim.anim_slide_out_to_right);
    }
}
