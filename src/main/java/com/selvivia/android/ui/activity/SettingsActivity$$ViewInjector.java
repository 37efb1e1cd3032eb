/*
 * Looks up each view that SettingsActivity marks with @InjectView in the layout already set on the
 * source, stores it in the matching package-visible field, and hooks the back arrow to
 * onBackButtonClicked; reset clears the same fields. SettingsActivity runs this through
 * ButterKnife.inject(this) right after setContentView, so every id must exist in settings_activity
 * by then.
 */
package com.selvivia.android.ui.activity;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.selvivia.android.R;
import com.selvivia.android.ui.widget.typeface.TypefaceTextView;

public class SettingsActivity$$ViewInjector<T extends SettingsActivity> implements ButterKnife.Injector<T> {
  @Override 
  public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws if the id is missing, and the quoted text names the field in that
    // error.
    view = (View) finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
    target.mToolbar = view;
    view = (View) finder.findRequiredView(source, R.id.main_title, "field 'mTitle'");
    // castView checks that the view really is a TypefaceTextView before the field is set.
    target.mTitle = (TypefaceTextView) finder.castView(view, R.id.main_title, "field 'mTitle'");
    view = (View) finder.findRequiredView(source, R.id.sub_title, "field 'mSubtitle'");
    target.mSubtitle = (TypefaceTextView) finder.castView(view, R.id.sub_title, "field 'mSubtitle'");
    view = (View) finder.findRequiredView(source, R.id.btnBack, "field 'mBackArrow' and method 'onBackButtonClicked'");
    target.mBackArrow = view;
    // The debouncing listener ignores a rapid second tap, so a double tap runs the handler once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View view) {
          target.onBackButtonClicked();
        }
      });
    view = (View) finder.findRequiredView(source, R.id.error_message, "field 'mErrorTextView'");
    target.mErrorTextView = (TextView) finder.castView(view, R.id.error_message, "field 'mErrorTextView'");
    view = (View) finder.findRequiredView(source, R.id.info_message, "field 'mInfoTextView'");
    target.mInfoTextView = (TextView) finder.castView(view, R.id.info_message, "field 'mInfoTextView'");
    view = (View) finder.findRequiredView(source, R.id.btnSearch, "field 'searchView'");
    target.searchView = view;
  }

  /**
   * Only the field references are cleared; the click listener set in inject stays on the back
   * arrow view.
   */
  @Override public void reset(T target) {
    target.mToolbar = null;
    target.mTitle = null;
    target.mSubtitle = null;
    target.mBackArrow = null;
    target.mErrorTextView = null;
    target.mInfoTextView = null;
    target.searchView = null;
  }
}
