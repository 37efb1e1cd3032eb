/*
 * Attaches the find-friends screen's list, share button and pull-to-refresh frame to a
 * FindFriendsUIBuilder and wires the back and share clicks, as the injector ButterKnife uses when
 * createView calls ButterKnife.inject.
 */
package com.selvivia.android.ui.findfriends;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.selvivia.android.R;
import com.selvivia.android.ui.refresh.CustomPtrFrameLayout;

public class FindFriendsUIBuilder$$ViewInjector<T extends FindFriendsUIBuilder> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.find_friends_vertical_list, "field 'mVerticalListView'");
    target.mVerticalListView = (RecyclerView) finder.castView(view, R.id.find_friends_vertical_list, "field 'mVerticalListView'");
    view = (View) finder.findRequiredView(source, R.id.btnProfileShare, "field 'mProfileButton' and method 'onProfileShareClicked'");
    target.mProfileButton = (ImageButton) finder.castView(view, R.id.btnProfileShare, "field 'mProfileButton'");
    // Clicks pass through ButterKnife's debouncing listener, which ignores a rapid repeat click,
    // before they reach onProfileShareClicked.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onProfileShareClicked();
        }
      });
    view = (View) finder.findRequiredView(source, R.id.pull_frame, "field 'refreshFrame'");
    target.refreshFrame = (CustomPtrFrameLayout) finder.castView(view, R.id.pull_frame, "field 'refreshFrame'");
    // The back button is looked up only for its click handler, so no field holds it and reset has
    // nothing to clear for it.
    view = (View) finder.findRequiredView(source, R.id.btnBack, "method 'onBackClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onBackClicked();
        }
      });
  }

  /**
   * Clears the three view fields; the click listeners set in inject stay on their views.
   */
  @Override public void reset(T target) {
    target.mVerticalListView = null;
    target.mProfileButton = null;
    target.refreshFrame = null;
  }
}
