/*
 * Shows a single-button warning popup whose message is set through setText; the exit button only
 * dismisses it.
 */
package com.selvivia.android.ui.fragment.dialog;

import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.selvivia.android.R;

public class DraftsWarningDialog extends DialogFragment {
    /**
     * Held as a plain field rather than in the arguments bundle, so it lasts only as long as this
     * instance.
     */
    String msg;
    TextView mMessageTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(android.app.DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
    }

    /**
     * Can be called before or after the view exists: the text is stored for onCreateView and is
     * also pushed to the view once it has been created.
     */
    public void setText(String message) {
        msg = message;
        if (mMessageTextView != null) {
            mMessageTextView.setText(msg);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        View dialogView = inflater.inflate(R.layout.dialog_draft_warning, null);

        mMessageTextView = (TextView) dialogView.findViewById(R.id.rp_dialog_message);
        mMessageTextView.setText(msg);

        Button exitCameraButton = (Button) dialogView.findViewById(R.id.exit_camera_button);
        exitCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return dialogView;
    }
}
