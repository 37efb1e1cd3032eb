/*
 * Links a User to a membership record that has its own id and an integer status.
 */
package com.selvivia.android.model.server.responses;

import com.selvivia.android.model.User;

public class PartyMember {

    public long id;
    public int status;
    public User user;

}
