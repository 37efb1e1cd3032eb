/*
 * Runs the sign-in screen, optionally filling in the user name from the "existingUser" extra.
 * Submitting calls login(), which counts the attempt, warns if offline, checks that both trimmed
 * fields are non-empty and sends the API login request. On success, its callback stores the user
 * in shared prefs and the database, starts the followee fetch service, opens MainActivity and
 * finishes. On failure, it writes an error into the header, with the wording chosen by
 * mLoginAttemptCount. ConnectionUtil is registered in onResume and unregistered in onPause, and
 * its callbacks show or clear the no-connection message along with mNoConnectionMessageShown. The
 * reset-password screen is opened for a result, and RESULT_OK clears the form and the attempt
 * count.
 */
package com.selvivia.android.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.analytics.HHAnalytics;
import com.selvivia.android.db.requests.insert.InsertUserDbRequest;
import com.selvivia.android.model.Login;
import com.selvivia.android.network.volley.ResponseListener;
import com.selvivia.android.service.FetchFolloweesSvc;
import com.selvivia.android.ui.activity.base.BaseActivity;
import com.selvivia.android.ui.widget.AbstractSimpleTextWatcher;
import com.selvivia.android.ui.widget.ClearableEditText;
import com.selvivia.android.ui.widget.typeface.TypefaceTextView;
import com.selvivia.android.utils.ConnectionUtil;
import com.selvivia.android.utils.SharedPrefsManager;

public class LoginActivity extends BaseActivity implements View.OnClickListener,
        ConnectionUtil.ConnectionListener {

    private static final String TAG = LoginActivity.class.getName();
    /**
     * Matched in onActivityResult to recognise a return from ResetPasswordActivity.
     */
    private static final int REQUEST_CODE_FORGOT_PWD = 432;

    private TextView mErrorTextView;
    private View mLoadingIndicator;
    private ConnectionUtil mConnectionUtil;
    /**
     * True while the no-connection message is in the error view, so onConnectionChanged does not
     * show it twice and onResume knows to clear it.
     */
    private boolean mNoConnectionMessageShown;

    private ClearableEditText userName;
    private ClearableEditText password;
    private View submitBtn;
    private TextView resetPassword;
    private TypefaceTextView mLoginHeader;
    private String mExistingUser;
    private TypefaceTextView mBackBtn;
    private TypefaceTextView mLoginHeaderTitle;

    /**
     * Chooses between the first and the repeated failure message, and is reset after a successful
     * password reset.
     */
    private int mLoginAttemptCount = 0;

    /**
     * Starts the screen with no extras, so the user name field starts empty.
     */
    public static void start(Context context) {
        final Intent intent = new Intent(context, LoginActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        App.getInstance().trackScreenName("Sign In");

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mExistingUser = bundle.getString("existingUser");
        }

        mBackBtn = (TypefaceTextView) _findViewById(R.id.backBtn);
        mLoginHeaderTitle = (TypefaceTextView) _findViewById(R.id.login_header_title);
        mLoginHeader = (TypefaceTextView) _findViewById(R.id.login_header);

        userName = (ClearableEditText) _findViewById(R.id.login_username);
        password = (ClearableEditText) _findViewById(R.id.login_password);
        submitBtn = _findViewById(R.id.login_ok_btn);
        resetPassword = (TextView) _findViewById(R.id.login_reset_password);
        mErrorTextView = (TextView) _findViewById(R.id.error_message);
        mLoadingIndicator = findViewById(R.id.loading);

        // setup initial reset password button state
        resetPassword.setVisibility(View.VISIBLE);
        mLoginHeaderTitle.setText(getString(R.string.login_title_welcome_back));
        mLoginHeader.setText(getString(R.string.login_header_welcome));

        // An empty string is skipped the same as a missing extra.
        if (mExistingUser != null && mExistingUser.length() > 0) {
            userName.setText(mExistingUser);
        }

        showSoftKeyboard(userName);

        // Only created here; updates start in onResume.
        mConnectionUtil = new ConnectionUtil(this, this);
        initListeners();

        Crashlytics.log(TAG + "ON CREATE");
    }

    private void initListeners() {
        userName.addTextChangedListener(new AbstractSimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // replace spaces in the user name with underscores
                if (userName != null && userName.getText().toString().contains(" ")) {
                    int selection = userName.getSelectionStart();
                    userName.setText(userName.getText().toString().replace(" ", "_"));
                    userName.setSelection(selection);
                }
            }
        });

        password.addTextChangedListener(new AbstractSimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        submitBtn.setOnClickListener(this);
        resetPassword.setOnClickListener(this);
        mBackBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.backBtn:
                onBackPressed();
                break;

            case R.id.login_ok_btn:
                login();
                break;

            case R.id.login_reset_password:
                Intent intent = new Intent(this, ResetPasswordActivity.class);
                // The raw, untrimmed field text is passed so the reset screen can fill in the user
                // name.
                intent.putExtra("pre_populate_username", userName.getEditableText().toString());
                this.startActivityForResult(intent, REQUEST_CODE_FORGOT_PWD);
                this.overridePendingTransition(R.anim.anim_slide_in_from_right, R.anim.anim_slide_out_to_left);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful reset clears the form and restores the header colour; cancelling
        // leaves everything as it was.
        if (requestCode == REQUEST_CODE_FORGOT_PWD && resultCode == RESULT_OK) {
            mLoginHeader.setTextColor(getResources().getColor(R.color.white));
            userName.setText("");
            password.setText("");
            userName.requestFocus();
            // Makes the next failure show the first-attempt message again.
            mLoginAttemptCount = 0;
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        // Slides out opposite to the transition used when opening the reset screen.
        overridePendingTransition(R.anim.anim_slide_in_from_left, R.anim.anim_slide_out_to_right);
    }

    private void login() {
        // Counted before any checks, so an attempt with empty fields or while offline still counts
        // toward the repeated-failure message.
        mLoginAttemptCount++;

        String userName = this.userName.getEditableText().toString().trim();
        String password = this.password.getEditableText().toString().trim();

        // Being offline only shows the message; the request below is still sent if the fields are
        // valid.
        if (!mConnectionUtil.isNetworkAvailable()) {
            mNoConnectionMessageShown = true;
            showErrorMessage(R.string.no_connection_message);
        }

        // With either trimmed field empty, nothing happens beyond the attempt count, and no
        // message is shown.
        if (isValid(userName, password)) {
            // show indicator
            mLoadingIndicator.setVisibility(View.VISIBLE);

            App.getApiController().login(userName, password, new ResponseListener<Login>() {
                @Override
                public void onResponse(Login response) {
                    // The indicator is hidden on both the success and error paths.
                    if (mLoadingIndicator != null) {
                        mLoadingIndicator.setVisibility(View.GONE);
                    }

                    // A response with no user goes through the error path, and the success steps
                    // below are skipped.
                    if (response.getUser() == null) {
                        onErrorResponse(null);
                        return;
                    }

                    // Success steps run in order: analytics, followee fetch service, shared prefs,
                    // database insert, then MainActivity.
                    HHAnalytics.setSharedProperties("Registered", true);

                    // start the service to fetch followees
                    Intent fetchFolloweesSvc = new Intent(App.getInstance(), FetchFolloweesSvc.class);
                    LoginActivity.this.startService(fetchFolloweesSvc);

                    SharedPrefsManager.getInstance(App.getInstance()).setUser(response.getUser());

                    if (response.getUser() != null) {
                        HHAnalytics.setDateCreated(response.getUser().getCreatedAt());
                    }

                    App.getInstance().executeDbRequest(new InsertUserDbRequest(response.getUser()));

                    MainActivity.start(LoginActivity.this);

                    // Finishing after starting MainActivity keeps this screen out of the back
                    // stack.
                    LoginActivity.this.finish();
                }

                @Override
                public void onErrorResponse(final VolleyError error) {
                    if (mLoadingIndicator != null) {
                        mLoadingIndicator.setVisibility(View.GONE);
                    }

                    // error is null when onResponse falls through here for a response without a
                    // user.
                    NetworkResponse networkResponse = error == null ? null : error.networkResponse;
                    String errorMsg;

                    // The first failed attempt gets the generic message and every later one gets
                    // the second message.
                    if (mLoginAttemptCount == 1) {
                        errorMsg = getString(R.string.login_generic_error);
                    } else {
                        errorMsg = getString(R.string.login_generic_error2);
                    }

                    // When offline, the header is left alone; the no-connection message in the
                    // error view covers that case.
                    if (ConnectionUtil.isNetworkAvailable(LoginActivity.this)) {
                        if (networkResponse != null) {
                            int statusCode = networkResponse.statusCode;
                            switch (statusCode) {
                                // With a response, only status 401 changes the header, and other
                                // codes leave it unchanged.
                                case 401:
                                    mLoginHeader.setText(errorMsg);
                                    mLoginHeader.setTextColor(getResources().getColor(R.color.reset_password_error));
                                    break;

                                default:
                                    break;
                            }
                        } else {
                            // No network response, including the user-less response case, also
                            // shows the failure message.
                            mLoginHeader.setText(errorMsg);
                            mLoginHeader.setTextColor(getResources().getColor(R.color.reset_password_error));
                        }
                    }
                }
            });
        }
    }

    /**
     * Resolves the string resource and shows it through the String overload.
     */
    private void showErrorMessage(final int errorTextResourceId) {
        String errorText = getString(errorTextResourceId);
        showErrorMessage(errorText);
    }

    private void showErrorMessage(String errorMessage) {
        mErrorTextView.setText(errorMessage);
        mErrorTextView.setVisibility(View.VISIBLE);
    }

    private boolean isValid(String userName, String password) {
        return !TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password);
    }

    /**
     * Resets the flag too, so a later loss of connection shows the message again.
     */
    private void clearErrorTextView() {
        mNoConnectionMessageShown = false;
        mErrorTextView.setText("");
        mErrorTextView.setVisibility(View.GONE);
    }

    @Override
    public void onConnectionChanged(boolean connected) {
        if (connected) {
            clearErrorTextView();
        } else {
            // Shows the message only once per disconnection.
            if (!mNoConnectionMessageShown) {
                mNoConnectionMessageShown = true;
                showErrorMessage(R.string.no_connection_message);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mConnectionUtil != null) {
            // Pairs with registerForUpdates in onResume so updates stop while the screen is
            // paused.
            mConnectionUtil.unregister();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mConnectionUtil != null) {
            // Rechecks on resume, since updates are not registered while the screen is paused.
            if (!mConnectionUtil.isNetworkAvailable()) {
                mNoConnectionMessageShown = true;
                showErrorMessage(R.string.no_connection_message);
            } else if (mNoConnectionMessageShown) {
                clearErrorTextView();
            }

            mConnectionUtil.registerForUpdates();
        }
    }
}
