package com.selvivia.android.parties;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.analytics.HHAnalytics;
import com.selvivia.android.model.server.responses.PartyCover;
import com.selvivia.android.network.volley.ResponseListener;
import com.selvivia.android.ui.activity.base.BaseActivity;
import com.selvivia.android.ui.widget.SwitchView;
import com.selvivia.android.volley.VolleyError;

import java.lang.ref.WeakReference;

/**
 * Allows user to create a party.
 */
public class CreatePartyActivity extends BaseActivity {
    /**
     * Text colors for the Public and Private labels; loaded in onCreate before setPrivate first
     * reads them, so setPrivate must not run earlier.
     */
    private int disabledTextColor;
    private int activeTextColor;

    /**
     * Guards against sending a second create request while one is pending; cleared only by an
     * error response, so after success the screen finishes instead.
     */
    private boolean isWorkingToCreateParty = false;

    private int mScreenWidth;
    private int mScreenHeight;

    @InjectView(R.id.create_party_button) Button mCreatePartyButton;
    @InjectView(R.id.privacy_switch) SwitchView mPrivacySwitchView;
    @InjectView(R.id.public_label) TextView mPublicLabel;
    @InjectView(R.id.private_label) TextView mPrivateLabel;
    @InjectView(R.id.party_name_edit_text) EditText mPartyNameEditText;
    @InjectView(R.id.loading) View mLoadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_party_activity);
        ButterKnife.inject(this);

        App.getInstance().trackScreenName("Party Create");

        // Must run before configureEditTextSize, which sizes the field from mScreenWidth.
        getScreenDemensions();
        configureEditTextSize();

        disabledTextColor = getResources().getColor(R.color.common_grey_text);
        activeTextColor = getResources().getColor(R.color.white);

        // constrain for length and all caps
        mPartyNameEditText.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(30)});

        // default to private on
        mPrivacySwitchView.setChecked(true);
        // Applied directly because setChecked happens before the listener is attached, so the
        // listener does not fire for the default.
        setPrivate(true);

        mPrivacySwitchView.setOnCheckedChangeListener(new SwitchView.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchView switchView, boolean isChecked) {
                setPrivate(isChecked);
            }
        });

        mPartyNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // The create button is enabled only while the name holds at least one character.
                mCreatePartyButton.setEnabled(s != null && s.length() > 0);
            }
        });
    }

    private void getScreenDemensions() {
        mScreenWidth = getScreenWidth();
        mScreenHeight = getScreenHeight();
    }

    private void configureEditTextSize() {
        ViewGroup.LayoutParams params = mPartyNameEditText.getLayoutParams();
        // Field spans the screen less default_padding on each side, e.g. 1080 px wide with 48 px
        // padding gives 984 px.
        params.width = mScreenWidth - (2 * getResources().getDimensionPixelSize(R.dimen.default_padding));
        mPartyNameEditText.setLayoutParams(params);

        // Shifts the field right by one padding so the two margins come out equal.
        mPartyNameEditText.setTranslationX(getResources().getDimensionPixelSize(R.dimen.default_padding));

        float densityMultiplier = getResources().getDisplayMetrics().density;
        // Text size in pixels, written back in pixels through setTextSize.
        float currentSizeTrue = mPartyNameEditText.getTextSize();

        TextPaint textPaint = new TextPaint();
        textPaint.setTextSize(currentSizeTrue);

        float textWidth = textPaint.measureText(mPartyNameEditText.getHint().toString());

        // Shrinks the size one unit at a time until the hint fits within the width less 150 px;
        // the != 1 test stops the loop at size 1 when nothing fits.
        while (textWidth > (params.width - 150) && currentSizeTrue != 1) {
            currentSizeTrue--;
            textPaint.setTextSize(currentSizeTrue);
            textWidth = textPaint.measureText(mPartyNameEditText.getHint().toString());
        }

        mPartyNameEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentSizeTrue);
    }

    /**
     * Highlights the chosen label, greys the other and swaps the button style; true means private.
     */
    private void setPrivate(boolean isPrivate) {
        mPublicLabel.setTextColor(isPrivate ? disabledTextColor : activeTextColor);
        mPrivateLabel.setTextColor(isPrivate ? activeTextColor : disabledTextColor);
        mCreatePartyButton.setBackgroundResource(isPrivate
                ? R.drawable.purple_btn_selector : R.drawable.sharp_btn_selector);
    }

    @OnClick(R.id.exitButton)
    public void onExitButtonClicked(){
        finish();
    }

    @OnClick(R.id.exitButtonFrame)
    public void onExitButtonFrameClicked(){
        finish();
    }

    public static void launch(Activity origin){
        Intent launcher = new Intent(origin, CreatePartyActivity.class);

        origin.startActivity(launcher);
        origin.overridePendingTransition(R.anim.anim_slide_up, R.anim.anim_no_change);
    }

    @OnClick(R.id.create_party_button)
    public void onCreatePartyClicked(){
        // Ignores taps while a request is in flight.
        if(!isWorkingToCreateParty){
            isWorkingToCreateParty = true;
            App.getApiController().createParty(
                    mPartyNameEditText.getText().toString().toUpperCase(),
                    mPrivacySwitchView.isChecked(),
                    new CreatePartyResponseListener(this));

            mLoadingView.setVisibility(View.VISIBLE);
        }
    }


    public void onCreateError(){
        mLoadingView.setVisibility(View.GONE);
    }

    public static class LaunchCreatedPartyEvent{
        public PartyCover partyToLaunch;
    }

    public void onCreateFinished(PartyCover response){
        if(mLoadingView != null){
            mLoadingView.setVisibility(View.GONE);
        }

        HHAnalytics.trackPartyStart(this, response);
        // A privacy value of 0 is passed to the viewer as the boolean flag.
        PartyViewerActivity.launch(this, response, response.privacy == 0);
        finish();
    }

    /**
     * Holds the activity weakly so a late response does not keep a finished activity alive; the
     * callbacks do nothing to the screen once it has been collected.
     */
    private class CreatePartyResponseListener implements ResponseListener<PartyCover> {

        private final WeakReference<CreatePartyActivity> mActivity;

        public CreatePartyResponseListener(CreatePartyActivity activity){
            mActivity = new WeakReference<CreatePartyActivity>(activity);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Resets the outer instance's flag directly, even if the weak reference has already
            // cleared.
            isWorkingToCreateParty = false;

            if(mActivity.get() != null){
                mActivity.get().onCreateError();
            }

            Crashlytics.logException(error);
        }

        @Override
        public void onResponse(PartyCover response) {
            if(mActivity.get() != null){
                mActivity.get().onCreateFinished(response);
            }
        }
    }

    @Override
    public boolean supportsBannerAd() {
        return false;
    }
}
