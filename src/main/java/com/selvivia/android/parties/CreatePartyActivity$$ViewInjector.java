package com.selvivia.android.parties;

import android.view.View;

import butterknife.ButterKnife;

import com.selvivia.android.R;

/**
 * Binds the annotated views and click methods of CreatePartyActivity; every id here must exist in
 * the layout, because findRequiredView fails when a view is absent.
 */
public class CreatePartyActivity$$ViewInjector<T extends com.selvivia.android.parties.CreatePartyActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.create_party_button, "field 'mCreatePartyButton' and method 'onCreatePartyClicked'");
    target.mCreatePartyButton = finder.castView(view, R.id.create_party_button, "field 'mCreatePartyButton'");
    // Debounced so rapid repeat taps collapse into one onCreatePartyClicked call.
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onCreatePartyClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.privacy_switch, "field 'mPrivacySwitchView'");
    target.mPrivacySwitchView = finder.castView(view, R.id.privacy_switch, "field 'mPrivacySwitchView'");
    view = finder.findRequiredView(source, R.id.public_label, "field 'mPublicLabel'");
    target.mPublicLabel = finder.castView(view, R.id.public_label, "field 'mPublicLabel'");
    view = finder.findRequiredView(source, R.id.private_label, "field 'mPrivateLabel'");
    target.mPrivateLabel = finder.castView(view, R.id.private_label, "field 'mPrivateLabel'");
    view = finder.findRequiredView(source, R.id.party_name_edit_text, "field 'mPartyNameEditText'");
    target.mPartyNameEditText = finder.castView(view, R.id.party_name_edit_text, "field 'mPartyNameEditText'");
    view = finder.findRequiredView(source, R.id.loading, "field 'mLoadingView'");
    // Loading view is kept as a plain View, so no cast is needed.
    target.mLoadingView = view;
    view = finder.findRequiredView(source, R.id.exitButton, "method 'onExitButtonClicked'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onExitButtonClicked();
        }
      });
    // Exit icon and its surrounding frame both close the screen, enlarging the tap area.
    view = finder.findRequiredView(source, R.id.exitButtonFrame, "method 'onExitButtonFrameClicked'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onExitButtonFrameClicked();
        }
      });
  }

  /**
   * Clears every bound field; the activity must not touch these views after reset.
   */
  @Override public void reset(T target) {
    target.mCreatePartyButton = null;
    target.mPrivacySwitchView = null;
    target.mPublicLabel = null;
    target.mPrivateLabel = null;
    target.mPartyNameEditText = null;
    target.mLoadingView = null;
  }
}
