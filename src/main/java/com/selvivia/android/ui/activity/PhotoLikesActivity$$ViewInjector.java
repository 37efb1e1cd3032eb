/*
 * Binds PhotoLikesActivity's two header TextViews and back ImageButton from the given source, and
 * sends back-button clicks to the activity's onBackButtonClicked. Each view is found as required,
 * so a layout missing any of these ids fails here. The description strings name the field in that
 * failure's message. reset clears the same three fields.
 */
package com.selvivia.android.ui.activity;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.selvivia.android.R;

public class PhotoLikesActivity$$ViewInjector<T extends com.selvivia.android.ui.activity.PhotoLikesActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.sub_title, "field 'mSubtitle'");
    target.mSubtitle = finder.castView(view, R.id.sub_title, "field 'mSubtitle'");
    view = finder.findRequiredView(source, R.id.main_title, "field 'mTitle'");
    target.mTitle = finder.castView(view, R.id.main_title, "field 'mTitle'");
    // The btnBack view is used twice, once cast into mBackArrow and once given the click listener,
    // so its description names both bindings.
    view = finder.findRequiredView(source, R.id.btnBack, "field 'mBackArrow' and method 'onBackButtonClicked'");
    target.mBackArrow = finder.castView(view, R.id.btnBack, "field 'mBackArrow'");
    // DebouncingOnClickListener debounces rapid repeated taps before doClick forwards to the
    // target.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.onBackButtonClicked();
      }
    });
  }

  /**
   * Only the field references are cleared; the listener set on btnBack during inject stays on that
   * view.
   */
  @Override public void reset(T target) {
    target.mSubtitle = null;
    target.mTitle = null;
    target.mBackArrow = null;
  }
}
