/*
 * Binds the search screen's views to SearchActivity fields and attaches three click handlers.
 * inject looks up each id in source through the finder, casts it when the field has a narrower
 * type than View, and stores it on target. reset nulls the same fourteen fields. findRequiredView
 * throws when an id is absent, so the layout must hold every id used here. SearchActivity calls
 * inject right after setContentView, because the views must exist before they can be found.
 */
package com.selvivia.android.ui.search;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.selvivia.android.R;
import com.selvivia.android.ui.refresh.FeedRefreshLayout;
import com.selvivia.android.ui.widget.typeface.TypefaceButton;

public class SearchActivity$$ViewInjector<T extends com.selvivia.android.ui.search.SearchActivity> implements ButterKnife.Injector<T> {
  /**
   * target receives the views. source is what finder searches, which here is the activity itself,
   * as passed by ButterKnife.inject(this).
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description string is used only in the error message raised when the id is missing or
    // the cast fails.
    view = finder.findRequiredView(source, R.id.search_bar, "field 'searchContainer'");
    target.searchContainer = view;
    view = finder.findRequiredView(source, R.id.search_edit_text, "field 'mSearchEditText'");
    // castView checks the found view against the field's type and reports the same field name if
    // they do not match.
    target.mSearchEditText = (EditText) finder.castView(view, R.id.search_edit_text, "field 'mSearchEditText'");
    view = finder.findRequiredView(source, R.id.search_results_list, "field 'mUserListView'");
    target.mUserListView = (ListView) finder.castView(view, R.id.search_results_list, "field 'mUserListView'");
    view = finder.findRequiredView(source, R.id.tag_search_results_list, "field 'mTagRecyclerView'");
    target.mTagRecyclerView = (RecyclerView) finder.castView(view, R.id.tag_search_results_list, "field 'mTagRecyclerView'");
    view = finder.findRequiredView(source, R.id.empty_results_view, "field 'mEmptyResultsView'");
    target.mEmptyResultsView = (TextView) finder.castView(view, R.id.empty_results_view, "field 'mEmptyResultsView'");
    view = finder.findRequiredView(source, R.id.search_progress_view, "field 'mProgressView'");
    target.mProgressView = view;
    // One lookup serves both the field and the click handler, so the button is found only once.
    view = finder.findRequiredView(source, R.id.search_users_button, "field 'mSearchUsersButton' and method 'searchUsers'");
    target.mSearchUsersButton = (TypefaceButton) finder.castView(view, R.id.search_users_button, "field 'mSearchUsersButton'");
    // The listener is attached to the uncast view, which is the same object stored in the field.
    // DebouncingOnClickListener drops a repeat click that arrives before it has re-enabled itself.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.searchUsers();
        }
      });
    view = finder.findRequiredView(source, R.id.search_tags_button, "field 'mSearchTagsButton' and method 'searchTags'");
    target.mSearchTagsButton = (TypefaceButton) finder.castView(view, R.id.search_tags_button, "field 'mSearchTagsButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.searchTags();
        }
      });
    view = finder.findRequiredView(source, R.id.suggested_users_recyclerview, "field 'mSuggestedRecyclerView'");
    target.mSuggestedRecyclerView = (RecyclerView) finder.castView(view, R.id.suggested_users_recyclerview, "field 'mSuggestedRecyclerView'");
    view = finder.findRequiredView(source, R.id.suggested_users_shield, "field 'mSuggestedUsersShield'");
    target.mSuggestedUsersShield = view;
    view = finder.findRequiredView(source, R.id.search_header, "field 'searchHeader'");
    target.searchHeader = view;
    view = finder.findRequiredView(source, R.id.search_root, "field 'searchRootView'");
    target.searchRootView = view;
    view = finder.findRequiredView(source, R.id.pull_frame, "field 'refreshFrame'");
    target.refreshFrame = (FeedRefreshLayout) finder.castView(view, R.id.pull_frame, "field 'refreshFrame'");
    view = finder.findRequiredView(source, R.id.search_icon, "field 'searchIcon'");
    target.searchIcon = (ImageView) finder.castView(view, R.id.search_icon, "field 'searchIcon'");
    // btnContacts is looked up only for its click handler. No field keeps it, so reset does not
    // touch it.
    view = finder.findRequiredView(source, R.id.btnContacts, "method 'launchFindFriends'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.launchFindFriends();
        }
      });
  }

  /**
   * Clears only the field references. The three click listeners stay on their views and still call
   * into target.
   */
  @Override public void reset(T target) {
    target.searchContainer = null;
    target.mSearchEditText = null;
    target.mUserListView = null;
    target.mTagRecyclerView = null;
    target.mEmptyResultsView = null;
    target.mProgressView = null;
    target.mSearchUsersButton = null;
    target.mSearchTagsButton = null;
    target.mSuggestedRecyclerView = null;
    target.mSuggestedUsersShield = null;
    target.searchHeader = null;
    target.searchRootView = null;
    target.refreshFrame = null;
    target.searchIcon = null;
  }
}
