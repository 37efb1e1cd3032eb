/*
 * Holds up to three party members shown side by side in one grid row, plus an id drawn at random
 * from 0 to 999999 when the row is built.
 */
package com.selvivia.android.parties;

import com.selvivia.android.model.server.responses.PartyMember;

public class PartyMemberRowItem {
    public PartyMember leftUser;
    public PartyMember centerUser;
    public PartyMember rightUser;

    private long id;

    public PartyMemberRowItem(PartyMember l, PartyMember c, PartyMember r) {
        leftUser = l;
        centerUser = c;
        rightUser = r;

        id = (long) (Math.random() * 1000000);
    }

    public long getId() {
        return id;
    }
}
