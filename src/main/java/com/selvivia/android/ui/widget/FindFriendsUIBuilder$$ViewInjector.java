/*
 * Binds FindFriendsUIBuilder's list, progress view and back button from a root view. inject looks
 * up each required view, casts the list, and wires the back click through a debouncing listener.
 * reset clears the two view fields.
 */
package com.selvivia.android.ui.widget;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.selvivia.android.R;

public class FindFriendsUIBuilder$$ViewInjector<T extends FindFriendsUIBuilder> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws if the id is absent from the inflated layout.
    view = finder.findRequiredView(source, R.id.find_friends_list, "field 'mListView'");
    target.mListView = finder.castView(view, R.id.find_friends_list, "field 'mListView'");
    view = finder.findRequiredView(source, R.id.friends_loading_progress, "field 'mProgressView'");
    target.mProgressView = view;
    // The debouncing listener swallows rapid repeat taps on back.
    view = finder.findRequiredView(source, R.id.btnBack, "method 'onBackClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onBackClicked();
        }
      });
  }

  /**
   * Only the fields are cleared; the click listener stays on the button.
   */
  @Override public void reset(T target) {
    target.mListView = null;
    target.mProgressView = null;
  }
}
