/*
 * Binds FriendRowItemHolder's image field to the view with id roundup_photo, cast to the field's
 * type, and clears it in reset; binding fails if that id is missing.
 */
package com.selvivia.android.ui.search;

import android.view.View;

import butterknife.ButterKnife;

import com.selvivia.android.R;

public class SuggestedSearchRowAdapter$FriendRowItemHolder$$ViewInjector<T extends SuggestedSearchRowAdapter.FriendRowItemHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.roundup_photo, "field 'image'");
    target.image = finder.castView(view, R.id.roundup_photo, "field 'image'");
  }

  @Override public void reset(T target) {
    target.image = null;
  }
}
