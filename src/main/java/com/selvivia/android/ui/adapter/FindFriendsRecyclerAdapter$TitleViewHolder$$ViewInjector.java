/*
 * Looks up the title row's main_title text view and stores it in the holder's mMainTitle field,
 * failing with that field name if the id is absent; reset clears the field.
 */
package com.selvivia.android.ui.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.selvivia.android.R;

public class FindFriendsRecyclerAdapter$TitleViewHolder$$ViewInjector<T extends FindFriendsRecyclerAdapter.TitleViewHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.main_title, "field 'mMainTitle'");
    target.mMainTitle = finder.castView(view, R.id.main_title, "field 'mMainTitle'");
  }

  @Override public void reset(T target) {
    target.mMainTitle = null;
  }
}
