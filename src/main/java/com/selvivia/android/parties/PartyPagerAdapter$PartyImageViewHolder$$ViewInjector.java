/*
 * Connects a party viewer page's upload controls and photo views to its holder. It looks up seven
 * required views by id, casts the typed ones, and hooks the cancel and retry views to the holder's
 * handlers. A missing view or a view of the wrong type fails in the finder.
 */
package com.selvivia.android.parties;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.selvivia.android.R;
import com.selvivia.android.ui.widget.PartyImage;
import com.selvivia.android.ui.widget.SelviviaImage;
import com.selvivia.android.ui.widget.SimpleProgressView;

public class PartyPagerAdapter$PartyImageViewHolder$$ViewInjector<T extends PartyPagerAdapter.PartyImageViewHolder> implements ButterKnife.Injector<T> {
    public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view = (View) finder.findRequiredView(source, R.id.upload_section, "field 'uploadSectionContainer'");
        target.uploadSectionContainer = view;
        view = (View) finder.findRequiredView(source, R.id.status_progress_bar, "field 'uploadProgressView'");
        target.uploadProgressView = (SimpleProgressView) finder.castView(view, R.id.status_progress_bar, "field 'uploadProgressView'");
        view = (View) finder.findRequiredView(source, R.id.new_photo, "field 'newPhoto'");
        target.newPhoto = (SelviviaImage) finder.castView(view, R.id.new_photo, "field 'newPhoto'");
        view = (View) finder.findRequiredView(source, R.id.party_image, "field 'mainImage'");
        target.mainImage = (PartyImage) finder.castView(view, R.id.party_image, "field 'mainImage'");
        // The cancel view is stored as a field and also gets a debouncing listener that forwards
        // taps to onUploadCanceled, so rapid repeat taps collapse into one call.
        view = (View) finder.findRequiredView(source, R.id.upload_cancel, "field 'uploadCancelButton' and method 'onUploadCanceled'");
        target.uploadCancelButton = view;
        ((View) view).setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View v) {
                target.onUploadCanceled();
            }
        });
        view = (View) finder.findRequiredView(source, R.id.status_message, "field 'uploadStatusTextView'");
        target.uploadStatusTextView = (TextView) finder.castView(view, R.id.status_message, "field 'uploadStatusTextView'");
        // Same pattern for the retry view, forwarding taps to onRetry.
        view = (View) finder.findRequiredView(source, R.id.upload_retry, "field 'retryView' and method 'onRetry'");
        target.retryView = view;
        ((View) view).setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View v) {
                target.onRetry();
            }
        });
    }

    /**
     * Only the field references are cleared; the click listeners set in inject stay on their
     * views.
     */
    public void reset(T target) {
        target.uploadSectionContainer = null;
        target.uploadProgressView = null;
        target.newPhoto = null;
        target.mainImage = null;
        target.uploadCancelButton = null;
        target.uploadStatusTextView = null;
        target.retryView = null;
    }
}
