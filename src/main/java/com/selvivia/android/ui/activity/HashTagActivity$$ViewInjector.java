/*
 * Binds HashTagActivity's list, title, subtitle, error and progress views and routes back-button
 * clicks to onBackButtonClicked; reset clears the bound fields. A missing id fails with the quoted
 * description, so every id here must exist in the activity's layout.
 */
package com.selvivia.android.ui.activity;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.selvivia.android.R;

public class HashTagActivity$$ViewInjector<T extends com.selvivia.android.ui.activity.HashTagActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.search_results_list, "field 'mListView'");
    target.mListView = finder.castView(view, R.id.search_results_list, "field 'mListView'");
    view = finder.findRequiredView(source, R.id.main_title, "field 'mTitleTextView'");
    target.mTitleTextView = finder.castView(view, R.id.main_title, "field 'mTitleTextView'");
    view = finder.findRequiredView(source, R.id.sub_title, "field 'mSubtitleTextView'");
    target.mSubtitleTextView = finder.castView(view, R.id.sub_title, "field 'mSubtitleTextView'");
    view = finder.findRequiredView(source, R.id.error_view, "field 'mErrorView'");
    target.mErrorView = view;
    view = finder.findRequiredView(source, R.id.hastag_progress_view, "field 'mProgressView'");
    target.mProgressView = view;
    // The back button only receives a debounced listener and is stored in no field, so reset has
    // nothing to clear for it.
    view = finder.findRequiredView(source, R.id.btnBack, "method 'onBackButtonClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onBackButtonClicked();
        }
      });
  }

  @Override public void reset(T target) {
    target.mListView = null;
    target.mTitleTextView = null;
    target.mSubtitleTextView = null;
    target.mErrorView = null;
    target.mProgressView = null;
  }
}
