/*
 * Contact row headed by the Twitter friends string with the shared contact error message. Its
 * loadData is empty, so the row stays without contacts until a caller adds users through the base
 * class methods.
 */
package com.selvivia.android.ui.widget.Contacts;

import android.content.Context;
import android.util.AttributeSet;

import com.selvivia.android.R;

public class TwitterContactRow extends ContactRow {
    public TwitterContactRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TwitterContactRow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Invoked from the base constructor right after the header text is set.
     */
    @Override
    public void loadData() {
    }

    @Override
    public int getHeaderTextResource() {
        return R.string.twitter_friends;
    }

    @Override
    public int getErrorMessageTextResource() {
        return R.string.general_contact_error_message;
    }

    @Override
    public int getEmptyMessageTextResource() {
        return 0;
    }

}
