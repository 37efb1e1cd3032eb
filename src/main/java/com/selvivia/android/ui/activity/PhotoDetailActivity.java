/*
 * Hosts a single post's detail fragment under a bar with a title and subtitle. Three launch
 * overloads fill the intent: one from a notification that knows only the slug, one with full post
 * data, and one that unpacks a PhotoA. They all share start for the slide animation. onCreate
 * shows the username as the title when it is known. On first creation only, it adds the fragment
 * under a fixed tag and, if asked, opens the comments screen on top. The fragment side can later
 * change the title colour, the subtitle and the overlay backdrop through the public setters and
 * getContainer.
 */
package com.selvivia.android.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.constant.FragmentTag;
import com.selvivia.android.model.PhotoA;
import com.selvivia.android.ui.activity.base.BaseActivity;
import com.selvivia.android.ui.fragment.PhotoDetailFragment;

/**
 * Screen of a single post (PhotoDetailFragment) under a bar with its owner or party name and age.
 */
public class PhotoDetailActivity extends BaseActivity {
    private static final String TAG = PhotoDetailActivity.class.getName();
    private static final String SCREEN_NAME = "Selvivia";
    private static final String PHOTO_ID_KEY = "photo_id";
    private static final String SLUG_KEY = "slug";
    private static final String WEBP_URL_KEY = "webp_url";
    private static final String USERNAME_KEY = "username";
    private static final String ORIGIN_SCREEN_KEY = "origin_screen";
    private static final String AUDIO_FILE_KEY = "audio_file";
    private static final String GO_TO_COMMENTS_KEY = "go_to_comments";

    private RelativeLayout mContainer;
    private TextView mTitle;
    private TextView mSubtitle;

    /** Opens a post known only by its slug (from a notification), optionally with its comments. */
    public static void launch(Activity origin, String slug, boolean goToComments) {
        // Only the slug and origin are set, so onCreate passes photo id 0 and null web URL,
        // username and audio file to the fragment.
        Intent intent = new Intent(origin, PhotoDetailActivity.class);
        intent.putExtra(SLUG_KEY, slug);
        intent.putExtra(ORIGIN_SCREEN_KEY, "Notification");
        intent.putExtra(GO_TO_COMMENTS_KEY, goToComments);
        start(origin, intent);
    }

    public static void launch(Activity origin, String slug, String webpUrl, long photoId, String userName,
                              String originScreen, String audioFile) {
        Intent intent = new Intent(origin, PhotoDetailActivity.class);
        intent.putExtra(SLUG_KEY, slug);
        intent.putExtra(WEBP_URL_KEY, webpUrl);
        intent.putExtra(PHOTO_ID_KEY, photoId);
        intent.putExtra(USERNAME_KEY, userName);
        intent.putExtra(ORIGIN_SCREEN_KEY, originScreen);
        intent.putExtra(AUDIO_FILE_KEY, audioFile);
        start(origin, intent);
    }

    /** The tag is shown as the title until the post has loaded. */
    public static void launch(Activity origin, PhotoA photo, String tag, String originScreen) {
        // The tag goes into the username slot, so the title shows the tag and the fragment
        // receives it as its userName.
        launch(origin, photo.getSlug(), photo.getWebpUrl(), photo.getId(), tag, originScreen, photo.audioURL);
    }

    /**
     * Both full launch paths use this same slide-in, which onBackPressed mirrors.
     */
    private static void start(Activity origin, Intent intent) {
        origin.startActivity(intent);
        origin.overridePendingTransition(R.anim.anim_slide_in_from_right, R.anim.anim_slide_out_to_left);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_detail);
        Crashlytics.log(TAG + "ON CREATE");
        App.getInstance().trackScreenName(SCREEN_NAME);

        mContainer = (RelativeLayout) findViewById(R.id.photo_detail_container);
        mTitle = (TextView) findViewById(R.id.main_title);
        mSubtitle = (TextView) findViewById(R.id.sub_title);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        Intent intent = getIntent();
        // The intent survives recreation, so the title is reapplied from it on every create, not
        // only the first.
        String slug = intent.getStringExtra(SLUG_KEY);
        String userName = intent.getStringExtra(USERNAME_KEY);
        // A notification launch carries no username, so the title keeps the layout's text until
        // setTitle is called again.
        if (userName != null) {
            setTitle(userName, false);
        }

        // Both the fragment transaction and the jump to comments sit behind this check, so a
        // rotation neither duplicates the fragment nor reopens comments.
        if (savedInstanceState == null) {
            PhotoDetailFragment fragment = PhotoDetailFragment.newInstance(intent.getLongExtra(PHOTO_ID_KEY, 0),
                    slug, intent.getStringExtra(WEBP_URL_KEY), userName,
                    intent.getStringExtra(ORIGIN_SCREEN_KEY), intent.getStringExtra(AUDIO_FILE_KEY));
            // The fixed tag lets the fragment be looked up again by FragmentTag.PHOTO_DETAIL.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, fragment, FragmentTag.PHOTO_DETAIL.name())
                    .commit();
            // The comments screen is started on top of this one, so Back from comments lands on
            // the post.
            if (intent.getBooleanExtra(GO_TO_COMMENTS_KEY, false)) {
                // Only the slug is known: the comments screen looks up the author itself (-1).
                PhotoCommentsActivity.launch(0, 0, slug, this, -1, false);
            }
        }
    }

    /** The screen's root, captured as the backdrop of the "more" overlay. */
    public RelativeLayout getContainer() {
        return mContainer;
    }

    /** Party posts show the party's name in the party colour, others the owner's username. */
    public void setTitle(String title, boolean isParty) {
        mTitle.setText(title);
        // The colour is set on every call, so a title switched from party to plain goes back to
        // white.
        mTitle.setTextColor(ContextCompat.getColor(this, isParty ? R.color.hyper_purple : R.color.white));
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
        // Called after finish so the closing slide runs in the reverse direction of start.
        overridePendingTransition(R.anim.anim_slide_in_from_left, R.anim.anim_slide_out_to_right);
    }
}
