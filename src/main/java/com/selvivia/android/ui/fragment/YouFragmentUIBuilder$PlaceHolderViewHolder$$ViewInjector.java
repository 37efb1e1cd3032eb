/*
 * Binds the two fields of PlaceHolderViewHolder to the placeholder and placeholder2 views in the
 * list header, and reset nulls both. Both lookups are required, so the header layout must contain
 * both ids.
 */
package com.selvivia.android.ui.fragment;

import android.view.View;

import butterknife.ButterKnife;

import com.selvivia.android.R;

public class YouFragmentUIBuilder$PlaceHolderViewHolder$$ViewInjector<T extends com.selvivia.android.ui.fragment.YouFragmentUIBuilder.PlaceHolderViewHolder> implements ButterKnife.Injector<T> {
  @SuppressWarnings("ResourceType")
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Stored as plain View with no cast; only position and visibility are read from them.
    view = finder.findRequiredView(source, R.id.placeholder, "field 'mPlaceholderView'");
    target.mPlaceholderView = view;
    view = finder.findRequiredView(source, R.id.placeholder2, "field 'mPlaceholderView2'");
    target.mPlaceholderView2 = view;
  }

  @Override public void reset(T target) {
    target.mPlaceholderView = null;
    target.mPlaceholderView2 = null;
  }
}
