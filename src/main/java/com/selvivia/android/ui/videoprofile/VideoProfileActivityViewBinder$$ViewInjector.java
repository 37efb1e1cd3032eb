/*
 * Wires the video profile screen's views into a VideoProfileActivityViewBinder. inject asks the
 * ButterKnife Finder for each id under the given source and stores the found view in the target's
 * field, cast where the field needs a narrower type. It also attaches click or touch listeners
 * that forward to the target's handler methods. reset later nulls those same fields so the target
 * drops its view references. inject must run before the target reads any of these fields, and
 * every id must exist, because each lookup goes through the required-view path.
 */
package com.selvivia.android.ui.videoprofile;

import android.view.MotionEvent;
import android.view.View;

import butterknife.ButterKnife;

import com.selvivia.android.R;

/**
 * Implements ButterKnife's Injector contract for T, which is the binder or a subclass of it. Every
 * field and handler is reached directly on target from this class, so those members cannot be
 * private.
 */
public class VideoProfileActivityViewBinder$$ViewInjector<T extends com.selvivia.android.ui.videoprofile.VideoProfileActivityViewBinder> implements ButterKnife.Injector<T> {
  /**
   * The Finder decides how to search source for each id, so one method serves whatever root the
   * caller passes. Every lookup uses findRequiredView, so a layout missing any id throws at that
   * point. Fields earlier in this order are then already assigned and later ones stay untouched.
   * The quoted strings only name the binding in that error message.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    // One local is reused for every lookup, so each listener call must come before the next
    // findRequiredView; otherwise the listener would attach to the following view.
    View view;
    // The posts list is looked up first, so if it is missing, inject assigns nothing at all.
    view = finder.findRequiredView(source, R.id.listview_posts, "field 'mContentListView'");
    // castView narrows the view to the field's declared type; a view of the wrong class throws
    // here, with the field name in the message.
    target.mContentListView = finder.castView(view, R.id.listview_posts, "field 'mContentListView'");
    view = finder.findRequiredView(source, R.id.video_profile_pager, "field 'mViewPager' and method 'onTouchScreen'");
    target.mViewPager = finder.castView(view, R.id.video_profile_pager, "field 'mViewPager'");
    // The pager's touch events go to onTouchScreen, and its boolean is returned unchanged.
    // Returning true marks the event consumed, so Android skips the pager's own onTouchEvent for
    // that event.
    view.setOnTouchListener(
      new View.OnTouchListener() {
        // The anonymous listener captures the final target, so the target stays reachable as long
        // as the pager holds this listener.
        @Override public boolean onTouch(
          View p0,
          MotionEvent p1
        ) {
          // p0 is the view the event was dispatched to, which here is always the pager itself.
          return target.onTouchScreen(p0, p1);
        }
      });
    view = finder.findRequiredView(source, R.id.btn_posts, "field 'mPosts', method 'onPostsButtonClicked', and method 'onPoTouched'");
    target.mPosts = finder.castView(view, R.id.btn_posts, "field 'mPosts'");
    // DebouncingOnClickListener, in the ButterKnife library, shares one enabled flag across all
    // its instances and re-enables it with a post to the view. A second click on this or any other
    // debounced view that lands before that post runs is dropped.
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onPostsButtonClicked();
        }
      });
    // The posts button has both a click and a touch listener, and Android calls the touch listener
    // first. If onPoTouched returns true for an event, the view's onTouchEvent never sees it. For
    // example, consuming the up event means onPostsButtonClicked does not fire, so the two
    // handlers must agree on what they consume.
    view.setOnTouchListener(
      new View.OnTouchListener() {
        @Override public boolean onTouch(
          View p0,
          MotionEvent p1
        ) {
          return target.onPoTouched(p0, p1);
        }
      });
    view = finder.findRequiredView(source, R.id.lbl_posts, "field 'mPostsLabel'");
    target.mPostsLabel = finder.castView(view, R.id.lbl_posts, "field 'mPostsLabel'");
    // Parties repeats the posts pattern: a debounced click, plus a touch handler whose return
    // value gates that click. Its label is bound right after.
    view = finder.findRequiredView(source, R.id.btn_parties, "field 'mParties', method 'onPartiesButtonClicked', and method 'onPaTouched'");
    target.mParties = finder.castView(view, R.id.btn_parties, "field 'mParties'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onPartiesButtonClicked();
        }
      });
    view.setOnTouchListener(
      new View.OnTouchListener() {
        @Override public boolean onTouch(
          View p0,
          MotionEvent p1
        ) {
          return target.onPaTouched(p0, p1);
        }
      });
    view = finder.findRequiredView(source, R.id.lbl_parties, "field 'mPartiesLabel'");
    target.mPartiesLabel = finder.castView(view, R.id.lbl_parties, "field 'mPartiesLabel'");
    // Friends follows the same click-plus-touch pattern, with onFrTouched able to suppress
    // onFriendsButtonClicked by returning true.
    view = finder.findRequiredView(source, R.id.btn_friends, "field 'mFriends', method 'onFriendsButtonClicked', and method 'onFrTouched'");
    target.mFriends = finder.castView(view, R.id.btn_friends, "field 'mFriends'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onFriendsButtonClicked();
        }
      });
    view.setOnTouchListener(
      new View.OnTouchListener() {
        @Override public boolean onTouch(
          View p0,
          MotionEvent p1
        ) {
          return target.onFrTouched(p0, p1);
        }
      });
    view = finder.findRequiredView(source, R.id.lbl_friends, "field 'mFriendsLabel'");
    target.mFriendsLabel = finder.castView(view, R.id.lbl_friends, "field 'mFriendsLabel'");
    // Likes is the last of the four tab buttons; onLiTouched gates onLikesButtonClicked in the
    // same way.
    view = finder.findRequiredView(source, R.id.btn_likes, "field 'mLikes', method 'onLikesButtonClicked', and method 'onLiTouched'");
    target.mLikes = finder.castView(view, R.id.btn_likes, "field 'mLikes'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onLikesButtonClicked();
        }
      });
    view.setOnTouchListener(
      new View.OnTouchListener() {
        @Override public boolean onTouch(
          View p0,
          MotionEvent p1
        ) {
          return target.onLiTouched(p0, p1);
        }
      });
    view = finder.findRequiredView(source, R.id.lbl_likes, "field 'mLikesLabel'");
    target.mLikesLabel = finder.castView(view, R.id.lbl_likes, "field 'mLikesLabel'");
    view = finder.findRequiredView(source, R.id.profile_menu_container, "field 'profileMenuContainer'");
    // Fields filled without castView keep the plain View as found, so no type check happens for
    // them here.
    target.profileMenuContainer = view;
    view = finder.findRequiredView(source, R.id.main_title, "field 'mMainTitle'");
    target.mMainTitle = finder.castView(view, R.id.main_title, "field 'mMainTitle'");
    view = finder.findRequiredView(source, R.id.sub_title, "field 'mSubTitle'");
    target.mSubTitle = finder.castView(view, R.id.sub_title, "field 'mSubTitle'");
    view = finder.findRequiredView(source, R.id.info_layout, "field 'mInfoLayout'");
    target.mInfoLayout = view;
    view = finder.findRequiredView(source, R.id.info_text_name, "field 'mInfoTextviewName'");
    target.mInfoTextviewName = finder.castView(view, R.id.info_text_name, "field 'mInfoTextviewName'");
    view = finder.findRequiredView(source, R.id.info_text_username, "field 'mInfoTextviewUsename'");
    target.mInfoTextviewUsename = finder.castView(view, R.id.info_text_username, "field 'mInfoTextviewUsename'");
    view = finder.findRequiredView(source, R.id.info_text_site, "field 'mInfoTextviewSite'");
    target.mInfoTextviewSite = finder.castView(view, R.id.info_text_site, "field 'mInfoTextviewSite'");
    view = finder.findRequiredView(source, R.id.title_container, "field 'mTitleContainer'");
    target.mTitleContainer = view;
    // Follow is wired here and unfollow further down, and each calls its own no-argument handler.
    // The follow_button_container is looked up separately from either button.
    view = finder.findRequiredView(source, R.id.follow_button, "field 'mFollowButton' and method 'onFollowButtonPressed'");
    target.mFollowButton = view;
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onFollowButtonPressed();
        }
      });
    view = finder.findRequiredView(source, R.id.play_button, "field 'mPlayButton' and method 'onPlayButtonClicked'");
    target.mPlayButton = view;
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onPlayButtonClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
    target.mToolbar = view;
    view = finder.findRequiredView(source, R.id.secondary_menu, "field 'mMenuLayout'");
    target.mMenuLayout = view;
    view = finder.findRequiredView(source, R.id.follow_button_container, "field 'mFollowButtonContainer'");
    target.mFollowButtonContainer = view;
    view = finder.findRequiredView(source, R.id.unfollow_button, "field 'mUnfollowButton' and method 'onUnfollowButtonPressed'");
    target.mUnfollowButton = view;
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onUnfollowButtonPressed();
        }
      });
    // snakeLoadingView is one of several loading indicators bound independently:
    // grid_loading_view, the playback loader and the playback spinner come later.
    view = finder.findRequiredView(source, R.id.snake_loading_view, "field 'snakeLoadingView'");
    target.snakeLoadingView = finder.castView(view, R.id.snake_loading_view, "field 'snakeLoadingView'");
    view = finder.findRequiredView(source, R.id.pull_frame, "field 'refreshFrame'");
    target.refreshFrame = finder.castView(view, R.id.pull_frame, "field 'refreshFrame'");
    view = finder.findRequiredView(source, R.id.no_posts, "field 'mNoPostsView'");
    target.mNoPostsView = view;
    view = finder.findRequiredView(source, R.id.no_posts_icon, "field 'mNoPostsIcon'");
    target.mNoPostsIcon = finder.castView(view, R.id.no_posts_icon, "field 'mNoPostsIcon'");
    view = finder.findRequiredView(source, R.id.no_posts_message, "field 'mNoPostsMessage'");
    target.mNoPostsMessage = finder.castView(view, R.id.no_posts_message, "field 'mNoPostsMessage'");
    view = finder.findRequiredView(source, R.id.grid_loading_view, "field 'mLoadingView'");
    target.mLoadingView = view;
    view = finder.findRequiredView(source, R.id.btnBack, "field 'mBackButton' and method 'onBackButtonPressed'");
    target.mBackButton = view;
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onBackButtonPressed();
        }
      });
    // The hide-list click goes on the exitButtonFrame view stored as mHideListButton. The
    // exitButton bound next is stored without a listener of its own.
    view = finder.findRequiredView(source, R.id.exitButtonFrame, "field 'mHideListButton' and method 'onHideListButtonClicked'");
    target.mHideListButton = view;
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onHideListButtonClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.exitButton, "field 'mExitButton'");
    target.mExitButton = view;
    view = finder.findRequiredView(source, R.id.block_btn, "field 'mBlockButton' and method 'onBlockButtonClicked'");
    // The block button is both cast to its field type and clickable; the block_icon bound later
    // has no listener.
    target.mBlockButton = finder.castView(view, R.id.block_btn, "field 'mBlockButton'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onBlockButtonClicked();
        }
      });
    // The explicit layout and footer are cast views, while the blocked layout stays a plain View.
    // The explicit_view_btn that calls onExplicitButtonClicked is bound near the end without a
    // field.
    view = finder.findRequiredView(source, R.id.explicit_layout, "field 'mExplicitLayout'");
    target.mExplicitLayout = finder.castView(view, R.id.explicit_layout, "field 'mExplicitLayout'");
    view = finder.findRequiredView(source, R.id.explicit_footer, "field 'mExplicitFooter'");
    target.mExplicitFooter = finder.castView(view, R.id.explicit_footer, "field 'mExplicitFooter'");
    view = finder.findRequiredView(source, R.id.blocked_layout, "field 'mBlockedView'");
    target.mBlockedView = view;
    view = finder.findRequiredView(source, R.id.playback_loader_view, "field 'mPlaybackLoaderView'");
    target.mPlaybackLoaderView = finder.castView(view, R.id.playback_loader_view, "field 'mPlaybackLoaderView'");
    view = finder.findRequiredView(source, R.id.menu_background, "field 'menuBackground'");
    target.menuBackground = view;
    view = finder.findRequiredView(source, R.id.playback_loader_spinner, "field 'mPlaybackSpinner'");
    target.mPlaybackSpinner = view;
    view = finder.findRequiredView(source, R.id.record_button_container, "field 'mSoundButtonContainer'");
    target.mSoundButtonContainer = view;
    // The record button and its container are looked up by separate ids, so neither lookup depends
    // on how the two are nested.
    view = finder.findRequiredView(source, R.id.record_button, "field 'mSoundButton' and method 'onRecordButtonClicked'");
    target.mSoundButton = view;
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onRecordButtonClicked();
        }
      });
    // Share repeats that split: the container is stored as a plain View and the button carries the
    // debounced onShareButtonClicked.
    view = finder.findRequiredView(source, R.id.share_button_container, "field 'mShareButtonContainer'");
    target.mShareButtonContainer = view;
    view = finder.findRequiredView(source, R.id.share_button, "field 'mShareButton' and method 'onShareButtonClicked'");
    target.mShareButton = view;
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onShareButtonClicked();
        }
      });
    // The more and settings buttons are cast to their field types before their click listeners are
    // attached to the same found view.
    view = finder.findRequiredView(source, R.id.more_button, "field 'mToolbarMoreButton' and method 'onMorePressed'");
    target.mToolbarMoreButton = finder.castView(view, R.id.more_button, "field 'mToolbarMoreButton'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onMorePressed();
        }
      });
    view = finder.findRequiredView(source, R.id.settings_button, "field 'mToolbarSettingsButton' and method 'onSettingsButtonClicked'");
    target.mToolbarSettingsButton = finder.castView(view, R.id.settings_button, "field 'mToolbarSettingsButton'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onSettingsButtonClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.unfollow_icon, "field 'mUnfollowIcon'");
    target.mUnfollowIcon = view;
    view = finder.findRequiredView(source, R.id.report_icon, "field 'mReportIcon'");
    target.mReportIcon = view;
    view = finder.findRequiredView(source, R.id.block_icon, "field 'mBlockIcon'");
    target.mBlockIcon = view;
    // ball2's clicks call the target's no-argument onClick, so the handler cannot learn from this
    // call which view was tapped.
    view = finder.findRequiredView(source, R.id.ball2, "field 'mRecordBall' and method 'onClick'");
    target.mRecordBall = view;
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onClick();
        }
      });
    view = finder.findRequiredView(source, R.id.record_view, "field 'mRecordLayout'");
    target.mRecordLayout = view;
    view = finder.findRequiredView(source, R.id.record_button_text_View, "field 'mRecordButtonTextView'");
    target.mRecordButtonTextView = finder.castView(view, R.id.record_button_text_View, "field 'mRecordButtonTextView'");
    view = finder.findRequiredView(source, R.id.recording_instructions_text, "field 'mInstructionTextView'");
    target.mInstructionTextView = view;
    view = finder.findRequiredView(source, R.id.audio_button_container, "field 'mAudioButtonContainer'");
    target.mAudioButtonContainer = view;
    view = finder.findRequiredView(source, R.id.status_progress_bar, "field 'audioUploadProgressView'");
    target.audioUploadProgressView = finder.castView(view, R.id.status_progress_bar, "field 'audioUploadProgressView'");
    // exitRecordingButton is stored without a listener; clicks for leaving the recording view are
    // attached to exitRecordingViewFrame at the end.
    view = finder.findRequiredView(source, R.id.exitRecordingViewButton, "field 'exitRecordingButton'");
    target.exitRecordingButton = view;
    // Of the recorded-audio controls, only upload and length keep fields; delete is reachable only
    // through deleteAudioClicked.
    view = finder.findRequiredView(source, R.id.upload_button, "field 'audioUploadButton' and method 'uploadAudioClicked'");
    target.audioUploadButton = view;
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.uploadAudioClicked();
        }
      });
    // mAudioLengthButton is both cast and clickable. cutToAudioClicked receives no view, so any
    // state it needs must come from the target's fields.
    view = finder.findRequiredView(source, R.id.audio_length_button, "field 'mAudioLengthButton' and method 'cutToAudioClicked'");
    target.mAudioLengthButton = finder.castView(view, R.id.audio_length_button, "field 'mAudioLengthButton'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.cutToAudioClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.saving_video_progress_view, "field 'savingVideoProgressContainer'");
    target.savingVideoProgressContainer = view;
    view = finder.findRequiredView(source, R.id.choose_length_view, "field 'mChooseLengthView'");
    target.mChooseLengthView = view;
    view = finder.findRequiredView(source, R.id.video_creation_progress, "field 'videoCreationProgress'");
    target.videoCreationProgress = finder.castView(view, R.id.video_creation_progress, "field 'videoCreationProgress'");
    // From here on, views are bound only for their click handlers and are not stored on target.
    // reset therefore has nothing to clear for them, and their listeners stay attached.
    view = finder.findRequiredView(source, R.id.cancel_btn, "method 'onMenuCancelClicked'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onMenuCancelClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.explicit_view_btn, "method 'onExplicitButtonClicked'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onExplicitButtonClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.report_btn, "method 'onReportButtonClicked'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onReportButtonClicked();
        }
      });
    // exitSaveContainer calls cancelShareProgressClicked, which is a separate handler from
    // cancelShareClicked on cancel_share below.
    view = finder.findRequiredView(source, R.id.exitSaveContainer, "method 'cancelShareProgressClicked'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.cancelShareProgressClicked();
        }
      });
    // The two length choices call separate no-argument handlers, so the chosen length is fixed by
    // which method runs, not by a parameter.
    view = finder.findRequiredView(source, R.id.thirty_second_button, "method 'thirtyClicked'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.thirtyClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.sixty_second_button, "method 'sixtyClicked'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.sixtyClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.cancel_share, "method 'cancelShareClicked'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.cancelShareClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.delete_button, "method 'deleteAudioClicked'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.deleteAudioClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.exitRecordingViewFrame, "method 'onExitRecordingViewClicked'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onExitRecordingViewClicked();
        }
      });
  }

  /**
   * Nulls every field that inject assigned, in the same order, so the target stops referring to
   * these views. It removes no listeners. The views still hold listeners that capture target, so a
   * click delivered after reset still reaches a handler, and any field that handler reads is then
   * null. Views bound only for methods have no field here.
   */
  @Override public void reset(T target) {
    target.mContentListView = null;
    target.mViewPager = null;
    target.mPosts = null;
    target.mPostsLabel = null;
    target.mParties = null;
    target.mPartiesLabel = null;
    target.mFriends = null;
    target.mFriendsLabel = null;
    target.mLikes = null;
    target.mLikesLabel = null;
    target.profileMenuContainer = null;
    target.mMainTitle = null;
    target.mSubTitle = null;
    target.mInfoLayout = null;
    target.mInfoTextviewName = null;
    target.mInfoTextviewUsename = null;
    target.mInfoTextviewSite = null;
    target.mTitleContainer = null;
    target.mFollowButton = null;
    target.mPlayButton = null;
    target.mToolbar = null;
    target.mMenuLayout = null;
    target.mFollowButtonContainer = null;
    target.mUnfollowButton = null;
    target.snakeLoadingView = null;
    target.refreshFrame = null;
    target.mNoPostsView = null;
    target.mNoPostsIcon = null;
    target.mNoPostsMessage = null;
    target.mLoadingView = null;
    target.mBackButton = null;
    target.mHideListButton = null;
    target.mExitButton = null;
    target.mBlockButton = null;
    target.mExplicitLayout = null;
    target.mExplicitFooter = null;
    target.mBlockedView = null;
    target.mPlaybackLoaderView = null;
    target.menuBackground = null;
    target.mPlaybackSpinner = null;
    target.mSoundButtonContainer = null;
    target.mSoundButton = null;
    target.mShareButtonContainer = null;
    target.mShareButton = null;
    target.mToolbarMoreButton = null;
    target.mToolbarSettingsButton = null;
    target.mUnfollowIcon = null;
    target.mReportIcon = null;
    target.mBlockIcon = null;
    target.mRecordBall = null;
    target.mRecordLayout = null;
    target.mRecordButtonTextView = null;
    target.mInstructionTextView = null;
    target.mAudioButtonContainer = null;
    target.audioUploadProgressView = null;
    target.exitRecordingButton = null;
    target.audioUploadButton = null;
    target.mAudioLengthButton = null;
    target.savingVideoProgressContainer = null;
    target.mChooseLengthView = null;
    // This is the last field assigned in inject. Any field added there needs a matching line here,
    // or the target keeps that view after reset.
    target.videoCreationProgress = null;
  }
}
