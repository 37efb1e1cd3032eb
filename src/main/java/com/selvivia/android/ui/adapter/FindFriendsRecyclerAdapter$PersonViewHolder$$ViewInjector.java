/*
 * Fills the five view fields of the find-friends person row holder from the row layout, looking up
 * each id in turn and casting it to the field's type. A missing id stops the injection, with the
 * quoted field name as its description. reset sets all five fields back to null so the holder no
 * longer refers to the views.
 */
package com.selvivia.android.ui.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.selvivia.android.R;
import com.selvivia.android.ui.widget.SelviviaImage;

public class FindFriendsRecyclerAdapter$PersonViewHolder$$ViewInjector<T extends FindFriendsRecyclerAdapter.PersonViewHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.person_primary_text, "field 'primaryText'");
    target.primaryText = finder.castView(view, R.id.person_primary_text, "field 'primaryText'");
    view = finder.findRequiredView(source, R.id.person_secondary_text, "field 'secondaryText'");
    target.secondaryText = finder.castView(view, R.id.person_secondary_text, "field 'secondaryText'");
    // The photo field is cast to SelviviaImage, so the person_photo view in the layout must be
    // that widget.
    view = finder.findRequiredView(source, R.id.person_photo, "field 'selviviaImage'");
    target.selviviaImage = finder.castView(view, R.id.person_photo, "field 'selviviaImage'");
    view = finder.findRequiredView(source, R.id.connectButton, "field 'connectButton'");
    target.connectButton = finder.castView(view, R.id.connectButton, "field 'connectButton'");
    view = finder.findRequiredView(source, R.id.okButton, "field 'okButton'");
    target.okButton = finder.castView(view, R.id.okButton, "field 'okButton'");
  }

  @Override public void reset(T target) {
    target.primaryText = null;
    target.secondaryText = null;
    target.selviviaImage = null;
    target.connectButton = null;
    target.okButton = null;
  }
}
