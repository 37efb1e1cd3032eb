/*
 * Binds ShareVideoProfileActivity's progress bar. inject looks up the required view
 * video_creation_progress and assigns it to mVideoCreationProgressBar, and reset sets that field
 * back to null.
 */
package com.selvivia.android.sharing.videoprofile;

import android.view.View;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.selvivia.android.R;

public class ShareVideoProfileActivity$$ViewInjector<T extends ShareVideoProfileActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws if the layout lacks this id; the quoted field name appears in that
    // error.
    view = finder.findRequiredView(source, R.id.video_creation_progress, "field 'mVideoCreationProgressBar'");
    target.mVideoCreationProgressBar = finder.castView(view, R.id.video_creation_progress, "field 'mVideoCreationProgressBar'");
  }

  @Override public void reset(T target) {
    target.mVideoCreationProgressBar = null;
  }
}
