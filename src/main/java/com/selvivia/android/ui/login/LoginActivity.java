/*
 * Runs the sign-in screen: it collects a username and password, sends them through the App API
 * controller, and on success stores the returned user, starts the followee fetch service and opens
 * MainActivity. A ConnectionUtil is created in onCreate, registered in onResume and unregistered
 * in onPause, and its callbacks show or clear the no-connection message. The
 * mNoConnectionMessageShown flag makes sure that message is shown once per outage. Failed attempts
 * are counted in mLoginAttemptCount, which picks between two error texts and is reset when the
 * forgot-password flow returns RESULT_OK. An optional "existingUser" extra prefills the username
 * field.
 */
package com.selvivia.android.ui.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.analytics.HHAnalytics;
import com.selvivia.android.db.requests.insert.InsertUserDbRequest;
import com.selvivia.android.model.Login;
import com.selvivia.android.network.volley.ResponseListener;
import com.selvivia.android.service.FetchFolloweesSvc;
import com.selvivia.android.ui.activity.MainActivity;
import com.selvivia.android.ui.activity.base.BaseActivity;
import com.selvivia.android.ui.fragment.dialog.RecoverInformationDialog;
import com.selvivia.android.ui.widget.AbstractSimpleTextWatcher;
import com.selvivia.android.ui.widget.LoginInterceptingEditText;
import com.selvivia.android.ui.widget.typeface.TypefaceTextView;
import com.selvivia.android.utils.ConnectionUtil;
import com.selvivia.android.utils.SharedPrefsManager;
import com.selvivia.android.volley.NetworkResponse;
import com.selvivia.android.volley.VolleyError;

public class LoginActivity extends BaseActivity implements View.OnClickListener, ConnectionUtil.ConnectionListener, LoginInterceptingEditText.BackInterceptListener {

    /**
     * onActivityResult checks for this request code; a match with RESULT_OK resets the form and
     * the attempt count.
     */
    public static final int REQUEST_CODE_FORGOT_PWD = 432;

    private static final String TAG = LoginActivity.class.getName();
    private TypefaceTextView mBackBtn;
    private ConnectionUtil mConnectionUtil;
    private LoginInterceptingEditText userName;
    private LoginInterceptingEditText password;
    private View submitBtn;
    private String mExistingUser;
    private TypefaceTextView mLoginHeader;
    private TypefaceTextView mLoginHeaderTitle;
    private TextView mErrorTextView;
    private View mButtonContainer;
    private TextView mForgotSomethingTextView;
    /**
     * True while the no-connection message is on screen; onConnectionChanged uses it to avoid
     * re-showing the message, and onResume uses it to know whether there is a stale message to
     * clear.
     */
    private boolean mNoConnectionMessageShown;
    private View mLoadingIndicator;
    /**
     * Incremented on every submit before any check, so the first failing response after one tap
     * sees 1 and later failures see 2 or more.
     */
    private int mLoginAttemptCount = 0;

    /**
     * Starts the screen with no extras, so mExistingUser stays null and the username field starts
     * empty.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        App.getInstance().trackScreenName("Sign In");

        Bundle b = getIntent().getExtras();
        if (b != null) {
            // SignUpActivity.gotoLogin puts the decrypted existing username under this key.
            mExistingUser = b.getString("existingUser");
        }

        mBackBtn = (TypefaceTextView) _findViewById(R.id.backBtn);
        mLoginHeaderTitle = (TypefaceTextView) _findViewById(R.id.login_header_title);
        mButtonContainer = _findViewById(R.id.login_button_container);
        mLoginHeader = (TypefaceTextView) _findViewById(R.id.login_header);
        userName = (LoginInterceptingEditText) _findViewById(R.id.login_username);
        password = (LoginInterceptingEditText) _findViewById(R.id.login_password);
        submitBtn = _findViewById(R.id.login_ok_btn);
        mForgotSomethingTextView = (TextView) _findViewById(R.id.forgot_something_textview);
        mErrorTextView = (TextView) _findViewById(R.id.error_message);
        mLoadingIndicator = findViewById(R.id.loading);

        mForgotSomethingTextView.setVisibility(View.VISIBLE);
        mLoginHeaderTitle.setText(getString(R.string.login_title_welcome_back));
        mLoginHeader.setText(getString(R.string.login_header_welcome));

        // Only a non-empty value prefills the field; an empty extra is treated like no extra.
        if (mExistingUser != null && mExistingUser.length() > 0) {
            userName.setText(mExistingUser);
        }

        setupButtonHeight();
        showSoftKeyboard(userName);
        // The activity is passed as both context and ConnectionListener; nothing is registered
        // until onResume calls registerForUpdates.
        mConnectionUtil = new ConnectionUtil(this, this);
        // A back key caught by either field is routed to backEventIntercepted, which closes the
        // screen the same way as the back button.
        userName.setBackInterceptListener(this);
        password.setBackInterceptListener(this);

        initListeners();
        Crashlytics.log(TAG + "ON CREATE");
    }

    Point mScreenSize;

    /**
     * Reads the default display size into mScreenSize, getting the WindowManager through the root
     * view's context.
     */
    private void setupButtonHeight() {
        WindowManager wm = (WindowManager) userName.getRootView().getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        mScreenSize = new Point();
        display.getSize(mScreenSize);
    }

    private void initListeners() {
        userName.addTextChangedListener(new AbstractSimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // usernames cannot contain spaces, replace them with underscores
                if (userName != null && userName.getText().toString().contains(" ")) {
                    // Each space becomes one underscore, so the length is unchanged and the saved
                    // cursor stays valid; for example "jo hn" with the cursor at 3 becomes "jo_hn"
                    // with the cursor at 3. The setText call fires this watcher again, but that
                    // second pass finds no space and stops.
                    int selection = userName.getSelectionStart();
                    userName.setText(userName.getText().toString().replace(" ", "_"));
                    userName.setSelection(selection);
                }
            }
        });


        // The password watcher has an empty body, so typing in the password field triggers no
        // handling.
        password.addTextChangedListener(new AbstractSimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        submitBtn.setOnClickListener(this);
        mForgotSomethingTextView.setOnClickListener(this);
        mBackBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backBtn:
                onBackPressed();
                break;
            case R.id.login_ok_btn:
                login();
                break;
            case R.id.forgot_something_textview:
                // The recovery dialog is prefilled with the raw username text, which is not
                // trimmed.
                RecoverInformationDialog dialog = RecoverInformationDialog.newInstance(userName.getEditableText().toString());
                dialog.show(getFragmentManager(), "RECOVER INFO");
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful forgot-password result gets here: the header colour goes back from the
        // error colour to white, both fields are cleared, and the count is reset so the next
        // failure shows the first error text again.
        if (requestCode == REQUEST_CODE_FORGOT_PWD && resultCode == RESULT_OK) {
            mLoginHeader.setTextColor(getResources().getColor(R.color.white));
            userName.setText("");
            password.setText("");
            userName.requestFocus();
            mLoginAttemptCount = 0;
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.anim_slide_in_from_left, R.anim.anim_slide_out_to_right);
    }

    private void login() {
        // The count rises even when validation fails or the device is offline.
        mLoginAttemptCount++;

        final String userName = this.userName.getEditableText().toString().trim();
        final String password = this.password.getEditableText().toString().trim();
        // The offline branch only shows the message and does not return; whether a request is sent
        // is decided by isValid below.
        if (!mConnectionUtil.isNetworkAvailable()) {
            mNoConnectionMessageShown = true;
            showErrorMessage(R.string.no_connection_message);
        }

        // Both trimmed values must be non-empty. If either is blank, no request is sent and no
        // error text is shown.
        if (isValid(userName, password)) {
            mLoadingIndicator.setVisibility(View.VISIBLE);
            HHAnalytics.trackEvent(this, "Sign In", "Step", "Entered Username + Password");
            App.getApiController().login(userName, password, new ResponseListener<Login>() {
                @Override
                public void onResponse(Login response) {
                    // Hides the spinner first so it never stays visible after a reply, including
                    // when the reply is passed on to the error path below.
                    if (mLoadingIndicator != null) {
                        mLoadingIndicator.setVisibility(View.GONE);
                    }

                    // A response with no user goes through the error path only.
                    if (response.getUser() == null) {
                        onErrorResponse(null);
                        return;
                    }

                    HHAnalytics.trackEvent(App.getInstance(), "Sign In", "Step", "Signed In");
                    HHAnalytics.setSharedProperties("Registered", true);
                    // Starts the followee fetch service, clears the stored phone number and saves
                    // the user in shared preferences before MainActivity opens.
                    Intent fetchFolloweesSvc = new Intent(App.getInstance(), FetchFolloweesSvc.class);
                    startService(fetchFolloweesSvc);
                    SharedPrefsManager.getInstance(App.getInstance()).setUserPhoneNbr("");
                    SharedPrefsManager.getInstance(App.getInstance()).setUser(response.getUser());

                    if (response.getUser() != null)
                        HHAnalytics.setDateCreated(response.getUser().getCreatedAt());

                    // The user is also written to the local database through App's database
                    // request executor.
                    App.getInstance().executeDbRequest(new InsertUserDbRequest(response.getUser()));

                    App.checkForAdStatus(SharedPrefsManager.getInstance(App.getInstance()));

                    // Finishing after MainActivity starts keeps the login screen out of the back
                    // stack.
                    MainActivity.start(LoginActivity.this);
                    finish();
                }


                @Override
                public void onErrorResponse(VolleyError error) {
                    if (mLoadingIndicator != null) {
                        mLoadingIndicator.setVisibility(View.GONE);
                    }
                    // error is null when onResponse finds no user; networkResponse is then null,
                    // so the else branch below shows the generic error.
                    NetworkResponse networkResponse = error == null ? null : error.networkResponse;
                    // For example, the first failed tap shows login_generic_error, and the second
                    // and later taps show login_generic_error2.
                    String errorMsg = mLoginAttemptCount == 1 ? getString(R.string.login_generic_error)
                            : getString(R.string.login_generic_error2);

                    // When offline, the header is left unchanged, and the no-connection message
                    // comes from the connection handling instead.
                    if (ConnectionUtil.isNetworkAvailable(LoginActivity.this)) {
                        if (networkResponse != null) {
                            // Of the HTTP codes, only 401 changes the header; any other status
                            // code leaves it unchanged.
                            switch (networkResponse.statusCode) {
                                case 401:
                                    mLoginHeader.setText(errorMsg);
                                    mLoginHeader.setTextColor(getResources().getColor(R.color.reset_password_error));
                                    break;
                            }
                        } else {
                            mLoginHeader.setText(errorMsg);
                            mLoginHeader.setTextColor(getResources().getColor(R.color.reset_password_error));
                        }
                    }
                }

            });
        }
    }

    private void showErrorMessage(int errorTextResourceId) {
        final String errorText = getString(errorTextResourceId);
        showErrorMessage(errorText);

    }

    /**
     * The error text stays visible until clearErrorTextView hides it.
     */
    private void showErrorMessage(String errorMessage) {
        mErrorTextView.setText(errorMessage);
        mErrorTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Returns true only when both values are non-empty; TextUtils.isEmpty counts both null and ""
     * as empty.
     */
    private boolean isValid(String userName, String password) {
        boolean isEmpty = TextUtils.isEmpty(userName) || TextUtils.isEmpty(password);
        if (!isEmpty) {
            return true;
        }
        return false;
    }

    @Override
    protected boolean supressGlobalErrorBanner() {
        return true;
    }

    @Override
    protected boolean supportsBannerAd() {
        return false;
    }

    @Override
    protected boolean isPreLoginActivity() {
        return true;
    }


    @Override
    public void onConnectionChanged(boolean connected) {
        if (connected) {
            clearErrorTextView();
        } else {
            if (!mNoConnectionMessageShown) {
                mNoConnectionMessageShown = true;
                showErrorMessage(R.string.no_connection_message);
            }
        }
    }

    /**
     * Resets the flag so the next outage can show the message again.
     */
    private void clearErrorTextView() {
        mNoConnectionMessageShown = false;
        mErrorTextView.setText("");
        mErrorTextView.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops connection callbacks while paused; onResume registers for them again.
        if (mConnectionUtil != null)
            mConnectionUtil.unregister();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mConnectionUtil != null) {
            // Changes that happen while paused are not delivered, so the state is checked directly
            // here. The code either shows the message or clears one left from before, and only
            // then re-registers.
            if (!mConnectionUtil.isNetworkAvailable()) {
                mNoConnectionMessageShown = true;
                showErrorMessage(R.string.no_connection_message);
            } else {
                if (mNoConnectionMessageShown) {
                    clearErrorTextView();
                }
            }

            mConnectionUtil.registerForUpdates();
        }
    }

    @Override
    public void backEventIntercepted() {
        onBackPressed();
    }
}
