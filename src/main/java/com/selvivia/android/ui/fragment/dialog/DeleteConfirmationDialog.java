/*
 * Shows a confirmation popup for leaving or ending a party. newInstance stores the type, party id
 * and public flag in arguments, and onCreateDialog reads them. onCreateView then adjusts the texts
 * for the type, and the confirm button posts a sticky PartyDeleteConfirmationEvent on the default
 * EventBus before dismissing. Cancel only dismisses.
 */
package com.selvivia.android.ui.fragment.dialog;

import android.app.Dialog;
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

import de.greenrobot.event.EventBus;

public class DeleteConfirmationDialog extends DialogFragment {

    /**
     * With TYPE_LEAVE the layout's own texts are kept; TYPE_DELETE swaps in the end-party title,
     * the warning and the "END" button label.
     */
    public final static int TYPE_LEAVE = 0;
    public final static int TYPE_DELETE = 1;
    private static final String TYPE_KEY = "type_key";
    private static final String PARTY_ID_KEY = "party_id_key";
    public static final String PRI_KEY = "privi";
    private int mType;
    private long mPartyId;
    private boolean mIsPublic;

    public static DeleteConfirmationDialog newInstance(int type, long partyId, boolean isPublic) {
        DeleteConfirmationDialog fragment = new DeleteConfirmationDialog();
        Bundle b = new Bundle();
        b.putInt(TYPE_KEY, type);
        b.putLong(PARTY_ID_KEY, partyId);
        b.putBoolean(PRI_KEY, isPublic);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(android.app.DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read here because the dialog is created before onCreateView, which branches on mType.
        // Without arguments, all three fields keep their defaults of 0 and false, and 0 selects
        // TYPE_LEAVE.
        Bundle b = getArguments();
        if (b != null) {
            mType = b.getInt(TYPE_KEY);
            mPartyId = b.getLong(PARTY_ID_KEY);
            mIsPublic = b.getBoolean(PRI_KEY);
        }
        return super.onCreateDialog(savedInstanceState);
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        View confirmationView = inflater.inflate(R.layout.dialog_delete_confirmation_warning, null);

        Button confirmationButton = (Button) confirmationView.findViewById(R.id.confirmation_btn);

        Button cancelButton = (Button) confirmationView.findViewById(R.id.cancel_btn);

        if (mType == TYPE_LEAVE) {

        } else if (mType == TYPE_DELETE) {
            TextView title = (TextView) confirmationView.findViewById(R.id.rp_dialog_message2);
            TextView subtitle = (TextView) confirmationView.findViewById(R.id.rp_dialog_message);

            title.setText(R.string.end_party);
            subtitle.setText(R.string.end_party_warning);

            confirmationButton.setText("END");
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        confirmationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PartyDeleteConfirmationEvent event = new PartyDeleteConfirmationEvent();
                event.partyId = mPartyId;
                // True only for TYPE_DELETE, so subscribers tell ending a party from leaving it by
                // this flag.
                event.isExpire = mType == TYPE_DELETE;
                event.isPublic = mIsPublic;
                // Posted sticky, so a subscriber that registers after this dialog closes still
                // receives the latest event.
                EventBus.getDefault().postSticky(event);

                dismiss();
            }
        });

        return confirmationView;
    }


    public static class PartyDeleteConfirmationEvent {
        public long partyId;
        public boolean isExpire;
        public boolean isPublic;
    }
}
