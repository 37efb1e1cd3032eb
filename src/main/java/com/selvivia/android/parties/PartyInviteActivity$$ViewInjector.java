/*
 * Binds the invite screen's views to the activity's fields and wires two click handlers. inject
 * looks up each view by id in the source and stores it on the target, casting it where the field
 * has a narrower type than View. The send and back buttons also get listeners that call the
 * target's onSendInvitesClicked and onBackClicked. reset nulls the same nine fields inject set, so
 * it belongs after inject; it does not remove the click listeners from the views.
 */
package com.selvivia.android.parties;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.selvivia.android.R;

public class PartyInviteActivity$$ViewInjector<T extends PartyInviteActivity> implements ButterKnife.Injector<T> {
  /**
   * Every lookup is required, so a layout missing any of these ids fails here with the quoted
   * field description instead of leaving a null field for later code to trip on. One local
   * variable is reused for each lookup, so a listener must be attached before the next lookup
   * replaces it.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.invite_edit_text, "field 'mInviteEditText'");
    target.mInviteEditText = finder.castView(view, R.id.invite_edit_text, "field 'mInviteEditText'");
    view = finder.findRequiredView(source, R.id.people_list, "field 'mRecyclerView'");
    target.mRecyclerView = finder.castView(view, R.id.people_list, "field 'mRecyclerView'");
    view = finder.findRequiredView(source, R.id.loading_spinner, "field 'mLoadingView'");
    target.mLoadingView = view;
    view = finder.findRequiredView(source, R.id.send_invitations_button, "field 'mSendInvitesButton' and method 'onSendInvitesClicked'");
    target.mSendInvitesButton = view;
    // The debouncing base class filters rapid repeat taps before calling the activity, so one
    // burst of taps does not queue several invitation requests.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onSendInvitesClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.send_invitations_button_container, "field 'mSendInvitesButtonContainer'");
    target.mSendInvitesButtonContainer = view;
    view = finder.findRequiredView(source, R.id.send_inivitations_loading_view, "field 'mSendInvitationsLoadingView'");
    target.mSendInvitationsLoadingView = view;
    view = finder.findRequiredView(source, R.id.added_users_container, "field 'mAddedUsersContainer'");
    target.mAddedUsersContainer = finder.castView(view, R.id.added_users_container, "field 'mAddedUsersContainer'");
    view = finder.findRequiredView(source, R.id.btnBack, "field 'mBackButton' and method 'onBackClicked'");
    target.mBackButton = finder.castView(view, R.id.btnBack, "field 'mBackButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onBackClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.invite_bar_container, "field 'mHorizontalScrollView'");
    target.mHorizontalScrollView = finder.castView(view, R.id.invite_bar_container, "field 'mHorizontalScrollView'");
  }

  @Override public void reset(T target) {
    target.mInviteEditText = null;
    target.mRecyclerView = null;
    target.mLoadingView = null;
    target.mSendInvitesButton = null;
    target.mSendInvitesButtonContainer = null;
    target.mSendInvitationsLoadingView = null;
    target.mAddedUsersContainer = null;
    target.mBackButton = null;
    target.mHorizontalScrollView = null;
  }
}
