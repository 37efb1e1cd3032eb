/*
 * Shows a two-button confirmation popup that reports the choice together with a caller-given tag,
 * so one listener can tell several confirmations apart. newInstance stores the message and tag in
 * arguments and the listener in a static field. onCreateDialog builds the dialog from these, and
 * each button reports its Dialog button constant and then dismisses.
 */
package com.selvivia.android.ui.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.selvivia.android.R;

public class ConfirmDialog extends DialogFragment {
    /**
     * Overwrites the static listener shared by every ConfirmDialog, so clicks reach only the
     * listener from the latest newInstance call.
     */
    public static ConfirmDialog newInstance(String confirmMsg, ConfirmDialogListener listener, String tag) {
        ConfirmDialog p = new ConfirmDialog();
        mListener = listener;
        Bundle b = new Bundle();
        b.putString("confirmMsg", confirmMsg);
        b.putString("tag", tag);
        p.setArguments(b);
        return p;
    }

    static ConfirmDialogListener mListener;

    public interface ConfirmDialogListener {
        void onConfirmDialogClicked(String tag, int which);
    }

    /**
     * Makes the popup untitled and see-through around its content, and shows the layout, inflated
     * in the activity, as that content; returns the layout's view.
     */
    static View showLayout(Dialog dialog, Activity activity, int layout) {
        // requestFeature must come before setContentView, which is why the content view is set
        // last.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        View view = LayoutInflater.from(activity).inflate(layout, null);
        dialog.setContentView(view);
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.Popup);
        View confirmView = showLayout(dialog, getActivity(), R.layout.confirm_dialog);

        // These defaults are used only when no arguments were set.
        String mConfirmMsg = "Confirm";
        String mTag = "";

        Bundle b = getArguments();
        if(b != null){
            mConfirmMsg = b.getString("confirmMsg");
            mTag = b.getString("tag");
        }

        // Copied to a final local so the click handlers can capture it.
        final String tag = mTag;
        TextView confirmMsg = (TextView) confirmView.findViewById(R.id.confirm_dialog_message);
        confirmMsg.setText(mConfirmMsg);
        Button positiveButton = (Button) confirmView.findViewById(R.id.confirm_dialog__positive);
        Button negativeButton = (Button) confirmView.findViewById(R.id.confirm_dialog__negative);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Receives Dialog.BUTTON_POSITIVE or BUTTON_NEGATIVE as which; skipped when
                // mListener is null.
                if (mListener != null) {
                    mListener.onConfirmDialogClicked(tag, Dialog.BUTTON_POSITIVE);
                }
                dismiss();
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onConfirmDialogClicked(tag, Dialog.BUTTON_NEGATIVE);
                }
                dismiss();
            }
        });
        return dialog;
    }
}
