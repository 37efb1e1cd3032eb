/*
 * Binds ScreenshotActivity's annotated view fields and click handlers to views looked up by
 * resource id in a source, and clears those fields again. inject fills the share button container,
 * progress bar, header text, progress container and video surface, casting each view to its
 * field's type. It then wires the cancel and complete buttons to the activity's handler methods.
 * reset nulls the five fields but leaves both click listeners attached.
 */
package com.selvivia.android.ui.screenshots;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.selvivia.android.R;

public class ScreenshotActivity$$ViewInjector<T extends ScreenshotActivity> implements ButterKnife.Injector<T> {
  /**
   * target is final because the anonymous listeners below capture it. Each findRequiredView call
   * fails, citing the quoted field or method description, when the id is absent from source.
   */
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.share_button_container, "field 'mShareButtonContainer'");
    target.mShareButtonContainer = view;
    view = (View) finder.findRequiredView(source, R.id.video_creation_progress, "field 'mProgressBar'");
    target.mProgressBar = finder.castView(view, R.id.video_creation_progress, "field 'mProgressBar'");
    view = (View) finder.findRequiredView(source, R.id.header_text_view, "field 'mHeaderTextView'");
    target.mHeaderTextView = finder.castView(view, R.id.header_text_view, "field 'mHeaderTextView'");
    view = (View) finder.findRequiredView(source, R.id.video_progress_container, "field 'progressContainer'");
    target.progressContainer = view;
    view = (View) finder.findRequiredView(source, R.id.video_surface_view, "field 'mVideoSurfaceView'");
    target.mVideoSurfaceView = finder.castView(view, R.id.video_surface_view, "field 'mVideoSurfaceView'");
    view = (View) finder.findRequiredView(source, R.id.cancel_screen_share_button, "method 'onCancelShareClicked'");
    // DebouncingOnClickListener routes taps through doClick and ignores a second tap arriving in
    // quick succession, so finish or sharing is not triggered twice by one double tap.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View view) {
          target.onCancelShareClicked();
        }
      });
    view = (View) finder.findRequiredView(source, R.id.complete_screen_share_button, "method 'onShareClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View view) {
          target.onShareClicked();
        }
      });
  }

  /**
   * Only the field references are cleared; the views keep their listeners, which still hold the
   * target.
   */
  @Override public void reset(T target) {
    target.mShareButtonContainer = null;
    target.mProgressBar = null;
    target.mHeaderTextView = null;
    target.progressContainer = null;
    target.mVideoSurfaceView = null;
  }
}
