/*
 * ORMLite-mapped host summary stored in the PartyHost table by id, with a foreign back reference
 * to its PartyCover.
 */
package com.selvivia.android.model.server.responses;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "PartyHost")
public class PartyHost implements Serializable {

    @DatabaseField(id = true)
    public long id;
    @DatabaseField
    public boolean sensitive;
    @DatabaseField
    public String username;
    @DatabaseField
    public String webp_url;
    /**
     * Transient, so the parent is left out when PartyCover serializes this host into its own row;
     * foreignAutoRefresh reloads it on query.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private transient PartyCover mainParty;

    public PartyCover getMainParty() {
        return mainParty;
    }

    public void setMainParty(PartyCover mainParty) {
        this.mainParty = mainParty;
    }

}
