/*
 * Binds the view fields of a RegularWowHolderItem from its layout: inject looks up each view by
 * resource id and casts it to the field's type, and reset clears the same ten fields. The holder
 * calls inject once with its item view, before any of these fields are read.
 */
package com.selvivia.android.ui.wow;

import android.view.View;

import butterknife.ButterKnife;

import com.selvivia.android.R;

public class RegularWowHolderItem$$ViewInjector<T extends com.selvivia.android.ui.wow.RegularWowHolderItem> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.wow_photo_container, "field 'mPhotoContainer'");
    target.mPhotoContainer = finder.castView(view, R.id.wow_photo_container, "field 'mPhotoContainer'");
    view = finder.findRequiredView(source, R.id.wow_description, "field 'mDescriptionTextView'");
    target.mDescriptionTextView = finder.castView(view, R.id.wow_description, "field 'mDescriptionTextView'");
    // Title and link button are looked up as optional, matching their @Optional fields, so a
    // layout without these ids can still bind; every other lookup is required and reports the
    // quoted field name when its id is missing.
    view = finder.findOptionalView(source, R.id.wow_title, null);
    target.mTitleTextView = finder.castView(view, R.id.wow_title, "field 'mTitleTextView'");
    view = finder.findRequiredView(source, R.id.wow_video_container, "field 'mVideoPlayer'");
    target.mVideoPlayer = finder.castView(view, R.id.wow_video_container, "field 'mVideoPlayer'");
    view = finder.findOptionalView(source, R.id.wow_link_button, null);
    target.mLinkButton = finder.castView(view, R.id.wow_link_button, "field 'mLinkButton'");
    // videoWrapper and spinner are declared as plain View, so they are assigned without a cast.
    view = finder.findRequiredView(source, R.id.video_control_wrapper, "field 'videoWrapper'");
    target.videoWrapper = view;
    view = finder.findRequiredView(source, R.id.audio_control, "field 'audioControl'");
    target.audioControl = finder.castView(view, R.id.audio_control, "field 'audioControl'");
    view = finder.findRequiredView(source, R.id.video_progress, "field 'progressView'");
    target.progressView = finder.castView(view, R.id.video_progress, "field 'progressView'");
    view = finder.findRequiredView(source, R.id.wow_video_cover, "field 'videoCover'");
    target.videoCover = finder.castView(view, R.id.wow_video_cover, "field 'videoCover'");
    view = finder.findRequiredView(source, R.id.wow_video_spinner, "field 'spinner'");
    target.spinner = view;
  }

  @Override public void reset(T target) {
    target.mPhotoContainer = null;
    target.mDescriptionTextView = null;
    target.mTitleTextView = null;
    target.mVideoPlayer = null;
    target.mLinkButton = null;
    target.videoWrapper = null;
    target.audioControl = null;
    target.progressView = null;
    target.videoCover = null;
    target.spinner = null;
  }
}
