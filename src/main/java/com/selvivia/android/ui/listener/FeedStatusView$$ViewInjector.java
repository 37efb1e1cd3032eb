/*
 * Binds FeedStatusView's widgets from an inflated layout. inject looks up each required view by id
 * and casts it into the matching field on the target. It also wires the retry, cancel and share
 * views to the target's click methods. reset clears those same seven fields.
 */
package com.selvivia.android.ui.listener;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.selvivia.android.R;
import com.selvivia.android.ui.widget.SelviviaImage;
import com.selvivia.android.ui.widget.typeface.TypefaceTextView;

public class FeedStatusView$$ViewInjector<T extends FeedStatusView> implements ButterKnife.Injector<T> {
  /**
   * findRequiredView throws when source lacks the id, and the quoted text names the field or
   * method in that error. A layout missing any of these ids therefore cannot be injected.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.status_message, "field 'mStatusTextView'");
    target.mStatusTextView = (TypefaceTextView) finder.castView(view, R.id.status_message, "field 'mStatusTextView'");
    view = (View) finder.findRequiredView(source, R.id.upload_retry, "field 'mUploadRetryView' and method 'restartUpload'");
    target.mUploadRetryView = (ImageView) finder.castView(view, R.id.upload_retry, "field 'mUploadRetryView'");
    // ButterKnife's debouncing listener ignores repeat taps until it re-enables itself, so a rapid
    // double tap calls restartUpload once; the same holds for cancel and share below.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.restartUpload();
      }
    });
    view = (View) finder.findRequiredView(source, R.id.upload_percentage, "field 'mPercentTextView'");
    target.mPercentTextView = (TextView) finder.castView(view, R.id.upload_percentage, "field 'mPercentTextView'");
    view = (View) finder.findRequiredView(source, R.id.upload_cancel, "field 'mCancelUploadView' and method 'onCancelUploadClicked'");
    target.mCancelUploadView = (ImageView) finder.castView(view, R.id.upload_cancel, "field 'mCancelUploadView'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.onCancelUploadClicked();
      }
    });
    view = (View) finder.findRequiredView(source, R.id.share_button, "field 'mShareButton' and method 'shareButtonClicked'");
    target.mShareButton = (Button) finder.castView(view, R.id.share_button, "field 'mShareButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.shareButtonClicked();
      }
    });
    view = (View) finder.findRequiredView(source, R.id.root_view, "field 'mRootView'");
    // The field is typed as plain View, so no cast step is needed.
    target.mRootView = view;
    view = (View) finder.findRequiredView(source, R.id.new_photo, "field 'mSelviviaImage'");
    target.mSelviviaImage = (SelviviaImage) finder.castView(view, R.id.new_photo, "field 'mSelviviaImage'");
  }

  /**
   * Only the field references are cleared; the click listeners set on the views themselves stay
   * attached.
   */
  @Override public void reset(T target) {
    target.mStatusTextView = null;
    target.mUploadRetryView = null;
    target.mPercentTextView = null;
    target.mCancelUploadView = null;
    target.mShareButton = null;
    target.mRootView = null;
    target.mSelviviaImage = null;
  }
}
