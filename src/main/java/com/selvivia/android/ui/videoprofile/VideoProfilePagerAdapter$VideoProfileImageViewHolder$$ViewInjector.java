/*
 * Binds the holder's mainImage field to the video_profile_image view found in the given source,
 * failing if that view is absent, and sets the field back to null on reset.
 */
package com.selvivia.android.ui.videoprofile;

import android.view.View;

import butterknife.ButterKnife;

import com.selvivia.android.R;

public class VideoProfilePagerAdapter$VideoProfileImageViewHolder$$ViewInjector<T extends VideoProfilePagerAdapter.VideoProfileImageViewHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.video_profile_image, "field 'mainImage'");
    target.mainImage = finder.castView(view, R.id.video_profile_image, "field 'mainImage'");
  }

  @Override public void reset(T target) {
    target.mainImage = null;
  }
}
