/*
 * Wires FriendsListUIBuilder's fields to views in its inflated layout. The list, the progress view
 * and both titles are looked up as required views, so a missing id fails at injection. The list
 * and titles are cast to their field types. The back button gets a debouncing click listener that
 * calls onBackClicked. reset nulls the four fields but leaves the back listener attached.
 */
package com.selvivia.android.ui.findfriends;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.selvivia.android.R;

public class FriendsListUIBuilder$$ViewInjector<T extends FriendsListUIBuilder> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.find_friends_list, "field 'mListView'");
    target.mListView = finder.castView(view, R.id.find_friends_list, "field 'mListView'");
    view = finder.findRequiredView(source, R.id.friends_loading_progress, "field 'mProgressView'");
    // No cast is needed, because mProgressView is declared as a plain View.
    target.mProgressView = view;
    view = finder.findRequiredView(source, R.id.main_title, "field 'mMainTitle'");
    target.mMainTitle = finder.castView(view, R.id.main_title, "field 'mMainTitle'");
    view = finder.findRequiredView(source, R.id.sub_title, "field 'mSubTitle'");
    target.mSubTitle = finder.castView(view, R.id.sub_title, "field 'mSubTitle'");
    // The back button has no field; it is only looked up to attach the listener.
    view = finder.findRequiredView(source, R.id.btnBack, "method 'onBackClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onBackClicked();
        }
      });
  }

  @Override public void reset(T target) {
    target.mListView = null;
    target.mProgressView = null;
    target.mMainTitle = null;
    target.mSubTitle = null;
  }
}
