/*
 * Binds ShareProfileActivity's image view, branding progress view and gif loading view by id,
 * casting the image view to NewAnimatedImageView. It also wires the back and share buttons to
 * their click methods through debounced listeners, and reset clears the three fields.
 */
package com.selvivia.android.ui.activity;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.selvivia.android.R;
import com.selvivia.android.ui.widget.NewAnimatedImageView;

public class ShareProfileActivity$$ViewInjector<T extends ShareProfileActivity> implements ButterKnife.Injector<T> {
  @Override 
  public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.share_profile_image_view, "field 'mImageView'");
    // castView fails with an error naming the field if the view at that id is not a
    // NewAnimatedImageView.
    target.mImageView = (NewAnimatedImageView) finder.castView(view, R.id.share_profile_image_view, "field 'mImageView'");
    view = (View) finder.findRequiredView(source, R.id.brand_avatar_progress, "field 'mProgressView'");
    target.mProgressView = view;
    view = (View) finder.findRequiredView(source, R.id.gif_creation_loading, "field 'mGifCreationLoadingView'");
    target.mGifCreationLoadingView = view;
    // The back and share buttons are looked up only to attach listeners and get no field, so reset
    // has nothing to clear for them.
    view = (View) finder.findRequiredView(source, R.id.btnBack, "method 'onBackNavButtonClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View view) {
          target.onBackNavButtonClicked();
        }
      });
    view = (View) finder.findRequiredView(source, R.id.share_profile_button, "method 'onShareProfileButtonClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View view) {
          target.onShareProfileButtonClicked();
        }
      });
  }

  @Override public void reset(T target) {
    target.mImageView = null;
    target.mProgressView = null;
    target.mGifCreationLoadingView = null;
  }
}
