/*
 * Binds one filter item's image, label and highlight views into a SingleFilterItem, and reset
 * clears the three references again.
 */
package com.selvivia.android.camera;

import android.view.View;

import butterknife.ButterKnife;

import com.selvivia.android.R;

public class FilterUIBuilder$SingleFilterItem$$ViewInjector<T extends FilterUIBuilder.SingleFilterItem> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
    View view;
    // The image and label are cast to their field types, while the highlight stays a plain View. A
    // missing id throws from findRequiredView and leaves the later fields unset.
    view = finder.findRequiredView(source, R.id.filter_image, "field 'mImageView'");
    target.mImageView = finder.castView(view, R.id.filter_image, "field 'mImageView'");
    view = finder.findRequiredView(source, R.id.filter_text, "field 'mText'");
    target.mText = finder.castView(view, R.id.filter_text, "field 'mText'");
    view = finder.findRequiredView(source, R.id.filter_highlight, "field 'mFilterHighlight'");
    target.mFilterHighlight = view;
  }

  @Override public void reset(T target) {
    target.mImageView = null;
    target.mText = null;
    target.mFilterHighlight = null;
  }
}
