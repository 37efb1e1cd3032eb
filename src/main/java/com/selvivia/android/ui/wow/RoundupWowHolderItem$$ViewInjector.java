/*
 * Fills the three view fields of a RoundupWowHolderItem. inject finds each required view by id in
 * the source (the photo strip, the common-author tag and the description text) and casts it into
 * its field. reset sets all three fields back to null.
 */
package com.selvivia.android.ui.wow;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.selvivia.android.R;
import com.selvivia.android.ui.widget.typeface.TypefaceTextView;

public class RoundupWowHolderItem$$ViewInjector<T extends RoundupWowHolderItem> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Each lookup passes a description naming the target field, which findRequiredView uses when
    // it reports a missing view.
    view = finder.findRequiredView(source, R.id.roundup_recycler, "field 'recyclerView'");
    target.recyclerView = finder.castView(view, R.id.roundup_recycler, "field 'recyclerView'");
    view = finder.findRequiredView(source, R.id.roundup_common_tag, "field 'commonTag'");
    target.commonTag = finder.castView(view, R.id.roundup_common_tag, "field 'commonTag'");
    view = finder.findRequiredView(source, R.id.roundup_photo_description, "field 'photoDescription'");
    target.photoDescription = finder.castView(view, R.id.roundup_photo_description, "field 'photoDescription'");
  }

  /**
   * Drops the view references so the holder no longer points at the views.
   */
  @Override public void reset(T target) {
    target.recyclerView = null;
    target.commonTag = null;
    target.photoDescription = null;
  }
}
