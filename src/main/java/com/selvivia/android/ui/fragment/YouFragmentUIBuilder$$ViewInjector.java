/*
 * Wires YouFragmentUIBuilder to its layout. inject looks up each view by resource id in source and
 * stores it in the matching field of target, then attaches click listeners that call the target's
 * handler methods. All field assignments come before the listeners, and the handlers read those
 * fields, so a click always finds the views set. reset nulls every field that inject set but
 * leaves the click listeners on the views. Every lookup except explicit_view_btn is required; that
 * one is optional, so layouts without it still inject.
 */
package com.selvivia.android.ui.fragment;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.selvivia.android.R;

/**
 * T may be YouFragmentUIBuilder or a subclass. The fields and handler methods it touches must stay
 * non-private, because they are accessed directly from this class.
 */
public class YouFragmentUIBuilder$$ViewInjector<T extends com.selvivia.android.ui.fragment.YouFragmentUIBuilder> implements ButterKnife.Injector<T> {
  @SuppressWarnings("ResourceType")
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with an error that includes the quoted description when the id is
    // absent. castView fails the same way when the view is not of the field's type. Either way, a
    // layout change shows up at injection time rather than later as a null or a wrong type.
    view = finder.findRequiredView(source, R.id.listview_posts, "field 'mContentListView'");
    target.mContentListView = finder.castView(view, R.id.listview_posts, "field 'mContentListView'");
    view = finder.findRequiredView(source, R.id.blocked_layout, "field 'mBlockedLayout'");
    target.mBlockedLayout = finder.castView(view, R.id.blocked_layout, "field 'mBlockedLayout'");
    view = finder.findRequiredView(source, R.id.you_layout, "field 'mYouLayout'");
    target.mYouLayout = finder.castView(view, R.id.you_layout, "field 'mYouLayout'");
    view = finder.findRequiredView(source, R.id.explicit_layout, "field 'mExplicitLayout'");
    target.mExplicitLayout = finder.castView(view, R.id.explicit_layout, "field 'mExplicitLayout'");
    view = finder.findRequiredView(source, R.id.explicit_footer, "field 'mExplicitFooter'");
    target.mExplicitFooter = finder.castView(view, R.id.explicit_footer, "field 'mExplicitFooter'");
    view = finder.findRequiredView(source, R.id.btn_posts, "field 'mPosts'");
    target.mPosts = finder.castView(view, R.id.btn_posts, "field 'mPosts'");
    view = finder.findRequiredView(source, R.id.lbl_posts, "field 'mPostsLabel'");
    target.mPostsLabel = finder.castView(view, R.id.lbl_posts, "field 'mPostsLabel'");
    view = finder.findRequiredView(source, R.id.btn_parties, "field 'mParties'");
    target.mParties = finder.castView(view, R.id.btn_parties, "field 'mParties'");
    view = finder.findRequiredView(source, R.id.lbl_parties, "field 'mPartiesLabel'");
    target.mPartiesLabel = finder.castView(view, R.id.lbl_parties, "field 'mPartiesLabel'");
    view = finder.findRequiredView(source, R.id.btn_friends, "field 'mFriends'");
    target.mFriends = finder.castView(view, R.id.btn_friends, "field 'mFriends'");
    view = finder.findRequiredView(source, R.id.lbl_friends, "field 'mFriendsLabel'");
    target.mFriendsLabel = finder.castView(view, R.id.lbl_friends, "field 'mFriendsLabel'");
    view = finder.findRequiredView(source, R.id.btn_likes, "field 'mLikes'");
    target.mLikes = finder.castView(view, R.id.btn_likes, "field 'mLikes'");
    view = finder.findRequiredView(source, R.id.lbl_likes, "field 'mLikesLabel'");
    target.mLikesLabel = finder.castView(view, R.id.lbl_likes, "field 'mLikesLabel'");
    view = finder.findRequiredView(source, R.id.btn_following, "field 'mFriendsFollowing'");
    target.mFriendsFollowing = finder.castView(view, R.id.btn_following, "field 'mFriendsFollowing'");
    view = finder.findRequiredView(source, R.id.btn_followers, "field 'mFriendsFollowers'");
    target.mFriendsFollowers = finder.castView(view, R.id.btn_followers, "field 'mFriendsFollowers'");
    view = finder.findRequiredView(source, R.id.friends_header, "field 'mFriendsHeader'");
    target.mFriendsHeader = finder.castView(view, R.id.friends_header, "field 'mFriendsHeader'");
    view = finder.findRequiredView(source, R.id.btn_public_posts, "field 'mPublicPostsButton'");
    target.mPublicPostsButton = finder.castView(view, R.id.btn_public_posts, "field 'mPublicPostsButton'");
    view = finder.findRequiredView(source, R.id.btn_private_posts, "field 'mPrivatePostsButton'");
    target.mPrivatePostsButton = finder.castView(view, R.id.btn_private_posts, "field 'mPrivatePostsButton'");
    view = finder.findRequiredView(source, R.id.posts_header, "field 'mPostHeader'");
    target.mPostHeader = finder.castView(view, R.id.posts_header, "field 'mPostHeader'");
    view = finder.findRequiredView(source, R.id.profile_menu_container, "field 'mMenuBar'");
    target.mMenuBar = finder.castView(view, R.id.profile_menu_container, "field 'mMenuBar'");
    view = finder.findRequiredView(source, R.id.user_photo, "field 'mAvatarPhoto'");
    target.mAvatarPhoto = finder.castView(view, R.id.user_photo, "field 'mAvatarPhoto'");
    view = finder.findRequiredView(source, R.id.pull_frame, "field 'refreshFrame'");
    target.refreshFrame = finder.castView(view, R.id.pull_frame, "field 'refreshFrame'");
    // mNoPostsView is declared as a plain View, so it is stored without a cast.
    view = finder.findRequiredView(source, R.id.no_posts, "field 'mNoPostsView'");
    target.mNoPostsView = view;
    view = finder.findRequiredView(source, R.id.no_posts_icon, "field 'mNoPostsIcon'");
    target.mNoPostsIcon = finder.castView(view, R.id.no_posts_icon, "field 'mNoPostsIcon'");
    view = finder.findRequiredView(source, R.id.no_posts_message, "field 'mNoPostsMessage'");
    target.mNoPostsMessage = finder.castView(view, R.id.no_posts_message, "field 'mNoPostsMessage'");
    // findOptionalView returns null when the layout has no explicit_view_btn, so the listener is
    // attached only when the button exists.
    view = finder.findOptionalView(source, R.id.explicit_view_btn, null);
    if (view != null) {
      // DebouncingOnClickListener ignores further clicks until the main thread has run its posted
      // re-enable, so a rapid double tap reaches the handler once.
      view.setOnClickListener(
        new DebouncingOnClickListener() {
          @Override public void doClick(
            View p0
          ) {
            target.onExplicitButtonClicked();
          }
        });
    }
    // btn_posts is looked up a second time for the method binding. This returns the same view
    // already stored in mPosts; the description now names the method instead of the field.
    view = finder.findRequiredView(source, R.id.btn_posts, "method 'onPostsButtonClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onPostsButtonClicked();
        }
      });
    // Each main tab button (posts, parties, friends, likes) gets a listener. Their handlers reset
    // the colours of all four tabs and clear the fragment's photos before a grid is loaded.
    view = finder.findRequiredView(source, R.id.btn_parties, "method 'onPartiesButtonClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onPartiesButtonClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.btn_friends, "method 'onFriendsButtonClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onFriendsButtonClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.btn_likes, "method 'onLikesButtonClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onLikesButtonClicked();
        }
      });
    // The likes label is clickable on its own and calls onLikesLabelClicked, which the target
    // routes to the likes button handler.
    view = finder.findRequiredView(source, R.id.lbl_likes, "method 'onLikesLabelClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onLikesLabelClicked();
        }
      });
    // The following, followers, public and private sub-buttons are bound the same way. Their
    // handlers switch sub-tabs without clearing the main tab.
    view = finder.findRequiredView(source, R.id.btn_following, "method 'onFollowingButtonClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onFollowingButtonClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.btn_followers, "method 'onFollowersButtonClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onFollowersButtonClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.btn_public_posts, "method 'onPublicPostsButtonClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onPublicPostsButtonClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.btn_private_posts, "method 'onPrivatePostsButtonClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onPrivatePostsButtonClicked();
        }
      });
  }

  /**
   * Drops every view reference that inject set. The click listeners on the views are not removed
   * and still reference target.
   */
  @Override public void reset(T target) {
    target.mContentListView = null;
    target.mBlockedLayout = null;
    target.mYouLayout = null;
    target.mExplicitLayout = null;
    target.mExplicitFooter = null;
    target.mPosts = null;
    target.mPostsLabel = null;
    target.mParties = null;
    target.mPartiesLabel = null;
    target.mFriends = null;
    target.mFriendsLabel = null;
    target.mLikes = null;
    target.mLikesLabel = null;
    target.mFriendsFollowing = null;
    target.mFriendsFollowers = null;
    target.mFriendsHeader = null;
    target.mPublicPostsButton = null;
    target.mPrivatePostsButton = null;
    target.mPostHeader = null;
    target.mMenuBar = null;
    target.mAvatarPhoto = null;
    target.refreshFrame = null;
    target.mNoPostsView = null;
    target.mNoPostsIcon = null;
    target.mNoPostsMessage = null;
  }
}
