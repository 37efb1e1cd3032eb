/*
 * Binds the header row's label view to the holder's headerText field when ButterKnife.inject runs,
 * failing with the quoted field name if the layout lacks that id; reset clears the field again.
 */
package com.selvivia.android.ui.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.selvivia.android.R;

public class FindFriendsRecyclerAdapter$HeaderViewHolder$$ViewInjector<T extends FindFriendsRecyclerAdapter.HeaderViewHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.header_label, "field 'headerText'");
    target.headerText = finder.castView(view, R.id.header_label, "field 'headerText'");
  }

  @Override public void reset(T target) {
    target.headerText = null;
  }
}
