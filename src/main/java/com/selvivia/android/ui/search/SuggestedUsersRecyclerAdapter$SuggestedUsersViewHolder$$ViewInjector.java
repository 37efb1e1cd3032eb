/*
 * Binds SuggestedUsersViewHolder's title text and nested list fields to views by id, casting each
 * to its field's type, and nulls both in reset; each lookup fails if its id is absent.
 */
package com.selvivia.android.ui.search;

import android.view.View;

import butterknife.ButterKnife;

import com.selvivia.android.R;

public class SuggestedUsersRecyclerAdapter$SuggestedUsersViewHolder$$ViewInjector<T extends SuggestedUsersRecyclerAdapter.SuggestedUsersViewHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.suggested_row_title, "field 'titleTextView'");
    target.titleTextView = finder.castView(view, R.id.suggested_row_title, "field 'titleTextView'");
    view = (View) finder.findRequiredView(source, R.id.suggested_search_row_list, "field 'list'");
    target.list = finder.castView(view, R.id.suggested_search_row_list, "field 'list'");
  }

  @Override public void reset(T target) {
    target.titleTextView = null;
    target.list = null;
  }
}
