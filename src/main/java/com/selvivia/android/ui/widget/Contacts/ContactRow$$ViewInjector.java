/*
 * Binds the two view fields of a ContactRow to children looked up by id in a source, and clears
 * them again in reset; ContactRow starts the binding through ButterKnife.inject while it builds
 * itself.
 */
package com.selvivia.android.ui.widget.Contacts;

import android.view.View;

import butterknife.ButterKnife;

import com.selvivia.android.R;

public class ContactRow$$ViewInjector<T extends com.selvivia.android.ui.widget.Contacts.ContactRow> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.contact_header_text_view, "field 'mHeaderTextView'");
    target.mHeaderTextView = finder.castView(view, R.id.contact_header_text_view, "field 'mHeaderTextView'");
    view = finder.findRequiredView(source, R.id.contact_container, "field 'mContactContainer'");
    target.mContactContainer = finder.castView(view, R.id.contact_container, "field 'mContactContainer'");
  }

  /**
   * Drops both view references so the row no longer holds them after unbinding.
   */
  @Override public void reset(T target) {
    target.mHeaderTextView = null;
    target.mContactContainer = null;
  }
}
