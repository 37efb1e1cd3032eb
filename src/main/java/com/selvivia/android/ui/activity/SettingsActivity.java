/*
 * Hosts the settings screen and the sub-screens it opens. Callbacks that open a sub-screen replace
 * the fragment_container content, push a back-stack entry and hide the toolbar; completion
 * callbacks pop entries and show the toolbar again. The phone change flow goes from verify to code
 * entry and then pops both, and the password flow runs a current-password step and then a
 * new-password step. mPhoneNumber and mSlug carry values between callbacks, so onSlugCreated and
 * onVerifyCodeSent must run before the steps that read them. Logout and confirmed account deletion
 * both end in logout(), which clears local state and restarts at WelcomeActivity.
 */
package com.selvivia.android.ui.activity;

import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.iid.InstanceID;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.analytics.HHAnalytics;
import com.selvivia.android.constant.FragmentTag;
import com.selvivia.android.constant.VerifyType;
import com.selvivia.android.db.requests.ClearDbRequest;
import com.selvivia.android.network.volley.ResponseListener;
import com.selvivia.android.ui.activity.base.BaseActivity;
import com.selvivia.android.ui.fragment.ChangePwdFragment;
import com.selvivia.android.ui.fragment.DeleteAccountFragment;
import com.selvivia.android.ui.fragment.EnterCodeFragment;
import com.selvivia.android.ui.fragment.SettingsFragment;
import com.selvivia.android.ui.fragment.VerifyProfileFragment;
import com.selvivia.android.ui.fragment.base.BaseSignUpFragment;
import com.selvivia.android.ui.login.WelcomeActivity;
import com.selvivia.android.ui.widget.typeface.TypefaceTextView;
import com.selvivia.android.utils.EnvManager;
import com.selvivia.android.utils.NotificationManager;
import com.selvivia.android.utils.SharedPrefsManager;
import com.selvivia.android.utils.ViewUtil;
import com.selvivia.android.volley.VolleyError;

import java.lang.ref.WeakReference;

public class SettingsActivity extends BaseActivity implements
        SettingsFragment.SettingsFragmentListener, BaseSignUpFragment.SignUpListener {

    private static final String TAG = SettingsActivity.class.getName();

    @InjectView(R.id.toolbar)
    View mToolbar;
    @InjectView(R.id.main_title)
    TypefaceTextView mTitle;
    @InjectView(R.id.sub_title)
    TypefaceTextView mSubtitle;
    @InjectView(R.id.btnBack)
    View mBackArrow;
    @InjectView(R.id.error_message)
    TextView mErrorTextView;
    @InjectView(R.id.info_message)
    TextView mInfoTextView;
    @InjectView(R.id.btnSearch)
    View searchView;

    /**
     * Set in onVerifyCodeSent and reused in the success message in onCodeValidated.
     */
    private String mPhoneNumber;
    /**
     * Set in onSlugCreated and passed to EnterCodeFragment; it stays null if onSlugCreated has not
     * run.
     */
    private String mSlug;
    /**
     * Stays false until interceptMessages is called, and is reported by supressGlobalErrorBanner.
     */
    private boolean shouldInterceptMessages;
    /**
     * Built in loadActionBar in both environments, so showBuildNumber can show it later in
     * production.
     */
    StringBuilder stagingBuildText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_activity);
        ButterKnife.inject(this);
        Crashlytics.log(TAG + "ON CREATE");
        mBackArrow.setVisibility(View.VISIBLE);
        loadActionBar();
        searchView.setVisibility(View.GONE);

        // The first SettingsFragment is added without a back-stack entry, so the back stack counts
        // only the sub-screens pushed later.
        SettingsFragment mFragment = SettingsFragment.newInstance(this);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, mFragment, FragmentTag.SETTINGS.name())
                .commit();
    }

    @Override
    public void onBackPressed() {
        // super pops the top back-stack entry, or finishes the activity when none is left. A count
        // of zero afterwards means the settings list is showing again, so the toolbar that the
        // sub-screens hid is restored.
        super.onBackPressed();

        FragmentManager fragmentManager = getSupportFragmentManager();

        if (fragmentManager.getBackStackEntryCount() == 0) mToolbar.setVisibility(View.VISIBLE);
    }

    @Override
    public void finish() {
        super.finish();
        hideKeyboard(mToolbar);
        // Slides the screen out to the right as it closes.
        overridePendingTransition(R.anim.anim_slide_in_from_left, R.anim.anim_slide_out_to_right);
    }

    @Override
    public void onChangePhone() {
        mErrorTextView.setFocusable(true);
        ViewUtil.showKeyboardForced(mErrorTextView);
        VerifyProfileFragment mFragment = VerifyProfileFragment.newInstance(this,
                VerifyType.CHANGE.name());
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Each sub-screen goes on the back stack, so Back and popBackStack return to the screen
        // beneath it.
        transaction.addToBackStack(FragmentTag.SIGN_UP_VERIFY.name());
        // The four-argument form also sets the animations that run when this entry is popped.
        transaction.setCustomAnimations(R.anim.anim_slide_in_from_right,
                R.anim.anim_slide_out_to_left, R.anim.anim_slide_in_from_left,
                R.anim.anim_slide_out_to_right);
        transaction.replace(R.id.fragment_container, mFragment)
                .commit();
        // The toolbar stays hidden while a sub-screen is shown; onBackPressed, onBackClicked and
        // the completion callbacks make it visible again.
        mToolbar.setVisibility(View.GONE);
    }

    @Override
    public void onChangePwd() {
        // A null old password with the CURRENT state starts the first of the two password steps.
        ChangePwdFragment mFragment = ChangePwdFragment.newInstance(this, null,
                ChangePwdFragment.InputState.CURRENT.name());
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.addToBackStack(FragmentTag.CHANGE_PWD.name());
        transaction.setCustomAnimations(R.anim.anim_slide_in_from_right,
                R.anim.anim_slide_out_to_left, R.anim.anim_slide_in_from_left,
                R.anim.anim_slide_out_to_right);
        transaction.replace(R.id.fragment_container, mFragment)
                .commit();
        mToolbar.setVisibility(View.GONE);
    }

    @Override
    public void onChangePwdOldEntered(String oldPwd) {
        // In the second step, the entered old password is carried into a new fragment in NEW
        // state, stacked on the first.
        ChangePwdFragment mFragment = ChangePwdFragment.newInstance(this, oldPwd,
                ChangePwdFragment.InputState.NEW.name());
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.addToBackStack(FragmentTag.CHANGE_PWD.name());
        transaction.setCustomAnimations(R.anim.anim_slide_in_from_right,
                R.anim.anim_slide_out_to_left, R.anim.anim_slide_in_from_left,
                R.anim.anim_slide_out_to_right);
        transaction.replace(R.id.fragment_container, mFragment)
                .commit();
        mToolbar.setVisibility(View.GONE);
    }

    @Override
    public void onChangePwdComplete(boolean success) {
        mToolbar.setVisibility(View.VISIBLE);
        // The back stack holds the CURRENT and NEW password entries. One pop returns to the
        // CURRENT step after a failure, and success pops both to reach the settings list.
        getSupportFragmentManager().popBackStack();

        if(success) {
            getSupportFragmentManager().popBackStack();
            // With info and temp both true, the success text goes to the info view as a temporary
            // message.
            showErrorMessage(getString(R.string.change_pwd_success), true, true);
        } else {
            showErrorMessage(getString(R.string.incorrect_password), false, true);
        }
    }

    @Override
    public void onDeleteAccountConfirmed() {
        // Runs the same teardown as onLogout.
        logout();
    }

    @Override
    public void onDeleteAccountCancel() {
        mToolbar.setVisibility(View.VISIBLE);
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onDeleteAccount() {
        DeleteAccountFragment mFragment = DeleteAccountFragment.newInstance(this);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.addToBackStack(FragmentTag.DELETE_ACCT.name());
        // Only enter and exit animations are given, so popping this entry runs no custom
        // animation.
        transaction.setCustomAnimations(R.anim.anim_slide_in_from_right,
                R.anim.anim_slide_out_to_left);
        transaction.replace(R.id.fragment_container, mFragment)
                .commit();
        mToolbar.setVisibility(View.GONE);
    }

    @Override
    public void onLogout() {
        logout();
    }

    @Override
    public void onNewProfileOk(String username, String pwd) {
        //do nothing
    }

    @Override
    public void onBackClicked() {
        mToolbar.setVisibility(View.VISIBLE);
        // onBackPressed then pops this screen, or finishes the activity if nothing is stacked.
        onBackPressed();
    }

    @Override
    public void onEnterCodeContinue(String code) {

    }

    @Override
    public void onSlugCreated(String slug) {
        mSlug = slug;
    }

    @Override
    public void onCodeValidated(String code, String encryptedUserName) {
        // Pops the code entry and verify screens pushed by onVerifyCodeSent and onChangePhone,
        // landing back on settings.
        getSupportFragmentManager().popBackStack();
        getSupportFragmentManager().popBackStack();
        mToolbar.setVisibility(View.VISIBLE);
        // The message is the label followed by the number stored in onVerifyCodeSent.
        String msg = getString(R.string.label_ok) + " " + mPhoneNumber;
        showErrorMessage(msg, true, true);
    }

    @Override
    public void onVerifyCodeSent(String phoneNumber, String type) {
        mPhoneNumber = phoneNumber;
        EnterCodeFragment mFragment = EnterCodeFragment.newInstance(
                this, phoneNumber, mSlug, VerifyType.CHANGE.name(), type);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.addToBackStack(FragmentTag.SIGN_UP_CODE.name());
        transaction.setCustomAnimations(R.anim.anim_slide_in_from_right,
                R.anim.anim_slide_out_to_left, R.anim.anim_slide_in_from_left,
                R.anim.anim_slide_out_to_right);
        transaction.replace(R.id.fragment_container, mFragment)
                .commit();
    }

    private void loadActionBar() {
        mTitle.setText(R.string.label_settings);

        stagingBuildText = new StringBuilder();
        StringBuilder productionBuildText = new StringBuilder();

        // Holds the environment, version and build number; in production this text appears only
        // after a long press on the subtitle.
        stagingBuildText
                .append(!EnvManager.isProduction() ? "STAGING " : "PRODUCTION")
                .append("V")
                .append("3.3.1")
                .append("(")
                .append("BUILD #")
                .append(767)
                .append(")");

        if (!EnvManager.isProduction()) {
            mSubtitle.setText(stagingBuildText.toString());
        } else {

            // The production subtitle is the localized version label, a space and the version.
            productionBuildText
                    .append(getString(R.string.selvivia_version))
                    .append(' ')
                    .append("3.3.1");

            mSubtitle.setText(productionBuildText.toString());
            // Long-pressing the production subtitle swaps in the build text through
            // showBuildNumber.
            mSubtitle.setOnLongClickListener(new ShowBuildLongClickListener(this));
        }
    }

    public void showBuildNumber() {
        // stagingBuildText is null only before loadActionBar has run.
        if (stagingBuildText != null)
            mSubtitle.setText(stagingBuildText.toString());
    }

    private void logout() {
        NotificationManager.unregisterForNotifications(this);
        // The server logout is fire-and-forget: both callbacks are empty, so local data is cleared
        // whatever the network result.
        App.getApiController().logout(new ResponseListener<Void>() {
            @Override
            public void onResponse(Void response) {}

            @Override
            public void onErrorResponse(VolleyError error) {}
        });
        App.getInstance().executeDbRequest(new ClearDbRequest());
        clearGCM();
        HHAnalytics.logout();
        SharedPrefsManager.getInstance(App.getInstance()).logout();
        // finishAffinity closes this activity and those below it in the task that share its
        // affinity, and then WelcomeActivity is started.
        ActivityCompat.finishAffinity(this);
        WelcomeActivity.start(this);
    }

    public void clearGCM() {

        final InstanceID instanceID = InstanceID.getInstance(this);
        // deleteInstanceID is a blocking call, so it runs on its own thread rather than the UI
        // thread; any failure is only logged.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {

                try {

                    instanceID.deleteInstanceID();
                } catch (Exception e) {

                    Crashlytics.logException(e);
                }
            }
        });

        thread.start();
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setSubtitle(String subTitle) {
        mSubtitle.setText(subTitle);
    }

    @OnClick(R.id.btnBack)
    public void onBackButtonClicked() {
        finish();
    }

    /**
     * info picks the info view, otherwise the error view. With temp, the text goes to
     * ViewUtil.showTemporaryMessage; otherwise it is upper-cased and left visible. For example,
     * ("Bad code", false, false) shows BAD CODE in the error view. message must be non-null on the
     * non-temp path because it is upper-cased.
     */
    protected void showErrorMessage(String message, boolean info, boolean temp) {
        TextView tv;

        if(info) tv = mInfoTextView;
        else tv = mErrorTextView;

        if(temp) ViewUtil.showTemporaryMessage(message, tv);
        else {
            tv.setText(message.toUpperCase());
            tv.setVisibility(View.VISIBLE);
        }
    }

    public void interceptMessages(boolean shouldIntercept) {
        // Sets the value that the overridden supressGlobalErrorBanner reports to BaseActivity.
        this.shouldInterceptMessages = shouldIntercept;
    }

    @Override
    protected boolean supressGlobalErrorBanner() {
        return shouldInterceptMessages;
    }

    private static class ShowBuildLongClickListener implements View.OnLongClickListener {
        /**
         * The weak reference keeps the listener from holding a finished activity reachable. Once
         * the reference is cleared, onLongClick returns false and leaves the long press unhandled.
         */
        private final WeakReference<SettingsActivity> mActivityRef;
        public ShowBuildLongClickListener(SettingsActivity act) {
            mActivityRef = new WeakReference<SettingsActivity>(act);
        }

        @Override
        public boolean onLongClick(View v) {
            boolean handled = false;

            if (mActivityRef.get() != null) {
                mActivityRef.get().showBuildNumber();
                handled = true;
            }

            return handled;
        }
    }
}
