/*
 * Shows one photo in a single-item RecyclerView, first from the arguments given to newInstance and
 * then from a photo-detail web request, and handles the adapter's callbacks for it. onResume calls
 * setupPhoto when there is no feed or adapter yet; it builds a placeholder FeedA, posts it to the
 * adapter and starts the request, whose response replaces mFeed and refreshes the adapter and
 * action bar. Like, unlike, comment, share and more actions all read and update the one shared
 * mFeed, and like changes are written to both the LikeView and the local database. The more
 * screen's result can open the remove-photo or update-profile-photo dialog; confirming removal
 * deletes the photo locally, flags it and asks the server to remove it before leaving the screen.
 */
package com.selvivia.android.ui.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.analytics.HHAnalytics;
import com.selvivia.android.model.EventInfo;
import com.selvivia.android.model.FeedA;
import com.selvivia.android.model.Owner;
import com.selvivia.android.network.volley.ResponseListener;
import com.selvivia.android.sharing.SharingUtil;
import com.selvivia.android.ui.Animations;
import com.selvivia.android.ui.activity.MoreActivity;
import com.selvivia.android.ui.activity.PhotoCommentsActivity;
import com.selvivia.android.ui.activity.PhotoDetailActivity;
import com.selvivia.android.ui.activity.PhotoLikesActivity;
import com.selvivia.android.ui.activity.base.BaseActivity;
import com.selvivia.android.ui.adapter.NewFeedRecyclerAdapter;
import com.selvivia.android.ui.fragment.base.BaseFragment;
import com.selvivia.android.ui.fragment.dialog.RemovePhotoDialog;
import com.selvivia.android.ui.fragment.dialog.UpdateProfilePhotoDialog;
import com.selvivia.android.ui.videoprofile.VideoProfileActivity;
import com.selvivia.android.ui.widget.LikeView;
import com.selvivia.android.ui.widget.SelviviaImage;
import com.selvivia.android.ui.widget.ToggleImageButton;
import com.selvivia.android.utils.Date;
import com.selvivia.android.utils.DeletedPhotoTracker;
import com.selvivia.android.utils.SharedPrefsManager;
import com.selvivia.android.volley.NetworkResponse;
import com.selvivia.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as both the adapter's FeedListener and the remove-photo dialog's listener, so every row
 * callback and the dialog choice arrive here.
 */
public class PhotoDetailFragment extends BaseFragment implements NewFeedRecyclerAdapter.FeedListener,
        RemovePhotoDialog.RemovePhotoDialogListener {

    private static final String TAG = PhotoDetailFragment.class.getName();

    private RecyclerView mFeedRecyclerListView;
    private NewFeedRecyclerAdapter mFeedRecyclerAdapter;
    private RelativeLayout mBlockedLayout;

    /**
     * onActivityResult compares against this code to pick out the result of the MoreActivity that
     * onMoreBtnClicked starts.
     */
    private static final int REQUEST_CODE_MORE = 22;
    private static final String WEBURL_KEY = "WEBURL";
    private static final String PHOTO_ID_KEY = "photo_id";
    private static final String USERNAME_KEY = "username";
    private static final String SLUG_KEY = "slug";
    private static final String ORIGIN_SCREEN_KEY = "origin_screen_key";
    /**
     * newInstance stores audioFile under this key, and onCreate reads it into mAudioFile, which
     * later becomes the placeholder feed's audioURL.
     */
    private static final String VIDEO_FILE_KEY = "video_file_key";

    private String mUserName;
    private String mPhotoSlug;
    private String mWebPUrl;
    /**
     * Used for the deleted-photo tracker, cast to int there, and passed to the
     * update-profile-photo dialog.
     */
    private long mPhotoId;
    /**
     * Read from SharedPrefsManager in onCreateView before bindViews, because the adapter
     * constructor needs it.
     */
    private long mUserId;
    /**
     * True when no WebP URL was passed in; forwarded to the adapter with the server's photo
     * detail.
     */
    private boolean mNoLocalURL;
    /**
     * The adapter keeps this list; setupPhoto clears it and adds the placeholder, so it holds at
     * most one item.
     */
    private List<FeedA> mFeedList = new ArrayList<>();
    /**
     * Null until setupPhoto runs, which is how onResume tells the first resume from later ones; it
     * is replaced by the server response when that arrives.
     */
    private FeedA mFeed;
    private LinearLayoutManager mLayoutManager;

    private String mAudioFile;
    private String mOriginScreen;

    /**
     * The values go into the fragment's arguments Bundle, which the framework keeps when it
     * recreates the fragment, rather than into fields.
     */
    public static PhotoDetailFragment newInstance(long photoId,
                                                  String photoSlug,
                                                  String webPUrl,
                                                  String userName,
                                                  String originScreen,
                                                  String audioFile) {
        PhotoDetailFragment fragment = new PhotoDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putString(WEBURL_KEY, webPUrl);
        bundle.putLong(PHOTO_ID_KEY, photoId);
        bundle.putString(USERNAME_KEY, userName);
        bundle.putString(SLUG_KEY, photoSlug);
        bundle.putString(ORIGIN_SCREEN_KEY, originScreen);
        bundle.putString(VIDEO_FILE_KEY, audioFile);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // With no arguments, every field stays null or 0.
        if (bundle != null) {
            mPhotoSlug = bundle.getString(SLUG_KEY);
            mWebPUrl = bundle.getString(WEBURL_KEY);
            mPhotoId = bundle.getLong(PHOTO_ID_KEY);
            mUserName = bundle.getString(USERNAME_KEY);
            mAudioFile = bundle.getString(VIDEO_FILE_KEY);
            mOriginScreen = bundle.getString(ORIGIN_SCREEN_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_photo_detail, container, false);
        SharedPrefsManager prefsManager = SharedPrefsManager.getInstance(v.getContext());
        mUserId = prefsManager.getUserId();

        bindViews(v);

        return v;
    }

    /**
     * Empty Owner and EventInfo objects are attached so prepareInfoForActionBar and the adapter
     * can read names before the server answers.
     */
    private void setupPhoto() {
        mFeed = new FeedA();
        mFeed.setOwner(new Owner());
        mFeed.setEventInfo(new EventInfo());
        mFeed.getOwner().setUsername(mUserName);
        // Setting the event name to the username makes prepareInfoForActionBar treat the
        // placeholder as a party whenever a username was passed in.
        mFeed.getEventInfo().setName(mUserName);
        mFeed.audioURL = mAudioFile;
        mFeed.setWebpUrl(mWebPUrl);

        mNoLocalURL = (mWebPUrl == null);
        prepareInfoForActionBar();
        // Clearing first keeps the list at one item if setupPhoto runs again.
        if (mFeedList.size() != 0) {
            mFeedList.clear();
        }
        mFeedList.add(mFeed);

        mFeedRecyclerAdapter.notifyDataSetChanged();

        // The request starts only after the placeholder is on screen, so the username and local
        // image show while the detail loads.
        getPhotoDetailFromWebSvc();
    }

    /**
     * Assumes the hosting activity is a BaseActivity, since the adapter needs its screen width and
     * height. useDetailLoader is called before the adapter is attached to the list.
     */
    private void bindViews(View v) {
        mFeedRecyclerListView = (RecyclerView) v.findViewById(R.id.feed_list);
        mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager
                .VERTICAL, false);

        mFeedRecyclerListView.setLayoutManager(mLayoutManager);

        mFeedRecyclerAdapter = new NewFeedRecyclerAdapter(getActivity(), mFeedList, this, mUserId,
                ((BaseActivity) getActivity()).getScreenWidth(), ((BaseActivity) getActivity())
                .getScreenHeight());
        mFeedRecyclerAdapter.useDetailLoader();

        mFeedRecyclerListView.setAdapter(mFeedRecyclerAdapter);
        // Shown in place of the list when the server reports the photo as private.
        mBlockedLayout = (RelativeLayout) v.findViewById(R.id.blocked_layout);
    }

    /**
     * Maps the adapter position to a child index by subtracting the first visible position; for
     * example, position 0 with first visible 0 gives child 0. The heart animation plays on every
     * double tap, but a double tap only likes and never unlikes.
     */
    @Override
    public void onPhotoDoubleTap(int position) {
        int firstPosition = mLayoutManager.findFirstVisibleItemPosition();

        View view = mLayoutManager.getChildAt(position - firstPosition);

        LikeView likeView = (LikeView) view.findViewById(R.id.feed_like);
        ToggleImageButton likeBtn = (ToggleImageButton) view.findViewById(R.id.like_btn);

        if (view != null) {
            SelviviaImage photo = (SelviviaImage) view.findViewById(R.id.feed_photo);
            Animations.animateHeart(photo, photo.getContext(), mFeed.privacy);
        }

        // A private photo, or one already liked, gets the animation and nothing more.
        if (!mFeed.isLiked() && !mFeed.privacy) {
            HHAnalytics.trackEngagementEventWithAction("Like", "");

            if (likeBtn != null) likeBtn.setImageResource(R.drawable.btn_like_on);

            String currentLikeArray = mFeed.getLikesArray();
            String[] arrayOfCurrentLikes = null;
            if (currentLikeArray != null) {
                // The likes string is a comma-separated list of "id:name" entries.
                arrayOfCurrentLikes = currentLikeArray.split(",");
            }
            StringBuilder newLikesArray = new StringBuilder();

            long loggedInUserId = (SharedPrefsManager.getInstance(getActivity()).getUserId());
            String photoSlug = mFeed.getSlug();
            long currentCount = mFeed.getLikeCount();

            // The server call is not awaited; the local count, string, view and database are
            // updated right away and are not rolled back if it fails.
            likePhoto(photoSlug);

            long newCount = currentCount + 1;

            StringBuilder myUserLikeString = new StringBuilder();

            myUserLikeString.append(loggedInUserId)
                    .append(":")
                    .append(SharedPrefsManager.getInstance(getActivity()).getUserName());
            newLikesArray.append(myUserLikeString.toString());

            // The new string holds the user's own entry plus at most the first previous one. With
            // current "5:ann,7:bob", count 2 and user 42 "me", it becomes "42:me, 5:ann".
            if (currentCount >= 1 && arrayOfCurrentLikes != null) {
                newLikesArray.append(", ");
                newLikesArray.append(arrayOfCurrentLikes[0]);
            }

            mFeed.setLikesArray(newLikesArray.toString());
            mFeed.setLikeCount(newCount);
            mFeed.setLiked(true);

            likeView.setLikeCount(newCount, newLikesArray.toString(), photoSlug, mFeed.isLiked());

            // Persists the new likes string, count and liked flag under the feed's database id.
            App.getDatabaseHelper().updateLikeArray(mFeed.getId(), newLikesArray.toString(),
                    newCount, mFeed.isLiked());
        }
    }

    @Override
    public void onAvatarClicked(int position) {
        gotoOwnerProfile(position);
    }

    @Override
    public void onAvatarUsernameClicked(int position) {
        gotoOwnerProfile(position);
    }

    /**
     * Toggles the like. Unliking removes the user's entries by id, and liking puts the user's
     * entry first, as in onPhotoDoubleTap.
     */
    @Override
    public void onLikeBtnClicked(int position) {
        int firstPosition = mLayoutManager.findFirstVisibleItemPosition();

        View view = mLayoutManager.getChildAt(position - firstPosition);

        LikeView likeView = (LikeView) view.findViewById(R.id.feed_like);
        String currentLikeArray = mFeed.getLikesArray();
        String[] arrayOfCurrentLikes = null;
        if (currentLikeArray != null) {
            arrayOfCurrentLikes = currentLikeArray.split(",");
        }
        StringBuilder newLikesArray = new StringBuilder();

        long loggedInUserId = (SharedPrefsManager.getInstance(getActivity()).getUserId());
        String photoSlug = mFeed.getSlug();
        long currentCount = mFeed.getLikeCount();
        long newCount;

        boolean isCurrentlyLiked = mFeed.isLiked();

        if (isCurrentlyLiked) {
            unlikePhoto(photoSlug);
            newCount = currentCount - 1;

            if (arrayOfCurrentLikes != null) {
                for (int i = 0; i < arrayOfCurrentLikes.length; i++) {

                    // The id part is trimmed because entries after the first carry a leading space
                    // from ", ". An empty id counts as 0, and an id that isn't a number makes
                    // Long.parseLong throw. Unliking user 42 from "42:me, 5:ann" leaves " 5:ann".
                    String[] users = arrayOfCurrentLikes[i].split(":");
                    long userId = 0;
                    if (!"".equals(users[0].trim())) {
                        userId = Long.parseLong(users[0].trim());
                    }

                    // Kept entries are joined with a comma, keeping any leading space they carry.
                    if (userId != loggedInUserId) {
                        if (newLikesArray.length() > 0) newLikesArray.append(",");
                        newLikesArray.append(arrayOfCurrentLikes[i]);
                    }
                }
            }

            // Kept in a local variable until the common block below writes it to mFeed along with
            // the count.
            isCurrentlyLiked = false;
        } else {
            HHAnalytics.trackEngagementEventWithAction("Like", "");

            if (view != null) {
                SelviviaImage photo = (SelviviaImage) view.findViewById(R.id.feed_photo);
                // The like-button path always animates with the privacy flag set to false.
                Animations.animateHeart(photo, photo.getContext(), false);
            }

            likePhoto(photoSlug);

            newCount = currentCount + 1;

            StringBuilder myUserLikeString = new StringBuilder();

            myUserLikeString.append(loggedInUserId)
                    .append(":")
                    .append(SharedPrefsManager.getInstance(getActivity()).getUserName());
            newLikesArray.append(myUserLikeString.toString());

            // As with a double tap, only the first previous entry survives after the user's own
            // entry, whatever the count was.
            if (currentCount >= 1 && arrayOfCurrentLikes != null) {
                newLikesArray.append(", ");
                newLikesArray.append(arrayOfCurrentLikes[0]);
            }

            isCurrentlyLiked = true;
        }

        // Both branches end here: the feed model, the LikeView and the database row get the same
        // string, count and liked flag.
        String likeArrayString = newLikesArray.toString();
        mFeed.setLikesArray(likeArrayString);

        mFeed.setLikeCount(newCount);
        mFeed.setLiked(isCurrentlyLiked);

        likeView.setLikeCount(newCount, newLikesArray.toString(), photoSlug, mFeed.isLiked());
        App.getDatabaseHelper().updateLikeArray(mFeed.getId(), newLikesArray.toString(), newCount, mFeed.isLiked());
    }

    @Override
    public void onCommentUserClicked(long userId, String userAvatar) {
        // Passes the origin screen through, while onLikeUserClicked passes null.
        VideoProfileActivity.launch(getActivity(), userId, null, userAvatar, mOriginScreen);
    }

    /**
     * Uses the values the adapter hands over, whereas onCommentBtnClicked reads the same kind of
     * data from mFeed.
     */
    @Override
    public void onCommentMoreClicked(long feedDbId, long commentCount, String photoSlug, long authorId,
                                     boolean isPrivate) {
        if (getActivity() != null) {
            PhotoCommentsActivity.launch(feedDbId, commentCount, photoSlug, getActivity(), authorId, isPrivate);
        }
    }


    @Override
    public void onCommentBtnClicked(int position) {
        if (getActivity() != null) {
            PhotoCommentsActivity.launch(mFeed.getId(), mFeed.getCommentCount(), mFeed.getSlug(), getActivity(),
                    mFeed.getUserId(), mFeed.privacy);
        }
    }

    /**
     * isParty is true whenever the feed has an event name, which for the placeholder means
     * whenever a username was passed in. Private photos go through sharePrivateItem.
     */
    @Override
    public void onShareBtnClicked(int position, Bitmap bitmap) {
        boolean isParty = false;
        if (mFeed.getEventInfo() != null) {
            if (mFeed.getEventInfo().getName() != null) {
                isParty = true;
            }
        }
        if (mFeed != null) {
            if (!mFeed.privacy) {
                SharingUtil.shareItem(mFeed, (BaseActivity) getActivity(), getScreenWidth(), null,
                        bitmap, isParty);
            } else {
                SharingUtil.sharePrivateItem(mFeed, (BaseActivity) getActivity(), getScreenWidth(), null,
                        bitmap, isParty);
            }
        }
    }

    /**
     * Takes a screenshot of the activity's container into the static MoreActivity.sScreenShot
     * before starting MoreActivity for a result. destroyDrawingCache runs first so the capture
     * reflects the current screen and not an older cache.
     */
    @Override
    public void onMoreBtnClicked(int position) {
        if (mFeed != null) {
            Intent more = new Intent(getActivity(), MoreActivity.class);
            more.putExtra(MoreActivity.BUNDLE_USER_ID, mFeed.getUserId());
            more.putExtra(MoreActivity.BUNDLE_PHOTO_ID, mFeed.getId());
            more.putExtra(MoreActivity.BUNDLE_PHOTO_SLUG, mFeed.getSlug());
            more.putExtra(MoreActivity.BUNDLE_PHOTO_URL, mFeed.getWebpUrl());
            RelativeLayout layout = getActivityLayout();
            if (layout != null) {
                layout.destroyDrawingCache();
                layout.setDrawingCacheEnabled(true);
                layout.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
                layout.buildDrawingCache();
                MoreActivity.sScreenShot = layout.getDrawingCache();
            }
            startActivityForResult(more, REQUEST_CODE_MORE);
            // Slides the new screen up while the current one stays still.
            getActivity().overridePendingTransition(R.anim.anim_slide_up, R.anim.anim_no_change);
        }
    }

    /**
     * Returns null when the fragment is detached, or when the host is not a PhotoDetailActivity,
     * because the failed cast throws and is caught.
     */
    private RelativeLayout getActivityLayout() {
        if (getActivity() != null) {
            try {
                PhotoDetailActivity activity = (PhotoDetailActivity) getActivity();
                return activity.getContainer();
            } catch (Exception e) {
                return null;
            }
        }

        return null;
    }

    /**
     * The id arrives as a string and is trimmed and parsed; a null id does nothing.
     */
    @Override
    public void onLikeUserClicked(String userId, String userAvatar) {
        if (userId != null) {
            VideoProfileActivity.launch(getActivity(), Long.parseLong(userId.trim()), null, userAvatar, null);
        }
    }

    @Override
    public void onLikeMoreClicked(long likeCount, String photoSlug, int type) {
        PhotoLikesActivity.launch(getActivity(), type, photoSlug, likeCount);
    }

    /**
     * Only RESULT_OK from the more screen is handled. Each extra is checked on its own, so if both
     * flags are set, both dialogs open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_MORE) {
            getActivity();
            switch (resultCode) {
                case Activity.RESULT_OK:
                    boolean removePhoto = data.getBooleanExtra("removePhoto", false);
                    if (removePhoto) {
                        showRemoveDialog();
                    }

                    boolean updateProfilePhoto = data.getBooleanExtra("update_profile_photo", false);
                    if (updateProfilePhoto) {
                        showProfileDialog();
                    }
                    break;
            }
        }
    }

    /**
     * Only the positive button acts. The photo is removed from the local database and flagged
     * before the server call, so it is gone locally whatever the server replies.
     */
    @Override
    public void onRemovePhotoDialogClicked(String tag, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                App.getDatabaseHelper().removeFeed(mPhotoSlug);
                // The id is cast to int, so values outside the int range are truncated.
                DeletedPhotoTracker.addId((int) mPhotoId, App.getInstance());
                // Static flag that YouFragment reads to learn that a delete happened.
                YouFragment.PENDING_DELETE = true;
                App.getApiController().removePhoto(mPhotoSlug, new ResponseListener<Void>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Both outcomes leave the screen. onBackPressed can throw
                        // IllegalStateException once the activity's state is saved, and that
                        // exception is ignored here.
                        try {
                            final Activity a = getActivity();
                            if (a != null) {
                                a.onBackPressed();
                            }
                        } catch (IllegalStateException doNothing) {
                        }
                    }

                    @Override
                    public void onResponse(Void response) {
                        try {
                            final Activity a = getActivity();
                            if (a != null) {
                                a.onBackPressed();
                            }
                        } catch (IllegalStateException doNothing) {
                        }
                    }
                });
                break;
        }
    }

    /**
     * A successful response replaces the placeholder. An error changes the screen only when it is
     * a 403 whose JSON body has "error" equal to "Private."; all other errors are ignored.
     */
    private void getPhotoDetailFromWebSvc() {
        App.getApiController().photoDetail(mPhotoSlug, new ResponseListener<FeedA>() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                JsonParser parser = new JsonParser();
                if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
                    try {
                        String response = new String(volleyError.networkResponse.data);
                        JsonElement jsonElement = parser.parse(response);
                        // JsonElement.toString keeps the JSON quotes, which is why the comparison
                        // below includes them: the body {"error":"Private."} yields
                        // "\"Private.\"".
                        String error = jsonElement.getAsJsonObject().get("error").toString();
                        if (volleyError.networkResponse.statusCode == 403 && error.equalsIgnoreCase("\"Private.\"")) {
                            mBlockedLayout.setVisibility(View.VISIBLE);
                            mFeedRecyclerListView.setVisibility(View.GONE);
                            setTitle(mUserName, false);
                            setSubtitle(getString(R.string.label_private));
                        }
                    } catch (Exception e) {
                        // Bodies that are not a JSON object, or that have no "error" field, throw
                        // here and are only logged.
                        Crashlytics.logException(e);
                    }
                }
            }

            @Override
            public void onResponse(FeedA response) {
                // mFeed now points to the server's object, and the adapter receives it directly
                // rather than through mFeedList.
                mFeed = response;
                prepareInfoForActionBar();
                mFeedRecyclerAdapter.updatePhotoDetail(mFeed, mNoLocalURL);
            }
        });
    }

    /**
     * Does nothing once the fragment is detached, because getActivity then returns null.
     */
    private void setTitle(String text, boolean isParty) {
        PhotoDetailActivity activity = (PhotoDetailActivity) getActivity();
        if (activity != null) {
            activity.setTitle(text, isParty);
        }
    }

    @Override
    public void setSubtitle(String text) {
        PhotoDetailActivity activity = (PhotoDetailActivity) getActivity();
        if (activity != null) {
            activity.setSubtitle(text);
        }
    }

    /**
     * The title is the event name, marked as a party, when one is set; otherwise it is the owner's
     * username. The subtitle is a relative time and changes only when createdAt is set, so the
     * placeholder leaves it as it is.
     */
    private void prepareInfoForActionBar() {
        String title;
        boolean isParty = false;
        if (mFeed.getEventInfo() != null) {
            if (mFeed.getEventInfo().getName() == null) {
                title = mFeed.getOwner().getUsername();
            } else {
                title = mFeed.getEventInfo().getName();
                isParty = true;
            }
        } else {
            title = mFeed.getOwner().getUsername();
        }
        setTitle(title, isParty);

        if (mFeed.getCreatedAt() != null) {
            setSubtitle(Date.calculateTimePassed(App.getInstance(), mFeed.getCreatedAt()));
        }
    }

    /**
     * Ignores position and always opens the profile of the owner of mFeed.
     */
    private void gotoOwnerProfile(int position) {
        VideoProfileActivity.launch(getActivity(), mFeed.getOwner().getOwnerId(),
                mFeed.getOwner().getUsername(), mFeed.getOwner().getWebpUrl(), mOriginScreen);
    }

    /**
     * Tracks a "Liked" event on success. On error it shows a toast only for status 401 or when
     * there is no response at all; other statuses are silent.
     */
    private void likePhoto(final String photoSlug) {
        App.getApiController().likePhoto(photoSlug,
                new ResponseListener<Void>() {

                    @Override
                    public void onResponse(Void aVoid) {
                        if (getActivity() != null) {
                            HHAnalytics.trackEvent(getActivity(), "Liked", "", "");
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        NetworkResponse response = error.networkResponse;
                        if (response != null) {
                            int statusCode = response.statusCode;
                            switch (statusCode) {
                                case 401:
                                    if (getActivity() != null) {
                                        Toast.makeText(getActivity(), R.string.general_contact_error_message,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                    break;
                            }
                        } else {
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), R.string.general_contact_error_message,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
    }

    /**
     * Errors are ignored. Success sets a static flag that YouFragment reads.
     */
    private void unlikePhoto(final String photoSlug) {
        App.getApiController().unlikePhoto(photoSlug,
                new ResponseListener<Void>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }

                    @Override
                    public void onResponse(Void aVoid) {
                        YouFragment.PENDING_UNLIKE = true;
                    }
                });
    }

    /**
     * Registers this fragment as the dialog's listener, so the choice comes back to
     * onRemovePhotoDialogClicked.
     */
    private void showRemoveDialog() {
        RemovePhotoDialog.newInstance(this, "").show(getActivity().getFragmentManager(), "");
    }

    private void showProfileDialog() {
        UpdateProfilePhotoDialog.newInstance(mPhotoId, mUserId, mWebPUrl).show(getActivity().
                getFragmentManager(), "");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Forwards the pause to the adapter so it can pause whatever it is running for the row.
        mFeedRecyclerAdapter.onPause();
    }

    /**
     * The first resume builds the placeholder and starts the load; later resumes replay the
     * adapter's photo-detail animation and resume the adapter.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mFeed == null || mFeedRecyclerAdapter == null) {
            setupPhoto();
        } else {
            mFeedRecyclerAdapter.animatePhotoDetail(mFeed);
            mFeedRecyclerAdapter.onResume();
        }
    }


    /**
     * Opens the shop for the photo's filter, or shows an error toast when the feed has no filter.
     */
    @Override
    public void onFSButtonClicked(int position) {
        if (mFeed.filter != null) {
            launchFS(mFeed.filter.id);
        } else {
            if (getContext() != null) {
                Toast.makeText(getContext(), R.string.general_contact_error_message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Builds a deep link in the app's own scheme with origin_name=Detail, appending the filter id
     * without encoding. Any exception, such as no activity handling the link, is logged instead of
     * thrown.
     */
    public void launchFS(String id) {
        try {
            Intent termsOfUseIntent = new Intent(android.content.Intent.ACTION_VIEW);
            termsOfUseIntent.setData(Uri.parse("selvivia://shop?origin_name=Detail&filter_id="
                    + id));
            startActivity(termsOfUseIntent);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }
}
