/*
 * Shows the number to verify and two ways to receive the code. The number and tag go into the
 * arguments and the listener into a field. Both delivery buttons close the dialog first and then
 * call the listener, while cancel only closes it. This dialog is built on the support-library
 * DialogFragment, unlike the others in this package, so it is shown through a support
 * FragmentManager.
 */
package com.selvivia.android.ui.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.selvivia.android.R;

/**
 * Shows the phone number about to be verified and lets the user get the code by text message or
 * by a call.
 */
public class VerifyDialog extends DialogFragment {
    private static final String NUMBER_KEY = "number";
    private static final String TAG_KEY = "tag";

    private VerifyDialogListener mListener;

    public interface VerifyDialogListener {
        void onTxtClicked();

        void onCallClicked();
    }

    public static VerifyDialog newInstance(VerifyDialogListener listener, String number, String tag) {
        VerifyDialog dialog = new VerifyDialog();
        dialog.mListener = listener;
        Bundle b = new Bundle();
        b.putString(NUMBER_KEY, number);
        b.putString(TAG_KEY, tag);
        dialog.setArguments(b);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.Popup);
        View view = ConfirmDialog.showLayout(dialog, getActivity(), R.layout.dialog_verify);

        ((TextView) view.findViewById(R.id.verify_dialog_number)).setText(getArguments().getString(NUMBER_KEY));
        view.findViewById(R.id.verify_txt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The listener is not kept across a re-creation; the dialog then just closes.
                if (mListener != null) {
                    mListener.onTxtClicked();
                }
            }
        });
        view.findViewById(R.id.verify_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same order as the text button: close, then call the listener if it survived.
                dismiss();
                if (mListener != null) {
                    mListener.onCallClicked();
                }
            }
        });
        view.findViewById(R.id.verify_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return dialog;
    }
}
