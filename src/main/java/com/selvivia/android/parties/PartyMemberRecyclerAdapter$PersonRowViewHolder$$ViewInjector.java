/*
 * Fills a party member row holder's three photo slots with the views whose ids are photoL, photoC
 * and photoR. Each view is looked up as required and cast to SelviviaImage, so a missing view or a
 * view of the wrong type fails in the finder.
 */
package com.selvivia.android.parties;

import android.view.View;

import butterknife.ButterKnife;

import com.selvivia.android.R;
import com.selvivia.android.ui.widget.SelviviaImage;

public class PartyMemberRecyclerAdapter$PersonRowViewHolder$$ViewInjector<T extends PartyMemberRecyclerAdapter.PersonRowViewHolder> implements ButterKnife.Injector<T> {
    public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view = (View) finder.findRequiredView(source, R.id.photoL, "field 'leftImage'");
        target.leftImage = (SelviviaImage) finder.castView(view, R.id.photoL, "field 'leftImage'");
        view = (View) finder.findRequiredView(source, R.id.photoC, "field 'centerImage'");
        target.centerImage = (SelviviaImage) finder.castView(view, R.id.photoC, "field 'centerImage'");
        view = (View) finder.findRequiredView(source, R.id.photoR, "field 'rightImage'");
        target.rightImage = (SelviviaImage) finder.castView(view, R.id.photoR, "field 'rightImage'");
    }

    /**
     * Clears all three view fields so the holder no longer references the row's views.
     */
    public void reset(T target) {
        target.leftImage = null;
        target.centerImage = null;
        target.rightImage = null;
    }
}
