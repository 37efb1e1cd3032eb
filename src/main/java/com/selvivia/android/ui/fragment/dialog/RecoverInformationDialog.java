/*
 * Offers two ways to recover an account from sign-in. The typed username travels in the fragment
 * arguments, so it is still there when the dialog is re-created, and is handed to the password
 * reset screen as a prefill. Username recovery opens its screen with no data and expects no
 * result. Each choice dismisses the dialog right after starting its screen.
 */
package com.selvivia.android.ui.fragment.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.selvivia.android.R;
import com.selvivia.android.ui.activity.RecoverUsernameActivity;
import com.selvivia.android.ui.activity.ResetPasswordActivity;
import com.selvivia.android.ui.login.LoginActivity;

/**
 * "Forgot something?" on the sign-in screen: resets the password of the typed username, or
 * recovers a forgotten username by phone number.
 */
public class RecoverInformationDialog extends DialogFragment {
    private static final String USERNAME_KEY = "username";

    /**
     * The username may be null or empty; it is passed on unchanged and used only as a prefill.
     */
    public static RecoverInformationDialog newInstance(String username) {
        RecoverInformationDialog dialog = new RecoverInformationDialog();
        Bundle b = new Bundle();
        b.putString(USERNAME_KEY, username);
        dialog.setArguments(b);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.Popup);
        View view = ConfirmDialog.showLayout(dialog, getActivity(), R.layout.dialog_recover_information);

        view.findViewById(R.id.recover_password_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity starts the reset screen, not the fragment, so the result with
                // REQUEST_CODE_FORGOT_PWD reaches the activity's own onActivityResult after this
                // dialog is gone.
                Intent intent = new Intent(getActivity(), ResetPasswordActivity.class);
                intent.putExtra(ResetPasswordActivity.PRE_POPULATE_USERNAME, getArguments().getString(USERNAME_KEY));
                // The sign-in screen clears its fields when the reset succeeds.
                getActivity().startActivityForResult(intent, LoginActivity.REQUEST_CODE_FORGOT_PWD);
                dismiss();
            }
        });
        view.findViewById(R.id.recover_username_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), RecoverUsernameActivity.class));
                dismiss();
            }
        });
        view.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return dialog;
    }
}
