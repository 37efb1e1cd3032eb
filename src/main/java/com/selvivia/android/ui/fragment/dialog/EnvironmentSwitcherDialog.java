/*
 * Lets a tester retarget the running app at other servers. Both fields open with the current API
 * and web addresses, and the production button only refills them. Nothing changes until the switch
 * button writes the trimmed values to two system properties and to the base URIs in RequestUrls,
 * while cancel leaves everything as it was. System properties and static fields live only in the
 * process, so the change lasts until the app is restarted.
 */
package com.selvivia.android.ui.fragment.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.selvivia.android.R;
import com.selvivia.android.utils.EnvManager;
import com.selvivia.android.utils.RequestUrls;

/**
 * Testers' switch (opened by a secret gesture on the welcome screen) that points the app at
 * another API and web server until it is restarted.
 */
public class EnvironmentSwitcherDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.Popup);
        View view = ConfirmDialog.showLayout(dialog, getActivity(), R.layout.dialog_environment_switcher);

        final EditText apiUrl = (EditText) view.findViewById(R.id.env_api_url);
        final EditText webUrl = (EditText) view.findViewById(R.id.env_web_url);
        apiUrl.setText(EnvManager.getApiURL());
        webUrl.setText(EnvManager.getWebUrl());

        view.findViewById(R.id.env_production_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                apiUrl.setText(EnvManager.PRODUCTION_API_URL);
                webUrl.setText(EnvManager.PRODUCTION_WEB_URL);
            }
        });
        view.findViewById(R.id.env_switch_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String api = apiUrl.getText().toString().trim();
                String web = webUrl.getText().toString().trim();
                // Both the properties and the parsed URIs are set, so code reading either sees the
                // same addresses. Uri.parse does not check the text, so an empty or malformed
                // entry is stored as typed.
                System.setProperty(EnvManager.API_URL_PROPERTY, api);
                System.setProperty(EnvManager.WEB_URL_PROPERTY, web);
                RequestUrls.apiBaseURL = Uri.parse(api);
                RequestUrls.webBaseURL = Uri.parse(web);
                // The label comes from EnvManager.isProduction(); for staging the new API address
                // is appended.
                Toast.makeText(getActivity(), EnvManager.isProduction() ? "PRODUCTION" : "STAGING " + api,
                        Toast.LENGTH_LONG).show();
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
