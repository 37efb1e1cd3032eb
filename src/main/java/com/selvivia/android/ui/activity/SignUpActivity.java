/*
 * Runs the sign-up flow by swapping fragments in one container and collecting their callbacks
 * through SignUpListener: username and password, slug, and auth code. After the first fragment,
 * each step goes on the back stack, so back returns to the previous step. The validated code is
 * combined with the environment key and SHA-1 hashed. If an encrypted username comes with it, the
 * user goes to login. Otherwise the account is created, saved to prefs, analytics and the local
 * db, and the suggested-users screen opens.
 */
package com.selvivia.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.android.volley.VolleyError;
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
import com.selvivia.android.ui.fragment.EnterCodeFragment;
import com.selvivia.android.ui.fragment.NewProfileFragment;
import com.selvivia.android.ui.fragment.VerifyProfileFragment;
import com.selvivia.android.ui.fragment.base.BaseSignUpFragment;
import com.selvivia.android.utils.Crypto;
import com.selvivia.android.utils.EnvManager;
import com.selvivia.android.utils.SharedPrefsManager;

public class SignUpActivity extends BaseActivity implements BaseSignUpFragment.SignUpListener{

    private static final String TAG = SignUpActivity.class.getName();
    private String mPassword;
    private String mAuthCode;
    /**
     * SHA-1 of the AES key, a dash and the auth code; createUser sends this rather than the raw
     * code.
     */
    private String mHashedCode;
    /**
     * Must arrive through onSlugCreated before onVerifyCodeSent builds EnterCodeFragment, or null
     * is passed to it.
     */
    private String mSlug;
    private String mUsername;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        Crashlytics.log(TAG + "ON CREATE");

        // The first step is not put on the back stack, so back from it leaves the activity.
        NewProfileFragment mFragment = NewProfileFragment.newInstance(this);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, mFragment).commit();
    }

    @Override
    public void onBackClicked() {
        onBackPressed();
    }

    @Override
    public void onVerifyCodeSent(String phoneNumber, String type) {

        // Each later step replaces the container and is pushed under its tag, so back pops to the
        // previous fragment with the reverse slide.
        EnterCodeFragment mFragment = EnterCodeFragment.newInstance(this, phoneNumber, mSlug, VerifyType.NEW.name(), type);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        //add this transaction to the back stack
        transaction.addToBackStack(FragmentTag.SIGN_UP_CODE.name());

        //set transition animation
        transaction.setCustomAnimations(R.anim.anim_slide_in_from_right, R.anim.anim_slide_out_to_left, R.anim.anim_slide_in_from_left, R.anim.anim_slide_out_to_right);

        //commit the transaction
        transaction.replace(R.id.fragment_container, mFragment).commit();
    }

    @Override
    public void onEnterCodeContinue(String code) {
        // Only stored here; onCodeValidated overwrites it with the code that gets hashed.
        mAuthCode = code;
    }

    @Override
    public void onSlugCreated(String slug) {
        mSlug = slug;
    }

    @Override
    public void onNewProfileOk(String username, String pwd) {
        mUsername = username;
        // Kept in memory until the code is validated, then sent by createUser.
        mPassword = pwd;

        VerifyProfileFragment mFragment = VerifyProfileFragment.newInstance(this, VerifyType.NEW.name());
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        //add this transaction to the back stack
        transaction.addToBackStack(FragmentTag.SIGN_UP_VERIFY.name());

        //set transition animation
        transaction.setCustomAnimations(R.anim.anim_slide_in_from_right, R.anim.anim_slide_out_to_left, R.anim.anim_slide_in_from_left, R.anim.anim_slide_out_to_right);

        //commit the transaction
        transaction.replace(R.id.fragment_container, mFragment).commit();
    }

    @Override
    public void onCodeValidated(String code, String encryptedUserName) {
        mAuthCode = code;
        String aesKey = EnvManager.getAESKey();
        // For example, key K and code 1234 give the hashed input "K-1234".
        String codeHash = aesKey + "-" + mAuthCode;
        mHashedCode = Crypto.computeSHA1Hash(codeHash);
        if(encryptedUserName != null) { //login
            gotoLogin(encryptedUserName);
        } else { //create user first, then goto suggested
            createUser();
        }
    }

    private void createUser(){
        // A request error and a response without a user both show the same toast and leave the
        // user on the current step.
        App.getApiController().createUser(mUsername, mPassword, mHashedCode, mSlug, new ResponseListener<CreateUserResponse>(){

            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(SignUpActivity.this, R.string.hashtag_search_error, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onResponse(CreateUserResponse response) {
                // A null user shows the error toast and stops here, so the prefs, db and
                // navigation steps below run only with a user.
                if(response.getUser() == null) {
                    onErrorResponse(null);
                    return;
                }
                SharedPrefsManager.getInstance(SignUpActivity.this).setUser(response.getUser());
                if(response.getUser() != null) {
                    HHAnalytics.setUser(response.getUser(), SignUpActivity.this);
                }
                //insert user into db
                App.getInstance().executeDbRequest(new InsertUserDbRequest(response.getUser()));
                gotoSuggestedUsers();
                finish();
            }
        });
    }

    private void gotoLogin(String encryptedUserName){
        Intent intent = new Intent(this, LoginActivity.class);
        // The extra carries the plain username, decrypted here from the value passed in.
        intent.putExtra("existingUser", Crypto.decrypt(encryptedUserName));
        startActivity(intent);
        overridePendingTransition(R.anim.anim_slide_in_from_right, R.anim.anim_slide_out_to_left);
        finish();
    }


    private void gotoSuggestedUsers(){
        Intent intent = new Intent(this, SuggestedUserActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.anim_slide_in_from_right, R.anim.anim_slide_out_to_left);
        finish();
    }

    /**
     * Every close plays the slide-back animation, the reverse of the forward slide used between
     * steps.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.anim_slide_in_from_left, R.anim.anim_slide_out_to_right);
    }


}
