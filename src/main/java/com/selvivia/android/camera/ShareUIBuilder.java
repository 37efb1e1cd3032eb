/*
 * Runs the share screen shown by CameraUIBuilder: it binds the share views under the camera root
 * view, restores the saved per-network sharing choices into their switches, and hands the caption
 * and switch states to CameraUIBuilder.onPost. Typing "@" plus a word in the caption searches
 * followees in the local db and shows a horizontal suggestion list; picking a name rewrites the
 * caption. The network switches store the choices in SharedPrefsManager and start a Facebook,
 * Twitter or Tumblr sign-in when none exists. Successful Facebook and Twitter logins store profile
 * data and send the friend lists to the server. The privacy switch recolors the caption and post
 * button, hides the switch container and scales the image frame, and getPrivacy reports its state.
 */
package com.selvivia.android.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginResult;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.constant.GlobalConstants;
import com.selvivia.android.db.DbResultListener;
import com.selvivia.android.db.requests.SearchUsernameInFolloweesDbRequest;
import com.selvivia.android.model.User;
import com.selvivia.android.model.server.responses.UserResponse;
import com.selvivia.android.network.volley.ResponseListener;
import com.selvivia.android.sharing.SocialUtils.CustomTwitterClient;
import com.selvivia.android.sharing.SocialUtils.FacebookUtil;
import com.selvivia.android.sharing.SocialUtils.TwitterUtil;
import com.selvivia.android.ui.adapter.UserAdapter;
import com.selvivia.android.ui.widget.SwitchView;
import com.selvivia.android.ui.widget.typeface.TypefaceButton;
import com.selvivia.android.ui.widget.typeface.TypefaceEditText;
import com.selvivia.android.ui.widget.typeface.TypefaceTextView;
import com.selvivia.android.utils.QuickDataManager;
import com.selvivia.android.utils.SharedPrefsManager;
import com.selvivia.android.utils.ViewUtil;
import com.selvivia.android.volley.VolleyError;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves as the Facebook login callback, as the pick listener for UserAdapter, and as the
 * checked-change listener for the four network switches.
 */
public class ShareUIBuilder implements FacebookUtil.FacebookLoginCallback,
        UserAdapter.UserAdapterListener, SwitchView.OnCheckedChangeListener {
    /**
     * These fields are filled by ButterKnife.inject in the constructor and are null before it.
     * They are package-visible so the injector can set them.
     */
    @InjectView(R.id.bBack)
    TypefaceButton mBack;
    @InjectView(R.id.bCaption)
    TypefaceButton mCaption;
    @InjectView(R.id.bPost)
    TypefaceButton mPost;
    @InjectView(R.id.sFacebook)
    SwitchView mToggleFacebook;
    @InjectView(R.id.users_list)
    RecyclerView mUserRecyclerView;
    @InjectView(R.id.etCaptionText)
    TypefaceEditText mCaptionText;
    @InjectView(R.id.share_switch_container)
    View mContainterView;
    @InjectView(R.id.animatedImageFrame)
    View mAnimatedImageFrame;
    @InjectView(R.id.tvFbName)
    TypefaceTextView mFacebookName;
    @InjectView(R.id.tvTumblrName)
    TypefaceTextView mTumblrName;
    @InjectView(R.id.sInstagram)
    SwitchView mToggleInstagram;
    @InjectView(R.id.llInstagram)
    RelativeLayout mInstagramLayout;
    @InjectView(R.id.sTwitter)
    SwitchView mToggleTwitter;
    @InjectView(R.id.sTumblr)
    SwitchView mToggleTumblr;
    @InjectView(R.id.tvTwitterUserName)
    TypefaceTextView mTwitterUsername;
    @InjectView(R.id.rlCaption)
    View mCaptionArea;
    @InjectView(R.id.csm)
    View mShareMenu;
    @InjectView(R.id.privacy_bar)
    View mPrivacySwitchContainer;
    @InjectView(R.id.privacy_switch)
    SwitchView privacySwitchView;
    @InjectView(R.id.private_post_question)
    View questionButton;
    @InjectView(R.id.public_label)
    TextView publicLabel;
    @InjectView(R.id.private_label)
    TextView privateLabel;
    @InjectView(R.id.keyboard_dim)
    View keyboardDim;
    /**
     * Read once in the constructor; it decides whether the Instagram row is shown.
     */
    private final boolean mIsInstagramInstalled;
    private final CameraUIBuilder mMainUIBuilder;
    private final Context mContext;
    private final SharedPrefsManager mSharedPrefsManager;
    private final Resources mResources;
    /**
     * Owned by CameraUIBuilder. This class sets its callback and clicks it itself when the Twitter
     * switch is turned on without a session.
     */
    private final TwitterLoginButton mTwitterLoginButton;
    private RecyclerView.Adapter mUserRecyclerAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private ProfileTracker mProfileTracker;
    /**
     * Passed to UserAdapter in bindShareViews and never reassigned. findUsers, showUsers and
     * onUserClicked change it in place, and showUsers then calls notifyDataSetChanged.
     */
    private List<User> mUsers = new ArrayList<User>();
    /**
     * Holds the prefix of the newest mention search, or null when no mention is being typed. db
     * results for any other value are ignored.
     */
    private String mUserQuery;
    /**
     * Zero means the frame's scale has not been captured yet. animateOutContainerView records it
     * once, and animateInContainerView restores it.
     */
    private float originalScaleY = 0;
    private float originalScaleX = 0;

    /**
     * Set by the privacy switch listener and read by getPrivacy.
     */
    private boolean mIsPrivate = false;

    public ShareUIBuilder(CameraUIBuilder mainUIBuilder) {
        mMainUIBuilder = mainUIBuilder;
        // Injection must come before anything below, because bindShareViews reads the injected
        // views.
        ButterKnife.inject(this, mMainUIBuilder.getRootView());
        mSharedPrefsManager = SharedPrefsManager.getInstance(mMainUIBuilder.getRootView()
                .getContext());
        mResources = mMainUIBuilder.getRootView().getContext().getResources();
        mContext = mMainUIBuilder.getRootView().getContext();
        mTwitterLoginButton = mMainUIBuilder.getTwitterLoginButton();
        mIsInstagramInstalled = mMainUIBuilder.isInstagramInstalled();
        // Runs last, after the context, resources, login button and Instagram flag are all set.
        bindShareViews();
    }

    /**
     * Refreshes the mention suggestions for a prefix typed after "@". The result list is filled
     * inside the db callback, which then updates the shown list. Results for an older prefix are
     * dropped.
     */
    private void findUsers(final String pname) {
        mUserQuery = pname;
        App.getInstance().executeDbRequest(new SearchUsernameInFolloweesDbRequest(pname, true,
                new DbResultListener<List<User>>() {
                    @Override
                    public void onDbResult(List<User> result) {
                        if (!pname.equals(mUserQuery)) {
                            return;
                        }
                        // A null result leaves the previous suggestions in place. An empty result
                        // clears them, so the list is hidden.
                        if (result != null) {
                            mUsers.clear();
                            if (!result.isEmpty()) {
                                mUsers.addAll(result);
                            }
                        }
                        // Called for a null result too, so the list is still refreshed and
                        // possibly gets the current user.
                        showUsers(pname);
                    }
                }));
    }

    private void showUsers(final String pname) {
        String currentUsername = mSharedPrefsManager.getUserName();
        // The signed-in user is offered when their own name starts with the typed prefix, for
        // example "an" when the name is "anna". The regex in onTextChanged ensures the prefix is
        // never empty.
        if (currentUsername.startsWith(pname)) {
            User me = new User();
            me.setUserName(mSharedPrefsManager.getUserName());
            me.setWebpUrl(mSharedPrefsManager.getWebPUrl());
            // The duplicate check relies on User.equals, which decides whether a db result already
            // counts as the current user.
            if (!mUsers.contains(me)) {
                // The user goes before the last entry: with 3 results the index is 2, and with
                // none it is 0.
                int index = 0;
                if (mUsers.size() > 0) {
                    index = mUsers.size() - 1;
                }
                mUsers.add(index, me);
            }
        }
        if (mUsers.size() > 0) {
            mUserRecyclerAdapter.notifyDataSetChanged();
            mUserRecyclerView.setVisibility(View.VISIBLE);

            // The size is worked in dp and then converted: 3 users give 3 × 125 = 375 dp of width
            // and 166 dp of height, with 40 dp side margins, anchored above the caption area.
            final int oneItemWidth = 125;
            final int allItemsWidth = oneItemWidth * mUsers.size();
            final int containerHeight = 166;
            RelativeLayout.LayoutParams params = new RelativeLayout
                    .LayoutParams(ViewUtil.convertToPx(allItemsWidth, mResources),
                    ViewUtil.convertToPx(containerHeight, mResources));
            params.addRule(RelativeLayout.ABOVE, R.id.rlCaption);
            final int margins = 40;
            params.setMargins(ViewUtil.convertToPx(margins, mResources),
                    0, ViewUtil.convertToPx(margins, mResources), 0);
            mUserRecyclerView.setLayoutParams(params);
        } else {
            // No suggestions, so the list is removed from the layout.
            mUserRecyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the Twitter friends of the new session to the server with the account id and name.
     * Both result callbacks are empty, so success and failure are ignored.
     */
    private void registerForTwitterSocialFriendNotifications(final long twitterId, final String name) {
        // Fetch and register for twitter notifications
        TwitterUtil.getTwitterFriends(new TwitterUtil.TwitterUserListCallback() {
            @Override
            public void onTwitterUserListRetrieved(List<CustomTwitterClient.TwitterUser> users) {
                // An empty friend list makes no server call.
                if (!users.isEmpty()) {
                    App.getApiController().searchTwitter(users, true, new
                            ResponseListener<List<UserResponse>>() {
                                @Override
                                public void onErrorResponse(final VolleyError error) {
                                }

                                @Override
                                public void onResponse(final List<UserResponse> response) {
                                }
                            }, twitterId, name);
                }
            }

            @Override
            public void onError() {
            }
        });
    }

    /**
     * Like the Twitter version, except that the server call is made even when the friend list is
     * empty. The response is ignored.
     */
    private void registerForFacebookSocialFriendNotifications(final String id, final String name) {
        // Fetch and register for facebook notifications
        FacebookUtil.getFacebookFriends(new FacebookUtil.FacebookFriendSearchResult() {
            @Override
            public void onFriendSearchComplete(List<FacebookUtil.FacebookFriend> results, Profile
                    profile) {
                App.getApiController().searchFacebook(results, true, new
                        ResponseListener<List<UserResponse>>() {
                            @Override
                            public void onErrorResponse(final VolleyError error) {
                            }

                            @Override
                            public void onResponse(final List<UserResponse> response) {
                            }
                        }, id, name);
            }

            @Override
            public void onError() {
            }
        }, null);
    }

    /**
     * A cancelled or failed Facebook login turns the Facebook switch back off.
     */
    @Override
    public void onLoginCancel() {
        mToggleFacebook.setChecked(false);
    }

    @Override
    public void onLoginError(final FacebookException exception) {
        mToggleFacebook.setChecked(false);
    }

    /**
     * Stores the Facebook id, the upper-cased first name and the last name, turns Facebook sharing
     * on, shows the name, and then registers the friend list.
     */
    private void updateProfile(Profile currentProfile) {
        String first_name = currentProfile.getFirstName();
        mSharedPrefsManager.setFacebookID(currentProfile.getId());
        mSharedPrefsManager.setFacebookFirstname(first_name.toUpperCase());
        mSharedPrefsManager.setFacebookLastName(currentProfile.getLastName());
        mSharedPrefsManager.setShareFacebook(true);

        // The null check lets this run safely when the login result arrives after the views have
        // been reset.
        if (mFacebookName != null && mToggleFacebook != null) {
            mFacebookName.setVisibility(View.VISIBLE);
            mFacebookName.setText(currentProfile.getFirstName().toUpperCase());
            mFacebookName.setVisibility(View.VISIBLE);
            mFacebookName.setText(first_name.toUpperCase());
        }
        registerForFacebookSocialFriendNotifications(currentProfile.getId(),
                currentProfile.getName());
    }

    private void bindShareViews() {
        // Horizontal so that suggestions sit side by side in the strip sized by showUsers.
        mLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
        mUserRecyclerView.setLayoutManager(mLayoutManager);
        mUserRecyclerAdapter = new UserAdapter(mContext, mUsers, this);
        mUserRecyclerView.setAdapter(mUserRecyclerAdapter);

        // Returning false lets the touch continue to the switches, so a touch anywhere in the
        // container both hides the keyboard and still works.
        mContainterView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                hideKeyboard(v);
                return false;
            }
        });

        // The hint is removed while editing and put back when focus leaves.
        mCaptionText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mCaptionText.setHint("");
                } else {
                    mCaptionText.setHint(mResources.getString(R.string.share_add_caption));
                }
            }
        });

        // An empty caption also loses focus so its hint comes back. Returning true consumes the
        // editor action.
        mCaptionText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (mCaptionText.getText().toString().length() < 1) {
                    mCaptionText.clearFocus();
                }
                hideKeyboard(mCaptionText);
                return true;
            }
        });

        mCaptionText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // split drops trailing empty strings, so for "hi @an" the last word is "@an".
                String[] words = s.toString().split(" ");
                if (words != null && s.length() > 0) {
                    Character lastChar = s.charAt(s.length() - 1);
                    // If the last character equals GlobalConstants.EMPTY_CHAR, the method returns
                    // early and the suggestions stay as they are.
                    if (lastChar == GlobalConstants.EMPTY_CHAR) {
                        return;
                    } else {
                        String lastWord = words[words.length - 1];
                        // The last word must be "@" followed only by letters, digits or
                        // underscores: "@an" searches "an", while "@an!" or a bare "@" hides the
                        // list.
                        Pattern p = Pattern.compile("(@[a-zA-Z0-9_]+)");
                        Matcher m = p.matcher(lastWord);
                        if (m.matches()) {
                            findUsers(lastWord.substring(1));
                        } else {
                            // Clearing the query makes any db search still in flight ignore its
                            // results.
                            mUserQuery = null;
                            mUserRecyclerView.setVisibility(View.GONE);
                        }
                    }
                } else {
                    mUserQuery = null;
                    mUserRecyclerView.setVisibility(View.GONE);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        if (mIsInstagramInstalled) {
            mInstagramLayout.setVisibility(View.VISIBLE);
        } else {
            // Instagram is not installed, so hide the switch view
            mInstagramLayout.setVisibility(View.GONE);
        }

        // Facebook is shown as on only when sharing was saved and a Facebook session still exists.
        if (mSharedPrefsManager.getShareFacebook() && FacebookUtil.isConnectedToFacebook(App
                .getInstance())) {
            mToggleFacebook.setChecked(true);
            mFacebookName.setVisibility(View.VISIBLE);
            mFacebookName.setText(mSharedPrefsManager.getFacebookFirstname());
        } else {
            mFacebookName.setVisibility(View.GONE);
        }

        if (mSharedPrefsManager.getShareTumblr()) {
            mToggleTumblr.setChecked(true);
            mTumblrName.setVisibility(View.VISIBLE);
            mTumblrName.setText(mSharedPrefsManager.getTumblrFirstname());
        } else {
            mTumblrName.setVisibility(View.GONE);
        }

        if (mSharedPrefsManager.getSaveForInstagram()) {
            mToggleInstagram.setChecked(true);
        }

        if (mSharedPrefsManager.getShareTwitter()) {
            // A saved Twitter choice with no active session is turned off in the prefs instead of
            // being shown.
            if (Twitter.getSessionManager().getActiveSession() != null) {
                mToggleTwitter.setChecked(true);
                mTwitterUsername.setVisibility(View.VISIBLE);
                mTwitterUsername.setText("@" + mSharedPrefsManager.getTwitterUsername()
                        .toUpperCase());
            } else {
                mSharedPrefsManager.setShareTwitter(false);
            }
        } else {
            mTwitterUsername.setVisibility(View.GONE);
        }

        // Handles the result of the login that onCheckedChanged starts by clicking the Twitter
        // login button.
        mTwitterLoginButton.setCallback(new Callback<TwitterSession>() {
            @Override
            public void success(final Result<TwitterSession> result) {
                String username = result.data.getUserName();
                mSharedPrefsManager.isTwitterLoggedInAlready(true);
                mTwitterUsername.setText("@" + username.toUpperCase());
                mTwitterUsername.setVisibility(View.VISIBLE);
                mSharedPrefsManager.setTwitterUserName(username);
                mSharedPrefsManager.setTwitterID(result.data.getId());
                mSharedPrefsManager.setShareTwitter(true);
                registerForTwitterSocialFriendNotifications(result.data.getId(), username);
            }

            @Override
            public void failure(final TwitterException exception) {
                mToggleTwitter.setChecked(false);
                mTwitterUsername.setVisibility(View.INVISIBLE);
                mSharedPrefsManager.setShareTwitter(false);
            }
        });
        // The listeners are registered only after the saved states are applied, so those
        // setChecked calls do not reach onCheckedChanged and do not start logins.
        mToggleFacebook.setOnCheckedChangeListener(this);
        mToggleTwitter.setOnCheckedChangeListener(this);
        mToggleTumblr.setOnCheckedChangeListener(this);
        mToggleInstagram.setOnCheckedChangeListener(this);
        privacySwitchView.setTrackBackground(mContext.getResources().getDrawable(R.drawable
                .transparent_switch_transition));
        // Checked means private, shown in purple; unchecked means public, shown in green.
        privacySwitchView.setOnCheckedChangeListener(new SwitchView.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchView SwitchView, boolean isChecked) {
                if (isChecked) {
                    mPrivacySwitchContainer.setBackgroundColor(SwitchView.getResources().getColor
                            (R.color.hyper_purple));
                } else {
                    mPrivacySwitchContainer.setBackgroundColor(SwitchView.getResources().getColor
                            (R.color.hyper_green));
                }

                // The info button is visible only for private posts.
                questionButton.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);

                if (isChecked) {
                    // Going private hides the switch container and enlarges the image frame; going
                    // public reverses both.
                    animateOutContainerView();
                } else {
                    animateInContainerView();
                }

                publicLabel.setEnabled(!isChecked);
                privateLabel.setEnabled(isChecked);


                mIsPrivate = isChecked;

                // Update styling of highlighting
                int color;
                if (mIsPrivate) {
                    color = mContext.getResources().getColor(R.color.hyper_purple);
                } else {
                    color = mContext.getResources().getColor(R.color.hyper_green);
                }
                mCaptionText.setTextColor(color);
                mCaptionText.setHintTextColor(color);
                // The caption cursor and the post button use the same color, so the whole compose
                // area reflects the privacy choice.
                ViewUtil.setCursorDrawableColor(mCaptionText, color);
                mPost.setTextColor(color);

                // Need to get user's attention
                if (isChecked && !QuickDataManager.getDidViewPrivateTooltip(mContext)) {
                    // The tooltip is shown once; the flag is saved right after so later switches
                    // to private skip it.
                    showFirstTimePrivacyTooltip();
                    QuickDataManager.setFirstTimePrivacyTipViewed(mContext);
                }
            }
        });

        mPrivacySwitchContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Tapping anywhere on the privacy bar flips the switch, which runs the listener
                // above.
                privacySwitchView.setChecked(!privacySwitchView.isChecked());
            }
        });

        // Runs on every layout pass. It reapplies the fullscreen flag and estimates the keyboard
        // height as the root height minus the visible frame height.
        mPrivacySwitchContainer.getRootView().getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        mPrivacySwitchContainer.getWindowVisibleDisplayFrame(r);
                        int heightDiff = mPrivacySwitchContainer.getRootView().getHeight() -
                                (r.bottom - r.top);
                        ((Activity) mContext).getWindow().getDecorView()
                                .setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
                        // For example, with a root 1920 px high and a visible frame of 1100 px,
                        // the difference is 820, which is more than 500, so the dim overlay is
                        // shown.
                        if (heightDiff > 500) {
                            keyboardDim.setVisibility(View.VISIBLE);
                        } else {
                            keyboardDim.setVisibility(View.GONE);
                        }
                    }
                });
    }

    /**
     * Scales the image frame, pinned at its top, to fill the height left once the bars, the
     * caption area and 48 dp are taken away, with a width of 0.75 × that height. For example, 1920
     * − 100 − 150 − 200 − 144 = 1326 px of height and 994 px of width; a 1080×1440 frame gets
     * scale factors of about 0.92 on each axis.
     */
    private void animateOutContainerView() {
        int privacySwitchHeightPx = mResources.getDimensionPixelSize(R
                .dimen.privacy_switch_bar_height);
        int navHeightPx = mResources.getDimensionPixelSize(R.dimen.new_nav_bar_height);
        float remainder = mMainUIBuilder.getScreenSize().y - privacySwitchHeightPx -
                navHeightPx - mCaptionArea.getHeight() - ViewUtil.convertToPx(48, mResources);

        final float aspectRatio = 0.75f;

        int width = (int) (remainder * aspectRatio);
        mAnimatedImageFrame.setPivotY(0);
        float scaleFactorY = (float) (remainder * 1.0 / mAnimatedImageFrame.getHeight() * 1.0);
        float scaleFactorX = (float) (width * 1.0 / mAnimatedImageFrame.getWidth() * 1.0);
        // The scale is captured only on the first call, so repeated toggles always restore the
        // frame's first scale.
        if (originalScaleY == 0) {
            originalScaleY = mAnimatedImageFrame.getScaleY();
            originalScaleX = mAnimatedImageFrame.getScaleX();
        }
        CameraAnimations.translateViewOffBottomAndFadeOut(mContainterView).start();
        CameraAnimations.scaleView(mAnimatedImageFrame, scaleFactorX, scaleFactorY).start();
    }

    /**
     * Slides the switch container back and returns the frame to the scale captured by
     * animateOutContainerView.
     */
    private void animateInContainerView() {
        CameraAnimations.restoreViewToOriginalTranslationAndFadeIn(mContainterView).start();
        CameraAnimations.restoreScaledView(mAnimatedImageFrame, originalScaleY, originalScaleX)
                .start();
    }


    /**
     * Returns 1 for private and 0 for public, following the last privacy switch change.
     */
    public int getPrivacy() {
        return mIsPrivate ? 1 : 0;
    }

    @OnClick(R.id.private_post_question)
    public void showPrivacyInformationDialog() {
        AlertDialog privacyTooltip = new AlertDialog.Builder(mContext)
                .setNegativeButton("Ok, got it", null)
                .setTitle("Private Posts")
                .setMessage("Private posts are only visible to friends who follow each other")
                .setCancelable(true)
                .create();
        // The dialog is shown without focus, takes the activity's
        // system UI visibility, and then gets focus back. This keeps the fullscreen state while
        // the dialog is open.
        privacyTooltip.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        privacyTooltip.show();
        privacyTooltip.getWindow().getDecorView().setSystemUiVisibility(((Activity) mContext)
                .getWindow().getDecorView().getSystemUiVisibility());
        privacyTooltip.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * Cancelling with back or an outside touch reapplies the fullscreen flag to the activity
     * window.
     */
    public void showFirstTimePrivacyTooltip() {
        new AlertDialog.Builder(mContext)
                .setTitle("New! Private Posts")
                .setMessage("Private posts are only visible to friends who follow each other")
                .setNegativeButton("OK", null)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ((Activity) mContext).getWindow().getDecorView()
                                .setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
                    }
                })
                .setCancelable(true)
                .show();
    }

    @OnClick(R.id.bBack)
    public void onShareBackClicked() {
        // Leaving the share screen is handled entirely by CameraUIBuilder.
        mMainUIBuilder.onBackPressed();
    }

    @OnClick(R.id.bPost)
    public void onSharePostClicked() {
        // The arguments go in this order: caption text, then the Instagram, Facebook, Twitter and
        // Tumblr states.
        mMainUIBuilder.onPost(mCaptionText.getText().toString(), mToggleInstagram.isChecked(),
                mToggleFacebook.isChecked(), mToggleTwitter.isChecked(),
                mToggleTumblr.isChecked());
    }

    /**
     * Handles only the four network switches. The privacy switch has its own listener, so its id
     * matches no case here.
     */
    @Override
    public void onCheckedChanged(final SwitchView SwitchView, final boolean isChecked) {
        switch (SwitchView.getId()) {

            case R.id.sInstagram:
                if (isChecked) {
                    mSharedPrefsManager.setSaveForInstagram(true);
                } else {
                    mSharedPrefsManager.setSaveForInstagram(false);
                }
                break;

            case R.id.sFacebook:
                if (isChecked) {
                    // With no Facebook session, this starts a login. The onLogin callbacks of this
                    // class then store the profile or turn the switch back off.
                    if (!FacebookUtil.isConnectedToFacebook(App.getInstance())) {
                        // Not connected to Facebook yet, so log in first
                        mMainUIBuilder.loginToFacebook();
                    } else {
                        mFacebookName.setVisibility(View.VISIBLE);
                        mFacebookName.setText(mSharedPrefsManager.getFacebookFirstname()
                                .toUpperCase());
                        mSharedPrefsManager.setShareFacebook(true);
                    }
                } else {
                    mFacebookName.setVisibility(View.INVISIBLE);
                    mSharedPrefsManager.setShareFacebook(false);
                }
                break;

            case R.id.sTwitter:
                // With no active session, clicking the login button starts Twitter login, and the
                // callback set in bindShareViews finishes the work.
                if (isChecked) {
                    TwitterSession session = Twitter.getSessionManager()
                            .getActiveSession();
                    if (session == null) {
                        mTwitterLoginButton.callOnClick();
                    } else {
                        mTwitterUsername.setVisibility(View.VISIBLE);
                        mTwitterUsername.setText(session.getUserName());
                        mSharedPrefsManager.setShareTwitter(true);
                    }
                } else {
                    mTwitterUsername.setVisibility(View.INVISIBLE);
                    mSharedPrefsManager.setShareTwitter(false);
                }
                break;

            case R.id.sTumblr:
                if (isChecked) {
                    // With no Tumblr token, CameraUIBuilder is asked to connect. The name is shown
                    // and sharing saved only when a first name is already stored; otherwise the
                    // switch stays on but the pref is unchanged.
                    if (mSharedPrefsManager.getTumblrOAuthToken().isEmpty()) {
                        mMainUIBuilder.onTumblerSwitched();
                    }
                    if (!mSharedPrefsManager.getTumblrFirstname().equals("")) {
                        mTumblrName.setVisibility(View.VISIBLE);
                        mTumblrName.setText(mSharedPrefsManager.getTumblrFirstname().toUpperCase());
                        mSharedPrefsManager.setShareTumblr(true);
                    }
                } else {
                    mTumblrName.setVisibility(View.INVISIBLE);
                    mSharedPrefsManager.setShareTumblr(false);
                }
                break;
        }
    }

    @Override
    public void onLoginSuccess(LoginResult loginResult) {
        // If the profile is not loaded yet, a tracker waits for it.
        if (Profile.getCurrentProfile() != null) {
            updateProfile(Profile.getCurrentProfile());
        } else {
            mProfileTracker = new ProfileTracker() {
                @Override
                protected void onCurrentProfileChanged(Profile oldProfile, Profile
                        currentProfile) {
                    // Tracking stops before the update, so updateProfile runs for the first
                    // profile change only.
                    mProfileTracker.stopTracking();
                    updateProfile(currentProfile);
                }
            };
            mProfileTracker.startTracking();
        }
    }

    /**
     * Replaces everything from the last "@" onward with the chosen name and moves the cursor to
     * the end. If the text has no "@", the chosen name is appended to the whole text.
     */
    @Override
    public void onUserClicked(final String userName) {
        String currentText = mCaptionText.getText().toString();
        int lastAt = currentText.lastIndexOf("@");
        // For example, "hi @an" with the pick "anna" becomes "hi @anna".
        String s = lastAt >= 0 ? currentText.substring(0, lastAt) : currentText;
        mCaptionText.setText(s + "@" + userName);
        mCaptionText.setSelection(mCaptionText.getText().length());
        // The cleared query makes any pending db search ignore its results, so the list stays
        // hidden.
        mUsers.clear();
        mUserQuery = null;
        mUserRecyclerView.setVisibility(View.GONE);
    }

    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) mContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 hides the keyboard whether it was opened by the user or by the app.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Makes the four share views visible and slides each one in from a full screen width to the
     * right.
     */
    public void show() {
        mCaptionArea.setVisibility(View.VISIBLE);
        mContainterView.setVisibility(View.VISIBLE);
        mShareMenu.setVisibility(View.VISIBLE);
        mPrivacySwitchContainer.setVisibility(View.VISIBLE);
        CameraAnimations.translateX(mCaptionArea, mMainUIBuilder.getScreenSize().x, 0).start();
        CameraAnimations.translateX(mContainterView, mMainUIBuilder.getScreenSize().x, 0).start();
        CameraAnimations.translateX(mShareMenu, mMainUIBuilder.getScreenSize().x, 0).start();
        CameraAnimations.translateX(mPrivacySwitchContainer, mMainUIBuilder.getScreenSize().x, 0)
                .start();
    }

    /**
     * Visibility is left unchanged, so the views stay visible off-screen until show slides them
     * back.
     */
    public void hideBackward() {
        // Slide the share views off to the right
        CameraAnimations.translateX(mCaptionArea, 0, mMainUIBuilder.getScreenSize().x).start();
        CameraAnimations.translateX(mContainterView, 0, mMainUIBuilder.getScreenSize().x).start();
        CameraAnimations.translateX(mShareMenu, 0, mMainUIBuilder.getScreenSize().x).start();
        CameraAnimations.translateX(mPrivacySwitchContainer, 0, mMainUIBuilder.getScreenSize().x)
                .start();

    }
}
