/*
 * Runs the sign-up and change-number step where the user picks a country and enters a phone
 * number. The number is then parsed with libphonenumber and sent to the API for a verification
 * code by text ("SMS") or call ("TTS"). The field always starts with a "+code" prefix that a text
 * watcher keeps in place, and a country picker changes that prefix. On a new account with
 * auto-verify support, Continue opens an in-layout overlay instead of the VerifyDialog, and a
 * blurred capture of the screen can back the transition views. Both request paths end by handing
 * the server slug and the display number to the fragment listener.
 */
package com.selvivia.android.ui.fragment;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.analytics.HHAnalytics;
import com.selvivia.android.constant.VerifyType;
import com.selvivia.android.model.RegistrationValidation;
import com.selvivia.android.model.Slug;
import com.selvivia.android.network.volley.ResponseListener;
import com.selvivia.android.notifications.TemporaryMessageEvent;
import com.selvivia.android.ui.activity.SettingsActivity;
import com.selvivia.android.ui.findfriends.SuggestedFriendsActivity;
import com.selvivia.android.ui.fragment.base.BaseSignUpFragment;
import com.selvivia.android.ui.fragment.dialog.CountryDialog;
import com.selvivia.android.ui.fragment.dialog.VerifyDialog;
import com.selvivia.android.ui.listener.CountryAdapterListener;
import com.selvivia.android.ui.login.SignUpActivity;
import com.selvivia.android.ui.widget.ClearableEditText;
import com.selvivia.android.ui.widget.LoginInterceptingEditText;
import com.selvivia.android.ui.widget.typeface.TypefaceButton;
import com.selvivia.android.ui.widget.typeface.TypefaceTextView;
import com.selvivia.android.utils.BlurBuilder;
import com.selvivia.android.utils.CompatUtil;
import com.selvivia.android.utils.RequestUrls;
import com.selvivia.android.utils.SharedPrefsManager;
import com.selvivia.android.utils.ViewUtil;
import com.selvivia.android.utils.references.RunnableCompleteListener;
import com.selvivia.android.utils.references.WeakRunnable;
import com.selvivia.android.volley.VolleyError;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

/**
 * Listens to four callbacks: the verify dialog's text/call choice, back presses caught by the two
 * edit texts, completion of the delayed transition runnable, and back presses forwarded by
 * SignUpActivity.
 */
public class VerifyProfileFragment extends BaseSignUpFragment implements VerifyDialog.VerifyDialogListener,
    LoginInterceptingEditText.BackInterceptListener, RunnableCompleteListener<RegistrationValidation>,
    SignUpActivity.SignUpBackListener {

  /**
   * Argument key holding the name of a VerifyType constant; onCreate turns it back into the enum.
   */
  static final String BUNDLE_TYPE = "vType";

  private static final String VERIFY_DIALOG_TAG = "verify";
  private static final String AUTO_VERIFY_DIALOG_TAG = "auto_verify";
  private static final int REQUEST_CODE_LOCATION = 1;

  /**
   * Static, so it is shared across instances; createBlurInBackground stores the blurred bitmap
   * here and onPause sets it back to null.
   */
  public static Bitmap blur = null;
  private ClearableEditText mPhoneNbr;

  private LoginInterceptingEditText mLocation;
  private TypefaceButton mContinueBtn;
  private View mContinueBtnContainer;
  private View autoVerifyDialog;

  private TypefaceTextView mHeader;
  private TypefaceTextView mMsg;
  private TypefaceTextView mBackBtn;
  private TextView mMoreLink;
  private View mProgressView;
  /**
   * Set once in onCreate from CompatUtil.supportsAutoVerify; it decides whether Continue may open
   * the auto-verify overlay.
   */
  private boolean mUseAutoVerify;
  /**
   * Dialling prefix such as "+1", kept at the start of the number field. It is first taken from
   * the default locale and then from each country the user picks.
   */
  private String countryPlusCode;
  private View verifyContainer;
  private View transmissionMessageContainer;
  private View mTransitionView1;
  private View mTransitionView2;
  private View mRootView;
  private PhoneNumberUtil phoneUtil;
  /**
   * Last successfully parsed number. It is null until Continue parses valid input or after a
   * failed parse there, and the send paths read it.
   */
  private Phonenumber.PhoneNumber numberProto;
  private boolean mAutoVerifyFailed = false;

  /**
   * True while the field still holds a number read from the device. Touching the field or opening
   * the auto-verify overlay clears it, and while it is true the keyboard stays hidden on resume.
   */
  private boolean couldReadPhoneNumber = false;
  /**
   * Keeps the first value of couldReadPhoneNumber for analytics ("Phone Populated"); nothing
   * clears it.
   */
  private boolean couldReadPhoneNumberOriginally = false;

  private VerifyType mVerifyType;
  /**
   * Region code passed to PhoneNumberUtil.parse as the default region, first the locale's country
   * and then the picked one.
   */
  private String mPhoneCountryCode;
  /**
   * Always has the form "Name (+code)", because goToLocation cuts the code out of it by position.
   */
  private String mPhoneCountryFullDesc;
  private String mFormatedNumber;
  private Resources mResources;
  private PhoneNumberFormattingTextWatcher mPhoneNumberFormattingTextWatcher;
  /**
   * Set on the first country-picker open; it lowers the length needed to enable Continue from more
   * than 11 characters to more than 9.
   */
  private boolean mHasChangedCountry;
  private boolean disableBack = false;
  private Point mScreenSize;

  /**
   * Only the type name goes into the arguments. The listener is set directly on the instance.
   */
  public static VerifyProfileFragment newInstance(SignUpListener listener, String type) {
    VerifyProfileFragment f = new VerifyProfileFragment();
    Bundle args = new Bundle();
    args.putString(BUNDLE_TYPE, type);
    f.setArguments(args);
    f.setFragmentListener(listener);
    return f;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // VerifyType.valueOf throws if the argument is missing or is not a constant name, so callers
    // must pass a valid type. It runs before onCreateView because bindViews and setHeaderText
    // branch on mVerifyType.
    mVerifyType = VerifyType.valueOf(getArguments().getString(BUNDLE_TYPE));
    mResources = getResources();
    if (mVerifyType == VerifyType.NEW) {
      App.getInstance().trackScreenName("Enter Phone Number");
    } else {
      App.getInstance().trackScreenName("Change Phone New");
    }

    mUseAutoVerify = CompatUtil.supportsAutoVerify(mResources);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_verify_profile, container, false);
    bindViews(view);

    // Records the display size in pixels into mScreenSize, using the window manager reached
    // through the inflated view's context.
    WindowManager wm =
        (WindowManager) mContinueBtnContainer.getRootView().getContext().getSystemService(
            Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    mScreenSize = new Point();
    display.getSize(mScreenSize);

    // Runs after bindViews. For CHANGE it replaces the prefilled field text with the stored
    // number, which then goes through the watcher's prefix check.
    setHeaderText();

    mRootView = view;

    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // The keyboard is hidden only when the field was prefilled from the device, so the user can
    // review the number before editing it.
    if (couldReadPhoneNumber) {
      hideKeyboard(mPhoneNbr);
    }
  }

  @Override
  public void onTxtClicked() {
    // Reached from the verify dialog and from the auto-verify overlay. numberProto was parsed when
    // Continue was tapped, so null here means that parse failed.
    if (numberProto == null) {
      showErrorMessage(R.string.invalid_nbr, false);
    } else {
      // Display form passed to onVerifyCodeSent: "+", the country code and the national format
      // with no separator in between. For country code 44 and national "020 7946 0000" this gives
      // "+44020 7946 0000".
      mFormatedNumber = "+" + numberProto.getCountryCode()
          + phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
      if (mVerifyType == VerifyType.NEW) {
        registerNewRegistration("SMS");
      } else {
        changePhoneNumber("SMS");
      }
    }
  }

  @Override
  public void onCallClicked() {
    if (numberProto == null) {
      showErrorMessage(R.string.invalid_nbr, false);
    } else {
      // Same as the text path except the validation type is "TTS", which asks for the code by
      // call.
      mFormatedNumber = "+" + numberProto.getCountryCode()
          + phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
      if (mVerifyType == VerifyType.NEW) {
        registerNewRegistration("TTS");
      } else {
        changePhoneNumber("TTS");
      }
    }
  }

  @Override
  protected void bindViews(View v) {
    super.bindViews(v);

    mHeader = (TypefaceTextView) v.findViewById(R.id.verifyProfile__headerTitle);
    mMsg = (TypefaceTextView) v.findViewById(R.id.verifyProfile___headerMsg);

    // Views are bound before the listeners and the phone utility below are set up; mPhoneNbr
    // itself is only found further down, so the listeners reach it at click time.
    setupMoreLink(v);
    mContinueBtnContainer = v.findViewById(R.id.continue_button_container);
    mProgressView = v.findViewById(R.id.loading);
    autoVerifyDialog = v.findViewById(R.id.auto_verify_dialog);
    verifyContainer = v.findViewById(R.id.verifyContainer);
    mTransitionView1 = v.findViewById(R.id.transition_1);
    mTransitionView2 = v.findViewById(R.id.transition_2);
    transmissionMessageContainer = v.findViewById(R.id.transition_message);

    mBackBtn = (TypefaceTextView) v.findViewById(R.id.backBtn);
    mBackBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (getFragmentListener() != null) {
          getFragmentListener().onBackClicked();
        }
      }
    });

    mLocation = (LoginInterceptingEditText) v.findViewById(R.id.location);
    // Not focusable, so a tap opens the country picker instead of the keyboard.
    mLocation.setFocusable(false);
    mLocation.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        goToLocation();
      }
    });

    mContinueBtn = (TypefaceButton) v.findViewById(R.id.continue_btn);
    mContinueBtn.
        setBackgroundDrawable(getResources().getDrawable(R.drawable.common_btn_selector));
    mContinueBtn.setEnabled(false);
    if (mVerifyType == VerifyType.NEW) {
      mContinueBtn.setText(getString(R.string.verify));
    }
    mContinueBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Flow: no network shows an error; otherwise the text is parsed, a valid number opens a
        // dialog, and anything else shows the invalid-number error.
        if (!isNetworkAvailable()) {
          showErrorMessage(R.string.no_connection_message, false);
        } else {
          try {
            // All "+" signs are stripped and a single "+" is added back, so the text always parses
            // as an international number. mPhoneCountryCode only acts as the fallback region.
            String enteredString = mPhoneNbr.getText().toString().replace("+", "");
            numberProto = phoneUtil.parse("+" + enteredString, mPhoneCountryCode);
          } catch (NumberParseException eee) {
            numberProto = null;
            Crashlytics.log(eee.toString());
          }

          if (numberProto != null && phoneUtil.isValidNumber(numberProto)) {
            // A new account on a phone with a SIM picks between a text and a call.
            if (!mUseAutoVerify || mAutoVerifyFailed || mVerifyType != VerifyType.NEW) {
              // normal verify, also if they try change
              showVerifyDialog();
            } else {
              // Used only for NEW accounts on devices that support auto-verify, while
              // mAutoVerifyFailed is false.
              showAutoVerifyDialog();
            }
          } else {
            showErrorMessage(R.string.invalid_nbr, false);
          }
        }
      }
    });

    // Defaults come from the device locale. For locale country "US", getCountryCodeForRegion gives
    // 1, so the prefix is "+1" and the description is the display country plus " (+1)".
    phoneUtil = PhoneNumberUtil.getInstance();
    Locale locale = Locale.getDefault();
    int countryCode = phoneUtil.getCountryCodeForRegion(locale.getCountry());
    String defaultFullDesc = locale.getDisplayCountry();
    countryPlusCode = "+" + String.valueOf(countryCode);
    mLocation.setText(defaultFullDesc);

    mPhoneCountryCode = Locale.getDefault().getCountry();
    mPhoneCountryFullDesc = defaultFullDesc + " (+" + String.valueOf(countryCode) + ")";

    mPhoneNbr = (ClearableEditText) v.findViewById(R.id.nbr);
    mPhoneNbr.requestFocus();
    mPhoneNbr.setFocusable(true);
    mPhoneNbr.setBackInterceptListener(this);
    mLocation.setBackInterceptListener(this);
    // Neither override calls super, so the base class's own formatting does not run and only these
    // two checks apply to the field.
    mPhoneNbr.addTextChangedListener(new PhoneNumberFormattingTextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        int length = s.length();
        // s includes the "+code " prefix and any separators. With the default limit of 11,
        // Continue enables from 12 characters up; after a country change, from 10.
        int limit = mHasChangedCountry ? 9 : 11;

        mContinueBtn.setEnabled(length > limit);
      }

      @Override
      public void afterTextChanged(Editable s) {
        // If an edit removed or changed the prefix, the whole field is reset to just the prefix
        // and the cursor moves to its end. The reset text then starts with the prefix, so the
        // second pass through this method changes nothing.
        if (!s.toString().startsWith(countryPlusCode)) {
          Spannable modifiedText = new SpannableString(countryPlusCode);
          modifiedText.setSpan(new ForegroundColorSpan(
                  getResources().getColor(R.color.white)),
              1, countryPlusCode.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

          mPhoneNbr.setText(modifiedText);
          Selection.setSelection(mPhoneNbr.getText(), mPhoneNbr.getText().length());
        }
      }
    });

    // The device number is read with its "+" removed, because countryPlusCode is added in front
    // below.
    String autoReadNumber = CompatUtil.getPhoneNumber();

    if (autoReadNumber != null) {
      // clean the number
      autoReadNumber = autoReadNumber.replace("+", "");
    }

    String initText;

    // The field is prefilled only for NEW accounts, and only when a non-empty number was read that
    // has no run of seven zeros.
    if (mVerifyType == VerifyType.NEW
        && autoReadNumber != null && !autoReadNumber.isEmpty() && !autoReadNumber.contains(
        "0000000")) {
      try {
        // The read number is parsed together with the locale prefix and shown in national format
        // after the prefix. If parsing throws, the raw digits follow the prefix and a space.
        initText = countryPlusCode + PhoneNumberUtil.getInstance().format(PhoneNumberUtil.getInstance().parse(
            countryPlusCode + " " + autoReadNumber, mPhoneCountryCode
        ), PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
      } catch (Exception e){
        initText = countryPlusCode + " " + autoReadNumber;
      }
      couldReadPhoneNumber = true;
      couldReadPhoneNumberOriginally = true;
    } else {
      initText = countryPlusCode + " ";
    }

    // The prefix is coloured grey, unlike the white span applied when the watcher resets the
    // field. The cursor is then put at the end so typing appends.
    Spannable modifiedText = new SpannableString(initText);
    modifiedText.setSpan(
        new ForegroundColorSpan(getResources().getColor(R.color.common_grey_text)), 0,
        countryPlusCode.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
    );
    mPhoneNbr.setText(modifiedText);
    Selection.setSelection(mPhoneNbr.getText(), mPhoneNbr.getText().length());

    mPhoneNbr.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Returns false so the touch still reaches the edit text; it only records that the user
        // interacted with the field.
        couldReadPhoneNumber = false;
        return false;
      }
    });
  }

  private void setupMoreLink(View v) {
    mMoreLink = (TextView) v.findViewById(R.id.more_link);
    mMoreLink.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent moreLink = new Intent(Intent.ACTION_VIEW);
        moreLink.setData(Uri.parse(RequestUrls.buildMoreInfoForPhoneNumberUrl()));
        startActivity(moreLink);
      }
    });

    // The span covers the last linkText.length() characters, so it only matches when the footer
    // format places the link at its end. For a 30-character result and a 10-character link,
    // characters 20 to 30 are coloured.
    String linkText = getString(R.string.verify_profile_link_text);
    String string = String.format(getString(R.string.verify_profile_footer1), linkText);
    int linkEnd = string.length();
    int linkStart = linkEnd - linkText.length();

    SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(string);
    spannableStringBuilder.setSpan(
        new ForegroundColorSpan(getResources().getColor(R.color.hyper_green)), linkStart, linkEnd,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

    mMoreLink.setText(spannableStringBuilder);
  }

  /**
   * Resets the field to the bare prefix after a country change, discarding any digits already
   * typed.
   */
  private void setPhoneNumberFormat() {
    Spannable modifiedText = new SpannableString(countryPlusCode);
    modifiedText.setSpan(
        new ForegroundColorSpan(getResources().getColor(R.color.common_grey_text)), 0,
        countryPlusCode.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
    );
    mPhoneNbr.setText(modifiedText);
    Selection.setSelection(mPhoneNbr.getText(), mPhoneNbr.getText().length());
  }

  private void setHeaderText() {
    if (mVerifyType == VerifyType.CHANGE) {
      mHeader.setText(getString(R.string.change_ph_header));
      mMsg.setText(getString(R.string.change_ph_msg));
      mPhoneNbr.setText(
          SharedPrefsManager.getInstance(App.getInstance()).getUserPhoneNbr());
    } else if (mVerifyType == VerifyType.NEW) {
      mHeader.setText(getString(R.string.verify_profile_title));
      mMsg.setText(getString(R.string.verify_profile_msg));
    }
  }

  private void showVerifyDialog() {
    // The stored number and fullNumber both have the form country code then national digits
    // without "+". For code 1 and national 4155550100, fullNumber is "14155550100".
    if (mVerifyType == VerifyType.CHANGE) {
      String existingNumber = SharedPrefsManager.getInstance(App.getInstance()).getUserPhoneNbr();
      String fullNumber =
          String.valueOf(numberProto.getCountryCode()) + String.valueOf(numberProto.getNationalNumber());

      if (existingNumber != null && !existingNumber.isEmpty() && existingNumber.equals(fullNumber.trim())) {
        // show a message stating they have the same number
        String message =
            String.format(getString(R.string.confirm_number_change), fullNumber);
        // The activity is finished and the message is posted sticky, so a subscriber that
        // registers later still receives it.
        getActivity().finish();
        TemporaryMessageEvent event = new TemporaryMessageEvent();
        event.message = message;
        EventBus.getDefault().postSticky(event);
      }
    } else {
      // analytics
      trackEnteredPhoneNumber(getCurrentPhone());
    }

    // The dialog shows the raw field text, and its text/call callbacks come back to onTxtClicked
    // and onCallClicked.
    VerifyDialog
        .newInstance(this, mPhoneNbr.getText().toString(),
            VERIFY_DIALOG_TAG)
        .show(getFragmentManager(), VERIFY_DIALOG_TAG);
  }

  private void showAutoVerifyDialog() {
    // Cleared so that later resumes show the keyboard again.
    couldReadPhoneNumber = false;

    transmissionMessageContainer.setVisibility(View.GONE);
    autoVerifyDialog.setVisibility(View.VISIBLE);
    autoVerifyDialog.findViewById(R.id.verify_txt).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Each choice logs the analytics action, starts the request and then hides the overlay,
        // which brings the keyboard back.
        HHAnalytics.trackSignUpEventWithAction("Selected SMS Code");
        onTxtClicked();
        closeAutoVerifyDialog();
      }
    });

    autoVerifyDialog.findViewById(R.id.verify_call).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        HHAnalytics.trackSignUpEventWithAction("Selected TTS Code");
        onCallClicked();
        closeAutoVerifyDialog();
      }
    });

    autoVerifyDialog.findViewById(R.id.verify_cancel).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Cancelling also re-enables back navigation in SignUpActivity.
        closeAutoVerifyDialog();

        if (getActivity() != null && getActivity() instanceof SignUpActivity) {
          ((SignUpActivity) getActivity()).setBackDisabled(false);
        }
      }
    });
  }

  @Override
  public void backPressed() {
    // Acts only while the auto-verify overlay is visible; otherwise a back press forwarded here
    // does nothing.
    if (autoVerifyDialog != null) {
      if (autoVerifyDialog.getVisibility() == View.VISIBLE) {
        closeAutoVerifyDialog();

        disableBack = false;

        if (getActivity() != null && getActivity() instanceof SignUpActivity) {
          ((SignUpActivity) getActivity()).setBackDisabled(false);
        }
      }
    }
  }

  private void closeAutoVerifyDialog() {
    // Hides the first transition view together with the overlay, so isAutoVerifying no longer
    // reports that view.
    mTransitionView1.setVisibility(View.GONE);
    autoVerifyDialog.setVisibility(View.GONE);
    ViewUtil.showKeyboardForced(mPhoneNbr);
  }

  private void trackEnteredPhoneNumber(String number) {
    HHAnalytics.trackSignUpEventWithAction("Entered Phone", " valid");

    if (getActivity() != null) {
      Map<String, Object> map = new HashMap<String, Object>();
      map.put("Step", "Entered Phone Number");
      map.put("Phone Populated", couldReadPhoneNumberOriginally);
      HHAnalytics.trackEventWithProperties(getActivity(), "Sign Up", map);

      // For locale countries where CompatUtil.supportsPrefill is false, the entered number is
      // recorded in Crashlytics as a non-fatal exception.
      if (!CompatUtil.supportsPrefill(Locale.getDefault().getCountry())) {
        Crashlytics.logException(new RuntimeException("Entered number captured: " + number));
      }
    }
  }

  private void goToLocation() {
    // Set before the picker appears, so even a dismissed picker lowers the Continue length limit.
    mHasChangedCountry = true;
    FragmentManager fm = getActivity().getFragmentManager();
    CountryDialog.newInstance(mPhoneCountryFullDesc, new CountryAdapterListener() {
      @Override
      public void onCountryClicked(String countryCode, String fullDescription) {
        mPhoneCountryCode = countryCode;
        mPhoneCountryFullDesc = fullDescription;

        mLocation.setText(mPhoneCountryFullDesc);
        // For "Canada (+1)", plusIndex is 9, substring(9, 10) gives "1", and the location text
        // becomes substring(0, 7), "Canada ", with the trailing space kept.
        int plusIndex = mPhoneCountryFullDesc.indexOf("+") + 1;
        String mobileCountryCode =
            mPhoneCountryFullDesc.substring(plusIndex, mPhoneCountryFullDesc.length() - 1);
        countryPlusCode = "+" + mobileCountryCode;
        mLocation.setText(mPhoneCountryFullDesc.substring(0, plusIndex - 2));
        setPhoneNumberFormat();

        try {
          phoneUtil = PhoneNumberUtil.getInstance();
          // Parses the field right after it was reset to the bare prefix. If this throws, the
          // failure is logged and numberProto keeps its earlier value.
          numberProto = phoneUtil.parse(mPhoneNbr.getText().toString(), mPhoneCountryCode);
        } catch (NumberParseException e) {
          if (mPhoneNbr == null) {
            Crashlytics.logException(new RuntimeException("null number: " + mPhoneCountryCode));
          } else {
            Crashlytics.logException(new RuntimeException("Bad number: "
                + mPhoneNbr.getText().toString()
                + " ; " + mPhoneCountryCode));
          }
        }
      }
    }).show(fm, "country");
  }

  /**
   * Call only after numberProto is set; onTxtClicked and onCallClicked check that before calling.
   */
  private void registerNewRegistration(final String validationType) {
    mProgressView.setVisibility(View.VISIBLE);

    String fullNumber =
        String.valueOf(numberProto.getCountryCode()) + String.valueOf(numberProto.getNationalNumber());

    // The number is saved before the request is made, so it is already stored when the request
    // fails.
    SharedPrefsManager.getInstance(App.getInstance()).setUserPhoneNbr(fullNumber);
    App.getApiController().registerWithPhone(fullNumber, validationType, new ResponseListener<Slug>() {
      @Override
      public void onResponse(Slug response) {
        mProgressView.setVisibility(View.GONE);

        // hand the slug to the listener
        String slug = response.getSlug();
        // The slug is passed on first, then the display number and the chosen validation type.
        if (getFragmentListener() != null) {
          getFragmentListener().onSlugCreated(slug);
          getFragmentListener().onVerifyCodeSent(mFormatedNumber, validationType);
        }

        if (mPhoneNbr != null) {
          // Clearing the field makes the watcher restore the bare prefix, and Continue is disabled
          // until new input meets the length limit.
          mPhoneNbr.setText("");
        }
        if (mContinueBtn != null) {
          mContinueBtn.setEnabled(false);
        }
      }

      @Override
      public void onErrorResponse(VolleyError error) {
        // On failure the keyboard comes back and back navigation is re-enabled, so the user can
        // fix the number.
        ViewUtil.showKeyboardForced(mPhoneNbr);
        if (getActivity() != null && getActivity() instanceof SignUpActivity) {
          ((SignUpActivity) getActivity()).setBackDisabled(false);
        }

        mProgressView.setVisibility(View.GONE);
        showErrorMessage(R.string.invalid_nbr, false);
      }
    });
  }

  /**
   * Unlike registration, it neither stores the number beforehand nor clears the field on success.
   */
  private void changePhoneNumber(final String validationType) {
    final String fullNumber =
        String.valueOf(numberProto.getCountryCode()) + String.valueOf(numberProto.getNationalNumber());

    mProgressView.setVisibility(View.VISIBLE);
    // Sends the stored user id together with the new number and validation type.
    App.getApiController().startPhoneNumberChange(
        SharedPrefsManager.getInstance(App.getInstance()).getUserId(), fullNumber, validationType,
        new ResponseListener<Slug>() {
          @Override
          public void onResponse(Slug response) {
            mProgressView.setVisibility(View.GONE);

            // hand the slug to the listener
            String slug = response.getSlug();
            if (getFragmentListener() != null) {
              getFragmentListener().onSlugCreated(slug);
              getFragmentListener().onVerifyCodeSent(mFormatedNumber, validationType);
            }
          }

          @Override
          public void onErrorResponse(VolleyError error) {
            mProgressView.setVisibility(View.GONE);
            showErrorMessage(R.string.invalid_nbr, false);
          }
        }
    );
  }

  @Override
  public void backEventIntercepted() {
    // Back presses caught by the edit texts are passed to the activity unless disableBack is set.
    if (getActivity() != null && !disableBack) {
      getActivity().onBackPressed();
    }
  }

  private String getCurrentPhone() {
    // Returns country code plus national format with no "+", or "" when no number has been parsed
    // yet.
    return (numberProto != null && phoneUtil != null) ? numberProto.getCountryCode()
        + phoneUtil.format(numberProto,
        PhoneNumberUtil.PhoneNumberFormat.NATIONAL) : "";
  }

  private void hideKeyboard(View view) {
    InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(
        Activity.INPUT_METHOD_SERVICE);
    // The view argument only provides the context; the window token always comes from mLocation.
    imm.hideSoftInputFromWindow(mLocation.getWindowToken(), 0);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Drops the static blur bitmap so it is not held while the fragment is paused.
    blur = null;

    handleMessageIntercept(false);

    hideKeyboard(mPhoneNbr);

    EventBus.getDefault().unregister(this);
  }

  @Override public void onResume() {
    super.onResume();

    handleMessageIntercept(true);

    // The keyboard is forced open only when the field was not prefilled and neither transition
    // view is showing.
    if (!couldReadPhoneNumber && !isAutoVerifying()) {
      ViewUtil.showKeyboardForced(mPhoneNbr);
    }
  }

  private void handleMessageIntercept(boolean resume) {
    // Message interception is toggled only for CHANGE inside SettingsActivity, with true on resume
    // and false on pause.
    if (mVerifyType == VerifyType.CHANGE
      && getActivity() != null && getActivity() instanceof SettingsActivity) {
      ((SettingsActivity) getActivity()).interceptMessages(resume);
    }
  }

  private boolean isAutoVerifying() {
    return (mTransitionView1.getVisibility() == View.VISIBLE || mTransitionView2.getVisibility() == View.VISIBLE);
  }

  private void showTransitionScreen(RegistrationValidation response) {
    // Shows the second transition view, then posts a runnable after 4000 ms that is given this
    // fragment and the response. onRunableComplete is this fragment's callback for that listener
    // interface and leads to goToSuggestedFriends.
    mTransitionView2.setVisibility(View.VISIBLE);

    // continue after a delay
    new Handler().postDelayed(new WeakRunnable("", this, response), 4000);
  }

  private void goToSuggestedFriends(RegistrationValidation response) {
    // Needs an attached activity, because the activity is both the launch context and the one
    // finished afterwards.
    SuggestedFriendsActivity.launch(getActivity(), response.user.getUserName(),
        response.user.getId());
    getActivity().finish();
  }

  private void createBlurInBackground() {
    // defer delays createBlur until subscription, so the capture runs on a new thread and the
    // result is delivered on the main thread.
    Observable
      .defer(new Func0<Observable<Bitmap>>() {
        @Override public Observable<Bitmap> call() {
          return Observable.just(createBlur());
        }
      })
      .subscribeOn(Schedulers.newThread())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(new Action1<Bitmap>() {
        @Override public void call(Bitmap bitmap) {
          // Skips everything when the views are gone. A null bitmap, which createBlur returns
          // without an activity, still shows the overlay but keeps the existing backgrounds.
          if (mTransitionView1 != null) {
            VerifyProfileFragment.blur = bitmap;
            mTransitionView1.setVisibility(View.VISIBLE);
            transmissionMessageContainer.setVisibility(View.VISIBLE);

            // The empty click listener makes the overlay consume taps, so views underneath do not
            // receive them.
            mTransitionView1.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                // do nothing
              }
            });

            if (bitmap != null) {
              mTransitionView1.setBackground(new BitmapDrawable(mResources, bitmap));
              mTransitionView2.setBackground(new BitmapDrawable(mResources, bitmap));
            }
          }
        }
      }, new Action1<Throwable>() {
          @Override public void call(Throwable throwable) {
            // On failure both transition views get a plain black background instead of the blur,
            // and the error is logged.
            mTransitionView1.setVisibility(View.VISIBLE);
            transmissionMessageContainer.setVisibility(View.VISIBLE);
            mTransitionView1.setBackgroundColor(mResources.getColor(R.color.black));
            mTransitionView2.setBackgroundColor(mResources.getColor(R.color.black));

            Crashlytics.logException(throwable);
          }
      });
  }

  private Bitmap createBlur() {
    Bitmap scaledBmap = null;

    if (getActivity() != null) {
      // The old cache is destroyed first so the capture reflects the current screen. The captured
      // bitmap is recycled once BlurBuilder.blur has produced its result.
      mRootView.destroyDrawingCache();
      mRootView.setDrawingCacheEnabled(true);
      mRootView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_AUTO);
      mRootView.buildDrawingCache();
      // capture the current screen and blur it
      Bitmap bmp = mRootView.getDrawingCache();

      scaledBmap = BlurBuilder.blur(bmp);
      bmp.recycle();
    }

    return scaledBmap;
  }

  /**
   * Called with the response bound to the delayed runnable in showTransitionScreen; the id is not
   * used.
   */
  @Override public void onRunableComplete(String id, RegistrationValidation response) {
    goToSuggestedFriends(response);
  }
}
