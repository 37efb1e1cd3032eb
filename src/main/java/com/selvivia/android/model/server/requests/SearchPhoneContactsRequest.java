/*
 * Wraps the contacts list as given, without copying it. Changes made to the list before
 * serialization therefore show up in the body.
 */
package com.selvivia.android.model.server.requests;

import com.selvivia.android.sharing.SocialUtils.ContactUtil;

import java.util.List;

/**
 * Body of POST search/phone_numbers: {"contacts":[...]}, the address book entries to match.
 */
public class SearchPhoneContactsRequest {

    public List<ContactUtil.UserContact> contacts;

    public SearchPhoneContactsRequest(List<ContactUtil.UserContact> contacts) {
        this.contacts = contacts;
    }
}
