/*
 * Shows a frameless popup that cannot be cancelled. Its only way out is the close button, which
 * notifies the listener passed to getInstance and then dismisses the dialog.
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

public class CommonCloseDialog extends DialogFragment {
    private static final String TAG = CommonCloseDialog.class.getName();

    /**
     * Static, so each getInstance call replaces it for every instance; the click handler checks it
     * for null.
     */
    private static CommonDialogCloseListener mCommonDialogCloseListener;
    private Button closeBtn;
    private TextView content;

    public interface CommonDialogCloseListener {
        public void onCommonCloseClicked();
    }

    public static CommonCloseDialog getInstance(CommonDialogCloseListener commonDialogCloseListener) {
        mCommonDialogCloseListener = commonDialogCloseListener;
        return new CommonCloseDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(android.app.DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container , Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Color 0 is fully transparent, so only the inflated layout is visible.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // The back key and touches outside do not close the dialog, leaving the close button as
        // the only exit.
        setCancelable(false);

        View rootView = inflater.inflate(R.layout.common_close_dialog, null);

        closeBtn = (Button) rootView.findViewById(R.id.close_dialog_close_btn);

        closeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (mCommonDialogCloseListener != null) {
                    mCommonDialogCloseListener.onCommonCloseClicked();
                }
                dismiss();
            }
        });

        return rootView;
    }
}
