/*
 * Reads every phone-number row from the device contacts provider into a list of name/number pairs,
 * in the order the provider returns them.
 */
package com.selvivia.android.sharing.SocialUtils;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the phone's contacts, so the server can tell which of them use the app.
 */
public class ContactUtil {

    /**
     * One contact's name and phone number, sent as is to the phone number search.
     */
    public static class UserContact {
        public String name;
        public String phone_number;

        public UserContact(String name, String phoneNumber) {
            this.name = name;
            this.phone_number = phoneNumber;
        }
    }

    /**
     * Returns an empty list when the provider gives no cursor; a contact with several numbers
     * gives one entry per number, and duplicates are not removed.
     */
    public static List<UserContact> getListOfNumbers(Context context) {
        List<UserContact> contacts = new ArrayList<>();
        // The projection fixes the column order, so index 0 is the display name and index 1 the
        // number below; no selection or sort order is given.
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, null);
        if (cursor == null) {
            return contacts;
        }
        try {
            while (cursor.moveToNext()) {
                contacts.add(new UserContact(cursor.getString(0), cursor.getString(1)));
            }
        } finally {
            // Closed in finally so the cursor is freed even if reading a row throws.
            cursor.close();
        }
        return contacts;
    }
}
