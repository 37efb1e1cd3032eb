/*
 * Contact row headed by the Facebook friends string with the shared contact error message. Its
 * loadData reads the stored Facebook id and first name from SharedPrefsManager but keeps neither,
 * so no users are added here.
 */
package com.selvivia.android.ui.widget.Contacts;

import android.content.Context;
import android.util.AttributeSet;

import com.selvivia.android.R;
import com.selvivia.android.utils.SharedPrefsManager;

public class FacebookContactRow extends ContactRow {
    public FacebookContactRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FacebookContactRow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void loadData() {
        // Called from the ContactRow constructor, after super has set the context, so getContext()
        // is available.
        SharedPrefsManager prefsManager = SharedPrefsManager.getInstance(getContext());
        prefsManager.getFacebookID();
        prefsManager.getFacebookFirstname();
    }

    /**
     * Read once by the base constructor to set the header text.
     */
    @Override
    public int getHeaderTextResource() {
        return R.string.facebook_friends;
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
