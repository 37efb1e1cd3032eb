/*
 * Binds the ten @InjectView fields of a CameraUIBuilder to views found under a root object, and
 * can clear them again. inject must run before any of those fields is read, and reset sets every
 * one of them back to null.
 */
package com.selvivia.android.ui;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.android.volley.toolbox.NetworkImageView;
import com.selvivia.android.R;
import com.selvivia.android.ui.widget.CameraGridView;
import com.selvivia.android.ui.widget.SelviviaImage;

/**
 * Generic over T, so the same injector fills the fields of a CameraUIBuilder or of any subclass of
 * it.
 */
public class CameraUIBuilder$$ViewInjector<T extends CameraUIBuilder> implements ButterKnife.Injector<T> {
  /**
   * Each binding looks up an id in source through finder and fails with the quoted field
   * description if that view is absent. Typed fields then go through castView, so a view of the
   * wrong class fails here and not at its first use.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The flash overlay, camera container and focus area are plain View fields, so these three
    // bindings skip castView.
    view = finder.findRequiredView(source, R.id.flash, "field 'mFlashOverlay'");
    target.mFlashOverlay = view;
    view = finder.findRequiredView(source, R.id.camera_preview, "field 'mPreviewLayout'");
    target.mPreviewLayout = (FrameLayout) finder.castView(view, R.id.camera_preview, "field 'mPreviewLayout'");
    view = finder.findRequiredView(source, R.id.animatedImage, "field 'mAnimatedImage'");
    target.mAnimatedImage = (SelviviaImage) finder.castView(view, R.id.animatedImage, "field 'mAnimatedImage'");
    view = finder.findRequiredView(source, R.id.grid, "field 'mCameraGrid'");
    target.mCameraGrid = (CameraGridView) finder.castView(view, R.id.grid, "field 'mCameraGrid'");
    view = finder.findRequiredView(source, R.id.new_filter_intro, "field 'filterIntroImageView'");
    target.filterIntroImageView = (NetworkImageView) finder.castView(view, R.id.new_filter_intro, "field 'filterIntroImageView'");
    view = finder.findRequiredView(source, R.id.camera_container, "field 'mCameraContainer'");
    target.mCameraContainer = view;
    view = finder.findRequiredView(source, R.id.testImageView, "field 'mTestImageView'");
    target.mTestImageView = (ImageView) finder.castView(view, R.id.testImageView, "field 'mTestImageView'");
    view = finder.findRequiredView(source, R.id.loadingzz, "field 'mProgressBar'");
    target.mProgressBar = (ProgressBar) finder.castView(view, R.id.loadingzz, "field 'mProgressBar'");
    view = finder.findRequiredView(source, R.id.focus_area, "field 'mFocusArea'");
    target.mFocusArea = view;
    view = finder.findRequiredView(source, R.id.hold_still, "field 'mHoldStillView'");
    target.mHoldStillView = (TextView) finder.castView(view, R.id.hold_still, "field 'mHoldStillView'");
  }

  /**
   * Drops every binding so the builder keeps no references to views from a layout that has been
   * torn down.
   */
  @Override public void reset(T target) {
    target.mFlashOverlay = null;
    target.mPreviewLayout = null;
    target.mAnimatedImage = null;
    target.mCameraGrid = null;
    target.filterIntroImageView = null;
    target.mCameraContainer = null;
    target.mTestImageView = null;
    target.mProgressBar = null;
    target.mFocusArea = null;
    target.mHoldStillView = null;
  }
}
