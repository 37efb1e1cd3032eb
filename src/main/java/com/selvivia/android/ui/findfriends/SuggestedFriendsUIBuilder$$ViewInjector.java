/*
 * Binds the builder's list view and progress view from an inflated root, and routes taps on the
 * done button to the builder's onDoneClicked. The reset method clears the two view fields but
 * leaves the click listener on the button.
 */
package com.selvivia.android.ui.findfriends;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.selvivia.android.R;

public class SuggestedFriendsUIBuilder$$ViewInjector<T extends com.selvivia.android.ui.findfriends.SuggestedFriendsUIBuilder> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws when the id is missing, so a layout that lacks any of these three
    // views fails here rather than later.
    view = finder.findRequiredView(source, R.id.find_friends_list, "field 'mListView'");
    target.mListView = (RecyclerView) finder.castView(view, R.id.find_friends_list, "field 'mListView'");
    view = finder.findRequiredView(source, R.id.friends_loading_progress, "field 'mProgressView'");
    target.mProgressView = view;
    view = finder.findRequiredView(source, R.id.done_btn, "method 'onDoneClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onDoneClicked();
        }
      });
  }

  @Override public void reset(T target) {
    target.mListView = null;
    target.mProgressView = null;
  }
}
