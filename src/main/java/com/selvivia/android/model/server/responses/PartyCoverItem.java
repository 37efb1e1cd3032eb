/*
 * ORMLite-mapped photo entry for a party cover, stored in the PartyCoverItem table and keyed by
 * id, with a caption and several image URL variants. It points back to its PartyCover through a
 * foreign mainParty column, read and written only through the getter and setter.
 */
package com.selvivia.android.model.server.responses;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.selvivia.android.model.Owner;

import java.io.Serializable;

@DatabaseTable(tableName = "PartyCoverItem")
public class PartyCoverItem implements Serializable {

    @DatabaseField(id = true)
    public long id;
    @DatabaseField
    public long user_id;
    @DatabaseField
    public String caption;
    @DatabaseField
    public String url;
    @DatabaseField
    public String jpeg_url;
    @DatabaseField
    public String webp_url;
    @DatabaseField
    public String webp_thumbnail_url;
    @DatabaseField
    public String thumbnail_url;
    @DatabaseField
    public String jpeg_thumbnail_url;
    @DatabaseField
    public String created_at;
    @DatabaseField
    public String updated_at;
    /**
     * Has no DatabaseField, so it is not written to the table and stays null on objects read back
     * from it.
     */
    public Owner owner;
    @DatabaseField
    public String slug;
    /**
     * Being transient keeps the back reference out of Java serialization when PartyCover
     * serializes this item into its own row; foreignAutoRefresh loads the referenced PartyCover on
     * query.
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
