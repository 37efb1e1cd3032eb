/*
 * Confirms removal of a post using the shared confirm layout, with the positive button relabelled.
 * The caller's tag is kept in the arguments and handed back unchanged with either
 * Dialog.BUTTON_POSITIVE or Dialog.BUTTON_NEGATIVE, so one listener can tell several dialogs
 * apart. The listener itself lives only in a field. Closing the dialog by back or an outside touch
 * reports nothing.
 */
package com.selvivia.android.ui.fragment.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selvivia.android.R;

/**
 * Asks before a post is deleted and reports the caller's tag and the button pressed.
 */
public class RemovePhotoDialog extends DialogFragment {
    private static final String TAG_KEY = "tag";

    private RemovePhotoDialogListener mListener;

    public interface RemovePhotoDialogListener {
        void onRemovePhotoDialogClicked(String tag, int which);
    }

    /**
     * The listener is set straight on the field rather than put in the bundle, so only the tag
     * survives re-creation.
     */
    public static RemovePhotoDialog newInstance(RemovePhotoDialogListener listener, String tag) {
        RemovePhotoDialog dialog = new RemovePhotoDialog();
        dialog.mListener = listener;
        Bundle b = new Bundle();
        b.putString(TAG_KEY, tag);
        dialog.setArguments(b);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.Popup);
        View view = ConfirmDialog.showLayout(dialog, getActivity(), R.layout.confirm_dialog);

        // Read once here and captured by both click handlers.
        final String tag = getArguments().getString(TAG_KEY);
        ((TextView) view.findViewById(R.id.confirm_dialog_message)).setText(R.string.remove_photo_message);
        Button positive = (Button) view.findViewById(R.id.confirm_dialog__positive);
        positive.setText(R.string.label_remove);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                report(tag, Dialog.BUTTON_POSITIVE);
            }
        });
        view.findViewById(R.id.confirm_dialog__negative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                report(tag, Dialog.BUTTON_NEGATIVE);
            }
        });
        return dialog;
    }

    /** The listener is not kept across a re-creation; the dialog then just closes. */
    private void report(String tag, int which) {
        if (mListener != null) {
            mListener.onRemovePhotoDialogClicked(tag, which);
        }
        // On both buttons dismissal comes after the callback, so the listener runs while the
        // dialog is still attached.
        dismiss();
    }
}
