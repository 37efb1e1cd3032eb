/*
 * Collects a Tumblr email and password, with the last email typed filled in, and runs a login
 * through TumblrAuthManager with itself as the callback. Input is checked locally first: an empty
 * field, or an email without "@", shows the error header and makes no network call. On success it
 * saves the email as the auth email, turns Tumblr sharing on and pops the back stack. On failure
 * or an exception it shows the shaking red error header. In every case, the single listener set
 * through addLoginCompleteListener then receives the same status.
 */
package com.selvivia.android.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.R;
import com.selvivia.android.auth.TumblrAuthManager;
import com.selvivia.android.ui.widget.ClearableEditText;
import com.selvivia.android.ui.widget.typeface.TypefaceButton;
import com.selvivia.android.ui.widget.typeface.TypefaceTextView;
import com.selvivia.android.utils.SharedPrefsManager;

public class AuthFragment extends Fragment implements View.OnClickListener,TumblrAuthManager.onTumblrLoginCompleteListener{

    private TypefaceButton mTitle,
                    mLogin,
                    mBack;

    private ClearableEditText mUsername,
                mPassword;

    private TypefaceTextView mGreeting;
    private onLoginCanceledListener mLoginCanceledListener;
    private TumblrAuthManager manager;
    /**
     * Only one external listener is kept, and each addLoginCompleteListener call replaces the one
     * before it.
     */
    private TumblrAuthManager.onTumblrLoginCompleteListener mLoginListener;
    public static interface onLoginCanceledListener{
        public void onLoginCanceled();
    }
    public void addLoginCompleteListener(TumblrAuthManager.onTumblrLoginCompleteListener listener){
        mLoginListener = listener;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_auth, container, false);
        mTitle = (TypefaceButton) v.findViewById(R.id.bTitle);
        mGreeting = (TypefaceTextView) v.findViewById(R.id.login_header);
        mBack = (TypefaceButton) v.findViewById(R.id.bBack);
        mUsername = (ClearableEditText) v.findViewById(R.id.login_username);
        mPassword = (ClearableEditText) v.findViewById(R.id.login_password);
        mLogin = (TypefaceButton) v.findViewById(R.id.login_ok_btn);
        mLogin.setOnClickListener(this);
        mBack.setOnClickListener(this);
        SharedPrefsManager manager = SharedPrefsManager.getInstance(getActivity());
        String email = manager.getTumblrEmail();
        mUsername.setText(email);
        return v;
    }

    /**
     * This reads mTitle, so it can only run after onCreateView. The check is case-sensitive:
     * "twitter" switches the greeting but "Twitter" does not.
     */
    public void setTitle(String title){
        mTitle.setText(title);
        if(title.contains("twitter")){
            setGreeting(getResources().getString(R.string.twitter_greeting));
        }
    }
    /**
     * The error color set here stays on the header, since setGreeting changes only the text.
     */
    public void setHeaderMessage(String text){
        mGreeting.setText(text);
        Animation shakeAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
        mGreeting.startAnimation(shakeAnim);
        mGreeting.setTextColor(getResources().getColor(R.color.auth_error));
    }

    public void setGreeting(String greeting){
        mGreeting.setText(greeting);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.bBack:
                if(mLoginCanceledListener != null){
                    mLoginCanceledListener.onLoginCanceled();
                }
                getFragmentManager().popBackStack();
                break;
            case R.id.login_ok_btn:
                String email = mUsername.getText().toString();
                String password = mPassword.getText().toString();
                if(email.isEmpty() || password.isEmpty()){
                    onError();
                    return;
                }
                // Only the presence of "@" is checked, so "bob" is rejected and "a@b" is sent.
                if(!email.contains("@")){
                    onError();
                    return;
                }
                manager = new TumblrAuthManager(getActivity());
                manager.registerListener(this);
                manager.loginUser(email,password);
                
                // The email is stored before the login result arrives, so the next onCreateView
                // fills it in even if this attempt fails.
                SharedPrefsManager man = SharedPrefsManager.getInstance(getActivity());
                man.setTumblrEmail(email);

                break;

        }
    }


    @Override
    public void onTumblrLoginComplete(boolean status) {
        try {
            // When the activity is null this falls through to onError, whose isAdded check then
            // shows nothing.
            if (status && getActivity() != null) {
                SharedPrefsManager prefsManager = SharedPrefsManager.getInstance(getActivity());
                prefsManager.setAuthEmail(mUsername.getText().toString());
                prefsManager.setShareTumblr(true);
                getActivity().getSupportFragmentManager().popBackStack();
            } else {
                onError();
            }
        }catch(Exception e){
            Crashlytics.getInstance().core.logException(e);
            onError();
        }
        if(mLoginListener != null){
            mLoginListener.onTumblrLoginComplete(status);
        }
    }

    @Override
    public void onError() {
        // The callback can arrive after the fragment is detached, and then getResources would
        // throw. This guard skips the message in that case.
        if (isAdded() && getActivity() != null) {
            setHeaderMessage(getResources().getString(R.string.tumblr_error));
        }
    }
    
}
