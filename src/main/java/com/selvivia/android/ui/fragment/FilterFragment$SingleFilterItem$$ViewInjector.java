/*
 * Binds the image, text and highlight views of one filter item to a SingleFilterItem by id; inject
 * looks up each required view in the source and assigns it to the holder's field, and reset clears
 * those same fields again.
 */
package com.selvivia.android.ui.fragment;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.selvivia.android.R;
import com.selvivia.android.ui.widget.typeface.TypefaceButton;

public class FilterFragment$SingleFilterItem$$ViewInjector<T extends FilterFragment.SingleFilterItem> implements ButterKnife.Injector<T> {
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.filter_image, "field 'mImageView'");
        target.mImageView = finder.castView(view, R.id.filter_image, "field 'mImageView'");
        view = finder.findRequiredView(source, R.id.filter_text, "field 'mText'");
        target.mText = finder.castView(view, R.id.filter_text, "field 'mText'");
        // The highlight is stored as a plain View, so it needs no cast step.
        view = finder.findRequiredView(source, R.id.filter_highlight, "field 'mFilterHighlight'");
        target.mFilterHighlight = view;
    }

    @Override public void reset(T target) {
        target.mImageView = null;
        target.mText = null;
        target.mFilterHighlight = null;
    }
}
