/*
 * Lets a user request a password reset with a username and phone number; the username can be
 * prefilled through start. Text watchers on both fields keep the send button enabled only while
 * the username has at least 3 characters and the number at least 9. A tap checks connectivity,
 * then sends both values to the API with this activity as the response listener. isLoading is set
 * when a request starts and cleared on an error, or on a success while not paused. mPaused holds
 * back the success dialog, and onResume and onConnectionChanged manage the no-connection message.
 */
package com.selvivia.android.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.network.volley.ResponseListener;
import com.selvivia.android.ui.activity.base.BaseActivity;
import com.selvivia.android.ui.fragment.ChangePwdFragment;
import com.selvivia.android.ui.fragment.dialog.CommonCloseDialog;
import com.selvivia.android.ui.widget.AbstractSimpleTextWatcher;
import com.selvivia.android.utils.ConnectionUtil;
import com.selvivia.android.utils.ViewUtil;
import com.selvivia.android.volley.VolleyError;

import de.greenrobot.event.EventBus;

public class ResetPasswordActivity extends BaseActivity
    implements ResponseListener<Void>, CommonCloseDialog.CommonDialogCloseListener, ConnectionUtil.ConnectionListener {

  private static final String TAG = ResetPasswordActivity.class.getName();
  /**
   * Minimum character count for the phone field, formatting characters included.
   */
  private static final int MIN_PHONE_NUM_LENGTH = 9;

  /**
   * Intent extra key for the username to prefill; start writes it and onCreate reads it.
   */
  public static final String PRE_POPULATE_USERNAME = "pre_populate_username";
  private EditText userName;
  private EditText phoneNumber;
  private TextView headerMessage;
  private View sendBtn;
  /**
   * True while a reset request is outstanding; startResetPassword ignores further taps while it is
   * set.
   */
  private boolean isLoading;
  private View mBackBtn;
  private TextView mErrorTextView;
  private ConnectionUtil mConnectionUtil;
  /**
   * True between onPause and onResume; a success response that arrives in that time is not shown.
   */
  private boolean mPaused;
  /**
   * Records that the persistent no-connection message is showing, so onResume clears it once the
   * network is back.
   */
  private boolean mNoConnectionMessageShown;

  /**
   * A null username still adds the extra, and onCreate reads it back as null and prefills nothing.
   */
  public static void start(Context context, String prePopulateUserName) {
    Intent intent = new Intent(context, ResetPasswordActivity.class);
    intent.putExtra(PRE_POPULATE_USERNAME, prePopulateUserName);
    context.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_reset_password);

    App.getInstance().trackScreenName("Forgot Password");

    Crashlytics.log(TAG + "ON CREATE");

    mBackBtn = _findViewById(R.id.resetPwd__backBtn);
    mBackBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });
    headerMessage = (TextView) _findViewById(R.id.resetPwd__msg);
    userName = (EditText) _findViewById(R.id.resetPwd__username);
    phoneNumber = (EditText) _findViewById(R.id.resetPwd__phonenumber);
    mErrorTextView = (TextView) _findViewById(R.id.error_message);
    // The activity serves as both the context and the listener that receives onConnectionChanged.
    mConnectionUtil = new ConnectionUtil(this, this);


    String prePropulateUsername = getIntent().getStringExtra(PRE_POPULATE_USERNAME);
    if (prePropulateUsername != null) {
      userName.setText(prePropulateUsername);
    }

    //utilities to disable SEND button on missing text entries
    userName.addTextChangedListener(new AbstractSimpleTextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        checkToEnableSend();
      }
    });
    phoneNumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher() {

      int limit = 9;

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

        // The super call keeps the base formatter's own tracking before the length check runs.
        super.onTextChanged(s, start, before, count);

        checkToEnableSend();
      }
    });

    sendBtn = _findViewById(R.id.resetPwd__okBtn);
    // The button starts disabled; a prefilled username alone cannot enable it, because the phone
    // field is still empty.
    sendBtn.setEnabled(false);
    sendBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // An offline tap shows the persistent no-connection message and sends nothing.
        if (!mConnectionUtil.isNetworkAvailable()) {
          mNoConnectionMessageShown = true;
          showErrorMessage(R.string.no_connection_message, false);
        } else {
          hideKeyboard(userName);
          // The phone number is sent as typed, formatting included; only the username is trimmed.
          startResetPassword(userName.getEditableText().toString(), phoneNumber.getEditableText().toString());
        }
      }
    });
  }

  @Override
  public void onErrorResponse(VolleyError error) {
    isLoading = false;
    // Clearing both fields fires the watchers, which disable the send button again before the
    // temporary error appears.
    userName.getText().clear();
    phoneNumber.getText().clear();
    showErrorMessage(R.string.reset_password_error_header, true);
  }

  @Override
  public void onResponse(Void response) {
    // While paused, the success is not acted on, and isLoading stays set.
    if (!mPaused)
    {
      isLoading = false;
      // A sticky post lets a change-password fragment receive the dismiss event even if it
      // registers later.
      EventBus.getDefault().postSticky(new ChangePwdFragment.DISMISS_CHNGE_PWD_FRAGMENT());
      CommonCloseDialog.getInstance(this).show(getFragmentManager(), null);
    }
  }

  @Override
  public void onCommonCloseClicked() {
    // RESULT_OK tells the caller that the reset was requested before this activity closes.
    setResult(RESULT_OK);
    onBackPressed();
  }

  @Override
  public void onBackPressed() {
    finish();
    overridePendingTransition(R.anim.anim_slide_in_from_left, R.anim.anim_slide_out_to_right);
  }

  /**
   * An error turns the header red and shakes it; any other message is shown in white.
   */
  private void stateHeaderTitle(boolean isError, int messageId) {
    headerMessage.setText(messageId);
    if (isError) {
      Animation shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
      headerMessage.setTextColor(getResources().getColor(R.color.reset_password_error));
      headerMessage.startAnimation(shakeAnimation);
    } else {
      headerMessage.setTextColor(getResources().getColor(R.color.white));
    }
  }

  private void startResetPassword(String userName, String phoneNumber) {
    String trimmedUserName = userName.trim();
    // A username of only spaces is dropped without notice: "   " meets the 3-character check that
    // enables the button, but trims to empty here.
    if (!isLoading && !TextUtils.isEmpty(trimmedUserName)) {
      isLoading = true;
      App.getApiController().resetPassword(trimmedUserName, phoneNumber, this);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    mPaused = true;
    // Connection callbacks are unregistered while the activity is in the background.
    if (mConnectionUtil != null) {
      mConnectionUtil.unregister();
    }
  }

  @Override
  public void onConnectionChanged(boolean connected) {
    if (connected) {
      clearErrorTextView();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    mPaused = false;
    // When offline on resume, the persistent message is shown. When online, the error line is
    // cleared only if it held the no-connection message, so other errors stay.
    if (!mConnectionUtil.isNetworkAvailable()) {
      mNoConnectionMessageShown = true;
      showErrorMessage(R.string.no_connection_message, false);
    } else if (mNoConnectionMessageShown) {
      clearErrorTextView();
    }
    // Focus and the keyboard go to the username field on every resume.
    userName.setFocusable(true);
    userName.requestFocus();
    showKeyboard(userName);
  }

  private void clearErrorTextView() {
    // Resetting the flag here keeps onResume from clearing the line again later.
    mNoConnectionMessageShown = false;
    mErrorTextView.setText("");
    mErrorTextView.setVisibility(View.GONE);
  }

  private void showErrorMessage(int errorTextResourceId, boolean temporary) {
    String errorText = getString(errorTextResourceId);

    showErrorMessage(errorText, temporary);
  }

  private void showErrorMessage(String errorMessage, boolean temporary) {
    // Temporary messages are handed to ViewUtil; others stay visible until they are cleared or
    // replaced.
    if (temporary) {
      ViewUtil.showTemporaryMessage(errorMessage, mErrorTextView);
    } else {
      mErrorTextView.setText(errorMessage);
      mErrorTextView.setVisibility(View.VISIBLE);
    }
  }

  private boolean areTextRequirementsMet() {

    // For example, "bob" with "0151 2345" (9 characters including the space) meets both minimums,
    // while "bo" fails the username minimum.
    return !(userName == null || phoneNumber == null) &&
        userName.getText().length() >= 3 &&
        phoneNumber.getText().length() >= MIN_PHONE_NUM_LENGTH;
  }

  private void checkToEnableSend() {
    if (areTextRequirementsMet()) {
      // The background drawable is swapped along with the enabled state, so the disabled look
      // matches.
      sendBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.common_btn_selector));
      sendBtn.setEnabled(true);
    } else {
      sendBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.common_btn_disabled));
      sendBtn.setEnabled(false);
    }
  }
}
