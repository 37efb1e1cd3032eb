/*
 * Binds ProfileActivity's title, subtitle, text container and toolbar from the given source, and
 * sends settings-button clicks to goToShareProfile. Every id is required, so a missing view fails
 * injection. reset clears only the four fields, because btnSettings is bound for its click alone.
 */
package com.selvivia.android.ui.activity;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.selvivia.android.R;

public class ProfileActivity$$ViewInjector<T extends com.selvivia.android.ui.activity.ProfileActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.main_title, "field 'mTitle'");
    target.mTitle = finder.castView(view, R.id.main_title, "field 'mTitle'");
    view = finder.findRequiredView(source, R.id.sub_title, "field 'mSubtitle'");
    target.mSubtitle = finder.castView(view, R.id.sub_title, "field 'mSubtitle'");
    // The text container and toolbar are stored as plain View, so no cast is needed and the calls
    // pass the found view straight through.
    view = finder.findRequiredView(source, R.id.text_container, "field 'mTextContainer'");
    target.mTextContainer = view;
    view = finder.findRequiredView(source, R.id.profile_toolbar, "field 'mToolbar'");
    target.mToolbar = view;
    // btnSettings gets no field here. The activity looks it up separately into mSettingsIcon.
    view = finder.findRequiredView(source, R.id.btnSettings, "method 'goToShareProfile'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.goToShareProfile();
      }
    });
  }

  @Override public void reset(T target) {
    target.mTitle = null;
    target.mSubtitle = null;
    target.mTextContainer = null;
    target.mToolbar = null;
  }
}
