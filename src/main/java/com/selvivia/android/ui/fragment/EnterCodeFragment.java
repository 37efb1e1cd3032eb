/*
 * Checks a short code that the user received by text or call, then reports success to the sign-up
 * listener. Typing at least four characters enables continue. A sixty-second CountDownTimer shows
 * the seconds left and then turns the button into a retry, which closes the screen if the field is
 * empty. Continue hashes the code with a key from EnvManager and sends it either to registration
 * validation or to the phone-number change, depending on the verify type. Each failure adds to
 * mFailedAttempts, clears the field and restarts the timer. The timer, text watcher and click
 * handler coordinate through mRetry and mFailedAttempts.
 */
package com.selvivia.android.ui.fragment;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.analytics.HHAnalytics;
import com.selvivia.android.constant.VerifyType;
import com.selvivia.android.model.RegistrationValidation;
import com.selvivia.android.network.volley.ResponseListener;
import com.selvivia.android.ui.fragment.base.BaseSignUpFragment;
import com.selvivia.android.ui.widget.AbstractSimpleTextWatcher;
import com.selvivia.android.ui.widget.ClearableEditText;
import com.selvivia.android.ui.widget.LoginInterceptingEditText;
import com.selvivia.android.ui.widget.typeface.TypefaceButton;
import com.selvivia.android.ui.widget.typeface.TypefaceTextView;
import com.selvivia.android.utils.Crypto;
import com.selvivia.android.utils.EnvManager;
import com.selvivia.android.utils.SharedPrefsManager;
import com.selvivia.android.utils.ViewUtil;
import com.selvivia.android.utils.references.RunnableCompleteListener;
import com.selvivia.android.utils.references.WeakRunnable;
import com.selvivia.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

public class EnterCodeFragment extends BaseSignUpFragment
        implements LoginInterceptingEditText.BackInterceptListener, RunnableCompleteListener {

    /**
     * Argument keys for the bundle built by newInstance and read back in onCreate.
     */
    private static final String EXTRA_SLUG = "s";

    private static final String EXTRA_PHONE_NBR = "pnbr";

    private static final String VALIDATION_TYPE = "validation_type";

    // number of characters
    private static final int MAX_PIN = 4;

    private ClearableEditText mCode;
    private TypefaceButton mContinueBtn;
    private TypefaceTextView mHeader;
    /**
     * Only one timer runs at a time, because startTimer cancels the previous one before creating a
     * new one.
     */
    private CountDownTimer mCounDownTimer;
    private String mSlug;
    private View mProgressView;
    private View mContinueButtonContainer;
    private Point mScreenSize;

    // Code entered by the user
    private String mAuthCode;

    // Hashed code for validation
    private String mHashedCode;

    /**
     * Counts rejected or failed validations. With a limit of 4, attempts at counts 0 to 3 are
     * sent, and the next tap shows the too-many-failures message instead.
     */
    private int mFailedAttempts;
    private static final int MAX_FAILED_ATTEMPTS = 4;

    /**
     * Set once the countdown finishes and cleared after every continue tap. While set, an empty
     * field turns continue into a close action.
     */
    private boolean mRetry = false;
    private VerifyType mVerifyType;
    private String mPhoneNbr;

    private String mValidationType;

    private static final String BUNDLE_TYPE = "vType";

    /**
     * Every value goes into the arguments bundle, except the listener, which is set directly on
     * the instance. The type must be the name of a VerifyType constant, or onCreate's valueOf
     * throws.
     */
    public static EnterCodeFragment newInstance(
            BaseSignUpFragment.SignUpListener listener, String phoneNbr,
            String slug, String type, String validationType) {
        EnterCodeFragment f = new EnterCodeFragment();

        Bundle b = new Bundle();
        b.putString(EXTRA_PHONE_NBR, phoneNbr);
        b.putString(EXTRA_SLUG, slug);
        b.putString(BUNDLE_TYPE, type);
        b.putString(VALIDATION_TYPE, validationType);
        f.setArguments(b);
        f.setFragmentListener(listener);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().trackScreenName("Enter Code");

        Bundle b = getArguments();
        mPhoneNbr = b.getString(EXTRA_PHONE_NBR);
        mSlug = b.getString(EXTRA_SLUG);
        String type = b.getString(BUNDLE_TYPE);
        mVerifyType = VerifyType.valueOf(type);
        // A missing validation type becomes the empty string, which getMessage treats like a call
        // rather than an SMS.
        mValidationType = b.getString(VALIDATION_TYPE, "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_enter_code, container, false);
        bindViews(v);

        WindowManager wm = (WindowManager) v.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        mScreenSize = new Point();
        display.getSize(mScreenSize);

        startTimer();

        return v;
    }

    @Override
    protected void bindViews(View v) {
        super.bindViews(v);

        mHeader = (TypefaceTextView) v.findViewById(R.id.login_header);

        String msg = getMessage();
        // The header string is a format pattern, and the phone number is substituted into it.
        mHeader.setText(String.format(msg, mPhoneNbr));

        mProgressView = v.findViewById(R.id.loading);
        mContinueButtonContainer = v.findViewById(R.id.continue_button_container);

        mCode = (ClearableEditText) v.findViewById(R.id.code);
        // Intercepting the back key
        mCode.setBackInterceptListener(this);
        mCode.requestFocus();
        mCode.setFocusable(true);
        // mContinueBtn is assigned further down in this method. That happens before any typing can
        // trigger this watcher.
        mCode.addTextChangedListener(new AbstractSimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (isDetached() || getActivity() == null) {
                    return;
                }
                // At four or more characters the button is enabled and labelled continue. Lengths
                // one to three leave its state unchanged. For example, typing the fourth digit
                // enables it, and deleting back to three keeps it enabled.
                if (s.length() >= MAX_PIN) {
                    mContinueBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.common_btn_selector));
                    mContinueBtn.setEnabled(true);
                    mContinueBtn.setText(getActivity().getString(R.string.verify_profile_continue));
                } else if (s.length() == 0) {
                    // When the field is cleared after the countdown ended, the button stays
                    // enabled and shows the retry label instead of being disabled.
                    if (!mRetry) {
                        mContinueBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.common_btn_disabled));
                        mContinueBtn.setEnabled(false);
                    } else {
                        mContinueBtn.setText(R.string.label_retry);
                    }
                }
            }
        });

        mContinueBtn = (TypefaceButton) v.findViewById(R.id.continue_btn);
        mContinueBtn.setEnabled(false);

        mContinueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isNetworkAvailable()) {
                    showErrorMessage(R.string.no_connection_message, false);
                    return;
                }

                // A retry tap on an empty field abandons verification and leaves the screen
                // without contacting the server.
                if (mRetry && mCode != null && mCode.length() == 0) {
                    closeFragment();
                } else {
                    if (mFailedAttempts < MAX_FAILED_ATTEMPTS) {
                        if (mFailedAttempts > 0) {
                            // Only attempts after the first are recorded as retries.
                            HHAnalytics.trackSignUpEventWithAction("Retried Phone Verifcation");
                        }

                        validateCode();
                    } else {
                        // Too many failures: show the error, then close after a delay
                        showErrorMessage(R.string.too_many_failed_attempts, true);
                        Handler handler = new Handler();
                        // The delayed runnable is given this fragment as its completion listener,
                        // and onRunableComplete closes the screen. This gives the error message
                        // two seconds to be seen.
                        handler.postDelayed(new WeakRunnable("", EnterCodeFragment.this), 2000);
                    }
                }
                // Reset after every tap, so a retry state lasts only until the next press.
                mRetry = false;
            }
        });
        mCode.setFocusable(true);
        mCode.requestFocus();
        ViewUtil.showKeyboardForced(mCode);
    }

    @Override
    public void onResume() {
        super.onResume();
        mCode.setFocusable(true);
        mCode.requestFocus();
        ViewUtil.showKeyboardForced(mCode);
    }

    private void closeFragment() {
        if (getActivity() != null) {
            if (getActivity().getSupportFragmentManager() != null) {
                // Popping immediately removes this screen at once. Finishing the activity is the
                // fallback when there is no fragment manager.
                getActivity().getSupportFragmentManager().popBackStackImmediate();
            } else {
                getActivity().finish();
            }
        }
    }

    private String getMessage() {
        // Only the exact value "SMS" selects the text-message wording. Any other value, including
        // the empty default, selects the call wording.
        return "SMS".equals(mValidationType) ? getString(R.string.enter_code_txt_msg) :
                getString(R.string.enter_code_call_msg);
    }

    private void startTimer() {
        if (mCounDownTimer != null) {
            mCounDownTimer.cancel();
        }

        // It disables the button and starts a fresh countdown only while the fragment is attached.
        // It is called from onCreateView after bindViews, so the button already exists.
        if (getActivity() != null && !isDetached() && isAdded()) {
            mContinueBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.sharp_btn_disabled));
            mContinueBtn.setEnabled(false);
            //After 1 minute we restart the process as a "retry" option
            mCounDownTimer = new CountDownTimer(60 * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    if (isAdded()) {
                        if (mCode != null && mCode.length() == 0) {
                            // The label is updated only while the field is empty, so typed digits
                            // keep the continue label. The seconds shown are the whole seconds
                            // left; for example, 42500 ms remaining divided by 1000 shows 42.
                            mContinueBtn.setText(String.format(
                                    EnterCodeFragment.this.getString(R.string.label_retry_in),
                                    millisUntilFinished / (long) (1 * 1000)));
                        }
                    } else {
                        // Stops ticking once the fragment is detached, so no further updates touch
                        // the views.
                        mCounDownTimer.cancel();
                    }
                }

                @Override
                public void onFinish() {
                    if (isAdded()) {
                        mContinueBtn.setText(EnterCodeFragment.this.getString(R.string.label_retry));
                        mContinueBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.common_btn_selector));
                        mContinueBtn.setEnabled(true);
                        // From now on, an empty field makes a continue tap close the screen.
                        mRetry = true;
                    }
                }
            }.start();
        }
    }

    private void validateCode() {
        mAuthCode = mCode.getText().toString();
        // The typed code is joined to the key with a hyphen and hashed with SHA-1. The server
        // receives only this hash, never the raw code.
        String key = EnvManager.getAESKey() + "-" + mAuthCode;
        mHashedCode = Crypto.computeSHA1Hash(key);
        // NEW means a registration check. Every other verify type is treated as a phone-number
        // change for the signed-in user.
        if (mVerifyType == VerifyType.NEW) {
            validateRegistration();
        } else {
            finishPhoneNumberChange();
        }
    }


    private void validateRegistration() {
        mProgressView.setVisibility(View.VISIBLE);
        App.getApiController().validateRegistration(mHashedCode, mSlug,
                new ResponseListener<RegistrationValidation>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mProgressView.setVisibility(View.GONE);

                        mFailedAttempts++;
                        showValidationError();
                    }

                    @Override
                    public void onResponse(RegistrationValidation response) {
                        // The server can answer successfully and still reject the code. That case
                        // is counted as a failed attempt, just like a network error.
                        if (response.isValid()) {
                            if (getActivity() != null) {
                                Map<String, Object> enterCodeProps = new HashMap<String, Object>();
                                enterCodeProps.put("Step", "Entered Verification Code");
                                enterCodeProps.put("Verification Type", "Manual");

                                HHAnalytics.trackEventWithProperties(getActivity(), "Sign Up", enterCodeProps);
                            }

                            // Passes the typed code and the encrypted user name from the response
                            // to the sign-up listener.
                            mListener.onCodeValidated(mCode.getText().toString(),
                                    response.getEncryptedUserName());
                            HHAnalytics.trackSignUpEventWithAction("Entered Pin", "valid");
                        } else {
                            mProgressView.setVisibility(View.GONE);
                            mFailedAttempts++;
                            showValidationError();
                        }
                    }
                }
        );
    }


    private void finishPhoneNumberChange() {
        mProgressView.setVisibility(View.VISIBLE);
        App.getApiController().finishPhoneNumberChange(
                SharedPrefsManager.getInstance(App.getInstance()).getUserId(),
                mHashedCode, mSlug,
                new ResponseListener<Void>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mProgressView.setVisibility(View.GONE);

                        mFailedAttempts++;
                        showValidationError();
                    }

                    @Override
                    public void onResponse(Void response) {
                        HHAnalytics.trackSettingsEventWithAction("Changed Phone Number");

                        mProgressView.setVisibility(View.GONE);
                        // A phone-number change has no code or user name to hand on, so the
                        // listener gets nulls.
                        mListener.onCodeValidated(null, null);
                    }
                }
        );
    }

    private void showValidationError() {
        showErrorMessage(R.string.invalid_code, true);
        // Clearing the field fires the text watcher with an empty string, which disables the
        // button while mRetry is false. The restarted timer then counts down again before a retry
        // is offered.
        mCode.setText("");
        startTimer();
    }


    @Override
    public void backEventIntercepted() {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onRunableComplete(String id, Object data) {
        closeFragment();
    }

}
