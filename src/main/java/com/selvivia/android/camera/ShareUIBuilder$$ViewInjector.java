/*
 * Binds the view fields of a ShareUIBuilder to the views with matching ids found under a source,
 * and wires click handlers on three of them. inject looks up each view through the ButterKnife
 * Finder and casts it to the field's type. For the back button, the post button and the privacy
 * question view, it also attaches a debounced listener that calls the matching builder method.
 * reset sets every field that inject filled back to null. Each view is required, so inject must
 * run against a view tree that contains every listed id.
 */
package com.selvivia.android.camera;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.selvivia.android.R;
import com.selvivia.android.ui.widget.SwitchView;
import com.selvivia.android.ui.widget.typeface.TypefaceButton;
import com.selvivia.android.ui.widget.typeface.TypefaceEditText;
import com.selvivia.android.ui.widget.typeface.TypefaceTextView;

/**
 * Typed on the builder class so every assignment writes straight into that class's package-visible
 * fields.
 */
public class ShareUIBuilder$$ViewInjector<T extends com.selvivia.android.camera.ShareUIBuilder> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails when the id is not under source, and uses the quoted description to
    // name the field in the error.
    view = finder.findRequiredView(source, R.id.users_list, "field 'mUserRecyclerView'");
    // castView casts to the field's declared type; a view of another type fails with the same
    // field description.
    target.mUserRecyclerView = finder.castView(view, R.id.users_list, "field 'mUserRecyclerView'");
    view = finder.findRequiredView(source, R.id.bBack, "field 'mBack' and method 'onShareBackClicked'");
    target.mBack = finder.castView(view, R.id.bBack, "field 'mBack'");
    // The debouncing listener drops a click that follows another too quickly, so one tap calls
    // onShareBackClicked once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onShareBackClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.bCaption, "field 'mCaption'");
    target.mCaption = finder.castView(view, R.id.bCaption, "field 'mCaption'");
    view = finder.findRequiredView(source, R.id.bPost, "field 'mPost' and method 'onSharePostClicked'");
    target.mPost = finder.castView(view, R.id.bPost, "field 'mPost'");
    // Debounced in the same way, so a fast double tap does not call onSharePostClicked twice.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onSharePostClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.sFacebook, "field 'mToggleFacebook'");
    target.mToggleFacebook = finder.castView(view, R.id.sFacebook, "field 'mToggleFacebook'");
    view = finder.findRequiredView(source, R.id.etCaptionText, "field 'mCaptionText'");
    target.mCaptionText = finder.castView(view, R.id.etCaptionText, "field 'mCaptionText'");
    view = finder.findRequiredView(source, R.id.share_switch_container, "field 'mContainterView'");
    // Assigned without castView because the field is declared as a plain View.
    target.mContainterView = view;
    view = finder.findRequiredView(source, R.id.tvFbName, "field 'mFacebookName'");
    target.mFacebookName = finder.castView(view, R.id.tvFbName, "field 'mFacebookName'");
    view = finder.findRequiredView(source, R.id.tvTumblrName, "field 'mTumblrName'");
    target.mTumblrName = finder.castView(view, R.id.tvTumblrName, "field 'mTumblrName'");
    view = finder.findRequiredView(source, R.id.sInstagram, "field 'mToggleInstagram'");
    target.mToggleInstagram = finder.castView(view, R.id.sInstagram, "field 'mToggleInstagram'");
    view = finder.findRequiredView(source, R.id.llInstagram, "field 'mInstagramLayout'");
    target.mInstagramLayout = finder.castView(view, R.id.llInstagram, "field 'mInstagramLayout'");
    view = finder.findRequiredView(source, R.id.sTwitter, "field 'mToggleTwitter'");
    target.mToggleTwitter = finder.castView(view, R.id.sTwitter, "field 'mToggleTwitter'");
    view = finder.findRequiredView(source, R.id.tvTwitterUserName, "field 'mTwitterUsername'");
    target.mTwitterUsername = finder.castView(view, R.id.tvTwitterUserName, "field 'mTwitterUsername'");
    view = finder.findRequiredView(source, R.id.sTumblr, "field 'mToggleTumblr'");
    target.mToggleTumblr = finder.castView(view, R.id.sTumblr, "field 'mToggleTumblr'");
    view = finder.findRequiredView(source, R.id.rlCaption, "field 'mCaptionArea'");
    target.mCaptionArea = view;
    view = finder.findRequiredView(source, R.id.csm, "field 'mShareMenu'");
    target.mShareMenu = view;
    view = finder.findRequiredView(source, R.id.privacy_bar, "field 'mPrivacySwitchContainer'");
    target.mPrivacySwitchContainer = view;
    view = finder.findRequiredView(source, R.id.privacy_switch, "field 'privacySwitchView'");
    target.privacySwitchView = finder.castView(view, R.id.privacy_switch, "field 'privacySwitchView'");
    // The description names both the field and the click handler, since this view gets a listener
    // as well.
    view = finder.findRequiredView(source, R.id.private_post_question, "field 'questionButton' and method 'showPrivacyInformationDialog'");
    target.questionButton = view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.showPrivacyInformationDialog();
        }
      });
    view = finder.findRequiredView(source, R.id.public_label, "field 'publicLabel'");
    target.publicLabel = finder.castView(view, R.id.public_label, "field 'publicLabel'");
    view = finder.findRequiredView(source, R.id.private_label, "field 'privateLabel'");
    target.privateLabel = finder.castView(view, R.id.private_label, "field 'privateLabel'");
    view = finder.findRequiredView(source, R.id.animatedImageFrame, "field 'mAnimatedImageFrame'");
    target.mAnimatedImageFrame = view;
    view = finder.findRequiredView(source, R.id.keyboard_dim, "field 'keyboardDim'");
    target.keyboardDim = view;
  }

  /**
   * Only the field references are cleared; the click listeners set in inject stay on their views.
   */
  @Override public void reset(T target) {
    target.mUserRecyclerView = null;
    target.mBack = null;
    target.mCaption = null;
    target.mPost = null;
    target.mToggleFacebook = null;
    target.mCaptionText = null;
    target.mContainterView = null;
    target.mFacebookName = null;
    target.mTumblrName = null;
    target.mToggleInstagram = null;
    target.mInstagramLayout = null;
    target.mToggleTwitter = null;
    target.mTwitterUsername = null;
    target.mToggleTumblr = null;
    target.mCaptionArea = null;
    target.mShareMenu = null;
    target.mPrivacySwitchContainer = null;
    target.privacySwitchView = null;
    target.questionButton = null;
    target.publicLabel = null;
    target.privateLabel = null;
    target.mAnimatedImageFrame = null;
    target.keyboardDim = null;
  }
}
