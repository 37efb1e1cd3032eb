/*
 * Shows a password prompt for deleting the account and forwards the user's choice to a
 * SettingsFragment.SettingsFragmentListener. Tapping delete with an empty password only shakes the
 * message. Otherwise it sends the stored user id and the typed password to the API controller. On
 * success it hides the keyboard, pops this fragment and reports the confirmation. On error it
 * shakes the message and clears the field. Cancel hides the keyboard and reports the cancel, so
 * the listener must be set before either button is tapped.
 */
package com.selvivia.android.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.network.volley.ResponseListener;
import com.selvivia.android.ui.fragment.base.BaseFragment;
import com.selvivia.android.ui.widget.typeface.TypefaceButton;
import com.selvivia.android.ui.widget.typeface.TypefaceEditText;
import com.selvivia.android.ui.widget.typeface.TypefaceTextView;
import com.selvivia.android.utils.SharedPrefsManager;
import com.selvivia.android.volley.VolleyError;

public class DeleteAccountFragment extends BaseFragment
        implements View.OnClickListener {

    TypefaceTextView mMsg;
    TypefaceEditText mPwd;
    TypefaceButton mDeleteBtn;
    TypefaceButton mCancelBtn;

    /**
     * Receives the cancel and confirm callbacks. It is set by newInstance, or by onCreate from the
     * host activity.
     */
    SettingsFragment.SettingsFragmentListener mSettingsFragmentListener;

    /**
     * The listener is held in a field, not in the arguments bundle; a fragment the system rebuilds
     * from saved state falls back to its host activity in onCreate.
     */
    public static DeleteAccountFragment newInstance(SettingsFragment.SettingsFragmentListener listener) {
        DeleteAccountFragment fragment = new DeleteAccountFragment();

        Bundle bundle = new Bundle();

        fragment.setSettingsFragmentListener(listener);
        fragment.setArguments(bundle);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getArguments();

        // Only fills the listener when newInstance did not. A fragment created by newInstance
        // keeps the listener it was given, even if the activity also implements the interface.
        if (mSettingsFragmentListener == null && getActivity() instanceof SettingsFragment.SettingsFragmentListener) {
            mSettingsFragmentListener = (SettingsFragment.SettingsFragmentListener) getActivity();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_delete_account, container, false);
        bindViews(v);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the keyboard comes back for the password field after the app
        // returns to the foreground.
        showKeyboard(mPwd);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.deleteAcct__deleteBtn:
                // An empty password is never sent to the server. The user gets the shake as
                // feedback instead.
                if (mPwd.getText().toString().length() > 0) {
                    deleteAccount();
                } else {
                    startShakeAnimation();
                }
                break;
            case R.id.deleteAcct__cancelBtn:
                hideKeyboard(mPwd);
                // Calls the listener without a null check, so either newInstance or a host
                // activity implementing the interface must have supplied one.
                mSettingsFragmentListener.onDeleteAccountCancel();
                break;
            default:
                break;
        }
    }



    protected void setSettingsFragmentListener(SettingsFragment.SettingsFragmentListener listener) {
        this.mSettingsFragmentListener = listener;
    }

    private void bindViews(View v) {
        mMsg = (TypefaceTextView) v.findViewById(R.id.deleteAcct__msg);
        mPwd = (TypefaceEditText) v.findViewById(R.id.deleteAcct__password);
        mCancelBtn = (TypefaceButton) v.findViewById(R.id.deleteAcct__cancelBtn);
        mDeleteBtn = (TypefaceButton) v.findViewById(R.id.deleteAcct__deleteBtn);

        mCancelBtn.setOnClickListener(this);
        mDeleteBtn.setOnClickListener(this);
    }

    private void startShakeAnimation() {
        // Guards against running after the fragment has left its activity, since the network error
        // callback can arrive late. Loading the animation needs a live context.
        if (isAdded() && getActivity() != null) {
            Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);

            mMsg.startAnimation(shake);
        }
    }


    private void deleteAccount() {
        // The user id is read from shared preferences when the request is made, not cached in the
        // fragment.
        final long userId = SharedPrefsManager.getInstance(App.getInstance()).getUserId();
        App.getApiController().deleteAccount(userId, mPwd.getText().toString(),
                new ResponseListener<Void>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Clearing the password means a second tap without retyping shakes again
                        // and does not resend the old password.
                        startShakeAnimation();
                        mPwd.setText("");
                    }

                    @Override
                    public void onResponse(Void response) {
                        hideKeyboard(mPwd);
                        // The fragment is popped first, and then the listener is told the deletion
                        // is done.
                        getActivity().getSupportFragmentManager().popBackStack();
                        mSettingsFragmentListener.onDeleteAccountConfirmed();
                    }
                });
    }
}
