/*
 * Confirms making a post the profile photo. The photo id, user id and image web address are stored
 * in the fragment arguments, so they survive re-creation. Only on OK are they sent through
 * App.getApiController().updateProfilePicture, and this dialog does not wait for the outcome.
 * Cancel just closes.
 */
package com.selvivia.android.ui.fragment.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selvivia.android.App;
import com.selvivia.android.R;

/**
 * Asks whether a post becomes the user's profile photo and, if so, tells the server; the profile
 * screens show the change when ProfileUpdatedEvent arrives.
 */
public class UpdateProfilePhotoDialog extends DialogFragment {
    private static final String PHOTO_ID_KEY = "photo_id";
    private static final String USER_ID_KEY = "user_id";
    private static final String WEB_URL_KEY = "web_url";

    /**
     * Nothing is checked here; the ids and web address reach the server call exactly as passed.
     */
    public static UpdateProfilePhotoDialog newInstance(long photoId, long userId, String webUrl) {
        UpdateProfilePhotoDialog dialog = new UpdateProfilePhotoDialog();
        Bundle b = new Bundle();
        b.putLong(PHOTO_ID_KEY, photoId);
        b.putLong(USER_ID_KEY, userId);
        b.putString(WEB_URL_KEY, webUrl);
        dialog.setArguments(b);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.Popup);
        View view = ConfirmDialog.showLayout(dialog, getActivity(), R.layout.confirm_dialog);

        // Held final so the click handler reads the values from this same bundle when OK is
        // pressed.
        final Bundle b = getArguments();
        ((TextView) view.findViewById(R.id.confirm_dialog_message)).setText(R.string.update_profile_photo_message);
        Button positive = (Button) view.findViewById(R.id.confirm_dialog__positive);
        positive.setText(R.string.label_ok);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The post's slug is not known here; only its id and image go to the server and
                // the stored avatar.
                App.getApiController().updateProfilePicture(b.getLong(USER_ID_KEY), b.getLong(PHOTO_ID_KEY),
                        null, b.getString(WEB_URL_KEY));
                // The dialog is dismissed right after the call starts; it neither waits for the
                // server nor shows a result.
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
}
