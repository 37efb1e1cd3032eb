/*
 * Looks up the tag-name and count text views of a hashtag result row and stores them in the
 * holder, failing with the quoted field name when an id is missing; reset nulls both fields.
 */
package com.selvivia.android.ui.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.selvivia.android.R;

public class HashTagSearchResultAdapter$NotificationViewHolder$$ViewInjector<T extends HashTagSearchResultAdapter.NotificationViewHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tag_text_view, "field 'tagTextView'");
    target.tagTextView = finder.castView(view, R.id.tag_text_view, "field 'tagTextView'");
    view = finder.findRequiredView(source, R.id.count_text_view, "field 'countTextView'");
    target.countTextView = finder.castView(view, R.id.count_text_view, "field 'countTextView'");
  }

  @Override public void reset(T target) {
    target.tagTextView = null;
    target.countTextView = null;
  }
}
