/*
 * Connects one inflated layout to a PartyViewerViewBinder, filling its view fields and wiring its
 * handlers. inject looks up each id through the ButterKnife finder, casts the view where the field
 * is narrower than View, and stores it on the target. For ids that carry a handler, it attaches a
 * touch listener or a debounced click listener that calls the matching target method. Every lookup
 * is required, so a layout that lacks any of these ids fails inside inject instead of leaving a
 * null field. reset is the reverse step for fields only: it clears each stored reference, and the
 * listeners stay attached to their views.
 */
package com.selvivia.android.parties;

import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.selvivia.android.R;
import com.selvivia.android.ui.tooltip.TooltipView;
import com.selvivia.android.ui.widget.InterceptingRelativeLayout;
import com.selvivia.android.ui.widget.PartyScrubber;
import com.selvivia.android.ui.widget.TXTInterceptingEditText;
import com.selvivia.android.ui.widget.TXTTool;

/**
 * Keeps no state of its own; everything it produces lives on the target passed to inject and
 * reset.
 */
public class PartyViewerViewBinder$$ViewInjector<T extends PartyViewerViewBinder> implements ButterKnife.Injector<T> {
    /**
     * The source is the root the views are looked up in, for example the inflated layout. Each
     * lookup's description string names the field and, where there is one, the handler method, so
     * a missing-view error points straight at the member that needed it.
     */
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // One lookup serves both the pager field and its touch handler, so the listener below
        // lands on the same view that was stored.
        view = finder.findRequiredView(source, R.id.party_pager, "field 'mViewPager' and method 'onTouchScreen'");
        // castView turns the found View into the field's declared type, here the pager, and
        // reports the id and field if the types do not match.
        target.mViewPager = finder.castView(view, R.id.party_pager, "field 'mViewPager'");
        // The anonymous listener captures target, so it keeps calling the binder for as long as
        // the view holds the listener. The boolean from onTouchScreen decides whether the event
        // counts as consumed.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(
                    View p0,
                    MotionEvent p1
            ) {
                return target.onTouchScreen(p0, p1);
            }
        });
        // Fields declared as plain View need no cast, so the found view is assigned directly.
        view = finder.findRequiredView(source, R.id.party_cover_gradient, "field 'mCoverGradient'");
        target.mCoverGradient = view;
        view = finder.findRequiredView(source, R.id.party_scrubber, "field 'mScrubber'");
        target.mScrubber = finder.castView(view, R.id.party_scrubber, "field 'mScrubber'");
        view = finder.findRequiredView(source, R.id.expired_text_area, "field 'mExpiredTextArea'");
        target.mExpiredTextArea = view;
        view = finder.findRequiredView(source, R.id.expired_title, "field 'mExpiredTitle'");
        target.mExpiredTitle = finder.castView(view, R.id.expired_title, "field 'mExpiredTitle'");
        view = finder.findRequiredView(source, R.id.expired_subtitle, "field 'mExpiredSubTitle'");
        target.mExpiredSubTitle = finder.castView(view, R.id.expired_subtitle, "field 'mExpiredSubTitle'");
        view = finder.findRequiredView(source, R.id.active_text_area, "field 'mActiveTextArea'");
        target.mActiveTextArea = view;
        view = finder.findRequiredView(source, R.id.party_title_gradient, "field 'mActiveTextGradient'");
        target.mActiveTextGradient = view;
        view = finder.findRequiredView(source, R.id.active_title, "field 'mActiveTitle'");
        target.mActiveTitle = finder.castView(view, R.id.active_title, "field 'mActiveTitle'");
        view = finder.findRequiredView(source, R.id.active_subtitle, "field 'mActiveSubTitle'");
        target.mActiveSubTitle = finder.castView(view, R.id.active_subtitle, "field 'mActiveSubTitle'");
        // The stored field and the click handler share one lookup, so the button in mJoinButton is
        // the one that triggers joinButtonClicked.
        view = finder.findRequiredView(source, R.id.join_button, "field 'mJoinButton' and method 'joinButtonClicked'");
        target.mJoinButton = finder.castView(view, R.id.join_button, "field 'mJoinButton'");
        // DebouncingOnClickListener suppresses repeat clicks that arrive in quick succession, so a
        // double tap on join does not start two join requests from this path.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(
                    View p0
            ) {
                target.joinButtonClicked();
            }
        });
        view = finder.findRequiredView(source, R.id.join_button_container, "field 'mJoinButtonContainer'");
        target.mJoinButtonContainer = view;
        // The camera preview container gets a touch handler whose return value, from
        // onTouchCamera, decides whether the container consumes the touch.
        view = finder.findRequiredView(source, R.id.previewLayout, "field 'previewLayout' and method 'onTouchCamera'");
        target.previewLayout = finder.castView(view, R.id.previewLayout, "field 'previewLayout'");
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(
                    View p0,
                    MotionEvent p1
            ) {
                return target.onTouchCamera(p0, p1);
            }
        });
        view = finder.findRequiredView(source, R.id.cameraBorder, "field 'camerBorder'");
        target.camerBorder = view;
        view = finder.findRequiredView(source, R.id.cameraFlash, "field 'flashLayout'");
        target.flashLayout = finder.castView(view, R.id.cameraFlash, "field 'flashLayout'");
        view = finder.findRequiredView(source, R.id.warm_up_screen, "field 'warmUpScreen'");
        target.warmUpScreen = finder.castView(view, R.id.warm_up_screen, "field 'warmUpScreen'");
        view = finder.findRequiredView(source, R.id.join_button_loading_spinner, "field 'mJoinSpinner'");
        target.mJoinSpinner = view;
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
        // The apply button in the text tool runs getTextTruncateLastLine on click, which closes
        // the tool and queues the typed text for upload.
        view = finder.findRequiredView(source, R.id.txt_apply_button, "field 'mTxtConfirmButton' and method 'getTextTruncateLastLine'");
        target.mTxtConfirmButton = finder.castView(view, R.id.txt_apply_button, "field 'mTxtConfirmButton'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(
                    View p0
            ) {
                target.getTextTruncateLastLine();
            }
        });
        // The three camera option buttons are stored as plain Views and each is given its own
        // debounced handler. Their icon children are looked up separately below and get no
        // listener.
        view = finder.findRequiredView(source, R.id.flip_camera_option, "field 'optionFlip' and method 'onClickFlip'");
        target.optionFlip = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(
                    View p0
            ) {
                target.onClickFlip();
            }
        });
        view = finder.findRequiredView(source, R.id.flash_camera_option, "field 'optionFlash' and method 'onClickFlash'");
        target.optionFlash = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(
                    View p0
            ) {
                target.onClickFlash();
            }
        });
        view = finder.findRequiredView(source, R.id.txt_camera_option, "field 'optionTXT' and method 'onClickTXTTool'");
        target.optionTXT = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(
                    View p0
            ) {
                target.onClickTXTTool();
            }
        });
        view = finder.findRequiredView(source, R.id.flip_camera_option_icn, "field 'optionFlipIcn'");
        target.optionFlipIcn = view;
        view = finder.findRequiredView(source, R.id.flash_camera_option_icn, "field 'optionFlashIcn'");
        target.optionFlashIcn = view;
        view = finder.findRequiredView(source, R.id.txt_camera_option_icn, "field 'optionTXTIcn'");
        target.optionTXTIcn = view;
        view = finder.findRequiredView(source, R.id.camera_tooltip, "field 'cameraTooltip'");
        target.cameraTooltip = finder.castView(view, R.id.camera_tooltip, "field 'cameraTooltip'");
        view = finder.findRequiredView(source, R.id.invite_tooltip, "field 'inviteTooltip'");
        target.inviteTooltip = finder.castView(view, R.id.invite_tooltip, "field 'inviteTooltip'");
        // The front-flash replacement view is only stored here. The binder shows it when flash is
        // on but the camera has no flash.
        view = finder.findRequiredView(source, R.id.front_flash_replacement, "field 'mFrontFlashReplacement'");
        target.mFrontFlashReplacement = view;
        // The invite, cancel and delete controls follow the same pattern as the camera options:
        // the field is a plain View plus a debounced click handler.
        view = finder.findRequiredView(source, R.id.invite_button, "field 'inviteButton' and method 'onInviteClicked'");
        target.inviteButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(
                    View p0
            ) {
                target.onInviteClicked();
            }
        });
        view = finder.findRequiredView(source, R.id.cancel_button, "field 'cancelButton' and method 'onCancelButtonClicked'");
        target.cancelButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(
                    View p0
            ) {
                target.onCancelButtonClicked();
            }
        });
        view = finder.findRequiredView(source, R.id.delete_image_button, "field 'mDeleteImageView' and method 'onDeleteButtonClicked'");
        target.mDeleteImageView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(
                    View p0
            ) {
                target.onDeleteButtonClicked();
            }
        });
        // The text-tool cancel button gets a handler but no field, so reset has nothing to clear
        // for it.
        view = finder.findRequiredView(source, R.id.txt_cancel_button, "method 'textCancelButtonClicked'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(
                    View p0
            ) {
                target.textCancelButtonClicked();
            }
        });
    }

    /**
     * Nulls the same fields inject assigned, in the same order, so the target no longer refers to
     * the views. Listeners set in inject are not removed, and they still capture target through
     * their closures.
     */
    @Override public void reset(T target) {
        target.mViewPager = null;
        target.mCoverGradient = null;
        target.mScrubber = null;
        target.mExpiredTextArea = null;
        target.mExpiredTitle = null;
        target.mExpiredSubTitle = null;
        target.mActiveTextArea = null;
        target.mActiveTextGradient = null;
        target.mActiveTitle = null;
        target.mActiveSubTitle = null;
        target.mJoinButton = null;
        target.mJoinButtonContainer = null;
        target.previewLayout = null;
        target.camerBorder = null;
        target.flashLayout = null;
        target.warmUpScreen = null;
        target.mJoinSpinner = null;
        target.mTextViewScreen = null;
        target.mTextToolBlurGradient = null;
        target.mTextTool = null;
        target.mTextToolEditText = null;
        target.mTextToolButtons = null;
        target.mTxtConfirmButton = null;
        target.optionFlip = null;
        target.optionFlash = null;
        target.optionTXT = null;
        target.optionFlipIcn = null;
        target.optionFlashIcn = null;
        target.optionTXTIcn = null;
        target.cameraTooltip = null;
        target.inviteTooltip = null;
        target.mFrontFlashReplacement = null;
        target.inviteButton = null;
        target.cancelButton = null;
        target.mDeleteImageView = null;
    }
}
