/*
 * Asks the user to confirm saving all stored drafts, then starts DownloadAllDraftsService with a
 * per-screen request id and shows progress from DraftDownloadUpdate events that carry that id. The
 * id and whether the user already confirmed go into the instance state, so after recreation the
 * buttons stay hidden and incoming updates still match. An error or finished update closes the
 * screen.
 */
package com.selvivia.android.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.camera.DraftsDataManager;
import com.selvivia.android.model.SelviviaDraft;
import com.selvivia.android.network.DraftDownloadUpdate;
import com.selvivia.android.service.DownloadAllDraftsService;
import com.selvivia.android.ui.activity.base.BaseActivity;

import java.util.List;
import java.util.UUID;

public class DownloadAllDraftsActivity extends BaseActivity {
    @InjectView(R.id.header_text) TextView headerTextView;
    @InjectView(R.id.subtitle_text) TextView subtitleTextView;
    @InjectView(R.id.confirm_save) View confirmSaveButton;
    @InjectView(R.id.cancel_save) View cancelSaveButton;
    @InjectView(R.id.progress_view) ProgressBar progressView;
    /**
     * Compared against update.id; onCreate sets it before any click or event can read it.
     */
    private String mRequestId;

    public static void launch(Activity originActivity) {
        Intent intent = new Intent(originActivity, DownloadAllDraftsActivity.class);
        originActivity.startActivity(intent);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_drafts);
        ButterKnife.inject(this);

        // A random id per screen, kept across recreation, lets onEventMainThread ignore updates that belong
        // to any other download request.
        if (savedInstanceState != null) {
            mRequestId = savedInstanceState.getString("request_id");
            // Restores the confirmed state written by onSaveInstanceState, so a recreated screen
            // does not offer a second start.
            if (savedInstanceState.getBoolean("confirmed")) {
                confirmSaveButton.setVisibility(View.GONE);
                cancelSaveButton.setVisibility(View.GONE);
            }
        }
        if (mRequestId == null) {
            mRequestId = UUID.randomUUID().toString();
        }
        List<SelviviaDraft> drafts = DraftsDataManager.restoreDrafts(App.getInstance());
        // A null result from restoreDrafts counts as zero drafts, so the explanation text still
        // formats.
        int numberOfDrafts = drafts == null ? 0 : drafts.size();
        subtitleTextView.setText(String.format(
                getString(R.string.save_all_drafts_explaination),
                numberOfDrafts));
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("request_id", mRequestId);
        // A hidden confirm button is the record of confirmation, since onConfirmSaveClicked is the
        // only method here that hides it.
        outState.putBoolean("confirmed", confirmSaveButton.getVisibility() == View.GONE);
    }

    @OnClick(R.id.cancel_save) public void onClickCancelSave() {
        finish();
    }

    /**
     * Hiding both buttons blocks a second start and marks the screen as confirmed for
     * onSaveInstanceState.
     */
    @OnClick(R.id.confirm_save) public void onConfirmSaveClicked() {
        confirmSaveButton.setVisibility(View.GONE);
        cancelSaveButton.setVisibility(View.GONE);

        Intent intent = new Intent(this, DownloadAllDraftsService.class);
        intent.putExtra("request_id", mRequestId);
        startService(intent);
    }

    /**
     * Events with a null or different id are ignored, so updates for another request never touch
     * this screen. Error is checked before finished; for example, an update with both flags true
     * shows the toast and then closes.
     */
    public void onEventMainThread(DraftDownloadUpdate update) {
        if (update.id == null || !update.id.equals(mRequestId)) {
                return;
        }

        if (update.error) {
            Toast.makeText(this, R.string.general_contact_error_message, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        if (update.finished) {
            finish();
            return;
        }

        // The percentage goes straight into setProgress; for example, 40 is drawn against whatever
        // max the layout gives the bar.
        progressView.setVisibility(View.VISIBLE);
        progressView.setProgress(update.percentage);
    }
}
