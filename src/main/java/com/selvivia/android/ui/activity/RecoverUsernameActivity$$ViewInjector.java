/*
 * Binds the five views of the username recovery screen onto the activity's package-visible fields,
 * and clears them again. inject looks up each id in the given source with findRequiredView, which
 * fails with the quoted field description when the view is absent. It then casts the view to the
 * field's declared type. reset sets the same five fields to null so the activity no longer holds
 * the views.
 */
package com.selvivia.android.ui.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.selvivia.android.R;
import com.selvivia.android.ui.widget.ClearableEditText;
import com.selvivia.android.ui.widget.typeface.TypefaceButton;

public class RecoverUsernameActivity$$ViewInjector<T extends RecoverUsernameActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.location, "field 'mLocationEditText'");
    target.mLocationEditText = finder.castView(view, R.id.location, "field 'mLocationEditText'");
    view = finder.findRequiredView(source, R.id.number_edit_text, "field 'mPhonenumberEditText'");
    target.mPhonenumberEditText = finder.castView(view, R.id.number_edit_text, "field 'mPhonenumberEditText'");
    view = finder.findRequiredView(source, R.id.continue_btn, "field 'mContinueButton'");
    target.mContinueButton = finder.castView(view, R.id.continue_btn, "field 'mContinueButton'");
    // The container field is declared as a plain View, so it is assigned directly without a cast.
    view = finder.findRequiredView(source, R.id.recover_username_screen, "field 'mScreenContainer'");
    target.mScreenContainer = view;
    view = finder.findRequiredView(source, R.id.error_message, "field 'mErrorTextView'");
    target.mErrorTextView = finder.castView(view, R.id.error_message, "field 'mErrorTextView'");
  }

  @Override public void reset(T target) {
    target.mLocationEditText = null;
    target.mPhonenumberEditText = null;
    target.mContinueButton = null;
    target.mScreenContainer = null;
    target.mErrorTextView = null;
  }
}
