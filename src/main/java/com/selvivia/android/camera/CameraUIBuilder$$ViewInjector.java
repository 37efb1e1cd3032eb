/*
 * Binds the camera screen's views and click handlers onto a CameraUIBuilder target, using
 * ButterKnife's Finder to look each view ID up in the given source. inject runs top to bottom:
 * each step finds a required view, stores it in a target field (cast where the field is typed),
 * and for some views attaches a debouncing click listener that calls a no-argument method on the
 * target. reset is the counterpart and clears the stored view fields so the target no longer holds
 * the views. Because the fields are assigned directly, they must be visible from this package.
 */
package com.selvivia.android.camera;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.selvivia.android.R;

/**
 * ButterKnife locates this injector by appending "$$ViewInjector" to the target class name, and
 * the bound T lets a subclass of CameraUIBuilder be injected too.
 */
public class CameraUIBuilder$$ViewInjector<T extends CameraUIBuilder> implements ButterKnife.Injector<T> {
    /**
     * The finder hides what kind of object source is, such as an activity, view or dialog, and
     * performs the ID lookup inside it. Views are resolved strictly in the order written, so if
     * one lookup throws, the fields assigned before it stay set and the later ones stay unset.
     */
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView throws when the ID is absent from source, and the quoted text only
        // feeds that error message; every ID below must therefore exist in the inflated layout.
        view = finder.findRequiredView(source, R.id.flash, "field 'mFlashOverlay'");
        target.mFlashOverlay = view;
        view = finder.findRequiredView(source, R.id.filter_button_container, "field 'mFilterButtonContainer'");
        target.mFilterButtonContainer = view;
        // This one view serves both as a field and as a click source, which is why the description
        // names both the field and the method.
        view = finder.findRequiredView(source, R.id.text_button, "field 'mTextButton' and method 'onTextButtonClicked'");
        target.mTextButton = view;
        // The debouncing listener drops further clicks until it re-enables itself, so a quick
        // double tap calls the target method once. The clicked view p0 is ignored because every
        // target method here takes no arguments.
        view.setOnClickListener(
            new DebouncingOnClickListener() {
                @Override public void doClick(
                    View p0
                ) {
                    target.onTextButtonClicked();
                }
            });
        view = finder.findRequiredView(source, R.id.camera_preview, "field 'mPreviewLayout'");
        // castView converts the found View to the field's declared type and fails with the same
        // description if the layout holds a different view class.
        target.mPreviewLayout = finder.castView(view, R.id.camera_preview, "field 'mPreviewLayout'");
        // IDs and field names are used exactly as spelled in the resources and the target class.
        view = finder.findRequiredView(source, R.id.camera_sheild, "field 'mCameraSheild'");
        target.mCameraSheild = view;
        view = finder.findRequiredView(source, R.id.secret_menu, "field 'secretMenu'");
        target.secretMenu = view;
        view = finder.findRequiredView(source, R.id.download_format_menu, "field 'downloadFormatMenu'");
        target.downloadFormatMenu = view;
        view = finder.findRequiredView(source, R.id.secret_menu_slider, "field 'mFrameRateSlider'");
        target.mFrameRateSlider = finder.castView(view, R.id.secret_menu_slider, "field 'mFrameRateSlider'");
        view = finder.findRequiredView(source, R.id.screenshot_drafts_switch, "field 'mDraftsSwitch'");
        target.mDraftsSwitch = finder.castView(view, R.id.screenshot_drafts_switch, "field 'mDraftsSwitch'");
        view = finder.findRequiredView(source, R.id.secret_menu_frame_rate_label, "field 'mFrameRateLabel'");
        target.mFrameRateLabel = finder.castView(view, R.id.secret_menu_frame_rate_label, "field 'mFrameRateLabel'");
        view = finder.findRequiredView(source, R.id.txt_tool_screen, "field 'mTextViewScreen'");
        target.mTextViewScreen = finder.castView(view, R.id.txt_tool_screen, "field 'mTextViewScreen'");
        view = finder.findRequiredView(source, R.id.txt_tool_blur_gradient, "field 'mTextToolBlurGradient'");
        target.mTextToolBlurGradient = view;
        view = finder.findRequiredView(source, R.id.txt_tool, "field 'mTextTool'");
        target.mTextTool = finder.castView(view, R.id.txt_tool, "field 'mTextTool'");
        view = finder.findRequiredView(source, R.id.txt_edit_text, "field 'mTextToolEditText'");
        target.mTextToolEditText = finder.castView(view, R.id.txt_edit_text, "field 'mTextToolEditText'");
        view = finder.findRequiredView(source, R.id.txt_tool_buttons, "field 'mTextToolButtons'");
        target.mTextToolButtons = view;
        view = finder.findRequiredView(source, R.id.animatedImage, "field 'mAnimatedImage'");
        target.mAnimatedImage = finder.castView(view, R.id.animatedImage, "field 'mAnimatedImage'");
        view = finder.findRequiredView(source, R.id.animatedImageFrame, "field 'mAnimatedImageFrame'");
        target.mAnimatedImageFrame = view;
        view = finder.findRequiredView(source, R.id.cancelImageView, "field 'cancelView'");
        target.cancelView = view;
        view = finder.findRequiredView(source, R.id.downloadImageView, "field 'downloadView'");
        target.downloadView = view;
        view = finder.findRequiredView(source, R.id.hold_still_progress_background, "field 'mHoldStillProgressBackground'");
        target.mHoldStillProgressBackground = finder.castView(view, R.id.hold_still_progress_background, "field 'mHoldStillProgressBackground'");
        view = finder.findRequiredView(source, R.id.drafts_nav_info, "field 'mDraftsNavInfo'");
        target.mDraftsNavInfo = finder.castView(view, R.id.drafts_nav_info, "field 'mDraftsNavInfo'");
        view = finder.findRequiredView(source, R.id.drafts_size_estimate, "field 'mDraftsSizeEstimate'");
        target.mDraftsSizeEstimate = finder.castView(view, R.id.drafts_size_estimate, "field 'mDraftsSizeEstimate'");
        view = finder.findRequiredView(source, R.id.new_filter_intro, "field 'filterIntroImageView'");
        target.filterIntroImageView = finder.castView(view, R.id.new_filter_intro, "field 'filterIntroImageView'");
        view = finder.findRequiredView(source, R.id.camera_container, "field 'mCameraContainer'");
        target.mCameraContainer = view;
        view = finder.findRequiredView(source, R.id.testImageView, "field 'mTestImageView'");
        target.mTestImageView = finder.castView(view, R.id.testImageView, "field 'mTestImageView'");
        view = finder.findRequiredView(source, R.id.loadingzz, "field 'mProgressBar'");
        target.mProgressBar = finder.castView(view, R.id.loadingzz, "field 'mProgressBar'");
        view = finder.findRequiredView(source, R.id.draftPreviewView, "field 'mDraftPreviewView' and method 'draftPreviewClick'");
        // The listener below is attached to the same view object that was just cast and stored.
        target.mDraftPreviewView = finder.castView(view, R.id.draftPreviewView, "field 'mDraftPreviewView'");
        view.setOnClickListener(
            new DebouncingOnClickListener() {
                @Override public void doClick(
                    View p0
                ) {
                    target.draftPreviewClick();
                }
            });
        // From here on, the IDs are bound only to click methods; no field keeps these views, so
        // reset has nothing to clear for them.
        view = finder.findRequiredView(source, R.id.secret_menu_cancel, "method 'onClickSecreteCancel'");
        view.setOnClickListener(
            new DebouncingOnClickListener() {
                @Override public void doClick(
                    View p0
                ) {
                    target.onClickSecreteCancel();
                }
            });
        view = finder.findRequiredView(source, R.id.secret_menu_apply, "method 'onClickSecreteApply'");
        view.setOnClickListener(
            new DebouncingOnClickListener() {
                @Override public void doClick(
                    View p0
                ) {
                    target.onClickSecreteApply();
                }
            });
        view = finder.findRequiredView(source, R.id.download_gif_button, "method 'onDownloadGifClicked'");
        view.setOnClickListener(
            new DebouncingOnClickListener() {
                @Override public void doClick(
                    View p0
                ) {
                    target.onDownloadGifClicked();
                }
            });
        view = finder.findRequiredView(source, R.id.download_video_button, "method 'onDownloadVideoClicked'");
        view.setOnClickListener(
            new DebouncingOnClickListener() {
                @Override public void doClick(
                    View p0
                ) {
                    target.onDownloadVideoClicked();
                }
            });
        view = finder.findRequiredView(source, R.id.cancel_download_button, "method 'onCancelDownloadButtonClicked'");
        view.setOnClickListener(
            new DebouncingOnClickListener() {
                @Override public void doClick(
                    View p0
                ) {
                    target.onCancelDownloadButtonClicked();
                }
            });
        view = finder.findRequiredView(source, R.id.filters_scroll_launch, "method 'onFilterScrollClick'");
        view.setOnClickListener(
            new DebouncingOnClickListener() {
                @Override public void doClick(
                    View p0
                ) {
                    target.onFilterScrollClick();
                }
            });
        view = finder.findRequiredView(source, R.id.txt_cancel_button, "method 'textCancelButtonClicked'");
        view.setOnClickListener(
            new DebouncingOnClickListener() {
                @Override public void doClick(
                    View p0
                ) {
                    target.textCancelButtonClicked();
                }
            });
        // Clicks on the text tool's apply button call getTextTruncateLastLine on the target.
        view = finder.findRequiredView(source, R.id.txt_apply_button, "method 'getTextTruncateLastLine'");
        view.setOnClickListener(
            new DebouncingOnClickListener() {
                @Override public void doClick(
                    View p0
                ) {
                    target.getTextTruncateLastLine();
                }
            });
    }

    /**
     * Only the view fields are cleared; the click listeners set in inject stay attached to the
     * views themselves. After reset, any target code that reads these fields will find null until
     * inject runs again.
     */
    @Override public void reset(T target) {
        target.mFlashOverlay = null;
        target.mFilterButtonContainer = null;
        target.mTextButton = null;
        target.mPreviewLayout = null;
        target.mCameraSheild = null;
        target.secretMenu = null;
        target.downloadFormatMenu = null;
        target.mFrameRateSlider = null;
        target.mDraftsSwitch = null;
        target.mFrameRateLabel = null;
        target.mTextViewScreen = null;
        target.mTextToolBlurGradient = null;
        target.mTextTool = null;
        target.mTextToolEditText = null;
        target.mTextToolButtons = null;
        target.mAnimatedImage = null;
        target.mAnimatedImageFrame = null;
        target.cancelView = null;
        target.downloadView = null;
        target.mHoldStillProgressBackground = null;
        target.mDraftsNavInfo = null;
        target.mDraftsSizeEstimate = null;
        target.filterIntroImageView = null;
        target.mCameraContainer = null;
        target.mTestImageView = null;
        target.mProgressBar = null;
        target.mDraftPreviewView = null;
    }
}
