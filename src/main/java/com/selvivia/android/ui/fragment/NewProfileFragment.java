/*
 * Runs the username-and-password step of sign-up and then hands off to Digits phone verification.
 * The username is checked for availability on the server as it is typed, and the OK button enables
 * once both fields hold text. onOkButtonClicked requires a username of at least 3 characters and a
 * password of at least 6 before starting Digits. A Digits success goes to createUser, which sends
 * the phone number, OAuth echo headers, username and password; the reply either sends an existing
 * user to LoginActivity or stores the new user and opens suggested friends. A Digits failure
 * passes the typed credentials to the listener's onNewProfileOk.
 */
package com.selvivia.android.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.crashlytics.android.Crashlytics;
import com.digits.sdk.android.AuthCallback;
import com.digits.sdk.android.Digits;
import com.digits.sdk.android.DigitsAuthButton;
import com.digits.sdk.android.DigitsAuthConfig;
import com.digits.sdk.android.DigitsException;
import com.digits.sdk.android.DigitsOAuthSigning;
import com.digits.sdk.android.DigitsSession;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.analytics.HHAnalytics;
import com.selvivia.android.db.requests.insert.InsertUserDbRequest;
import com.selvivia.android.model.RegistrationValidation;
import com.selvivia.android.model.UserAvailability;
import com.selvivia.android.model.server.requests.DigitsAccountRequest;
import com.selvivia.android.network.volley.ResponseListener;
import com.selvivia.android.ui.findfriends.SuggestedFriendsActivity;
import com.selvivia.android.ui.fragment.base.BaseSignUpFragment;
import com.selvivia.android.ui.login.LoginActivity;
import com.selvivia.android.ui.widget.AbstractSimpleTextWatcher;
import com.selvivia.android.ui.widget.LoginInterceptingEditText;
import com.selvivia.android.ui.widget.typeface.TypefaceTextView;
import com.selvivia.android.utils.Crypto;
import com.selvivia.android.utils.RequestUrls;
import com.selvivia.android.utils.SharedPrefsManager;
import com.selvivia.android.utils.ViewUtil;
import com.selvivia.android.volley.VolleyError;
import com.twitter.sdk.android.core.TwitterAuthToken;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class NewProfileFragment extends BaseSignUpFragment implements LoginInterceptingEditText.BackInterceptListener {

    /**
     * Server messages for an unavailable name, matched without regard to case in trackNotAvailable
     * to pick an analytics label.
     */
    private static final String HHCreateAccountViewControllerUsernameInappropriateMessage = "that's an inappropriate word.";
    private static final String HHCreateAccountViewControllerUsernameReservedMessage = "username reserved. you gotta know someone.";
    private static final String HHCreateAccountViewControllerUsernameTakenMessage = "username is taken.";

    private LoginInterceptingEditText mUserName;
    private LoginInterceptingEditText mPassword;
    private TypefaceTextView mTermsAndPolicyLink;
    private View mUsernameValidationIcon;
    private View mProgressView;
    private View mTransitionScreen;
    /**
     * Set once the field has had text and never set back to false, so the OK button stays enabled
     * after a field is cleared; onOkButtonClicked rechecks the lengths.
     */
    private boolean mMinUserNameReqMet;
    private boolean mMinPwdReqMet;
    private Button mSubmitBtn;
    private DigitsAuthButton digitsButton;
    /**
     * Counts unavailable-name replies and is reported with the sign-up event in
     * trackValidSelection.
     */
    private int numberOfAttempts = 0;
    /**
     * False from the start of each availability request until a reply says the name is available.
     */
    private boolean mUserNameValid;
    private View mButtonContainer;
    /**
     * True from each username edit until its check finishes or the name proves too short; while it
     * is true, the OK button takes the error path instead of starting Digits.
     */
    private boolean mCheckingUsername;
    /**
     * The last server reason for an unavailable name, in upper case; it is not cleared when a
     * later name is available or still being checked.
     */
    private String mUsernameErrorMessage;

    private Point mScreenSize;

    public static NewProfileFragment newInstance(SignUpListener listener) {
        NewProfileFragment f = new NewProfileFragment();
        // The listener receives onNewProfileOk when Digits fails.
        f.setFragmentListener(listener);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_profile, container, false);
        bindViews(view);
        App.getInstance().trackScreenName("New Profile");
        WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        mScreenSize = new Point();
        display.getSize(mScreenSize);
        mUserName.setFocusable(true);
        // Focus goes to the username field with the keyboard forced open, here and again in
        // onResume.
        mUserName.requestFocus();
        ViewUtil.showKeyboardForced(mUserName);
        return view;
    }

    @Override
    protected void bindViews(View v) {
        super.bindViews(v);
        mTermsAndPolicyLink = (TypefaceTextView) v.findViewById(R.id.login_terms_of_use);
        mTermsAndPolicyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent termsOfUseIntent = new Intent(Intent.ACTION_VIEW);
                termsOfUseIntent.setData(Uri.parse(RequestUrls.buildTermsOfUseUrl()));
                startActivity(termsOfUseIntent);
            }
        });
        mTransitionScreen = v.findViewById(R.id.transition_screen);
        mProgressView = v.findViewById(R.id.loading);
        mUserName = (LoginInterceptingEditText) v.findViewById(R.id.login_username);
        mPassword = (LoginInterceptingEditText) v.findViewById(R.id.login_password);
        mUsernameValidationIcon = v.findViewById(R.id.username_validation_icon);
        mButtonContainer = v.findViewById(R.id.login_button_container);
        mUserName.setBackInterceptListener(NewProfileFragment.this);
        mPassword.setBackInterceptListener(NewProfileFragment.this);
        mSubmitBtn = (Button) v.findViewById(R.id.login_ok_btn);
        // Starts disabled until checkToEnableOkButton sees text in both fields.
        mSubmitBtn.setEnabled(false);
        mSubmitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOkButtonClicked();
            }
        });

        // add a listener so checking of proper length can be done
        mUserName.addTextChangedListener(new AbstractSimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mCheckingUsername = true;
                // Spaces are turned into underscores. setText fires this watcher again, and that
                // second pass, now without spaces, does the length checks. Each space becomes one
                // underscore, so the length stays the same and the cursor returns to the same
                // index: "ab c" with the cursor at 4 becomes "ab_c" with the cursor at 4.
                if (mUserName != null && mUserName.getText().toString().contains(" ")){
                    int selection = mUserName.getSelectionStart();
                    mUserName.setText(mUserName.getText().toString().replace(" ","_"));
                    mUserName.setSelection(selection);

                } else {
                    // Names of 3 or more characters are checked on the server on every change;
                    // shorter ones get the error icon at once and end the check.
                    if (s.length() >= 3) {
                        checkUserName();
                    } else {
                        setUserNameValidationIcon(R.drawable.ic_username_error);
                        mCheckingUsername = false;
                    }
                    // Any text at all meets the enable rule; the 3-character minimum is enforced
                    // only on submit.
                    if (s.length() > 0){
                        mMinUserNameReqMet = true;
                        checkToEnableOkButton();
                    }
                }
            }
        });

        // add a listener so checking of proper length can be done
        mPassword.addTextChangedListener(new AbstractSimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    mMinPwdReqMet = true;
                    checkToEnableOkButton();
                }
            }
        });

        // On entering the password field, the icon is redrawn from the latest check result.
        mPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (mUserNameValid) {
                        setUserNameValidationIcon(R.drawable.ic_username_ok);
                    } else {
                        setUserNameValidationIcon(R.drawable.ic_username_error);
                    }
                }
            }
        });

        setupDigits(v);
    }

    private void checkToEnableOkButton(){
        if (mMinUserNameReqMet && mMinPwdReqMet){
            // The background swap gives the button its enabled or disabled look, alongside
            // setEnabled.
            mSubmitBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.common_btn_selector));
            mSubmitBtn.setEnabled(true);
        } else {
            mSubmitBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.common_btn_disabled));
            mSubmitBtn.setEnabled(false);
        }
    }

    /**
     * Checks run in order and stop at the first failure: a username under 3 characters, then a
     * password under 6, then the server check. Digits starts only when the name is valid, no check
     * is pending and the network is up. Otherwise the server's reason is shown, or a general
     * message when there is none. Example: "ab" with any password gets the too-short error; "abc"
     * while its check is still running gets the username error.
     */
    private void onOkButtonClicked(){
            // check if username and pwd combos meet min requirements
        if (mUserName.getText().length() < 3) {
            showErrorMessage(R.string.username_too_short_error, false);
            String label = mUserName.getText()+ " too short";
            HHAnalytics.trackSignUpEventWithAction("Entered Username", label);
        } else if (mPassword.getText().length() < 6){
            showErrorMessage(R.string.password_too_short_error, false);
            String label = "too short";
            HHAnalytics.trackSignUpEventWithAction("Entered Password", label);
        }else if (mUserNameValid && !mCheckingUsername){
            if (!isNetworkAvailable()) {
                showErrorMessage(R.string.no_connection_message, false);
            } else {
                trackValidSelection();
                // Digits reports back through SignupAuthCallback, which leads to createUser on
                // success or digitsError on failure.
                DigitsAuthConfig config = new DigitsAuthConfig.Builder()
                        .withAuthCallBack(new SignupAuthCallback(this))
                        .withThemeResId(R.style.CustomDigitsTheme)
                        .build();
                Digits.authenticate(config);
            }
        } else {
            if (mUsernameErrorMessage == null){
                showErrorMessage(R.string.general_contact_error_message, false);
            } else {
                showErrorMessage(mUsernameErrorMessage, false);
            }
            // The label includes the stored message, which reads "null" when the server has given
            // none.
            String label = mUserName.getText()+ " " + mUsernameErrorMessage;
            HHAnalytics.trackSignUpEventWithAction("Entered Username", label);
        }
    }
    public void setUserNameValidationIcon(int icon) {
        // Clears any drawables on the field itself; the status icon is shown as the background of
        // the separate validation view.
        mUserName.setCompoundDrawables(null, null, null, null);
        mUsernameValidationIcon.setBackgroundResource(icon);
    }

    @Override
    public void onResume() {
        super.onResume();
        mUserName.setFocusable(true);
        mUserName.requestFocus();
        ViewUtil.showKeyboardForced(mUserName);
    }

    private void checkUserName() {
        // Marked invalid before the request, so a submit while the check is pending cannot start
        // Digits.
        mUserNameValid = false;
        App.getApiController().checkUserName(mUserName.getText().toString(), new ResponseListener<UserAvailability>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mCheckingUsername = false;
                mUserNameValid = true;
            }

            @Override
            public void onResponse(UserAvailability response) {
                mCheckingUsername = false;
                // The reply is not applied to the UI if the fragment has left its activity, though
                // mCheckingUsername is still cleared.
                if (isAdded()) {
                    if (response.isAvailable()) {
                        setUserNameValidationIcon(R.drawable.ic_username_ok);
                        mUserNameValid = true;
                    } else {
                        trackNotAvailable(response.getMessage());
                        setUserNameValidationIcon(R.drawable.ic_username_error);
                        mUserNameValid = false;
                        // Kept in upper case for display in onOkButtonClicked.
                        mUsernameErrorMessage = response.getMessage();
                        if (mUsernameErrorMessage != null){
                            mUsernameErrorMessage = mUsernameErrorMessage.toUpperCase();
                        }

                    }
                }
            }
        });
    }

    public void trackValidSelection(){
        if (getActivity() != null){
            // Only runs while attached, because the properties event needs the activity.
            HHAnalytics.setSharedProperties("Registered", false);
            String label = mUserName.getText()+ " valid";
            HHAnalytics.trackSignUpEventWithAction("Entered Username", label);
            label = "valid";
            HHAnalytics.trackSignUpEventWithAction("Entered Password", label);
            Map<String, Object> map = new HashMap<>();
            map.put("Step", "Entered Username + Password");
            map.put("Username Attempts", numberOfAttempts);
            HHAnalytics.trackEventWithProperties(getActivity(), "Sign Up", map);
        }
    }

    public void trackNotAvailable(String message){
        numberOfAttempts++;
        String label;

        // The reserved message is logged with the same "taken" label as a taken name; any other
        // message raises the attempt count but logs no event.
        if (HHCreateAccountViewControllerUsernameTakenMessage.equalsIgnoreCase(message)){
            label = mUserName.getText()+ " taken";
            HHAnalytics.trackSignUpEventWithAction("Entered Username", label);
        } else if (HHCreateAccountViewControllerUsernameInappropriateMessage.equalsIgnoreCase(message)) {
            label = mUserName.getText()+ " Inappropriate";
            HHAnalytics.trackSignUpEventWithAction("Entered Username", label);
        } else if (HHCreateAccountViewControllerUsernameReservedMessage.equalsIgnoreCase(message)) {
            label = mUserName.getText()+ " taken";
            HHAnalytics.trackSignUpEventWithAction("Entered Username", label);
        }
    }


    @Override
    public void backEventIntercepted() {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    private void setupDigits(View frame) {
        digitsButton = (DigitsAuthButton) frame.findViewById(R.id.auth_button);
        // The Digits button shares the same callback, so a verification started from it also ends
        // in createUser with whatever the fields hold at that moment.
        digitsButton.setCallback(new SignupAuthCallback(this));
        showTransition();

    }

    private static class SignupAuthCallback implements AuthCallback {
        /**
         * Weak reference, so a pending Digits flow does not keep the fragment alive; failures are
         * still logged when the fragment is gone.
         */
        private WeakReference<NewProfileFragment> mFragmentRef;

        public SignupAuthCallback(NewProfileFragment fragment) {
            this.mFragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void success(DigitsSession session, String phoneNumber) {
            if (mFragmentRef.get() != null) {
                mFragmentRef.get().createUser(session, phoneNumber);
            }
        }

        @Override
        public void failure(DigitsException error) {
            Crashlytics.logException(error);
            if (mFragmentRef.get() != null) {
                mFragmentRef.get().digitsError();
            }
        }
    }

    public void createUser(DigitsSession session, String phoneNumber) {
        // The transition screen covers the form while the account request runs; it is hidden again
        // on error or when the reply has no user.
        mTransitionScreen.setVisibility(View.VISIBLE);
        TwitterAuthToken tat = (TwitterAuthToken) session.getAuthToken();
        DigitsOAuthSigning oauthSigning = new DigitsOAuthSigning(App.getInstance().authConfig, tat);
        // Digits OAuth echo: the two headers let the server check the phone session itself, and
        // they are sent with the phone number and credentials.
        Map<String, String> authHeaders = oauthSigning.getOAuthEchoHeadersForVerifyCredentials();

        String verifyCredentials = authHeaders.get("X-Verify-Credentials-Authorization");
        String serviceProvider  = authHeaders.get("X-Auth-Service-Provider");

        DigitsAccountRequest request = new DigitsAccountRequest();
        request.phone_number = phoneNumber;
        request.verifyCredentials = verifyCredentials;
        request.serviceProvider = serviceProvider;
        request.username = mUserName.getText().toString();
        request.password =  mPassword.getText().toString();

        App.getApiController().createUser(request, new ResponseListener<RegistrationValidation>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (mTransitionScreen != null) {
                    mTransitionScreen.setVisibility(View.GONE);
                }
                Crashlytics.logException(error);
            }

            @Override
            public void onResponse(RegistrationValidation response) {
                if (getActivity() != null) {
                    // An encrypted user name in the reply means the phone belongs to an existing
                    // account: the decrypted name goes to LoginActivity as existingUser, and this
                    // activity closes with a slide.
                    if (response.getEncryptedUserName() != null) {
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        intent.putExtra("existingUser", Crypto.decrypt(response.getEncryptedUserName()));
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.anim_slide_in_from_right,
                                R.anim.anim_slide_out_to_left);
                        getActivity().finish();
                    } else {
                        // The user is only stored and shown when the response carries one.
                        if (response.user != null){
                            // The new user is saved to preferences, analytics and the database
                            // before suggested friends open.
                            SharedPrefsManager.getInstance(getActivity()).setUser(response.user);
                            HHAnalytics.setUser(response.user, getActivity());
                            App.getInstance().executeDbRequest(new InsertUserDbRequest(response.user));
                            showTransitionScreen(response);
                        } else if (mTransitionScreen != null) {
                            mTransitionScreen.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
    }

    private void showTransitionScreen(RegistrationValidation response) {
        // Passes the new user's name and id on, then finishes the sign-up activity so back does
        // not return to it.
        SuggestedFriendsActivity.launch(getActivity(), response.user.getUserName(), response.user.getId());
        getActivity().finish();
    }

    public void digitsError() {
        // Hides the transition screen after a Digits failure; the app then verifies the phone itself.
        mTransitionScreen.setVisibility(View.GONE);
        if (isAdded()) {
            // Only while the fragment is attached, the typed username and password go to the
            // listener's onNewProfileOk.
            getFragmentListener().onNewProfileOk(mUserName.getText().toString(), mPassword.getText().toString());
        }
    }

    private void showTransition(){

    }
}
