/*
 * Connects the four option views of NotificationSettingsActivity to its click handlers. Each view
 * is looked up by id in the source and gets a debouncing listener that ignores rapid repeat clicks
 * and forwards the click to the matching target method.
 */
package com.selvivia.android.ui.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.selvivia.android.R;

public class NotificationSettingsActivity$$ViewInjector<T extends NotificationSettingsActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws when the id is absent from the layout, and the description string
    // names the handler in that error.
    view = finder.findRequiredView(source, R.id.all_notifications, "method 'onAllNotificationsClicked'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onAllNotificationsClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.friends_only, "method 'onFriendsOnlyClicked'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onFriendsOnlyClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.no_notifications, "method 'onNoNotificationsClicked'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onNoNotificationsClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.cancel_btn, "method 'onCancelButtonClicked'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onCancelButtonClicked();
        }
      });
  }

  /**
   * Nothing needs clearing here, because only listeners were set and no field of the target was
   * assigned.
   */
  @Override public void reset(T target) {
  }
}
