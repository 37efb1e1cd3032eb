/*
 * Lets a user ask the server to recover a username from a phone number. On creation the views are
 * injected, the country is preset from the default locale, and the number field is prefilled with
 * that country's dialing prefix. Tapping the location field opens a country dialog, which replaces
 * the region code and the prefix. The continue button stays disabled until the text passes a
 * length limit; when tapped with a network present, it parses the number with libphonenumber and
 * sends country code plus national number. Success hides the form and shows a close dialog;
 * failure shows an error line.
 */
package com.selvivia.android.ui.activity;

import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.crashlytics.android.Crashlytics;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.network.volley.ResponseListener;
import com.selvivia.android.ui.activity.base.BaseActivity;
import com.selvivia.android.ui.fragment.dialog.CommonCloseDialog;
import com.selvivia.android.ui.fragment.dialog.CountryDialog;
import com.selvivia.android.ui.listener.CountryAdapterListener;
import com.selvivia.android.ui.widget.ClearableEditText;
import com.selvivia.android.ui.widget.typeface.TypefaceButton;
import com.selvivia.android.utils.ConnectionUtil;
import com.selvivia.android.volley.VolleyError;

import java.util.Locale;

public class RecoverUsernameActivity extends BaseActivity implements CommonCloseDialog.CommonDialogCloseListener {

    private static final int REQUEST_CODE_LOCATION = 1;

    private ConnectionUtil mConnectionUtil;
    @InjectView(R.id.recover_username_screen)
    View mScreenContainer;
    @InjectView(R.id.location)
    EditText mLocationEditText;
    @InjectView(R.id.error_message)
    TextView mErrorTextView;
    @InjectView(R.id.number_edit_text)
    ClearableEditText mPhonenumberEditText;
    @InjectView(R.id.continue_btn)
    TypefaceButton mContinueButton;

    private PhoneNumberUtil mPhoneUtil;
    /**
     * Holds the result of the last successful parse; sendRecoverRequest reads its country code and
     * national number from here.
     */
    private Phonenumber.PhoneNumber numberProto;
    /**
     * Region code such as "DE", given to libphonenumber as the default region for parsing.
     */
    private String mPhoneCountryCode;
    /**
     * Text of the selected entry shown by the country dialog, in the form "Germany (+49)".
     */
    private String mPhoneCountryFullDesc;
    /**
     * Dialing prefix such as "+49" that the number field must start with; afterTextChanged
     * restores it whenever it is missing.
     */
    private String countryPlusCode;
    /**
     * Set once the country dialog has been opened, which lowers the enabling length limit from 11
     * to 9.
     */
    private boolean mHasChangedCountry;



    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_recover_username);
        // Injection must come before setup, because setup dereferences every injected view.
        ButterKnife.inject(this);
        setupLocationEditText();
        App.getInstance().trackScreenName("Recover Username");
    }

    private void setupLocationEditText() {

        // Without focus, a tap reaches the click listener and opens the country dialog instead of
        // the keyboard.
        mLocationEditText.setFocusable(false);
        mLocationEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToLocation();
            }
        });

        mContinueButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.common_btn_selector));
        // The button stays disabled until the length check in onTextChanged passes.
        mContinueButton.setEnabled(false);
        mContinueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no network available, a tap does nothing visible.
                if (ConnectionUtil.isNetworkAvailable(view.getContext())) {

                    try {
                        // If parsing fails, the error is logged and no request is sent.
                        numberProto = mPhoneUtil.parse(mPhonenumberEditText.getText().toString() , mPhoneCountryCode);
                    } catch (final NumberParseException eee) {
                        Crashlytics.log(eee.toString());
                        return;
                    }

                    // This runs only when the parse above succeeded, so numberProto holds the
                    // current number.
                    sendRecoverRequest();

                }
            }
        });

        // mPhoneUtil is assigned after the click listener is registered, but it is read only
        // inside listeners that run after this method returns.
        mPhoneUtil = PhoneNumberUtil.getInstance();

        Locale currentLocale = Locale.getDefault();
        String language = currentLocale.getLanguage();
        // Rebuilding the locale with English as language makes getDisplayCountry return the
        // English name, e.g. a de_DE default gives "Germany" instead of "Deutschland".
        Locale eng = new Locale("en", Locale.getDefault().getCountry());

        String country = eng.getCountry();
        // getCountryCodeForRegion returns the numeric calling code, e.g. 49 for "DE".
        int code = mPhoneUtil.getCountryCodeForRegion(country);
        String lan = eng.getDisplayCountry();



        // With code 49 and name "Germany", this yields the prefix "+49" and the description
        // "Germany (+49)".
        countryPlusCode = "+" + String.valueOf(code);
        mLocationEditText.setText(lan);
        mPhoneCountryCode = Locale.getDefault().getCountry();
        mPhoneCountryFullDesc = lan + " (+" + String.valueOf(code) + ")";
        mPhonenumberEditText.requestFocus();
        mPhonenumberEditText.setFocusable(true);

        // This watcher overrides both text callbacks without calling super, so it only enforces
        // the limit and the prefix; formatting comes from the second watcher added below.
        mPhonenumberEditText.addTextChangedListener(new PhoneNumberFormattingTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The length includes the prefix and any formatting characters: "+49 1512345" is
                // 11 characters and leaves the button disabled under limit 11, while one more
                // digit enables it.
                int l = s.length();

                int limit = 11;
                if (mHasChangedCountry) {
                    limit = 9;
                }
                mContinueButton.setEnabled(l > limit);


            }

            @Override
            public void afterTextChanged(Editable s) {
                // If an edit removed or changed the prefix, the field is reset to the bare prefix,
                // dropping the rest of the text. The reset text starts with the prefix, so the
                // callback this setText triggers does not repeat the reset.
                if (s.toString().startsWith(countryPlusCode) == false) {

                    Spannable word = new SpannableString(countryPlusCode);
                    // The span starts at index 1, so only the digits after the plus are coloured
                    // white.
                    word.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.white)), 1, countryPlusCode.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mPhonenumberEditText.setText(word);
                    Selection.setSelection(mPhonenumberEditText.getText(), mPhonenumberEditText.getText().length());

                }
            }
        });


        // The initial text is the prefix plus a space, with the prefix in grey; the cursor goes
        // after the space so typing continues from there.
        Spannable word = new SpannableString(countryPlusCode + " ");

        word.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.common_grey_text)), 0, countryPlusCode.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mPhonenumberEditText.setText(word);
        Selection.setSelection(mPhonenumberEditText.getText(), mPhonenumberEditText.getText().length());

        // The no-argument formatter formats for the country of the default locale at the time it
        // is created.
        mPhonenumberEditText.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

    }

    private void goToLocation() {
        // The flag is set before the dialog shows, so opening it switches to the limit of 9 even
        // if no country is picked.
        mHasChangedCountry = true;
        CountryDialog.newInstance(mPhoneCountryFullDesc, new CountryAdapterListener() {
            @Override
            public void onCountryClicked(String code, String description) {

                mPhoneCountryCode = code;
                mPhoneCountryFullDesc = description;
                mLocationEditText.setText(mPhoneCountryFullDesc);

                // For "Germany (+49)" the plus is at index 9. The substring from 10 to length
                // minus 1 drops the closing parenthesis and gives "49", so the prefix becomes
                // "+49". The location field then shows the text before index 8, "Germany " with
                // its trailing space.
                int findex = mPhoneCountryFullDesc.indexOf("+");
                String ccode = mPhoneCountryFullDesc.substring(findex + 1, mPhoneCountryFullDesc.length() - 1);
                countryPlusCode = "+" + ccode;
                mLocationEditText.setText(mPhoneCountryFullDesc.substring(0, findex - 1));

                // Replaces the number field with the new prefix, discarding any digits already
                // typed.
                setPhoneNumberFormat();

                try {

                    mPhoneUtil = PhoneNumberUtil.getInstance();

                    // Parses the field as it now stands, holding just the new prefix, against the
                    // newly chosen region.
                    numberProto = mPhoneUtil.parse(mPhonenumberEditText.getText().toString(), mPhoneCountryCode);
                } catch (final NumberParseException eee) {
                    if (mPhonenumberEditText == null) {
                        Crashlytics.logException(new RuntimeException("null number: " + mPhoneCountryCode));
                    }
                    else {
                        Crashlytics.logException(new RuntimeException("Bad number: " + mPhonenumberEditText.getText().toString() + " ; " + mPhoneCountryCode));
                    }
                }
            }
        }).show(getFragmentManager(), "country");
    }

    private void setPhoneNumberFormat() {
        Spannable word = new SpannableString(countryPlusCode);

        word.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.common_grey_text)), 0, countryPlusCode.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mPhonenumberEditText.setText(word);
        Selection.setSelection(mPhonenumberEditText.getText(), mPhonenumberEditText.getText().length());
    }

    @Override
    public void finish() {
        super.finish();
        hideKeyboard(mLocationEditText);
        overridePendingTransition(R.anim.anim_slide_in_from_left, R.anim.anim_slide_out_to_right);
    }

    private void sendRecoverRequest() {

        // Joins the parts without plus or separators, e.g. country code 49 and national number
        // 15123456789 give "4915123456789".
        String phone = String.valueOf(numberProto.getCountryCode()) + String.valueOf(numberProto.getNationalNumber());
        App.getApiController().recoverUsername(phone, new ResponseListener<Void>() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Connectivity is checked first, so an offline failure always shows the
                // no-connection text. Status 422 shows the no-account text, and any other failure
                // shows the general message.
                if (!ConnectionUtil.isNetworkAvailable(RecoverUsernameActivity.this)) {
                    showErrorMessage(R.string.no_connection_message);
                } else if ((error != null) && (error.networkResponse != null) && error.networkResponse.statusCode == 422) {
                    showErrorMessage(R.string.no_account_found);
                } else {

                    showErrorMessage(R.string.general_contact_error_message);
                }


            }

            @Override
            public void onResponse(Void response) {
                // The form is hidden before the close dialog appears; onCommonCloseClicked then
                // finishes the activity.
                mScreenContainer.setVisibility(View.GONE);
                CommonCloseDialog.getInstance(RecoverUsernameActivity.this).show(getFragmentManager(), null);
            }
        });
    }

    @Override
    public void onCommonCloseClicked() {
        finish();
    }

    private void clearErrorTextView() {
        mErrorTextView.setText("");
        mErrorTextView.setVisibility(View.GONE);
    }

    private void showErrorMessage(int errorTextResourceId) {
        // Resolves the string resource and shows it in the error line, which stays visible.
        String errorText = getString(errorTextResourceId);

        showErrorMessage(errorText);
    }

    private void showErrorMessage(String errorMessage) {
        mErrorTextView.setText(errorMessage);
        mErrorTextView.setVisibility(View.VISIBLE);
    }
}
