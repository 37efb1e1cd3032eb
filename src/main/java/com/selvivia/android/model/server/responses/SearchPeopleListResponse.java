/*
 * Titled group of users, with an id and a count kept apart from the users list.
 */
package com.selvivia.android.model.server.responses;

import com.selvivia.android.model.User;

import java.util.List;

public class SearchPeopleListResponse {

    public long id;
    public String title;
    public long count;
    public List<User> users;

}
