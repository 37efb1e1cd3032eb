/*
 * Drives one of two password-change steps, chosen by the state string in the arguments. In the
 * CURRENT step the user types the existing password, and the OK button hands it to the settings
 * listener through onChangePwdOldEntered. In the NEW step a new password and its confirmation are
 * compared. A match is sent to the server with the stored user id and the old password from the
 * arguments, and the result goes back through onChangePwdComplete. Each password field needs at
 * least six characters before its step's OK button is enabled. While resumed, the fragment listens
 * for a sticky dismiss event that closes it with a back press.
 */
package com.selvivia.android.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.network.volley.ResponseListener;
import com.selvivia.android.ui.activity.ResetPasswordActivity;
import com.selvivia.android.ui.activity.SettingsActivity;
import com.selvivia.android.ui.fragment.base.BaseFragment;
import com.selvivia.android.ui.widget.AbstractSimpleTextWatcher;
import com.selvivia.android.ui.widget.ClearableEditText;
import com.selvivia.android.ui.widget.typeface.TypefaceButton;
import com.selvivia.android.ui.widget.typeface.TypefaceTextView;
import com.selvivia.android.utils.SharedPrefsManager;
import com.selvivia.android.utils.ViewUtil;
import com.selvivia.android.volley.VolleyError;

import de.greenrobot.event.EventBus;

public class ChangePwdFragment extends BaseFragment {

    /**
     * The input state value stored under this key must be exactly the name of an InputState
     * constant.
     */
    static final String BUNDLE_INPUT_STATE = "iState";

    static final String BUNDLE_OLD_PWD = "oPwd";

    TypefaceButton mBackBtn;
    TypefaceTextView mTitle;
    TypefaceTextView mMsg;

    LinearLayout mCurrentPwdLayout;
    LinearLayout mNewPwdLayout;

    TypefaceTextView mForgotPwd;

    ClearableEditText mPwd;
    TypefaceButton mCurrentOkBtn;
    ClearableEditText mNewPwd;
    ClearableEditText mConfirmNewPwd;
    TypefaceButton mNewOkBtn;

    private TextView mErrorTextView;
    SettingsFragment.SettingsFragmentListener mSettingsFragmentListener;

    /**
     * These per-field flags are recomputed on each text change and combined in
     * checkToEnableOkButton.
     */
    private boolean mMinPwdReqMet, mMinNewPwdReqMet, mMinConfirmNewPwdReqMet;

    InputState mInputState;
    String mOldPwd;

    public enum InputState { CURRENT, NEW }

    public static ChangePwdFragment newInstance(SettingsFragment.SettingsFragmentListener listener, String oldPwd, String inputState) {
        ChangePwdFragment f = new ChangePwdFragment();

        Bundle args = new Bundle();
        args.putString(BUNDLE_INPUT_STATE, inputState);
        args.putString(BUNDLE_OLD_PWD, oldPwd);
        // The listener lives only in a field, not in the arguments, so a recreated fragment falls
        // back to its host activity when that implements the listener.
        f.setSettingsFragmentListener(listener);

        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read Arguments
        Bundle bundle = getArguments();
        if(bundle != null) {
            // valueOf throws for a missing or unknown name, so arguments without "CURRENT" or
            // "NEW" under the state key crash here.
            mInputState = InputState.valueOf(bundle.getString(BUNDLE_INPUT_STATE));
            mOldPwd = bundle.getString(BUNDLE_OLD_PWD);
        }

        if(mSettingsFragmentListener == null && getActivity() instanceof SettingsFragment.SettingsFragmentListener) {
            mSettingsFragmentListener = (SettingsFragment.SettingsFragmentListener) getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_change_pwd, container, false);
        bindViews(view);

        return view;
    }

    protected void setSettingsFragmentListener(SettingsFragment.SettingsFragmentListener listener) {
        mSettingsFragmentListener = listener;
    }

    private void bindViews(View v) {
        mBackBtn = (TypefaceButton)v.findViewById(R.id.changePwd__backBtn);
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            // The cast requires the host activity to be a SettingsActivity; any other host throws
            // ClassCastException on a back tap.
            @Override
            public void onClick(View view) {
                ((SettingsActivity)getActivity()).onBackClicked();
            }
        });
        mTitle = (TypefaceTextView)v.findViewById(R.id.changePwd__title);

        mCurrentPwdLayout =(LinearLayout)v.findViewById(R.id.changePwd__current_container);
        mNewPwdLayout =(LinearLayout)v.findViewById(R.id.changePwd__new_container);

        mForgotPwd = (TypefaceTextView)v.findViewById(R.id.changePwd___resetPassword);
        mErrorTextView = (TextView) v.findViewById(R.id.error_message);
        mForgotPwd.setFontScale();
        mForgotPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    Intent intent = new Intent(getActivity(), ResetPasswordActivity.class);
                    // The reset screen receives the stored user name under the
                    // pre_populate_username extra.
                    intent.putExtra("pre_populate_username", SharedPrefsManager.getInstance(App.getInstance()).getUserName());
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.anim_slide_in_from_right, R.anim.anim_slide_out_to_left);
                }
            }
        });

        mMsg = (TypefaceTextView)v.findViewById(R.id.changePwd__msg);

        mPwd = (ClearableEditText)v.findViewById(R.id.changePwd__password);
        mPwd.addTextChangedListener(new AbstractSimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Six characters is the threshold: "abc12" leaves the flag false and "abc123" sets
                // it true. The button check runs on every keystroke.
                mMinPwdReqMet = s.length() >= 6 ? true : false;
                checkToEnableOkButton();
            }
        });

        mCurrentOkBtn = (TypefaceButton)v.findViewById(R.id.changePwd__current_okBtn);
        mCurrentOkBtn.setEnabled(false);
        mCurrentOkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mSettingsFragmentListener != null) {
                    mSettingsFragmentListener.onChangePwdOldEntered(mPwd.getText().toString());
                }
            }
        });

        mNewPwd = (ClearableEditText)v.findViewById(R.id.changePwd__new_password);
        mConfirmNewPwd = (ClearableEditText)v.findViewById(R.id.changePwd__confirm_new_password);

        mNewPwd.addTextChangedListener(new AbstractSimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mMinNewPwdReqMet = s.length() >= 6 ? true : false;
                checkToEnableOkButton();
            }
        });
        mConfirmNewPwd.addTextChangedListener(new AbstractSimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mMinConfirmNewPwdReqMet = s.length() >= 6 ? true : false;
                checkToEnableOkButton();
            }
        });

        mNewOkBtn = (TypefaceButton)v.findViewById(R.id.changePwd__new_okBtn);
        mNewOkBtn.setEnabled(false);
        mNewOkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The comparison is exact and case-sensitive, and only a match reaches the server.
                if(mNewPwd.getText().toString().equals(mConfirmNewPwd.getText().toString())) {
                    changePwd();
                }else {
                    // Clearing the fields fires their watchers with length 0. That resets both
                    // flags and disables the OK button until both fields are typed again.
                    mNewPwd.setText("");
                    mConfirmNewPwd.setText("");

                    ViewUtil.showTemporaryMessage(getString(R.string.password_match_error), mErrorTextView);
                }
            }
        });

        // When there were no arguments the state is null, which takes the else branch and shows
        // the NEW step.
        if(mInputState == InputState.CURRENT) {
            mCurrentPwdLayout.setVisibility(View.VISIBLE);
            mNewPwdLayout.setVisibility(View.GONE);
            App.getInstance().trackScreenName("Change Password Current");

            mMsg.setVisibility(View.GONE);

        }else {
            mTitle.setText(getString(R.string.change_pwd_header_new));
            mMsg.setText(getString(R.string.change_pwd_msg));
            mMsg.setVisibility(View.VISIBLE);

            mCurrentPwdLayout.setVisibility(View.GONE);
            mNewPwdLayout.setVisibility(View.VISIBLE);

            App.getInstance().trackScreenName("Change Password New");

            mNewPwd.setHint(getString(R.string.change_pwd_new_hint));
            mConfirmNewPwd.setHint(getString(R.string.change_pwd_new_confirm_hint));

            mForgotPwd.setVisibility(View.GONE);
        }

        showKeyboard(mPwd);
    }

    private void changePwd() {
        // The user id comes from shared preferences. The old password is the one passed to
        // newInstance, not anything typed in this step.
        final long userId = SharedPrefsManager.getInstance(App.getInstance()).getUserId();

        App.getApiController().changePwd(userId, mOldPwd, mNewPwd.getText().toString(),
                new ResponseListener<Void>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Both outcomes report to the listener and hide the keyboard from the
                        // confirmation field. The VolleyError details are not passed on.
                        mSettingsFragmentListener.onChangePwdComplete(false);
                        hideKeyboard(mConfirmNewPwd);
                    }

                    @Override
                    public void onResponse(Void response) {
                        mSettingsFragmentListener.onChangePwdComplete(true);
                        hideKeyboard(mConfirmNewPwd);
                    }
                });
    }

    @SuppressWarnings("deprecation")
    private void checkToEnableOkButton() {
        // Only the visible step's button is updated. In CURRENT only mMinPwdReqMet counts; in NEW
        // both new-password flags must be true.
        if(mInputState == InputState.CURRENT) {
            if(mMinPwdReqMet) {
                // The background drawable is swapped along with the enabled flag, so the button's
                // look matches whether it can be pressed. setBackgroundDrawable is the deprecated
                // call covered by the suppression.
                mCurrentOkBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.common_btn_selector));
                mCurrentOkBtn.setEnabled(true);
            }else {
                mCurrentOkBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.common_btn_disabled));
                mCurrentOkBtn.setEnabled(false);
            }
        }else {
            if(mMinNewPwdReqMet && mMinConfirmNewPwdReqMet) {
                mNewOkBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.common_btn_selector));
                mNewOkBtn.setEnabled(true);
            }else {
                mNewOkBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.common_btn_disabled));
                mNewOkBtn.setEnabled(false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registering for sticky events delivers an earlier dismiss event at once, so a dismiss
        // posted while the fragment was paused still takes effect on resume.
        EventBus.getDefault().registerSticky(this);
    }

    /**
     * Carries no data; the class alone marks the dismiss request.
     */
    public static class DISMISS_CHNGE_PWD_FRAGMENT {

    }

    public void onEvent(DISMISS_CHNGE_PWD_FRAGMENT event) {
        // Removing the sticky event first keeps it from being delivered again on the next
        // registration, such as this fragment's next resume or another instance.
        EventBus.getDefault().removeStickyEvent(DISMISS_CHNGE_PWD_FRAGMENT.class);

        if(getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with the registration in onResume, so no dismiss is handled while paused; a
        // sticky one waits for the next resume.
        EventBus.getDefault().unregister(this);
    }

}
