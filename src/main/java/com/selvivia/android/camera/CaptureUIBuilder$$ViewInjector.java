/*
 * Binds the capture screen's views to a CaptureUIBuilder and routes their clicks to its handler
 * methods. inject looks up each required id through the Finder, casts the view to the type of the
 * matching field and stores it there. For clickable controls it also attaches a
 * DebouncingOnClickListener that calls the corresponding method on the target. reset undoes the
 * field half of that work by nulling every field inject assigned.
 */
package com.selvivia.android.camera;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.selvivia.android.R;
import com.selvivia.android.ui.widget.CameraGridView;
import com.selvivia.android.ui.widget.SelviviaImage;
import com.selvivia.android.ui.widget.SecretFrameLayout;
import com.selvivia.android.ui.widget.typeface.TypefaceButton;

/**
 * T is bounded by CaptureUIBuilder, and its view fields are package-visible in the same package,
 * so they can be written directly here; making those fields private would stop this from
 * compiling.
 */
public class CaptureUIBuilder$$ViewInjector<T extends com.selvivia.android.camera.CaptureUIBuilder> implements ButterKnife.Injector<T> {
  /**
   * source is the root view that CaptureUIBuilder's constructor hands to ButterKnife.inject, and
   * every lookup below searches within it.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails when the id is missing from the layout, and the quoted text names the
    // field and method in that error. The single view local is reused for every lookup, so each
    // listener is attached to the view found just above it.
    view = finder.findRequiredView(source, R.id.ibCapture, "field 'mCaptureButton' and method 'onClick'");
    target.mCaptureButton = (ImageButton) finder.castView(view, R.id.ibCapture, "field 'mCaptureButton'");
    // The debouncing listener filters rapid repeated taps before they reach the handler; onClick
    // also keeps its own in-progress flag.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          // Only the capture handler receives the clicked view; the other handlers take no
          // arguments.
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.rlControl, "field 'mContainer'");
    target.mContainer = (RelativeLayout) finder.castView(view, R.id.rlControl, "field 'mContainer'");
    view = finder.findRequiredView(source, R.id.bFlash, "field 'mFlashButton' and method 'onFlashClicked'");
    target.mFlashButton = (Button) finder.castView(view, R.id.bFlash, "field 'mFlashButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onFlashClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.bGrid, "field 'mGridButton' and method 'onGridClicked'");
    target.mGridButton = (Button) finder.castView(view, R.id.bGrid, "field 'mGridButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onGridClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.bTimer, "field 'mTimerButon' and method 'onTimerClicked'");
    target.mTimerButon = (TypefaceButton) finder.castView(view, R.id.bTimer, "field 'mTimerButon'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onTimerClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.bFlip, "field 'mFlipButton' and method 'onFlipClicked'");
    target.mFlipButton = (TypefaceButton) finder.castView(view, R.id.bFlip, "field 'mFlipButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onFlipClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.timerImage, "field 'mTimerImage'");
    target.mTimerImage = (ImageView) finder.castView(view, R.id.timerImage, "field 'mTimerImage'");
    view = finder.findRequiredView(source, R.id.camera_preview, "field 'mPreviewLayout'");
    target.mPreviewLayout = (FrameLayout) finder.castView(view, R.id.camera_preview, "field 'mPreviewLayout'");
    view = finder.findRequiredView(source, R.id.secret_frame, "field 'mSecretFrame'");
    target.mSecretFrame = (SecretFrameLayout) finder.castView(view, R.id.secret_frame, "field 'mSecretFrame'");
    view = finder.findRequiredView(source, R.id.grid, "field 'mCameraGrid'");
    target.mCameraGrid = (CameraGridView) finder.castView(view, R.id.grid, "field 'mCameraGrid'");
    view = finder.findRequiredView(source, R.id.focus_area, "field 'mFocusArea'");
    // mFocusArea and mNavBar are declared as plain View, so no cast is needed.
    target.mFocusArea = view;
    view = finder.findRequiredView(source, R.id.animatedImage, "field 'mAnimatedImage'");
    target.mAnimatedImage = (SelviviaImage) finder.castView(view, R.id.animatedImage, "field 'mAnimatedImage'");
    view = finder.findRequiredView(source, R.id.animatedImageFrame, "field 'mAnimatedImageFrame'");
    target.mAnimatedImageFrame = (FrameLayout) finder.castView(view, R.id.animatedImageFrame, "field 'mAnimatedImageFrame'");
    view = finder.findRequiredView(source, R.id.exposure_slider, "field 'mExposureSeekBar'");
    target.mExposureSeekBar = (SeekBar) finder.castView(view, R.id.exposure_slider, "field 'mExposureSeekBar'");
    view = finder.findRequiredView(source, R.id.hold_still, "field 'mHoldStillView'");
    target.mHoldStillView = (TextView) finder.castView(view, R.id.hold_still, "field 'mHoldStillView'");
    view = finder.findRequiredView(source, R.id.capture_nav_bar, "field 'mNavBar'");
    target.mNavBar = view;
    view = finder.findRequiredView(source, R.id.fastButton, "field 'mFastModeButton' and method 'onFastButtonClicked'");
    target.mFastModeButton = (Button) finder.castView(view, R.id.fastButton, "field 'mFastModeButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onFastButtonClicked();
        }
      });
    // The exit button has no field; it is looked up only so its click listener can be attached.
    view = finder.findRequiredView(source, R.id.captureExitButton, "method 'onExitClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onExitClicked();
        }
      });
  }
  
  /**
   * Clears all seventeen view fields that inject assigned. The click listeners set on those views
   * are not touched here.
   */
  @Override public void reset(T target) {
    target.mCaptureButton = null;
    target.mContainer = null;
    target.mFlashButton = null;
    target.mGridButton = null;
    target.mTimerButon = null;
    target.mFlipButton = null;
    target.mTimerImage = null;
    target.mPreviewLayout = null;
    target.mSecretFrame = null;
    target.mCameraGrid = null;
    target.mFocusArea = null;
    target.mAnimatedImage = null;
    target.mAnimatedImageFrame = null;
    target.mExposureSeekBar = null;
    target.mHoldStillView = null;
    target.mNavBar = null;
    target.mFastModeButton = null;
  }
}
