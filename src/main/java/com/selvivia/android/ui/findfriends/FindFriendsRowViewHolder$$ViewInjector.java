/*
 * Binds every annotated view of a FindFriendsRowViewHolder to its layout id and clears them again,
 * as the injector ButterKnife looks up for that holder class. inject runs from ButterKnife.inject
 * in the holder's constructor, so every field is set before bindRow touches it, and reset nulls
 * the same fields in the same order. Each lookup is required, so a row layout missing any of these
 * ids fails at inject time rather than leaving a null field for bindRow to hit later.
 */
package com.selvivia.android.ui.findfriends;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.selvivia.android.R;
import com.selvivia.android.ui.widget.typeface.TypefaceButton;

public class FindFriendsRowViewHolder$$ViewInjector<T extends FindFriendsRowViewHolder> implements ButterKnife.Injector<T> {
  /**
   * source is the row's item view, and finder resolves each id within it. Plain View fields take
   * the lookup result directly, while typed fields go through castView, which checks that the view
   * really is of the field's class. The quoted description is the text used in the failure message
   * when an id is absent or a cast fails, so it names the field to look for in the layout.
   */
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.find_friends_row_container, "field 'mContainer'");
    target.mContainer = view;
    view = (View) finder.findRequiredView(source, R.id.find_friend_type_title, "field 'mTitleTextView'");
    target.mTitleTextView = (TextView) finder.castView(view, R.id.find_friend_type_title, "field 'mTitleTextView'");
    view = (View) finder.findRequiredView(source, R.id.find_friend_type_icon, "field 'mIconTextView'");
    target.mIconTextView = view;
    view = (View) finder.findRequiredView(source, R.id.find_friends_row_list, "field 'mRecyclerView'");
    target.mRecyclerView = (RecyclerView) finder.castView(view, R.id.find_friends_row_list, "field 'mRecyclerView'");
    view = (View) finder.findRequiredView(source, R.id.no_friends_message_container, "field 'mNoFriendsMessageContainer'");
    target.mNoFriendsMessageContainer = view;
    view = (View) finder.findRequiredView(source, R.id.no_friends_message_text_view, "field 'mNoFriendsMessageTextView'");
    target.mNoFriendsMessageTextView = (TextView) finder.castView(view, R.id.no_friends_message_text_view, "field 'mNoFriendsMessageTextView'");
    view = (View) finder.findRequiredView(source, R.id.not_connected_message, "field 'mNotConnectedMessage'");
    target.mNotConnectedMessage = view;
    view = (View) finder.findRequiredView(source, R.id.not_connected_text_view, "field 'mNotConnectedTextView'");
    target.mNotConnectedTextView = (TextView) finder.castView(view, R.id.not_connected_text_view, "field 'mNotConnectedTextView'");
    // The three TypefaceButton casts require those ids to be that widget in the row layout,
    // because bindRow calls useBold on each of them.
    view = (View) finder.findRequiredView(source, R.id.connect_button, "field 'mConnectButton'");
    target.mConnectButton = (TypefaceButton) finder.castView(view, R.id.connect_button, "field 'mConnectButton'");
    view = (View) finder.findRequiredView(source, R.id.retry_button, "field 'mRetryButton'");
    target.mRetryButton = (TypefaceButton) finder.castView(view, R.id.retry_button, "field 'mRetryButton'");
    view = (View) finder.findRequiredView(source, R.id.invite_message, "field 'mInviteMessage'");
    target.mInviteMessage = (TypefaceButton) finder.castView(view, R.id.invite_message, "field 'mInviteMessage'");
    view = (View) finder.findRequiredView(source, R.id.find_friend_type_count, "field 'mCountTextView'");
    target.mCountTextView = (TextView) finder.castView(view, R.id.find_friend_type_count, "field 'mCountTextView'");
    view = (View) finder.findRequiredView(source, R.id.loading_progress, "field 'mProgressContainer'");
    target.mProgressContainer = view;
    view = (View) finder.findRequiredView(source, R.id.loading_progress_message, "field 'mProgressMessage'");
    target.mProgressMessage = (TextView) finder.castView(view, R.id.loading_progress_message, "field 'mProgressMessage'");
    view = (View) finder.findRequiredView(source, R.id.see_more, "field 'mSeeMoreView'");
    target.mSeeMoreView = view;
    view = (View) finder.findRequiredView(source, R.id.error_message, "field 'mErrorView'");
    target.mErrorView = view;
  }

  /**
   * Drops every view reference assigned in inject, leaving the holder without views until it is
   * injected again; any field added to inject has to be nulled here too.
   */
  @Override public void reset(T target) {
    target.mContainer = null;
    target.mTitleTextView = null;
    target.mIconTextView = null;
    target.mRecyclerView = null;
    target.mNoFriendsMessageContainer = null;
    target.mNoFriendsMessageTextView = null;
    target.mNotConnectedMessage = null;
    target.mNotConnectedTextView = null;
    target.mConnectButton = null;
    target.mRetryButton = null;
    target.mInviteMessage = null;
    target.mCountTextView = null;
    target.mProgressContainer = null;
    target.mProgressMessage = null;
    target.mSeeMoreView = null;
    target.mErrorView = null;
  }
}
