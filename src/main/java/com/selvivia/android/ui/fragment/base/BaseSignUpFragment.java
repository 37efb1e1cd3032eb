/*
 * Base class for sign-up step fragments. It resolves the host listener that receives step results,
 * shows error text, and watches connectivity through ConnectionUtil. bindViews must run first,
 * because it sets the error view, creates the ConnectionUtil and hooks the help button to open the
 * support URL in a browser. After that, onResume checks the network and registers for updates,
 * onPause unregisters, and onConnectionChanged shows or clears the no-connection message.
 */
package com.selvivia.android.ui.fragment.base;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.selvivia.android.R;
import com.selvivia.android.ui.activity.SettingsActivity;
import com.selvivia.android.ui.login.SignUpActivity;
import com.selvivia.android.utils.ConnectionUtil;
import com.selvivia.android.utils.RequestUrls;
import com.selvivia.android.utils.ViewUtil;

public class BaseSignUpFragment extends Fragment implements ConnectionUtil.ConnectionListener {

    /**
     * Set by setFragmentListener, or filled lazily from the host activity in getFragmentListener.
     */
    protected SignUpListener mListener;
    private TextView mErrorTextView;
    private View mHelpButton;
    private ConnectionUtil mConnectionUtil;
    /**
     * True while the no-connection message is shown. It stops repeated offline callbacks from
     * re-showing the message and tells onResume whether there is a message to clear.
     */
    private boolean mNoConnectionMessageShown;

    public void setFragmentListener(SignUpListener listener) {
        mListener = listener;
    }

    /**
     * Returns the listener already set; otherwise it casts the host activity to SettingsActivity
     * if it is one, and to SignUpActivity if not. A failed cast is logged and null is returned.
     * With no activity attached, the miss is logged and null is returned, so callers must check
     * for null.
     */
    public SignUpListener getFragmentListener() {
        if(mListener != null){
            return mListener;
        }else {
            if(getActivity() != null){
                try {
                    if(getActivity() instanceof SettingsActivity){
                        mListener = (SettingsActivity) getActivity();
                    }else{
                        mListener = (SignUpActivity) getActivity();
                    }
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }

                return mListener;
            }else {
                Crashlytics.log("getACTIVITY null on call to getFragmentListener!");
                return null;
            }
        }


    }

    /**
     * no connection listener implementation
     * Sets no internet error text
     * @param isVisible true if network is available, false otherwise
     */
    @Override
    public void onConnectionChanged(boolean isVisible) {
        if (isVisible) {
            clearErrorTextView();
        }else if(!mNoConnectionMessageShown){
            mNoConnectionMessageShown = true;
            showErrorMessage(R.string.no_connection_message, false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(mConnectionUtil != null){
            mConnectionUtil.unregister();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // mConnectionUtil is null until bindViews runs, so a fragment that never binds views skips
        // connectivity handling.
        if(mConnectionUtil != null){
            // The current state is checked on each resume because updates are unregistered while
            // paused.
            if(!mConnectionUtil.isNetworkAvailable()){
                mNoConnectionMessageShown = true;
                showErrorMessage(R.string.no_connection_message, false);
            }else if (mNoConnectionMessageShown){
                clearErrorTextView();
            }
            mConnectionUtil.registerForUpdates();
        }
    }

    /**
     * Shows an error text view
     * @param errorTextResourceId error text resource
     * @param isTemporary if display should only last for a specific time
     */
    protected void showErrorMessage(int errorTextResourceId, boolean isTemporary) {
        // Any caller that shows the no-connection text marks it, so a later online report clears
        // it.
        if(errorTextResourceId == R.string.no_connection_message){
            mNoConnectionMessageShown = true;
        }

        // A detached fragment shows nothing.
        if (getActivity() != null) {

            String errorText = getActivity().getString(errorTextResourceId);
            showErrorMessage(errorText, isTemporary);
        }
    }

    /**
     * display error message
     *
     * @param errorMessage  The error message
     * @param isTemporary   if display should only last for a specific time
     */
    protected void showErrorMessage(String errorMessage, boolean isTemporary) {
        // Temporary messages go through ViewUtil. Persistent ones are upper-cased in the
        // configuration locale and stay visible until cleared. Either path needs bindViews to have
        // set mErrorTextView.
        if (isTemporary) {
            ViewUtil.showTemporaryMessage(errorMessage, mErrorTextView);
        } else {
            mErrorTextView.setText(errorMessage.toUpperCase(getResources().getConfiguration().locale));
            mErrorTextView.setVisibility(View.VISIBLE);
        }
    }

    private void clearErrorTextView(){
        mErrorTextView.setText("");
        mErrorTextView.setVisibility(View.GONE);
        mNoConnectionMessageShown = false;
    }

    protected void bindViews(View rootView) {
        mErrorTextView = (TextView) rootView.findViewById(R.id.error_message);
        mConnectionUtil = new ConnectionUtil(getActivity(), this);
        mHelpButton = rootView.findViewById(R.id.helpBtn);
        mHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToSupport();
            }
        });
    }

    private void goToSupport() {

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(RequestUrls.buildSignUpSupportUrl()));
        startActivity(i);
    }

    /**
     * Requires bindViews to have run, since mConnectionUtil is null before that.
     */
    public boolean isNetworkAvailable() {
        return mConnectionUtil.isNetworkAvailable();
    }


    /**
     * Host callbacks for the sign-up steps; getFragmentListener obtains the listener by casting
     * the host activity.
     */
    public interface SignUpListener {
        void onBackClicked();

        void onVerifyCodeSent(String countryCode, String phoneNumber);

        void onSlugCreated(String slug);

        void onEnterCodeContinue(String phoneNumber);

        void onNewProfileOk(String fullName, String password);

        void onCodeValidated(String code, String phoneNumber);
    }
}
