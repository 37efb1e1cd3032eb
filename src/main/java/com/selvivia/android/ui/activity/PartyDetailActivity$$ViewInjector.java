/*
 * When ButterKnife.inject runs in onCreate, this binds PartyDetailActivity's title and subtitle
 * text views and its back-button click. reset nulls both fields so the target stops referencing
 * the views.
 */
package com.selvivia.android.ui.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.selvivia.android.R;

public class PartyDetailActivity$$ViewInjector<T extends PartyDetailActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.main_title, "field 'mTitle'");
    target.mTitle = finder.castView(view, R.id.main_title, "field 'mTitle'");
    view = finder.findRequiredView(source, R.id.sub_title, "field 'mSubtitle'");
    target.mSubtitle = finder.castView(view, R.id.sub_title, "field 'mSubtitle'");
    // Clicks on the back button are debounced and forwarded to onBackClicked.
    view = finder.findRequiredView(source, R.id.btnBack, "method 'onBackClicked'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onBackClicked();
        }
      });
  }

  @Override public void reset(T target) {
    target.mTitle = null;
    target.mSubtitle = null;
  }
}
