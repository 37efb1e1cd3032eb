/*
 * Binds the holder's image field to the view with id roundup_photo. inject looks that view up as a
 * required view and casts it into the target. reset sets the field back to null, so the holder no
 * longer holds the view.
 */
package com.selvivia.android.ui.findfriends;

import android.view.View;

import butterknife.ButterKnife;

import com.selvivia.android.R;
import com.selvivia.android.ui.widget.SelviviaImage;

public class FriendsHorizontalRowAdapter$FriendRowItemHolder$$ViewInjector<T extends FriendsHorizontalRowAdapter.FriendRowItemHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.roundup_photo, "field 'image'");
    target.image = finder.castView(view, R.id.roundup_photo, "field 'image'");
  }

  @Override public void reset(T target) {
    target.image = null;
  }
}
