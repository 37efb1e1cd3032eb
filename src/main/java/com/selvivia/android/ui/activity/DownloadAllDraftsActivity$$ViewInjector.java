/*
 * Binds DownloadAllDraftsActivity's header, subtitle, button and progress views from its layout,
 * and wires the confirm and cancel buttons to the activity's handlers; reset clears the same
 * fields. Each lookup fails with the quoted field description if the id is absent, so these ids
 * must exist in the layout the activity sets before injecting.
 */
package com.selvivia.android.ui.activity;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.selvivia.android.R;

public class DownloadAllDraftsActivity$$ViewInjector<T extends com.selvivia.android.ui.activity.DownloadAllDraftsActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.header_text, "field 'headerTextView'");
    target.headerTextView = finder.castView(view, R.id.header_text, "field 'headerTextView'");
    view = finder.findRequiredView(source, R.id.subtitle_text, "field 'subtitleTextView'");
    target.subtitleTextView = finder.castView(view, R.id.subtitle_text, "field 'subtitleTextView'");
    // The confirm button is kept as a plain View, so no cast is needed. Its debounced listener
    // calls onConfirmSaveClicked, which starts the download service, so rapid repeated taps are
    // collapsed into one call.
    view = finder.findRequiredView(source, R.id.confirm_save, "field 'confirmSaveButton' and method 'onConfirmSaveClicked'");
    target.confirmSaveButton = view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onConfirmSaveClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.cancel_save, "field 'cancelSaveButton' and method 'onClickCancelSave'");
    target.cancelSaveButton = view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onClickCancelSave();
        }
      });
    view = finder.findRequiredView(source, R.id.progress_view, "field 'progressView'");
    target.progressView = finder.castView(view, R.id.progress_view, "field 'progressView'");
  }

  /**
   * Nulls every bound field so the activity holds no view references after unbinding; the click
   * listeners stay on the views themselves.
   */
  @Override public void reset(T target) {
    target.headerTextView = null;
    target.subtitleTextView = null;
    target.confirmSaveButton = null;
    target.cancelSaveButton = null;
    target.progressView = null;
  }
}
