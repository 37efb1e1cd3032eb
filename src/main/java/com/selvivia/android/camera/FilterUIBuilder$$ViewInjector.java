/*
 * Binds the filter screen's views into a FilterUIBuilder and wires its touch and click handlers.
 * inject looks up each view by resource id in the given source and stores it in the target's
 * fields, cast to the field's declared type where needed. It also attaches listeners that call
 * back into the same target. reset later clears those same field references. inject must run
 * before the target uses any of these fields, and reset once the view hierarchy is no longer in
 * use.
 */
package com.selvivia.android.camera;

import android.view.MotionEvent;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.selvivia.android.R;

/**
 * Generic over T, so a subclass of FilterUIBuilder is bound by the same code. Every field and
 * callback it touches must be visible from this package.
 */
public class FilterUIBuilder$$ViewInjector<T extends FilterUIBuilder> implements ButterKnife.Injector<T> {
  /**
   * target is final so the anonymous listeners below can capture it. Binding follows a fixed
   * order. If a required view is absent or of the wrong type, the finder throws at that point:
   * fields bound earlier stay set and later ones stay untouched.
   */
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws instead of returning null when the id is missing, and the quoted
    // text names the field in that error.
    view = finder.findRequiredView(source, R.id.filter_nav_bar_root, "field 'mFilterNavBar'");
    target.mFilterNavBar = view;
    view = finder.findRequiredView(source, R.id.filter_scroll_container_include, "field 'mFilterContainerView'");
    target.mFilterContainerView = view;
    view = finder.findRequiredView(source, R.id.filters_scroll_view, "field 'mFilterScrollView'");
    // castView converts the found view to the field's declared type and names the field if the
    // cast fails. Plain View fields such as mFilterNavBar skip this step.
    target.mFilterScrollView = finder.castView(view, R.id.filters_scroll_view, "field 'mFilterScrollView'");
    view = finder.findRequiredView(source, R.id.filter_button_container, "field 'mFilterButtonContainer'");
    target.mFilterButtonContainer = view;
    view = finder.findRequiredView(source, R.id.audio_button, "field 'audioButton' and method 'onTouchedAudio'");
    target.audioButton = view;
    // Touch is not debounced. Every MotionEvent of a gesture goes to onTouchedAudio, and its
    // boolean result tells the framework whether the event was consumed. Returning false on the
    // down event stops the rest of that gesture from arriving here.
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View p0, MotionEvent p1) {
        return target.onTouchedAudio(p1);
      }
    });
    view = finder.findRequiredView(source, R.id.stable_button, "field 'mStabilizeButton' and method 'onStableButtonClicked'");
    target.mStabilizeButton = view;
    // DebouncingOnClickListener drops extra clicks that land before it re-enables itself, so a
    // fast double tap calls onStableButtonClicked once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onStableButtonClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.text_button, "field 'mTextButton'");
    target.mTextButton = view;
    // The daze and solo choices each get a container, a highlight view and a thumbnail view bound
    // here. The clickable images ivDaze and ivSolo further down route to their own handlers.
    view = finder.findRequiredView(source, R.id.daze, "field 'mDazeContainer'");
    target.mDazeContainer = view;
    view = finder.findRequiredView(source, R.id.solo, "field 'mSoloContainer'");
    target.mSoloContainer = view;
    view = finder.findRequiredView(source, R.id.soloHighlight, "field 'mSoloFilterHighlight'");
    target.mSoloFilterHighlight = view;
    view = finder.findRequiredView(source, R.id.dazeHighlight, "field 'mDazeFilterHighlight'");
    target.mDazeFilterHighlight = view;
    view = finder.findRequiredView(source, R.id.bDaze, "field 'mDazeFilterThumbnailView'");
    target.mDazeFilterThumbnailView = finder.castView(view, R.id.bDaze, "field 'mDazeFilterThumbnailView'");
    view = finder.findRequiredView(source, R.id.bSolo, "field 'mSoloFilterThumbnailView'");
    target.mSoloFilterThumbnailView = finder.castView(view, R.id.bSolo, "field 'mSoloFilterThumbnailView'");
    view = finder.findRequiredView(source, R.id.filters_container, "field 'mFiltersContainer'");
    target.mFiltersContainer = finder.castView(view, R.id.filters_container, "field 'mFiltersContainer'");
    view = finder.findRequiredView(source, R.id.ivDaze, "field 'ivDaze' and method 'onDazeThumbnailClicked'");
    // The field receives the cast view while the listener is attached to the uncast reference;
    // both point to the same object.
    target.ivDaze = finder.castView(view, R.id.ivDaze, "field 'ivDaze'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onDazeThumbnailClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.ivSolo, "field 'ivSolo' and method 'onSoloThumbnailClicked'");
    target.ivSolo = finder.castView(view, R.id.ivSolo, "field 'ivSolo'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onSoloThumbnailClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.hold_still_progress, "field 'mHoldStillProgress'");
    target.mHoldStillProgress = finder.castView(view, R.id.hold_still_progress, "field 'mHoldStillProgress'");
    view = finder.findRequiredView(source, R.id.hold_still_progress_background, "field 'mHoldStillProgressBackground'");
    target.mHoldStillProgressBackground = finder.castView(view, R.id.hold_still_progress_background, "field 'mHoldStillProgressBackground'");
    view = finder.findRequiredView(source, R.id.animatedImageFrame, "field 'mAnimatedImageFrame'");
    target.mAnimatedImageFrame = view;
    view = finder.findRequiredView(source, R.id.animatedImage, "field 'mAnimatedImage'");
    target.mAnimatedImage = finder.castView(view, R.id.animatedImage, "field 'mAnimatedImage'");
    view = finder.findRequiredView(source, R.id.testImageView, "field 'mTestImageView'");
    target.mTestImageView = finder.castView(view, R.id.testImageView, "field 'mTestImageView'");
    view = finder.findRequiredView(source, R.id.loadingzz, "field 'mProgressBar'");
    target.mProgressBar = finder.castView(view, R.id.loadingzz, "field 'mProgressBar'");
    // Five draft image views (A to E) and three shield views (A to C) are bound one after another.
    // Each must exist in the layout, or injection stops at that view.
    view = finder.findRequiredView(source, R.id.image_view_draft_a, "field 'draftImageViewA'");
    target.draftImageViewA = finder.castView(view, R.id.image_view_draft_a, "field 'draftImageViewA'");
    view = finder.findRequiredView(source, R.id.image_view_draft_b, "field 'draftImageViewB'");
    target.draftImageViewB = finder.castView(view, R.id.image_view_draft_b, "field 'draftImageViewB'");
    view = finder.findRequiredView(source, R.id.image_view_draft_c, "field 'draftImageViewC'");
    target.draftImageViewC = finder.castView(view, R.id.image_view_draft_c, "field 'draftImageViewC'");
    view = finder.findRequiredView(source, R.id.image_view_draft_d, "field 'draftImageViewD'");
    target.draftImageViewD = finder.castView(view, R.id.image_view_draft_d, "field 'draftImageViewD'");
    view = finder.findRequiredView(source, R.id.image_view_draft_e, "field 'draftImageViewE'");
    target.draftImageViewE = finder.castView(view, R.id.image_view_draft_e, "field 'draftImageViewE'");
    view = finder.findRequiredView(source, R.id.image_view_shield_a, "field 'draftShieldA'");
    target.draftShieldA = finder.castView(view, R.id.image_view_shield_a, "field 'draftShieldA'");
    view = finder.findRequiredView(source, R.id.image_view_shield_b, "field 'draftShieldB'");
    target.draftShieldB = finder.castView(view, R.id.image_view_shield_b, "field 'draftShieldB'");
    view = finder.findRequiredView(source, R.id.image_view_shield_c, "field 'draftShieldC'");
    target.draftShieldC = finder.castView(view, R.id.image_view_shield_c, "field 'draftShieldC'");
    view = finder.findRequiredView(source, R.id.downloading_shield, "field 'downloadingSheild'");
    target.downloadingSheild = view;
    view = finder.findRequiredView(source, R.id.video_creation_progress, "field 'mGifProgressBar'");
    target.mGifProgressBar = finder.castView(view, R.id.video_creation_progress, "field 'mGifProgressBar'");
    view = finder.findRequiredView(source, R.id.camera_preview, "field 'cameraPreviewLayout'");
    target.cameraPreviewLayout = finder.castView(view, R.id.camera_preview, "field 'cameraPreviewLayout'");
    // nextButton is both stored and given a debounced click handler, so the handler needs no field
    // lookup.
    view = finder.findRequiredView(source, R.id.bNext, "field 'nextButton' and method 'onFilterNextClicked'");
    target.nextButton = finder.castView(view, R.id.bNext, "field 'nextButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onFilterNextClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.filters_scroll_launch, "field 'mFilterScrollLaunch' and method 'onFilterScrollClick'");
    target.mFilterScrollLaunch = view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onFilterScrollClick();
        }
      });
    // bCancel is looked up only to attach its listener. No field holds it, so reset has nothing to
    // clear for it; the same holds for cancelImageView below.
    view = finder.findRequiredView(source, R.id.bCancel, "method 'onFilterCancelClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onFilterCancelClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.cancelImageView, "method 'cancelDraft'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.cancelDraft();
        }
      });
  }

  /**
   * Nulls each field that inject assigned, so the target no longer holds the views. The listeners
   * set in inject stay attached to the views themselves. Calling reset before inject just writes
   * nulls.
   */
  @Override public void reset(T target) {
    target.mFilterNavBar = null;
    target.mFilterContainerView = null;
    target.mFilterScrollView = null;
    target.mFilterButtonContainer = null;
    target.audioButton = null;
    target.mStabilizeButton = null;
    target.mTextButton = null;
    target.mDazeContainer = null;
    target.mSoloContainer = null;
    target.mSoloFilterHighlight = null;
    target.mDazeFilterHighlight = null;
    target.mDazeFilterThumbnailView = null;
    target.mSoloFilterThumbnailView = null;
    target.mFiltersContainer = null;
    target.ivDaze = null;
    target.ivSolo = null;
    target.mHoldStillProgress = null;
    target.mHoldStillProgressBackground = null;
    target.mAnimatedImageFrame = null;
    target.mAnimatedImage = null;
    target.mTestImageView = null;
    target.mProgressBar = null;
    target.draftImageViewA = null;
    target.draftImageViewB = null;
    target.draftImageViewC = null;
    target.draftImageViewD = null;
    target.draftImageViewE = null;
    target.draftShieldA = null;
    target.draftShieldB = null;
    target.draftShieldC = null;
    target.downloadingSheild = null;
    target.mGifProgressBar = null;
    target.cameraPreviewLayout = null;
    target.nextButton = null;
    target.mFilterScrollLaunch = null;
  }
}
