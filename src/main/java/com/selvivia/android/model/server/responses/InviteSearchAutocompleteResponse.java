/*
 * Wraps the list of User matches returned by an invite autocomplete search.
 */
package com.selvivia.android.model.server.responses;

import com.selvivia.android.model.User;

import java.util.List;

public class InviteSearchAutocompleteResponse {

    public List<User> results;

}
