/*
 * Fills the one view field of a RoundupItemHolder: inject finds the required roundup_photo view in
 * the source, casts it into the image field, and reset sets that field back to null.
 */
package com.selvivia.android.ui.wow;

import android.view.View;

import butterknife.ButterKnife;

import com.selvivia.android.R;
import com.selvivia.android.ui.widget.SelviviaImage;

public class RoundupItemHolder$$ViewInjector<T extends RoundupItemHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.roundup_photo, "field 'image'");
    target.image = finder.castView(view, R.id.roundup_photo, "field 'image'");
  }

  @Override public void reset(T target) {
    target.image = null;
  }
}
