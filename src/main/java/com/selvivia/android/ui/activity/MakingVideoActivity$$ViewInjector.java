/*
 * Binds MakingVideoActivity's progress bar, header text and SelviviaImage view from its layout,
 * failing with the quoted description if an id is missing; reset nulls the same three fields.
 */
package com.selvivia.android.ui.activity;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.selvivia.android.R;
import com.selvivia.android.ui.widget.SelviviaImage;

public class MakingVideoActivity$$ViewInjector<T extends com.selvivia.android.ui.activity.MakingVideoActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.video_creation_progress, "field 'mProgressBar'");
    target.mProgressBar = finder.castView(view, R.id.video_creation_progress, "field 'mProgressBar'");
    view = finder.findRequiredView(source, R.id.header_text_view, "field 'mHeaderTextView'");
    target.mHeaderTextView = finder.castView(view, R.id.header_text_view, "field 'mHeaderTextView'");
    view = finder.findRequiredView(source, R.id.secret_image_view, "field 'mImageView'");
    target.mImageView = finder.castView(view, R.id.secret_image_view, "field 'mImageView'");
  }

  /**
   * Clears the three bound fields so the activity keeps no view references after unbinding.
   */
  @Override public void reset(T target) {
    target.mProgressBar = null;
    target.mHeaderTextView = null;
    target.mImageView = null;
  }
}
