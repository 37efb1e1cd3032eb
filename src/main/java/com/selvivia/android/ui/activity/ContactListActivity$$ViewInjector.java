/*
 * Binds ContactListActivity's three view fields by looking up their ids in source through
 * ButterKnife's Finder, and nulls them again in reset.
 */
package com.selvivia.android.ui.activity;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.selvivia.android.R;

public class ContactListActivity$$ViewInjector<T extends com.selvivia.android.ui.activity.ContactListActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails when the id is absent from the layout; the quoted text names the
    // field in that error.
    view = finder.findRequiredView(source, R.id.loading_view, "field 'mLoadingView'");
    target.mLoadingView = view;
    view = finder.findRequiredView(source, R.id.loading_message_text_view, "field 'mLoadingMessageTextView'");
    // castView converts the found view to the field's TextView type, naming the same field if the
    // view is of another type.
    target.mLoadingMessageTextView = finder.castView(view, R.id.loading_message_text_view, "field 'mLoadingMessageTextView'");
    view = finder.findRequiredView(source, R.id.no_results_view, "field 'mNoResultsView'");
    target.mNoResultsView = view;
  }

  /**
   * Clearing the fields keeps the activity from holding views after it is unbound.
   */
  @Override public void reset(T target) {
    target.mLoadingView = null;
    target.mLoadingMessageTextView = null;
    target.mNoResultsView = null;
  }
}
