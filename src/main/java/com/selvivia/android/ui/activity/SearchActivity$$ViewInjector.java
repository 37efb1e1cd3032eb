/*
 * Binds the views of a SearchActivity to its fields and wires its subtitle click. inject looks up
 * each view by id through the finder, which requires the view to be present. It casts the view
 * where the field's type needs it and sets a debouncing listener that calls target.onClick().
 * reset nulls the four view fields but leaves the click listener attached.
 */
package com.selvivia.android.ui.activity;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.selvivia.android.R;

public class SearchActivity$$ViewInjector<T extends com.selvivia.android.ui.activity.SearchActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.search_edit_text, "field 'mSearchEditText'");
    target.mSearchEditText = finder.castView(view, R.id.search_edit_text, "field 'mSearchEditText'");
    view = finder.findRequiredView(source, R.id.search_results_list, "field 'mListView'");
    target.mListView = finder.castView(view, R.id.search_results_list, "field 'mListView'");
    view = finder.findRequiredView(source, R.id.empty_results_view, "field 'mEmptyResultsView'");
    target.mEmptyResultsView = view;
    view = finder.findRequiredView(source, R.id.search_progress_view, "field 'mProgressView'");
    target.mProgressView = view;
    view = finder.findRequiredView(source, R.id.subtitle_text, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.onClick();
      }
    });
  }

  @Override public void reset(T target) {
    target.mSearchEditText = null;
    target.mListView = null;
    target.mEmptyResultsView = null;
    target.mProgressView = null;
  }
}
