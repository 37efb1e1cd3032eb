/*
 * Binds the views of one party list row to a PartyListHolderItem through ButterKnife: inject looks
 * up each view by its resource id in the source, casts it where the field has a narrower type and
 * stores it, and reset nulls the same seven fields.
 */
package com.selvivia.android.ui.party;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.selvivia.android.R;
import com.selvivia.android.ui.widget.SelviviaImage;

public class PartyListRecyclerAdapter$PartyListHolderItem$$ViewInjector<T extends PartyListRecyclerAdapter.PartyListHolderItem> implements ButterKnife.Injector<T> {
    @Override
    public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // Every lookup is a required one, so the inflated row must contain all seven ids; the
        // quoted text names the field in the failure message.
        view = (View) finder.findRequiredView(source, R.id.party_title, "field 'title'");
        target.title = (TextView) finder.castView(view, R.id.party_title, "field 'title'");
        view = (View) finder.findRequiredView(source, R.id.party_cover, "field 'cover'");
        target.cover = (SelviviaImage) finder.castView(view, R.id.party_cover, "field 'cover'");
        view = (View) finder.findRequiredView(source, R.id.party_subtitle, "field 'subtitle'");
        target.subtitle = (TextView) finder.castView(view, R.id.party_subtitle, "field 'subtitle'");
        view = (View) finder.findRequiredView(source, R.id.party_list_item_date, "field 'date'");
        target.date = (TextView) finder.castView(view, R.id.party_list_item_date, "field 'date'");
        // These three fields are declared as plain View, so the found view is stored without
        // castView.
        view = (View) finder.findRequiredView(source, R.id.partyListItemRootView, "field 'textRootView'");
        target.textRootView = view;
        view = (View) finder.findRequiredView(source, R.id.party_delete_button_frame, "field 'deleteButtonContainer'");
        target.deleteButtonContainer = view;
        view = (View) finder.findRequiredView(source, R.id.activity_indicator, "field 'activityIndicator'");
        target.activityIndicator = view;
    }

    @Override
    public void reset(T target) {
        // Clears every injected reference so the holder no longer points at the views.
        target.title = null;
        target.cover = null;
        target.subtitle = null;
        target.date = null;
        target.textRootView = null;
        target.deleteButtonContainer = null;
        target.activityIndicator = null;
    }
}
