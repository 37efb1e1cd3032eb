/*
 * Fills a PersonViewHolder's four view fields from its row. Each id is looked up with
 * findRequiredView, which fails with the quoted field description if the row lacks that view, and
 * castView then casts the view to the field's type. reset sets the same four fields back to null.
 */
package com.selvivia.android.parties;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.selvivia.android.R;
import com.selvivia.android.ui.widget.SelviviaImage;

public class PartyInviteRecyclerAdapter$PersonViewHolder$$ViewInjector<T extends PartyInviteRecyclerAdapter.PersonViewHolder> implements ButterKnife.Injector<T> {
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.person_primary_text, "field 'primaryText'");
        target.primaryText = finder.castView(view, R.id.person_primary_text, "field 'primaryText'");
        view = finder.findRequiredView(source, R.id.person_secondary_text, "field 'secondaryText'");
        target.secondaryText = finder.castView(view, R.id.person_secondary_text, "field 'secondaryText'");
        view = finder.findRequiredView(source, R.id.person_photo, "field 'selviviaImage'");
        target.selviviaImage = finder.castView(view, R.id.person_photo, "field 'selviviaImage'");
        view = finder.findRequiredView(source, R.id.addButton, "field 'addButton'");
        target.addButton = finder.castView(view, R.id.addButton, "field 'addButton'");
    }

    /**
     * Undoes inject, leaving the holder's view fields null until inject runs again.
     */
    @Override public void reset(T target) {
        target.primaryText = null;
        target.secondaryText = null;
        target.selviviaImage = null;
        target.addButton = null;
    }
}
