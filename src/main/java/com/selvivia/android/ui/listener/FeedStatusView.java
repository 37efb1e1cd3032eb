/*
 * Shows one pending upload as a status bar. The constructor inflates the layout, injects its
 * widgets and starts at 0%. While attached, the bar listens for local "status_action" broadcasts
 * and sticky EventBus events, reacting only to those for its record's file path or slug. These
 * switch it between uploading, error, sharing, video-creation and Instagram-share looks.
 * mIsCanceled and mUploadFinished decide whether the cancel button cancels, asks before removal,
 * or removes at once. removeUpload detaches the bar and queues deletion of the upload record.
 */
package com.selvivia.android.ui.listener;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.db.requests.RemoveUploadRecordDbRequest;
import com.selvivia.android.model.PendingUploadRecordA;
import com.selvivia.android.service.PhotoUploadSvc;
import com.selvivia.android.sharing.SharingUtil;
import com.selvivia.android.ui.activity.CropVideoActivity;
import com.selvivia.android.ui.activity.MakingVideoActivity;
import com.selvivia.android.ui.fragment.dialog.RemovePhotoDialog;
import com.selvivia.android.ui.widget.SelviviaImage;
import com.selvivia.android.ui.widget.typeface.TypefaceTextView;
import com.selvivia.android.utils.FileUploadManager;
import com.selvivia.android.utils.SharedPrefsManager;
import com.selvivia.android.utils.references.RunnableCompleteListener;
import com.selvivia.android.utils.references.WeakRunnable;

import de.greenrobot.event.EventBus;

/**
 * The two interfaces let the remove dialog report its choice back, and let the flash loop call
 * back into this view.
 */
public class FeedStatusView extends RelativeLayout implements RemovePhotoDialog.RemovePhotoDialogListener, RunnableCompleteListener{

    @InjectView(R.id.status_message)
    TypefaceTextView mStatusTextView;

    @InjectView(R.id.upload_retry)
    ImageView        mUploadRetryView;

    @InjectView(R.id.upload_percentage)
    TextView         mPercentTextView;

    @InjectView(R.id.upload_cancel)
    ImageView        mCancelUploadView;

    @InjectView(R.id.share_button)
    Button           mShareButton;

    @InjectView(R.id.new_photo)
    SelviviaImage     mSelviviaImage;

    @InjectView(R.id.root_view)
    View             mRootView;

    /**
     * Set only by the request_instagram_share broadcast, then handed to CropVideoActivity by the
     * share button.
     */
    private String                 mFileUrl;
    private PendingUploadRecordA   mUploadRecord;
    /**
     * True after a user cancel or an error. It enables retry and makes the cancel button open the
     * remove dialog instead of cancelling again.
     */
    private boolean                mIsCanceled;
    private LocalBroadcastManager  mLocalBroadcastManager;
    /**
     * Starts as the record's slug and may be replaced by the slug in request_instagram_share.
     * onEvent matches video results against it.
     */
    private String                 mSlug;
    /**
     * Set by creatingVideo; from then on cancel removes the bar outright.
     */
    private boolean                mUploadFinished;
    private String                 mCaption;
    private final int              mCachedImageWidth;
    /**
     * Created on the constructing thread, whose looper then runs the flash loop's delayed posts.
     */
    private final Handler          mFlashHandler;

    /**
     * record must be non-null: its slug is read here, and its filePath and privacy are read
     * throughout.
     */
    public FeedStatusView(final Context context, final PendingUploadRecordA record, final int imageWidth) {
        super(context);
        mUploadRecord = record;
        mSlug = record.slug;
        mCachedImageWidth = imageWidth;
        mFlashHandler = new Handler();
        init(context);
        // Passing "0" sets the uploading look without starting the percentage flash.
        showUploadingStatus("0");
    }

    private void init(final Context context) {
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);
        // Inflated without a parent, so the layout's own root params are replaced a few lines
        // below.
        final View mView = LayoutInflater.from(context).inflate(R.layout.photo_upload_status, null);
        ButterKnife.inject(this, mView);

        // Privacy value 1 gets the purple background, and showUploadingStatus repeats this choice
        // on every update.
        if (mUploadRecord.privacy == 1) {
            mRootView.setBackgroundColor(mRootView.getResources().getColor(R.color.hyper_purple));
        }

        mSelviviaImage.softwareAnimation(true);
        // The bar fills this layout's width at the fixed upload_bar_height height.
        final android.widget.RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.upload_bar_height));
        mView.setLayoutParams(params);
        addView(mView);
        setVisibility(View.VISIBLE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reacquired here because onDetachedFromWindow nulls it, so a bar that is detached and
        // attached again still registers.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        // Every bar registers for the same action and picks out its own upload by file path in
        // onReceive.
        mLocalBroadcastManager.registerReceiver(uploadStatusReceiver, new IntentFilter("status_action"));
        // registerSticky also delivers the latest stored sticky events of the subscribed types, so
        // a SaveVideoResult or thumbnail posted while detached still arrives.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mLocalBroadcastManager.unregisterReceiver(uploadStatusReceiver);
        mLocalBroadcastManager = null;
        EventBus.getDefault().unregister(this);
    }

    BroadcastReceiver uploadStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final Bundle extras = intent.getExtras();
            if (extras != null) {
                final String path = extras.getString("com.selvivia.android.service.extra.FILE_PATH");
                // Broadcasts for other uploads are ignored, and a missing path yields null, which
                // equals rejects.
                if (mUploadRecord.filePath.equals(path)) {
                    // Reshows the root view, which shareButtonClicked hides.
                    mRootView.setVisibility(View.VISIBLE);
                    // Every broadcast for this path must carry a status, since it is dereferenced
                    // in the comparisons below.
                    final String status = extras.getString("com.hyperhyper.selvivia.android.service.extra.STATUS");
                    final String percent = extras.getString("com.selvivia.android.service.extra.PERCENT");
                    mCaption = extras.getString("com.selvivia.android.service.extra.CAPTION");
                    extras.getBoolean("can_cancel_status", true);
                    // Hidden for every status; only request_instagram_share turns it back on.
                    mShareButton.setVisibility(GONE);

                    // Matching ignores case. A status that matches no branch keeps only the two
                    // visibility changes made above.
                    if (status.equalsIgnoreCase("uploading")) {
                        showUploadingStatus(percent);
                    } else if (status.equalsIgnoreCase("error")) {
                        showErrorState();
                    } else if (status.equalsIgnoreCase("fbShare")) {
                        mStatusTextView.setText(context.getString(R.string.label_sharing_to_facebook));
                        mPercentTextView.setVisibility(View.INVISIBLE);
                        mCancelUploadView.setVisibility(GONE);
                        mUploadRetryView.setVisibility(GONE);
                    } else if (status.equalsIgnoreCase("twitShare")) {
                        mStatusTextView.setText(context.getString(R.string.label_sharing_to_twitter));
                        mPercentTextView.setVisibility(View.INVISIBLE);
                        mCancelUploadView.setVisibility(GONE);
                        mUploadRetryView.setVisibility(GONE);
                    } else if (status.equalsIgnoreCase("tumblrShare")) {
                        mStatusTextView.setText(context.getString(R.string.label_sharing_to_tumblr));
                        mPercentTextView.setVisibility(View.INVISIBLE);
                        mCancelUploadView.setVisibility(GONE);
                        mUploadRetryView.setVisibility(GONE);
                    } else if (status.equalsIgnoreCase("creatingVideo")) {
                        // Marks the upload done, so the cancel button shown below removes the bar
                        // instead of cancelling.
                        mUploadFinished = true;
                        mStatusTextView.setText(context.getString(R.string.label_creating_instagram_video));
                        mPercentTextView.setVisibility(View.INVISIBLE);
                        mCancelUploadView.setImageResource(R.drawable.ic_upload_cancel_black);
                        mCancelUploadView.setVisibility(VISIBLE);
                        mUploadRetryView.setVisibility(GONE);
                    } else if (status.equalsIgnoreCase("request_instagram_share")) {
                        mStatusTextView.setText(context.getString(R.string.video_upload_success));
                        mPercentTextView.setVisibility(View.GONE);
                        mCancelUploadView.setImageResource(R.drawable.ic_upload_cancel_black);
                        mCancelUploadView.setVisibility(VISIBLE);
                        mUploadRetryView.setVisibility(GONE);
                        mShareButton.setVisibility(VISIBLE);
                        mShareButton.setText(context.getString(R.string.share_to_instagram));
                        // The file URL and slug captured here are what the share button and
                        // onEvent use next.
                        mFileUrl = extras.getString("com.selvivia.android.service.extra.WEBP_URL");
                        mSlug = extras.getString("com.selvivia.android.service.extra.PHOTO_SLUG");
                    } else if (status.equalsIgnoreCase("complete")) {
                        removeUpload();
                    }
                }
            }
        }
    };

    /**
     * getContext must be an Activity. The bar is only hidden, so a later broadcast or
     * SaveVideoResult for this upload can still reach it and show it again.
     */
    @OnClick(R.id.share_button)
    public void shareButtonClicked() {
        mRootView.setVisibility(GONE);
        CropVideoActivity.launch((Activity)getContext(), mFileUrl, mSlug, SharedPrefsManager.getInstance(getContext()).getUserName(),
                mCachedImageWidth, true, mUploadRecord.audioFile);
    }

    /**
     * In EventBus this handler runs on the posting thread, unlike onEventMainThread below.
     */
    public void onEvent(final MakingVideoActivity.SaveVideoResult saveVideoResult) {
        // Only the bar whose slug matches consumes the sticky result, so it is not replayed to
        // later registrations.
        if (mSlug == null || !mSlug.equals(saveVideoResult.slug)) {
            return;
        }
        EventBus.getDefault().removeStickyEvent(saveVideoResult);
        // On success the video is shared and the bar removed. Otherwise the error state appears,
        // which enables retry and the remove dialog.
        if (saveVideoResult.success && mSlug.equals(saveVideoResult.slug)) {
            SharingUtil.shareToInstagram(saveVideoResult.videoFile, mCaption,
                    SharedPrefsManager.getInstance(getContext()).getUserName(), getContext(), false, false, false, mSlug);
            removeUpload();
        } else {
            showErrorState();
        }
    }

    /**
     * Also restores the normal look after an error or cancel, such as when retry calls it with
     * "0".
     */
    private void showUploadingStatus(final String percent) {
        mRootView.setBackgroundColor(mUploadRecord.privacy == 1 ?
                getContext().getResources().getColor(R.color.hyper_purple) : getContext().getResources().getColor(R.color.upload_complete));
        mStatusTextView.setText(getContext().getString(R.string.label_uploading));
        mStatusTextView.setTextColor(Color.BLACK);
        // percent is used as given, so "42" shows "42%".
        mPercentTextView.setText(percent + "%");
        // Starts the flash loop once, on the first non-zero percent. flashMe then stays true until
        // removeUpload, so later updates never start a second loop.
        if (!flashMe && !"0".equals(percent)) {
            flashMe = true;
            flashPercentage();
        }
        mPercentTextView.setVisibility(View.VISIBLE);
        mCancelUploadView.setImageResource(R.drawable.ic_upload_cancel_black);
        mCancelUploadView.setVisibility(View.VISIBLE);
        mUploadRetryView.setVisibility(View.GONE);
    }

    private boolean flashMe = false;

    /**
     * Toggles the alpha, then, while flashMe is true, posts a WeakRunnable for this view 75 ms
     * later.
     */
    private void flashPercentage() {
        // Any alpha other than exactly 1 returns to 1, so from 1 the text goes 0.5, 1, 0.5 and so
        // on.
        mPercentTextView.setAlpha(mPercentTextView.getAlpha() == 1 ? 0.5f : 1);
        if (flashMe) {
            mFlashHandler.postDelayed(new WeakRunnable("", this), 75);
        }
    }

    @Override
    public void onRemovePhotoDialogClicked(final String tag, final int value) {
        // Only -1 removes the upload; any other value leaves the bar as it is.
        if (value == -1) {
            removeUpload();
        }
    }

    @OnClick(R.id.upload_cancel)
    public void onCancelUploadClicked() {
        // After creatingVideo there is nothing left to cancel, so the tap removes the bar without
        // asking.
        if (mUploadFinished) {
            removeUpload();
            return;
        }
        // The first tap cancels; once cancelled or failed, a tap asks through the dialog before
        // removing.
        if (!mIsCanceled) {
            cancelUpload();
        } else {
            showRemoveDialog();
        }
    }

    @OnClick(R.id.upload_retry)
    public void restartUpload() {
        // Ignored unless the bar is in the cancelled or error state.
        if (mIsCanceled) {
            mIsCanceled = false;
            showUploadingStatus("0");
            FileUploadManager.startService(getContext(), mUploadRecord, true);
        }
    }

    private void cancelUpload() {
        // The event carries the file path that identifies which upload to stop.
        final PhotoUploadSvc.CancelUploadEvent canceledEvent = new PhotoUploadSvc.CancelUploadEvent();
        canceledEvent.path = mUploadRecord.filePath;
        EventBus.getDefault().post(canceledEvent);
        mCancelUploadView.setImageResource(R.drawable.ic_upload_cancel_white);
        mCancelUploadView.setVisibility(View.VISIBLE);
        mUploadRetryView.setImageResource(R.drawable.ic_reload_white);
        mUploadRetryView.setVisibility(View.VISIBLE);
        mRootView.setBackgroundColor(getContext().getResources().getColor(R.color.upload_error));
        mStatusTextView.setText(getResources().getString(R.string.upload_cancelled));
        mStatusTextView.setTextColor(Color.WHITE);
        mPercentTextView.setText("");
        // Set last, so the next cancel tap opens the remove dialog and retry becomes active.
        mIsCanceled = true;
    }

    private void showErrorState() {
        mCancelUploadView.setImageResource(R.drawable.ic_upload_cancel_white);
        mCancelUploadView.setVisibility(VISIBLE);
        mUploadRetryView.setImageResource(R.drawable.ic_reload_white);
        mUploadRetryView.setVisibility(VISIBLE);
        mStatusTextView.setText(getResources().getString(R.string.failed_upload).toUpperCase());
        mStatusTextView.setTextColor(Color.WHITE);
        mRootView.setBackgroundColor(getContext().getResources().getColor(R.color.upload_error));
        // An error counts as cancelled, so retry restarts the upload and cancel asks before
        // removal.
        mIsCanceled = true;
        mPercentTextView.setText("");
    }

    private void showRemoveDialog() {
        // getContext must be an Activity; the dialog reports back through
        // onRemovePhotoDialogClicked.
        RemovePhotoDialog.newInstance(this, "").show(((Activity) getContext()).getFragmentManager(), "");
    }

    /**
     * Stops the flash loop and detaches the bar. Removing it from an attached parent triggers
     * onDetachedFromWindow, which unregisters the receiver and EventBus.
     */
    private void removeUpload() {
        flashMe = false;
        final ViewGroup parent = (ViewGroup) getParent();
        // With no parent, the bar is already gone, but the record deletion below is still queued
        // on every call.
        if (parent != null) {
            parent.removeView(this);
            parent.invalidate();
        }
        App.getInstance().executeDbRequest(new RemoveUploadRecordDbRequest(mUploadRecord.filePath));
    }

    /**
     * Runs on the main thread. The sticky event is removed only by the bar whose path matches, so
     * other bars can still receive it.
     */
    public void onEventMainThread(final PhotoUploadSvc.UploadThumbnailReadyEvent thumbReadyEvent) {
        if (mUploadRecord.filePath.equals(thumbReadyEvent.filePath)) {
            mSelviviaImage.animate(thumbReadyEvent.bitmap, mUploadRecord.filePath);
            EventBus.getDefault().removeStickyEvent(thumbReadyEvent);
        }
    }

    /**
     * Shows the error state at once and decodes the image straight from the record's file path on
     * the calling thread, without waiting for a thumbnail event.
     */
    public void setInitialFailedState() {
        showErrorState();
        mSelviviaImage.animate(BitmapFactory.decodeFile(mUploadRecord.filePath), mUploadRecord.filePath);
    }

    /**
     * Repeats the toggle each time it is called, which keeps the percentage flashing.
     */
    @Override
    public void onRunableComplete(final String requestId, final Object param) {
        flashPercentage();
    }
}
