/*
 * Shows the stored account values in an editable settings screen and pushes profile edits to the
 * server when the fragment is destroyed. The web profile and notification settings take effect in
 * other ways. onCreateView runs bindViews, which finds the views and attaches listeners, then
 * initViews, which records the upper-cased starting values and fills the fields. Text watchers
 * compare each edit with its starting value and set per-field change flags, and onDestroy turns
 * those flags into API requests. The web profile switch goes to the server at once, and the
 * open-to-camera switch is only saved locally. The avatar is refreshed through EventBus photo
 * events, received only between onResume and onPause. Phone, password, logout and delete actions
 * go to the SettingsFragmentListener given to newInstance.
 */
package com.selvivia.android.ui.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.analytics.HHAnalytics;
import com.selvivia.android.camera.CameraActivity;
import com.selvivia.android.model.User;
import com.selvivia.android.model.UserAvailability;
import com.selvivia.android.network.volley.ResponseListener;
import com.selvivia.android.service.ProfilePhotoUploadSvc;
import com.selvivia.android.ui.activity.MainActivity;
import com.selvivia.android.ui.activity.NotificationSettingsActivity;
import com.selvivia.android.ui.activity.SettingsActivity;
import com.selvivia.android.ui.findfriends.FindFriendsActivity;
import com.selvivia.android.ui.fragment.base.BaseFragment;
import com.selvivia.android.ui.widget.AbstractSimpleTextWatcher;
import com.selvivia.android.ui.widget.SelviviaImage;
import com.selvivia.android.ui.widget.SwitchView;
import com.selvivia.android.ui.widget.typeface.TypefaceEditText;
import com.selvivia.android.ui.widget.typeface.TypefaceTextView;
import com.selvivia.android.utils.QuickDataManager;
import com.selvivia.android.utils.RequestUrls;
import com.selvivia.android.utils.SharedPrefsManager;
import com.selvivia.android.utils.UsernameUpdatedEvent;
import com.selvivia.android.utils.ViewUtil;
import com.selvivia.android.volley.VolleyError;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

/**
 * Acts as its own bitmap-load callback (onBitmapReady, onError), its own switch listener and the
 * click listener for most rows. Each callback dispatches on the view id.
 */
public class SettingsFragment extends BaseFragment implements ViewUtil.BitmapListener,
        SwitchView.OnCheckedChangeListener, View.OnClickListener {

    /**
     * Host callback set by newInstance. It receives the phone, password, logout and delete-account
     * requests.
     */
    private SettingsFragmentListener mSettingsFragmentListener;

    private SelviviaImage mAvatarPhoto;
    private TypefaceEditText mUserNameEditText;
    private EditText mEmailEditText;
    private TypefaceEditText mRealNameEditText;
    private TypefaceEditText mSocialLink;
    private TypefaceTextView mPhoneNumber;
    private TypefaceTextView mPwd;
    private SwitchView mWebProfileSwitch;
    private SwitchView mOpenFromCameraSwitch;
    /**
     * Cleared whenever a username check starts. It becomes true only when the server reports the
     * name available and the field still holds that same name.
     */
    private boolean mUserNameValid;
    private TypefaceTextView mWebProfile;
    private TypefaceTextView mRateView;
    private TypefaceTextView mTerms;
    private TypefaceTextView mSupport;
    private View mLogout;
    /**
     * Upper-cased starting value from initViews. The username watcher compares the field with it
     * ignoring case, and openProfile builds the web profile URL from it.
     */
    private String mCurrentUserName;
    private String mCurrentRealName;
    private String mCurrentLink;
    private String mCurrentEmail;

    /**
     * Pending-edit flags. The text watchers (and a "taken" reply for the username) set and clear
     * them, and onDestroy reads them to decide which updates to send.
     */
    private boolean mUserNameChanged = false;
    private boolean mRealNameChanged = false;
    private boolean mLinkChanged = false;
    private boolean mEmailChanged = false;
    private ScrollView mSettingsScrollView;

    private TextView mNotificationTextView;

    /**
     * Passed to startActivityForResult for NotificationSettingsActivity and matched again in
     * onActivityResult.
     */
    public int NOTIFICATION_REQUEST_CODE = 298;

    /**
     * Level picked in NotificationSettingsActivity. The flag turns true once a result other than
     * -1 arrives, and onDestroy then sends the level through setNotifications.
     */
    private int mNewNotificationLevel;
    private boolean mNotificationLevelChanged;

    private View notificationSection;

    /**
     * The only place the listener is set. The fragment's click handlers call it directly.
     */
    public static SettingsFragment newInstance(SettingsFragmentListener settingsFragListener) {
        SettingsFragment fragment = new SettingsFragment();
        fragment.setSettingsFragmentListener(settingsFragListener);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        // bindViews must run first: initViews writes into the views it finds, and the watchers it
        // attaches need mCurrent* set by initViews before any later setText fires them.
        bindViews(view);
        initViews();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // While a profile photo upload is pending, the edit button and image are hidden and a
        // spinner is shown. onBitmapReady reverses this when the new photo is loaded.
        if(MainActivity.PROFILE_UPDATE_PENDING){
            mAvatarPhoto.getVisibleButton().setVisibility(View.GONE);
            mAvatarPhoto.showAvatarSpinner(true);
            mAvatarPhoto.showImage(false);
        }
        // Registered here and unregistered in onPause, so photo events reach the fragment only
        // while it is resumed.
        EventBus.getDefault().register(this);

        //set the links incase they have changed
        if (!mLinkChanged) {
            // A field is refilled only when it has no pending edit, so coming back to the screen
            // keeps unsaved typing. The refill fires the watcher. The flag stays false unless the
            // stored value now differs from the starting value.
            mSocialLink.setText(SharedPrefsManager.getInstance(App.getInstance()).getUserLink().toUpperCase());
        }
        if (!mEmailChanged) {
            mEmailEditText.setText(SharedPrefsManager.getInstance(App.getInstance()).getUserEmail().toUpperCase());
        }
        // Reports the screen name to analytics on every resume, not once per creation.
        App.getInstance().trackScreenName("Settings");
    }

    @Override
    public void onCheckedChanged(SwitchView view, boolean isChecked) {
        // Both switches share this listener, and the view id selects the handler.
        switch (view.getId()) {
            case R.id.open_to_camera_switch:
                setOpenFromCamera();
                break;
            case R.id.sWebProfile:
                setWebProfileState();
                break;
        }
    }

    private void setOpenFromCamera() {
        // Saved locally only. Nothing is sent to the server for this setting.
        QuickDataManager.setOpenFromCamera(mOpenFromCameraSwitch.isChecked(), App.getInstance());
    }

    /**
     * Every pending edit is sent to the server here, when the fragment is destroyed, and not when
     * a field changes. Each request is sent only if its flag is set. The flags are reset by the
     * text watchers, and the username flag also by a reply that the typed name is taken.
     */
    @Override
    public void onDestroy() {

        // The notification level is sent first, before the profile field updates.
        if (mNotificationLevelChanged) {
            setNotifications();
        }

        // Skipped when no user id is stored (id 0), even if the username flag is set.
        if (mUserNameChanged && SharedPrefsManager.getInstance(App.getInstance()).getUserId() != 0L) {
            // The name is read at destroy time and captured for the callback. Only a successful
            // reply stores it and posts UsernameUpdatedEvent for other screens.
            final String newName = mUserNameEditText.getText().toString();
            App.getApiController().updateUsername(SharedPrefsManager.getInstance(App.getInstance()).getUserId(),
                    newName, new ResponseListener<User>() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {

                        }

                        @Override
                        public void onResponse(User response) {
                            SharedPrefsManager.getInstance(App.getInstance()).setUserName(newName);
                            EventBus.getDefault().post(new UsernameUpdatedEvent(newName));
                        }
                    });
        }

        if (mRealNameChanged) {
            final String realName = mRealNameEditText.getText().toString();
            // The id is captured so the error log can name the user whose real name failed to
            // update.
            final long userId = SharedPrefsManager.getInstance(App.getInstance()).getUserId();
            App.getApiController().updateRealName(SharedPrefsManager.getInstance(App.getInstance()).getUserId(),
                    realName, new ResponseListener<User>() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            Crashlytics.logException(new RuntimeException("Error updating real name: " + userId));
                        }

                        @Override
                        public void onResponse(User response) {
                            SharedPrefsManager.getInstance(App.getInstance()).setUserRealName(realName);
                        }
                    });
        }
        if (mLinkChanged) {
            final String link = mSocialLink.getText().toString();
            // The link is stored locally before the request and whatever its result.
            // LinkChangedEvent is posted only after a successful reply.
            SharedPrefsManager.getInstance(App.getInstance()).setUserLink(link);
            App.getApiController().updateUserLink(SharedPrefsManager.getInstance(App.getInstance()).getUserId(),
                    link, new ResponseListener<String>() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {

                        }

                        @Override
                        public void onResponse(String s) {
                            EventBus.getDefault().post(new LinkChangedEvent(link));
                        }
                    });
        }

        if (mEmailChanged) {
            final String link = mEmailEditText.getText().toString();
            // The email is stored locally before the request is sent. The reply and any error are
            // ignored.
            SharedPrefsManager.getInstance(App.getInstance()).setUserEmail(link);
            App.getApiController().updateUserEmail(SharedPrefsManager.getInstance(App.getInstance()).getUserId(),
                    link, new ResponseListener<User>() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                        }

                        @Override
                        public void onResponse(User response) {

                        }
                    });
        }

        // Called after all requests are issued. Their callbacks can run after the fragment is
        // gone, so they touch only shared prefs, EventBus and analytics.
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.settings__phoneNumber:
                mSettingsFragmentListener.onChangePhone();
                break;

            case R.id.settings__password:
                mSettingsFragmentListener.onChangePwd();
                break;

            // The container and its text both open the profile, so tapping anywhere on the row
            // works. The same holds for the two find-people ids below.
            case R.id.web_profile_container:
            case R.id.webProfile:
                openProfile();
                break;

            case R.id.find_people_view:
            case R.id.find_people_text:
                findFriends();
                break;

            case R.id.rate_container:
                gotoPlayStoreToRate();
                break;

            case R.id.settings__support:
                launchSupportWebBrowser();
                break;

            case R.id.settings__terms:
                launchTermsWebBrowser();
                break;


            case R.id.settings__LogoutBtn:
                mSettingsFragmentListener.onLogout();
                break;
        }
    }

    private void findFriends() {
        // Does nothing if the fragment is no longer attached to an activity.
        if (getActivity() != null) {
            Intent i = new Intent(getActivity(), FindFriendsActivity.class);
            startActivity(i);
        }
    }

    private void openProfile() {
        // Opens only while the web profile switch is on. The URL appends the upper-cased starting
        // username, not the field's current text, so a name edited but not yet sent still opens
        // the old profile.
        if (mWebProfileSwitch.isChecked()) {
            //open it
            String url = getString(R.string.web_profile_url) + mCurrentUserName.toUpperCase();
            try {
                Intent support = new Intent(Intent.ACTION_VIEW);
                support.setData(Uri.parse(url));
                startActivity(support);
            } catch (ActivityNotFoundException e) {

            }
        }
    }

    protected void setSettingsFragmentListener(SettingsFragmentListener l) {
        mSettingsFragmentListener = l;
    }

    /**
     * The starting values are upper-cased and stored. The change checks compare against them
     * ignoring case, so the upper-casing alone never counts as an edit. mCurrentRealName starts
     * as the stored real name, the same value the field shows.
     */
    private void initViews() {
        // All four text values are upper-cased here. Each mCurrent* therefore matches what the
        // fields show.
        final String userName = SharedPrefsManager.getInstance(App.getInstance()).getUserName().toUpperCase();
        final String realName = SharedPrefsManager.getInstance(App.getInstance()).getUserRealName().toUpperCase();
        final String link = SharedPrefsManager.getInstance(App.getInstance()).getUserLink().toUpperCase();
        final String email = SharedPrefsManager.getInstance(App.getInstance()).getUserEmail().toUpperCase();
        final boolean webProfileEnabled = SharedPrefsManager.getInstance(App.getInstance()).getIsWebProfileEnabled();

        mCurrentUserName = userName;
        mCurrentRealName = realName;
        mCurrentLink = link;
        mCurrentEmail = email;

        // This setText fires the username watcher. mCurrentUserName was assigned just above, so
        // the text matches and the change flag is cleared rather than a check being started.
        mUserNameEditText.setText(userName.toUpperCase());
        // The hint shows the profile link built from the stored username, for example the
        // web_profile_link text followed by the name in upper case.
        mWebProfile.setHint(getString(R.string.web_profile_link) + userName);
        //start by setting the notification setting
        int val = SharedPrefsManager.getInstance(App.getInstance()).getNotificationSettings();
        // -1 means no level has been stored yet. The older on/off preference is then mapped to
        // level 1 (on) or 0 (off) for the label.
        if (val == -1) {
            boolean on = SharedPrefsManager.getInstance(App.getInstance()).getAllowNotifications();
            if (on) {
                val = 1;
            } else {
                val = 0;
            }
        }
        mNotificationTextView.setText(NotificationSettingsActivity.getStringForType(val,App.getInstance()));


        final boolean open = QuickDataManager.getOpenFromCamera(App.getInstance());
        // Both switches get their stored state before their listener is attached. These setChecked
        // calls therefore run with no listener set and cannot trigger a save or a server toggle.
        if (open) {
            mOpenFromCameraSwitch.setChecked(true);
        }
        mOpenFromCameraSwitch.setOnCheckedChangeListener(this);

        if (webProfileEnabled) {
            mWebProfileSwitch.setChecked(true);
        }
        mWebProfileSwitch.setOnCheckedChangeListener(this);

        // The hint is green when the web profile is on and dark gray when it is off.
        // setWebProfileState keeps this colour in step after toggles.
        mWebProfile.setHintTextColor(webProfileEnabled ? getResources().getColor(R.color.hyper_green)
                : getResources().getColor(R.color.dark_hyper_gray));
    }

    private void bindViews(View v) {
        mSettingsScrollView = (ScrollView) v.findViewById(R.id.settings_scrollview);
        // Adds the overscroll effect to the settings scroll view.
        OverScrollDecoratorHelper.setUpOverScroll(mSettingsScrollView);

        mAvatarPhoto = (SelviviaImage) v.findViewById(R.id.user_photo);

        mAvatarPhoto.animate(SharedPrefsManager.getInstance(getActivity()).getWebPUrl(), "", 750);
        mAvatarPhoto.setEditTagText(getResources().getString(R.string.edit));
        mAvatarPhoto.setEditTagPadding(
                ViewUtil.convertToPx(10, getResources()),
                ViewUtil.convertToPx(5, getResources()),
                ViewUtil.convertToPx(10, getResources()),
                ViewUtil.convertToPx(5, getResources())
        );
        // Only the change-photo callback does anything. It opens the camera through
        // changeProfilePhoto.
        mAvatarPhoto.setSelviviaImageListener(new SelviviaImage.SelviviaImageListener() {
            @Override
            public void onFollowUnFollowClicked() {

            }

            @Override
            public void onChangePhotoClicked() {
                changeProfilePhoto();
            }
        });

        int avatarWidth = getResources().getDimensionPixelOffset(R.dimen.settings_avatar_width);
        // The avatar is given a 3:4 shape using integer math. A width of 300 px gives a height of
        // 400, and a width of 100 gives 133 because the result is truncated.
        int avatarHeight = avatarWidth * 4 / 3;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mAvatarPhoto.getLayoutParams();
        params.width = avatarWidth;
        params.height = avatarHeight;

        mAvatarPhoto.setLayoutParams(params);

        mUserNameEditText = (TypefaceEditText) v.findViewById(R.id.settings__username);
        // Forces typed letters to upper case, matching the upper-cased starting value.
        mUserNameEditText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        mUserNameEditText.addTextChangedListener(new AbstractSimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                // Always replace space with underscore
                if ( mUserNameEditText != null && mUserNameEditText.getText().toString().contains((" ")) ) {
                    // The cursor position is saved and restored so the replacement does not move
                    // it. The setText call re-enters this watcher with the new text, which then
                    // takes one of the branches below.
                    try {
                        int cursor = mUserNameEditText.getSelectionStart();
                        mUserNameEditText.setText(mUserNameEditText.getText().toString().replace(" ", "_"));
                        mUserNameEditText.setSelection(cursor);
                    }
                    catch (IndexOutOfBoundsException e) {

                    }

                    // Early out, since this triggers a call to onTextChanged()
                }
                // Only check for availability if username is at least 3 characters long
                else if ( charSequence.length() >= 3 && !mCurrentUserName.equalsIgnoreCase(charSequence.toString()) ) {
                    checkUserName();
                } else if ( !mCurrentUserName.equalsIgnoreCase(charSequence.toString()) ) {
                    mUserNameChanged = false;
                    setUserNameValidationIcon(R.drawable.ic_username_error);
                } else {
                    mUserNameChanged = false;
                }
            }
        });
        mRealNameEditText = (TypefaceEditText) v.findViewById(R.id.settings__realname);
        mRealNameEditText.setText(SharedPrefsManager.getInstance(App.getInstance()).getUserRealName().toUpperCase());
        mRealNameEditText.addTextChangedListener(new AbstractSimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Compared ignoring case, so typing "jane" over a stored "JANE" leaves the real
                // name unchanged.
                mRealNameChanged = !mCurrentRealName.equalsIgnoreCase(charSequence.toString());
            }
        });
        mSocialLink = (TypefaceEditText) v.findViewById(R.id.settings__socialLink);

        mSocialLink.addTextChangedListener(new AbstractSimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Any difference other than letter case marks the link for sending. There is no
                // format check.
                mLinkChanged = !mCurrentLink.equalsIgnoreCase(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        mEmailEditText = (EditText) v.findViewById(R.id.settings__email);
        mEmailEditText.addTextChangedListener(new AbstractSimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // A differing email counts as changed only if it is well formed. An invalid one
                // shows the error icon and clears the flag, so onDestroy won't send it.
                if( !mCurrentEmail.equalsIgnoreCase(charSequence.toString()) ) {
                    boolean isValid = isEmailValid(charSequence);
                    showEmailValidationError(!isValid);
                    mEmailChanged = isValid;
                }
                else {
                    mEmailChanged = false;
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        mPhoneNumber = (TypefaceTextView) v.findViewById(R.id.settings__phoneNumber);
        // Phone and password are non-focusable text views that act as buttons. Their taps are
        // handed to the host listener.
        mPhoneNumber.setFocusable(false);
        mPhoneNumber.setOnClickListener(this);
        String number = SharedPrefsManager.getInstance(App.getInstance()).getUserPhoneNbr();
        // The layout's default text stays when no phone number is stored.
        if (number != null && !number.isEmpty()) {
            mPhoneNumber.setText(number);
        }
        mPwd = (TypefaceTextView) v.findViewById(R.id.settings__password);
        mPwd.setFocusable(false);
        mPwd.setOnClickListener(this);
        mOpenFromCameraSwitch = (SwitchView) v.findViewById(R.id.open_to_camera_switch);
        mWebProfile = (TypefaceTextView) v.findViewById(R.id.webProfile);
        mWebProfileSwitch = (SwitchView) v.findViewById(R.id.sWebProfile);

        View deleteView = v.findViewById(R.id.delete_container);
        // Delete has its own listener and goes straight to the host.
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSettingsFragmentListener.onDeleteAccount();
            }
        });

        mLogout = v.findViewById(R.id.settings__LogoutBtn);
        mLogout.setOnClickListener(this);

        mRateView = (TypefaceTextView) v.findViewById(R.id.settings__rateView);
        View rateView = v.findViewById(R.id.rate_container);
        rateView.setOnClickListener(this);

        mTerms = (TypefaceTextView) v.findViewById(R.id.settings__terms);
        mTerms.setOnClickListener(this);

        mSupport = (TypefaceTextView) v.findViewById(R.id.settings__support);
        mSupport.setOnClickListener(this);

        View findFriendsView = v.findViewById(R.id.find_people_view);
        findFriendsView.setOnClickListener(this);

        View findFriendsViewText = v.findViewById(R.id.find_people_text);
        findFriendsViewText.setOnClickListener(this);

        View findProfileViewContainer = v.findViewById(R.id.web_profile_container);
        findProfileViewContainer.setOnClickListener(this);
        View findProfileViewText = v.findViewById(R.id.webProfile);
        findProfileViewText.setOnClickListener(this);


        notificationSection = v.findViewById(R.id.notification_container);
        mNotificationTextView = (TextView) v.findViewById(R.id.notification_setting_text);
        // One listener is shared by the row, its text, label and icon, so a tap anywhere on the
        // row opens NotificationSettingsActivity for a result.
        View.OnClickListener mListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(getActivity(), NotificationSettingsActivity.class);
                startActivityForResult(i, NOTIFICATION_REQUEST_CODE);

            }
        };
        notificationSection.setOnClickListener(mListener);
        mNotificationTextView.setOnClickListener(mListener);
        v.findViewById(R.id.notification_label).setOnClickListener(mListener);
        v.findViewById(R.id.notification_icon).setOnClickListener(mListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == NOTIFICATION_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {

                // -1 is the default when the extra is absent. Only a different value marks a level
                // to send in onDestroy.
                int result = data.getIntExtra("notification_setting_key", -1);
                if (result != -1) {
                    mNotificationLevelChanged = true;
                    mNewNotificationLevel = result;
                }

                if (mNotificationTextView != null) {
                    // The label is refreshed from the returned value in place. Nothing is sent
                    // until onDestroy.
                    mNotificationTextView.setText(NotificationSettingsActivity.getStringForType(result,mNotificationTextView.getContext()));
                }
            }
        }
    }

    boolean isEmailValid(CharSequence email) {
        // The whole text must match Android's EMAIL_ADDRESS pattern, not just part of it.
        return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private void setWebProfileState() {
        final boolean enabled = mWebProfileSwitch.isChecked();
        // The row's look changes before the server replies, so the switch feels instant.
        if (enabled) {
            mWebProfile.setEnabled(true);
            mWebProfile.setHintTextColor(getResources().getColor(R.color.hyper_green));
        } else {
            mWebProfile.setEnabled(false);
            mWebProfile.setHintTextColor(getResources().getColor(R.color.dark_hyper_gray));
        }

        App.getApiController().toggleWebProfile(
                SharedPrefsManager.getInstance(App.getInstance()).getUserId(),
                enabled, new ResponseListener<Void>() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // On failure the switch is flipped back only if the fragment is still
                        // attached. The listener is removed during the flip so the revert doesn't
                        // call setWebProfileState and send another request.
                        if( mWebProfileSwitch != null &&
                                !isDetached() &&
                                getActivity() != null ) {
                            final boolean enabled = mWebProfileSwitch.isChecked();
                            mWebProfileSwitch.setOnCheckedChangeListener(null);
                            mWebProfileSwitch.setChecked(!enabled);
                            mWebProfileSwitch.setOnCheckedChangeListener(SettingsFragment.this);
                        }
                    }

                    @Override
                    public void onResponse(Void response) {
                        // The preference and analytics are updated only after the server confirms,
                        // using the value captured when the toggle was made.
                        if( App.getInstance() != null ) {
                            SharedPrefsManager.getInstance(App.getInstance()).setIsWebProfileEnabled(enabled);
                            HHAnalytics.setWebProfileEnabled(enabled);
                        }
                    }
                });
    }


    /**
     * Posted after a successful link update. It carries the link text the fragment sent.
     */
    public static class LinkChangedEvent {

        public String newLink;

        public LinkChangedEvent(String link) {
            newLink = link;
        }
    }

    public void setUserNameValidationIcon(int icon) {
        final Drawable successIcon = getResources().getDrawable(icon);
        // The icon is drawn 30 px narrower and 30 px shorter than its natural size. The drawables
        // are cleared first, and the icon is then placed on the right edge.
        successIcon.setBounds(new Rect(0, 0, successIcon.getIntrinsicWidth() - 30, successIcon.getIntrinsicHeight() - 30));
        mUserNameEditText.setCompoundDrawables(null, null, null, null);
        mUserNameEditText.setCompoundDrawables(null, null, successIcon, null);
    }

    public void showEmailValidationError(boolean bShow) {
        if( bShow ) {
            // Same sizing as the username icon. Passing false removes every compound drawable from
            // the email field.
            final Drawable successIcon = getResources().getDrawable(R.drawable.ic_username_error);
            successIcon.setBounds(new Rect(0, 0, successIcon.getIntrinsicWidth() - 30, successIcon.getIntrinsicHeight() - 30));
            mEmailEditText.setCompoundDrawables(null, null, null, null);
            mEmailEditText.setCompoundDrawables(null, null, successIcon, null);
        }
        else {
            mEmailEditText.setCompoundDrawables(null, null, null, null);
        }
    }

    /**
     * A differing name of at least 3 characters marks the username as changed before the server
     * replies, so a name left before the reply comes is still sent and the server checks it. A
     * reply that this same name is taken clears the mark, so onDestroy does not send it.
     */
    private void checkUserName() {
        mUserNameChanged = true;
        mUserNameValid = false;
        final String name = mUserNameEditText.getText().toString();
        App.getApiController().checkUserName(name,
                new ResponseListener<UserAvailability>() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                    }

                    @Override
                    public void onResponse(UserAvailability userAvailability) {
                        // A reply is applied only while the fragment is added and the field still
                        // holds the name that was checked. If "ABC" and then "ABCD" are typed, a
                        // late reply for "ABC" is dropped. A failed check changes nothing, so the
                        // name is still sent.
                        if (isAdded() && name.equals(mUserNameEditText.getText().toString())) {
                            if (userAvailability.isAvailable()) {
                                setUserNameValidationIcon(R.drawable.ic_username_ok);
                                mUserNameValid = true;
                            } else {
                                setUserNameValidationIcon(R.drawable.ic_username_error);
                                mUserNameValid = false;
                                mUserNameChanged = false;
                            }
                        }
                    }
                });
    }

    private void launchTermsWebBrowser() {
        final Intent termsOfUseIntent = new Intent(Intent.ACTION_VIEW);
        // The terms URL comes from RequestUrls and is opened in any app that handles ACTION_VIEW.
        // Unlike openProfile, there is no catch here.
        termsOfUseIntent.setData(android.net.Uri.parse(RequestUrls.buildTermsOfUseUrl()));
        startActivity(termsOfUseIntent);
    }

    private void launchSupportWebBrowser() {
        Intent support = new Intent(Intent.ACTION_VIEW);
        support.setData(Uri.parse(RequestUrls.buildSettingsSupportUrl()));
        startActivity(support);
    }

    private void setNotifications() {

        // Sends the chosen level. Only a successful reply stores it and updates analytics, where
        // isEnabled derives an on/off value from the level.
        App.getApiController().enableNotificationsApi(SharedPrefsManager.getInstance(App.getInstance()).getUserId(),
                mNewNotificationLevel, new ResponseListener<String>() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Crashlytics.logException(volleyError);
                    }

                    @Override
                    public void onResponse(String response) {
                        SharedPrefsManager.getInstance(App.getInstance()).setNotificationSettings(mNewNotificationLevel);

                        HHAnalytics.setNotificationsEnabled(NotificationSettingsActivity.isEnabled(mNewNotificationLevel));
                        HHAnalytics.setNotificationSettings(mNewNotificationLevel);
                    }
                });
    }

    private void gotoPlayStoreToRate() {
        // Tries the store app's market URI first. If no app handles it, the same package page
        // opens over http.
        final Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
        final Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
        }
    }

    private void setTitle(String title) {
        // Expects the host to be a SettingsActivity. The title is skipped when the fragment has no
        // activity.
        SettingsActivity act = (SettingsActivity) getActivity();
        if (act != null) {
            act.setTitle(title);
        }
    }

    private void changeProfilePhoto() {
        // Opens CameraActivity with the profile-picture flag and a slide-up transition. The new
        // photo comes back through the EventBus photo events, not onActivityResult.
        trackOpenCamera();
        Intent cameraIntent = new Intent(getActivity(), CameraActivity.class);
        cameraIntent.putExtra(CameraActivity.TAKING_PROFILE_PICTURE_KEY, true);
        startActivity(cameraIntent);
        getActivity().overridePendingTransition(R.anim.anim_slide_up, R.anim.anim_no_change);
    }

    private void trackOpenCamera() {
        if (getActivity() != null) {
            // Records that the camera was opened from the profile, as a "Create" step with two
            // properties.
            Map<String, Object> properties = new HashMap<>();
            properties.put("Step", "Opened Camera");
            properties.put("Opened From", "Profile");
            HHAnalytics.trackEventWithProperties(getActivity(), "Create", properties);
        }
    }

    /**
     * Logs "Set Avatar" and decodes the photo at event.filePath. The weak reference means the
     * loader does not keep this fragment reachable.
     */
    public void onEvent(ProfilePhotoUploadSvc.RefreshProfilePhotoEvent event) {
        if (getActivity() != null) {
            HHAnalytics.trackEvent(
                    getActivity(),
                    "Set Avatar",
                    "", ""
            );
        }
        ViewUtil.loadBitmap(event.filePath, new WeakReference<ViewUtil.BitmapListener>(this));
    }

    @Override
    public void onBitmapReady(Bitmap b) {
        // Reverses the pending-upload state set in onResume: spinner off, edit button and image
        // shown, then the new bitmap is shown.
        mAvatarPhoto.showAvatarSpinner(false);
        mAvatarPhoto.getVisibleButton().setVisibility(View.VISIBLE);
        mAvatarPhoto.showImage(true);

        mAvatarPhoto.animate(b, "");
    }

    @Override
    public void onError() {
        // If the bitmap can't be loaded, the avatar falls back to the stored photo URL, but only
        // while the fragment is attached.
        if (getActivity() != null) {
            mAvatarPhoto.showImage(true);
            mAvatarPhoto.animate(SharedPrefsManager.getInstance(getActivity()).getWebPUrl(), "", 750);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the register call in onResume. Events posted while paused are not delivered
        // to this fragment.
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus delivers this on the main thread because of the method name. The avatar is reloaded
     * from the stored photo URL.
     */
    public void onEventMainThread(ProfilePhotoUploadSvc.RefreshProfilePhotoLocalEvent refreshLocalEvent) {
        if (getActivity() != null) {
            mAvatarPhoto.showImage(true);
            mAvatarPhoto.animate(SharedPrefsManager.getInstance(getActivity()).getWebPUrl(), "", 750);
        }
    }

    /**
     * Implemented by the host activity. The fragment itself calls onChangePwd, onChangePhone,
     * onLogout and onDeleteAccount.
     */
    public interface SettingsFragmentListener {
        public void onChangePwd();

        public void onChangePhone();

        public void onLogout();

        public void onChangePwdOldEntered(String oldPwd);

        public void onChangePwdComplete(boolean successful);

        public void onDeleteAccount();

        public void onDeleteAccountConfirmed();

        public void onDeleteAccountCancel();
    }
}
