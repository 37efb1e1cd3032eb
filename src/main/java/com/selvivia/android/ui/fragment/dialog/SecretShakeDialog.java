/*
 * Asks whether to touch the shaken profile's user and reports exactly one answer per dialog
 * instance. The touch button posts a TouchEvent with isCanceled false before dismissing. Every
 * dismissal, including back, outside taps and the cancel button, runs onDismiss, which posts a
 * canceled event. mAnswered makes the second call a no-op, so after a touch the dismissal posts
 * nothing more.
 */
package com.selvivia.android.ui.fragment.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selvivia.android.R;
import com.selvivia.android.model.events.TouchEvent;

import de.greenrobot.event.EventBus;

/**
 * Opened by shaking a profile: offers to "touch" its user. The answer goes out as a sticky
 * TouchEvent, canceled unless the touch button was pressed, so the profile can be shaken again.
 */
public class SecretShakeDialog extends DialogFragment {
    private static final String MESSAGE_KEY = "message";
    private static final String USERNAME_KEY = "username";

    /**
     * Set by the first answer. It is not saved in the instance state, so a re-created dialog
     * starts unanswered.
     */
    private boolean mAnswered;

    public static SecretShakeDialog newInstance(String message, String username) {
        SecretShakeDialog dialog = new SecretShakeDialog();
        Bundle b = new Bundle();
        b.putString(MESSAGE_KEY, message);
        b.putString(USERNAME_KEY, username);
        dialog.setArguments(b);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.Popup);
        View view = ConfirmDialog.showLayout(dialog, getActivity(), R.layout.confirm_dialog);

        ((TextView) view.findViewById(R.id.confirm_dialog_message)).setText(getArguments().getString(MESSAGE_KEY));
        Button positive = (Button) view.findViewById(R.id.confirm_dialog__positive);
        positive.setText(R.string.label_touch);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This must come before dismiss(). If onDismiss ran first, it would post the
                // canceled answer and lock this one out.
                answer(false);
                dismiss();
            }
        });
        view.findViewById(R.id.confirm_dialog__negative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        answer(true);
    }

    private void answer(boolean canceled) {
        if (mAnswered) {
            return;
        }
        mAnswered = true;
        TouchEvent event = new TouchEvent();
        event.isCanceled = canceled;
        event.username = getArguments().getString(USERNAME_KEY);
        // The event is posted sticky, so a subscriber that registers after the dialog closes still
        // receives the last answer.
        EventBus.getDefault().postSticky(event);
    }
}
