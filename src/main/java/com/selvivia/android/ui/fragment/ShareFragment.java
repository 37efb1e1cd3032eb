/*
 * Runs the screen where a post is shared. It has a caption editor with @-mention suggestions, four
 * switches that choose the target networks, and Back and Post buttons that report to a
 * ShareFragmentEventListener. bindViews wires the views on each onCreateView, restores the switch
 * states from SharedPrefsManager, and attaches the switch listeners last. Turning Facebook or
 * Twitter on with no session starts that SDK's login; its callbacks write names and share flags to
 * preferences and fill the name labels. Typing @name queries followees asynchronously, and the
 * shared mUsers list is refilled only while mUserQuery still holds that prefix.
 */
package com.selvivia.android.ui.fragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.selvivia.android.sharing.SocialUtils.FacebookUtil;
import com.selvivia.android.ui.adapter.UserAdapter;
import com.selvivia.android.ui.fragment.base.BaseFragment;
import com.selvivia.android.ui.widget.SwitchView;
import com.selvivia.android.ui.widget.typeface.TypefaceButton;
import com.selvivia.android.ui.widget.typeface.TypefaceEditText;
import com.selvivia.android.ui.widget.typeface.TypefaceTextView;
import com.selvivia.android.utils.SharedPrefsManager;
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

public class ShareFragment extends BaseFragment implements View.OnClickListener,
        SwitchView.OnCheckedChangeListener,
        AuthFragment.onLoginCanceledListener,
        FacebookUtil.FacebookLoginCallback,
        UserAdapter.UserAdapterListener {

    private static final String TAG = ShareFragment.class.getSimpleName();
    /**
     * Either set through newInstance or filled lazily from the host activity by getListener; every
     * caller reads it through getListener, never directly.
     */
    private ShareFragmentEventListener mListener;
    private TypefaceButton mBack;
    private TypefaceButton mCaption;
    private TypefaceButton mPost;
    private RelativeLayout mShareOption;
    private RelativeLayout mCaptionArea;
    private View mContainterView;
    private TypefaceEditText mCaptionText;
    private SwitchView mToggleFacebook;
    private SwitchView mToggleInstagram;
    private SwitchView mToggleTwitter;
    private SwitchView mToggleTumblr;
    private FrameLayout mContainer;
    private RelativeLayout mInstagramLayout;
    private TypefaceTextView mFacebookName;
    private TypefaceTextView mTumblrName;
    private String mFacebookFirstname;
    private SharedPrefsManager mSharedPref;
    private ProfileTracker mProfileTracker;
    private TwitterLoginButton mTwitterLoginButton;
    private TypefaceTextView mTwitterUsername;
    /**
     * Remembers a height given by setCaptureAreaHeight before the view exists, so bindViews can
     * apply it later; 0 means none was given.
     */
    private int mCaptureHeight;

    private RecyclerView mUserRecyclerView;
    /**
     * The same list object is handed to UserAdapter in bindViews, so it is only changed in place
     * (clear, addAll, add) and never reassigned; otherwise the adapter would keep showing a stale
     * list.
     */
    private ArrayList<User> mUsers = new ArrayList<>();
    // The prefix whose suggestions may still be shown; null once the list is closed.
    private String mUserQuery;
    private RecyclerView.Adapter mUserRecyclerAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private String mNewPhotoCacheKey;

    /**
     * Stores the listener on the new instance, so getListener returns it without falling back to
     * the activity.
     */
    public static ShareFragment newInstance(ShareFragmentEventListener listener) {
        ShareFragment f = new ShareFragment();
        f.setEventListener(listener);
        return f;
    }

    @Override
    public void onLoginSuccess(LoginResult loginResult) {
        // Right after a first login the SDK may not have loaded the profile yet, so a tracker
        // waits for it instead.
        if (Profile.getCurrentProfile() != null) {
            // if the user has logged in/ refreshed access token
            updateProfile(Profile.getCurrentProfile());
        } else {
            // if the user logs in for the first time, update after getting the profile
            mProfileTracker = new ProfileTracker() {
                @Override
                protected void onCurrentProfileChanged(Profile oldProfile,
                                                       Profile newProfile) {
                    // Tracking stops before the update so this one-off tracker reacts to the first
                    // profile change only.
                    mProfileTracker.stopTracking();
                    updateProfile(newProfile);
                }
            };
            mProfileTracker.startTracking();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports this screen to the app's analytics under the fixed name "CameraShare" each time
        // the fragment resumes.
        App.getInstance().trackScreenName("CameraShare");
    }

    /**
     * Preferences are written before the view checks, so the Facebook id, the upper-cased first
     * name and the share flag persist even when the fragment no longer has a view to update.
     */
    private void updateProfile(Profile profile) {
        // update the user name here
        String first_name = profile.getFirstName();
        this.mFacebookFirstname = first_name;

        // Save settings;
        mSharedPref.setFacebookID(profile.getId());
        mSharedPref.setFacebookFirstname(first_name.toUpperCase());
        mSharedPref.setShareFacebook(true);
        // A login can finish after the fragment is detached or its views are gone; the labels are
        // then left alone.
        if (isDetached() || getActivity() == null || mFacebookName == null
                || mToggleFacebook == null) {
            return;
        }
        mFacebookName.setVisibility(View.VISIBLE);
        mFacebookName.setText(profile.getFirstName().toUpperCase());
        mFacebookName.setVisibility(View.VISIBLE);
        mFacebookName.setText(first_name.toUpperCase());
    }

    @Override
    public void onLoginCancel() {
        // A cancelled login leaves Facebook unconnected, so the switch is turned back off.
        mToggleFacebook.setChecked(false);
    }

    @Override
    public void onLoginError(FacebookException exception) {
        mToggleFacebook.setChecked(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // mSharedPref must be set before bindViews, which reads the stored share settings from it.
        View view = inflater.inflate(R.layout.fragment_share, container, false);
        mSharedPref = SharedPrefsManager.getInstance(App.getInstance());
        bindViews(view);

        // The listener receives the rlShare layout once the whole view is bound.
        ShareFragmentEventListener l = getListener();
        if (l != null) {
            l.onShareViewCreated(mShareOption);
        }

        return view;
    }

    /**
     * Falls back to the hosting activity when no listener was set, which assumes the host is a
     * ShareFragmentEventListener, since the cast throws otherwise.
     */
    private ShareFragmentEventListener getListener() {
        // The activity is consulted only while no listener is cached and the fragment is attached;
        // after the first lookup the cached value is reused.
        if (mListener == null && !isDetached() && getActivity() != null) {
            mListener = (ShareFragmentEventListener) getActivity();
        }

        return mListener;
    }

    @Override
    public void onClick(View v) {
        // Only Back and Post have cases; other views that route clicks here, such as the caption
        // button, match none and do nothing.
        switch (v.getId()) {
            case R.id.bBack: {
                ShareFragmentEventListener l = getListener();
                if (l != null) {
                    l.onShareBackClicked();
                }
                break;
            }
            case R.id.bPost: {
                ShareFragmentEventListener l = getListener();
                if (l != null) {
                    // The caption and the four switch states are read at click time, so the host
                    // gets what is on screen rather than the stored preferences.
                    l.onPost(mCaptionText.getText().toString(), mToggleInstagram.isChecked(), mToggleFacebook.isChecked(),
                            mToggleTwitter.isChecked(), mToggleTumblr.isChecked());
                }
                break;
            }
        }
    }

    /**
     * Called by the share switches: Instagram, Facebook, Twitter, Tumblr
     */
    @Override
    public void onCheckedChanged(SwitchView switchView, boolean isChecked) {
        switch (switchView.getId()) {
            case R.id.sInstagram: {
                if (isChecked) {
                    // The Instagram preference just mirrors the switch; no login is involved.
                    mSharedPref.setSaveForInstagram(true);
                } else {
                    mSharedPref.setSaveForInstagram(false);
                }
                break;
            }
            case R.id.sFacebook: {
                // With no Facebook connection, the login runs asynchronously. The name and share
                // flag are then set by updateProfile via onLoginSuccess, while a cancel or error
                // turns the switch back off.
                if (isChecked) {
                    // check if connected to facebook
                    if (!FacebookUtil.isConnectedToFacebook(App.getInstance())) {
                        // try to login to facebook
                        FacebookUtil.loginToFacebook(getActivity(), this);
                    } else {
                        mFacebookName.setVisibility(View.VISIBLE);
                        mFacebookName.setText(mSharedPref
                                .getFacebookFirstname().toUpperCase());
                        mSharedPref.setShareFacebook(true);

                    }
                } else {
                    mFacebookName.setVisibility(View.INVISIBLE);
                    mSharedPref.setShareFacebook(false);
                }
                break;
            }
            case R.id.sTwitter: {
                if (isChecked) {
                    // check if there is an active twitter session
                    TwitterSession session = Twitter.getSessionManager()
                            .getActiveSession();
                    // With no session, a click on the Twitter login button is simulated; the
                    // result arrives through onActivityResult and the callback registered in
                    // bindViews.
                    if (session == null) {
                        mTwitterLoginButton.callOnClick();
                    } else {
                        mTwitterUsername.setVisibility(View.VISIBLE);
                        mTwitterUsername.setText(session.getUserName());
                        mSharedPref.setShareTwitter(true);
                    }
                } else {
                    mTwitterUsername.setVisibility(View.INVISIBLE);
                    mSharedPref.setShareTwitter(false);
                }
                break;
            }
            case R.id.sTumblr: {
                if (isChecked) {
                    // An empty Tumblr token asks the listener to connect. Separately, the label
                    // and share flag are set only when a Tumblr first name is already stored, so a
                    // first connection doesn't set the flag here.
                    if (mSharedPref.getTumblrOAuthToken().isEmpty()) {
                        ShareFragmentEventListener l = getListener();
                        if (l != null) {
                            l.onTumblerSwitched();
                        }
                    }
                    if (!mSharedPref.getTumblrFirstname().equals("")) {
                        mTumblrName.setVisibility(View.VISIBLE);
                        mTumblrName.setText(mSharedPref.getTumblrFirstname()
                                .toUpperCase());
                        mSharedPref.setShareTumblr(true);
                    }
                } else {
                    mTumblrName.setVisibility(View.INVISIBLE);
                    mSharedPref.setShareTumblr(false);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Required by AuthFragment.onLoginCanceledListener; nothing needs undoing here.
     */
    @Override
    public void onLoginCanceled() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each result goes to both the Facebook callback manager and the Twitter login button,
        // because either SDK's login may have started the activity. mTwitterLoginButton is bound
        // in bindViews, so this relies on the view having been created.
        super.onActivityResult(requestCode, resultCode, data);
        App.getInstance().getFacebookCallbackManager()
                .onActivityResult(requestCode, resultCode, data);
        mTwitterLoginButton.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onUserClicked(String userName) {
        // The text from the last '@' onward is replaced by the chosen name. For example, "hi @jo"
        // gives lastAt 3 and, with "john" chosen, becomes "hi " + "@" + "john" = "hi @john".
        String currentText = mCaptionText.getText().toString();
        int lastAt = currentText.lastIndexOf("@");
        // With no '@' left in the text, the chosen name is appended to the whole text.
        String s = lastAt >= 0 ? currentText.substring(0, lastAt) : currentText;
        mCaptionText.setText(s + "@" + userName);
        // Move the cursor to the end of the text
        mCaptionText.setSelection(mCaptionText.getText().length());
        // Clearing mUserQuery makes findUsers drop any result still pending for the old prefix, so
        // the list can't reopen after a pick.
        mUsers.clear();
        mUserQuery = null;
        mUserRecyclerView.setVisibility(View.GONE);
    }

    /**
     * Implemented by whoever passes itself to newInstance, or else by the host activity, which
     * getListener casts to this type.
     */
    public interface ShareFragmentEventListener {
        void onShareViewCreated(View shareOptions);

        void onTumblerSwitched();

        void onPost(String caption, boolean isInstagramSwithcedOn,
                    boolean isFBSwithcedOn, boolean isTwitterSwithcedOn,
                    boolean isTumblrSwithcedOn);

        void onShareBackClicked();
    }

    /**
     * Returns the share_dimen resource as a pixel offset.
     */
    public int getShareOptionHeight() {
        return (int) getResources().getDimensionPixelOffset(
                R.dimen.share_dimen);
    }

    private void bindViews(View v) {
        mUserRecyclerView = (RecyclerView) v.findViewById(R.id.users_list);
        // Suggestions scroll horizontally; showUsers later sizes the list to fit the number of
        // users.
        mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        mUserRecyclerView.setLayoutManager(mLayoutManager);
        mUserRecyclerAdapter = new UserAdapter(getActivity(), mUsers, this);
        mUserRecyclerView.setAdapter(mUserRecyclerAdapter);

        mBack = (TypefaceButton) v.findViewById(R.id.bBack);
        mCaption = (TypefaceButton) v.findViewById(R.id.bCaption);
        mPost = (TypefaceButton) v.findViewById(R.id.bPost);
        mShareOption = (RelativeLayout) v.findViewById(R.id.rlShare);
        mCaptionArea = (RelativeLayout) v.findViewById(R.id.rlCaption);

        mContainterView = v.findViewById(R.id.filter_fragment_container);
        // Touching the container hides the keyboard, and returning false lets the touch carry on
        // to the normal handlers.
        mContainterView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard(v);
                return false;
            }
        });

        mBack.setOnClickListener(this);
        mCaption.setOnClickListener(this);
        mPost.setOnClickListener(this);
        mToggleFacebook = (SwitchView) v.findViewById(R.id.sFacebook);
        mCaptionText = (TypefaceEditText) v.findViewById(R.id.etCaptionText);
        // Applies a height that setCaptureAreaHeight received before the view existed.
        if (mCaptureHeight != 0)
            setFilterAreaHeight(mCaptureHeight);

        mCaptionText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // The hint is hidden while editing and restored on focus loss, so an empty
                    // unfocused caption shows the prompt again.
                    mCaptionText.setHint("");
                } else {
                    // no focus
                    mCaptionText.setHint(getString(R.string.share_add_caption));
                }
            }
        });

        mCaptionText
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {

                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {
                        // An empty caption loses focus so its hint comes back. The keyboard is
                        // hidden either way, and returning true consumes the action.
                        if (mCaptionText.getText().toString().length() < 1) {
                            mCaptionText.clearFocus();
                        }
                        hideKeyboard(mCaptionText);
                        return true;
                    }

                });

        mCaptionText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Only the last space-separated word is checked. "nice @an" gives last word "@an",
                // which matches, so findUsers("an") runs; "nice @an!" doesn't match, so the list
                // closes. When the last character equals GlobalConstants.EMPTY_CHAR, neither
                // branch runs and the list stays as it was.
                String[] words = s.toString().split(" ");
                if (words != null && s.length() > 0) {
                    Character lastChar = s.charAt(s.length() - 1);
                    if (lastChar != GlobalConstants.EMPTY_CHAR) {
                        String lastWord = words[words.length - 1];
                        // The whole word must be '@' followed by at least one letter, digit or
                        // underscore, so a lone "@" closes the list instead of searching for an
                        // empty prefix.
                        Pattern p = Pattern.compile("(@[a-zA-Z0-9_]+)");
                        Matcher m = p.matcher(lastWord);
                        if (m.matches()) {
                            findUsers(lastWord.substring(1));
                        } else {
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
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mFacebookName = (TypefaceTextView) v.findViewById(R.id.tvFbName);
        mTumblrName = (TypefaceTextView) v.findViewById(R.id.tvTumblrName);
        mToggleInstagram = (SwitchView) v.findViewById(R.id.sInstagram);
        mInstagramLayout = (RelativeLayout) v.findViewById(R.id.llInstagram);
        // The Instagram row is shown only when that app is installed on the device.
        if (isInstagramInstalled()) {
            mInstagramLayout.setVisibility(View.VISIBLE);
        } else {
            mInstagramLayout.setVisibility(View.GONE);
        }

        mToggleTwitter = (SwitchView) v.findViewById(R.id.sTwitter);
        mTwitterUsername = (TypefaceTextView) v
                .findViewById(R.id.tvTwitterUserName);
        // The switches below are restored from preferences while no listener is attached yet, so
        // setChecked here never starts the login flows in onCheckedChanged.
        mToggleTumblr = (SwitchView) v.findViewById(R.id.sTumblr);
        // set toggle settings
        // facebook
        if (mSharedPref.getShareFacebook()
                && FacebookUtil.isConnectedToFacebook(App.getInstance())) {
            // Facebook is restored as on only when the share flag is set and a connection still
            // exists.
            mToggleFacebook.setChecked(true);
            mFacebookName.setVisibility(View.VISIBLE);
            mFacebookName.setText(mSharedPref.getFacebookFirstname());
        } else {
            mFacebookName.setVisibility(View.GONE);
        }
        // tumblr
        if (mSharedPref.getShareTumblr()) {
            mToggleTumblr.setChecked(true);
            mTumblrName.setVisibility(View.VISIBLE);
            mTumblrName.setText(mSharedPref.getTumblrFirstname());
        } else {
            mTumblrName.setVisibility(View.GONE);
        }
        // instagram
        if (mSharedPref.getSaveForInstagram()) {
            mToggleInstagram.setChecked(true);
        }

        // twitter
        if (mSharedPref.getShareTwitter()) {
            // A stored Twitter flag without an active session is reset, and the switch stays off.
            if (Twitter.getSessionManager().getActiveSession() != null) {
                mToggleTwitter.setChecked(true);
                mTwitterUsername.setVisibility(View.VISIBLE);
                mTwitterUsername.setText("@"
                        + mSharedPref.getTwitterUsername().toUpperCase());
            } else {
                mSharedPref.setShareTwitter(false);
            }
        } else {
            mTwitterUsername.setVisibility(View.GONE);
        }
        mTwitterLoginButton = (TwitterLoginButton) v
                .findViewById(R.id.twitter_login_button);
        // On success, the username, the logged-in state and the share flag are saved and shown; on
        // failure, the switch and the flag are turned back off.
        mTwitterLoginButton.setCallback(new Callback<TwitterSession>() {

            @Override
            public void success(Result<TwitterSession> result) {
                TwitterSession session = result.data;
                String username = session.getUserName();
                mSharedPref.isTwitterLoggedInAlready(true);

                mTwitterUsername.setText("@" + username.toUpperCase());
                mTwitterUsername.setVisibility(View.VISIBLE);
                mSharedPref.setTwitterUserName(username);
                mSharedPref.setShareTwitter(true);

            }

            @Override
            public void failure(TwitterException exception) {
                mToggleTwitter.setChecked(false);
                mTwitterUsername.setVisibility(View.INVISIBLE);
                mSharedPref.setShareTwitter(false);
            }
        });

        // add listeners
        mToggleFacebook.setOnCheckedChangeListener(this);
        mToggleTwitter.setOnCheckedChangeListener(this);
        mToggleTumblr.setOnCheckedChangeListener(this);
        mToggleInstagram.setOnCheckedChangeListener(this);
    }

    protected void setEventListener(ShareFragmentEventListener listener) {
        mListener = listener;
    }

    /**
     * Check if the instagram app is installed.
     *
     * @return boolean value if instagram is installed
     */
    protected boolean isInstagramInstalled() {
        // Needs an attached activity; it is called from bindViews during onCreateView.
        // NameNotFoundException means the Instagram package is absent.
        PackageManager packageManager = getActivity().getPackageManager();
        boolean app_installed;
        try {
            packageManager.getPackageInfo("com.instagram.android",
                    PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * find users that start with @text
     *
     * @param text partial username
     */
    private void findUsers(final String text) {
        // The result listener fills mUsers whenever the request completes, then shows the
        // suggestions from the updated list. Results for an older prefix, or arriving after the
        // list was closed, are dropped.
        mUserQuery = text;
        // The result may arrive after more typing, so the listener checks the prefix captured in
        // text against mUserQuery.
        App.getInstance().executeDbRequest(new SearchUsernameInFolloweesDbRequest(text, true, new DbResultListener<List<User>>() {
            @Override
            public void onDbResult(List<User> result) {
                // Typing "@a" then "@an" sets mUserQuery to "an", so results that come back late
                // for "a" are ignored.
                if (!text.equals(mUserQuery)) {
                    return;
                }
                // A null result keeps the previous suggestions, while an empty list clears them.
                if (result != null) {
                    mUsers.clear();
                    if (!result.isEmpty()) {
                        mUsers.addAll(result);
                    }
                }
                // showUsers reads preferences through getActivity, so it is skipped once the
                // fragment is detached.
                if (getActivity() != null) {
                    showUsers(text);
                }
            }
        }));
    }

    /**
     * Also offers the current user when their username starts with the prefix and the list doesn't
     * already contain them, as judged by User.equals.
     */
    private void showUsers(String text) {
        String currentUsername = SharedPrefsManager.getInstance(getActivity()).getUserName();

        if (currentUsername.startsWith(text)) {
            User me = new User();
            me.setUserName(SharedPrefsManager.getInstance(getActivity()).getUserName());
            me.setWebpUrl(SharedPrefsManager.getInstance(getActivity()).getWebPUrl());
            if(!mUsers.contains(me)) {
                int index = 0;
                // The current user goes just before the last entry: [A, B] becomes [A, me, B], and
                // an empty list becomes [me].
                if (mUsers.size() > 0)
                    index = mUsers.size() - 1;
                mUsers.add(index, me);
            }
        }
        if (mUsers.size() > 0) {
            mUserRecyclerAdapter.notifyDataSetChanged();
            mUserRecyclerView.setVisibility(View.VISIBLE);
            // The width grows with the number of users at 125 per user before convertToPx, so 3
            // users give 375. The list sits above the caption area with a height of 166 and side
            // margins of 40.
            int width = mUsers.size() *125;
            RelativeLayout.LayoutParams marginParam = new RelativeLayout.LayoutParams(
                    convertToPx(width), convertToPx(166));
            marginParam.addRule(RelativeLayout.ABOVE,
                    R.id.rlCaption);
            marginParam
                    .setMargins(convertToPx(40), 0, convertToPx(40), 0);
            mUserRecyclerView.setLayoutParams(marginParam);
        } else {
            // With no matches the list is hidden without notifying the adapter.
            mUserRecyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * May be called before or after the view exists; without a view, the height is kept in
     * mCaptureHeight for bindViews.
     */
    public void setCaptureAreaHeight(int captureAreaHeight) {
        mCaptureHeight = captureAreaHeight;
        if (mCaptionArea != null)
            setFilterAreaHeight(captureAreaHeight);
    }

    private void setFilterAreaHeight(int height) {
    }


}
