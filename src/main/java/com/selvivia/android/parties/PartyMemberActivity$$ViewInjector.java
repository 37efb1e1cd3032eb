/*
 * Wires PartyMemberActivity's six view fields to views found by id in its layout and hooks up two
 * click handlers. Each lookup uses findRequiredView, which fails and names the field when the view
 * is missing. The invite button and loading spinner are kept as plain Views, and the others are
 * cast to their field types. Clicks on the invite and back buttons reach onInviteButtonClicked and
 * onBlackClicked through a debouncing listener.
 */
package com.selvivia.android.parties;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.selvivia.android.R;

public class PartyMemberActivity$$ViewInjector<T extends PartyMemberActivity> implements ButterKnife.Injector<T> {
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.main_title, "field 'mMainTitle'");
        target.mMainTitle = finder.castView(view, R.id.main_title, "field 'mMainTitle'");
        view = finder.findRequiredView(source, R.id.sub_title, "field 'mSubtitle'");
        target.mSubtitle = finder.castView(view, R.id.sub_title, "field 'mSubtitle'");
        view = finder.findRequiredView(source, R.id.member_recycler_view, "field 'mRecyclerView'");
        target.mRecyclerView = finder.castView(view, R.id.member_recycler_view, "field 'mRecyclerView'");
        view = finder.findRequiredView(source, R.id.invite_button, "field 'mInviteButton' and method 'onInviteButtonClicked'");
        target.mInviteButton = view;
        // DebouncingOnClickListener drops clicks that arrive while one is still being handled, so
        // a fast double tap runs the handler once.
        view.setOnClickListener(
                new butterknife.internal.DebouncingOnClickListener() {
                    @Override public void doClick(
                          android.view.View p0
                    ) {
                        target.onInviteButtonClicked(
                        );
                    }
                });
        view = finder.findRequiredView(source, R.id.members_loading_spinner, "field 'mLoadingSpinner'");
        target.mLoadingSpinner = view;
        // Cast to ImageView because the activity tints its drawable, and taps close the screen
        // through onBlackClicked.
        view = finder.findRequiredView(source, R.id.btnBack, "field 'mBackButton' and method 'onBlackClicked'");
        target.mBackButton = finder.castView(view, R.id.btnBack, "field 'mBackButton'");
        view.setOnClickListener(
                new butterknife.internal.DebouncingOnClickListener() {
                    @Override public void doClick(
                          android.view.View p0
                    ) {
                        target.onBlackClicked(
                        );
                    }
                });
    }

    /**
     * Nulls every field that inject set, while the click listeners stay attached to the views.
     */
    @Override public void reset(T target) {
        target.mMainTitle = null;
        target.mSubtitle = null;
        target.mRecyclerView = null;
        target.mInviteButton = null;
        target.mLoadingSpinner = null;
        target.mBackButton = null;
    }
}
