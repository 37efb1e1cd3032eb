/*
 * Runs the multi-step sign-up inside fragment_container. NewProfileFragment comes first; once it
 * reports credentials, VerifyProfileFragment replaces it, and once a code is sent,
 * EnterCodeFragment replaces that. The fragments call back through SignUpListener, and these
 * callbacks fill mUsername, mPassword, mSlug and mAuthCode. onCodeValidated hashes the code and
 * then either forwards an existing user to LoginActivity or creates the account. Because
 * createUser reads all the stored fields, onNewProfileOk and onSlugCreated must run before
 * onCodeValidated. While isBackDisabled is set, back presses go to a registered SignUpBackListener
 * instead of the default handling.
 */
package com.selvivia.android.ui.login;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.analytics.HHAnalytics;
import com.selvivia.android.constant.FragmentTag;
import com.selvivia.android.constant.VerifyType;
import com.selvivia.android.db.requests.insert.InsertUserDbRequest;
import com.selvivia.android.model.CreateUserResponse;
import com.selvivia.android.network.volley.ResponseListener;
import com.selvivia.android.ui.activity.base.BaseActivity;
import com.selvivia.android.ui.findfriends.SuggestedFriendsActivity;
import com.selvivia.android.ui.fragment.EnterCodeFragment;
import com.selvivia.android.ui.fragment.NewProfileFragment;
import com.selvivia.android.ui.fragment.VerifyProfileFragment;
import com.selvivia.android.ui.fragment.base.BaseSignUpFragment;
import com.selvivia.android.utils.Crypto;
import com.selvivia.android.utils.EnvManager;
import com.selvivia.android.utils.SharedPrefsManager;
import com.selvivia.android.volley.VolleyError;

public class SignUpActivity extends BaseActivity implements BaseSignUpFragment.SignUpListener {


    private static final String TAG = SignUpActivity.class.getName();

    private String mUsername;
    private String mPassword;
    private String mHashedCode;
    private String mSlug;
    private String mAuthCode;

    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        Crashlytics.log(TAG + "ON CREATE");

        NewProfileFragment mFragment = NewProfileFragment.newInstance(this);
        // This first fragment is not added to the back stack, so pressing back from it leaves the
        // activity.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, mFragment).commitAllowingStateLoss();
    }

    @Override
    public void onBackClicked() {
        onBackPressed();
    }

    @Override
    public void onVerifyCodeSent(final String phoneNumber, String type) {
        // Passes mSlug as last stored by onSlugCreated; it is still null if that callback has not
        // run yet.
        final EnterCodeFragment mFragment = EnterCodeFragment.newInstance(this, phoneNumber, mSlug, VerifyType.NEW.name(), type);

        FragmentManager mgr = getSupportFragmentManager();
        FragmentTransaction transaction = mgr.beginTransaction();
        // The last two animations in setCustomAnimations are used when popping, so pressing back
        // slides the previous step in from the left.
        transaction.addToBackStack(FragmentTag.SIGN_UP_CODE.name());
        transaction.setCustomAnimations(R.anim.anim_slide_in_from_right, R.anim.anim_slide_out_to_left, R.anim.anim_slide_in_from_left, R.anim.anim_slide_out_to_right);
        transaction.replace(R.id.fragment_container, mFragment).commitAllowingStateLoss();
    }

    @Override
    public void onEnterCodeContinue(String code) {
        // Only stores the code; onCodeValidated overwrites it with the code it receives.
        mAuthCode = code;
    }

    @Override
    public void onSlugCreated(String slug) {
        mSlug = slug;
    }

    @Override
    public void onNewProfileOk(String username, String pwd) {
        // The credentials are kept in memory for createUser and are exposed through getUsername
        // and getPassword.
        mUsername = username;
        mPassword = pwd;
        getSupportFragmentManager().beginTransaction().addToBackStack(FragmentTag.SIGN_UP_VERIFY.name())
                .replace(R.id.fragment_container, VerifyProfileFragment.newInstance(this, VerifyType.NEW.name())).commitAllowingStateLoss();
    }

    @Override
    public void onCodeValidated(String code, String existingUser) {
        mAuthCode = code;
        //now lets hash the code
        String AESKey = EnvManager.getAESKey();
        // The text hashed is the environment key, a dash and the code, and it is passed to
        // Crypto.computeSHA1Hash.
        String toHash = AESKey + '-' + mAuthCode;
        mHashedCode = Crypto.computeSHA1Hash(toHash);

        // A non-null existingUser sends the flow to sign-in instead of creating an account.
        if (existingUser != null) {
            gotoLogin(existingUser);
        } else {
            createUser();
        }
    }

    private void createUser() {
        // A failed request, or a reply with no user, ends with a toast and leaves this screen
        // open.
        App.getApiController().createUser(mUsername, mPassword, mHashedCode, mSlug, new ResponseListener<CreateUserResponse>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(SignUpActivity.this, R.string.hashtag_search_error, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onResponse(CreateUserResponse response) {
                if (response.getUser() == null) {
                    onErrorResponse(null);
                } else {
                    // On success the user is saved to preferences, sent to analytics and inserted
                    // into the local database before suggested friends open.
                    SharedPrefsManager.getInstance(SignUpActivity.this).setUser(response.getUser());
                    if (response.getUser() != null)
                        HHAnalytics.setUser(response.getUser(), SignUpActivity.this);
                    App.getInstance().executeDbRequest(new InsertUserDbRequest(response.getUser()));
                    gotoSuggestedUsers(response.getUser().getUserName(), response.getUser().getId());
                    SignUpActivity.this.finish();
                }
            }
        });
    }

    private void gotoLogin(String existingUser) {
        Intent intent = new Intent(this, LoginActivity.class);
        // The value is decrypted before being passed on, because LoginActivity puts this extra
        // into the username field as it is.
        intent.putExtra("existingUser", Crypto.decrypt(existingUser));
        startActivity(intent);
        this.overridePendingTransition(R.anim.anim_slide_in_from_right, R.anim.anim_slide_out_to_left);
        finish();

    }


    private void gotoSuggestedUsers(String name, long userID) {
        // finish only marks the activity to close, so this activity can still be used as the
        // context for the launch that follows.
        finish();
        SuggestedFriendsActivity.launch(this, name, userID);
    }




    @Override
    protected boolean supportsBannerAd() {
        return false;
    }

    @Override
    protected boolean supressGlobalErrorBanner() {
        return true;
    }

    /**
     * When true, onBackPressed calls backListener instead of the default back handling;
     * setBackListener must be called first, because the listener is used without a null check.
     */
    boolean isBackDisabled;

    public void setBackDisabled(boolean yes) {
        isBackDisabled = yes;
    }

    public interface SignUpBackListener{
        void backPressed();
    }

    private SignUpBackListener backListener;

    public void setBackListener(SignUpBackListener listener){
        backListener = listener;
    }

    @Override
    public void onBackPressed() {

        if (!isBackDisabled)
            super.onBackPressed();
        else
            backListener.backPressed();

    }

    /**
     * is connected
     *
     * @return boolean
     */
    private boolean isConnected() {
        // Returns true only when there is an active network and it reports itself as connected.
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

}
