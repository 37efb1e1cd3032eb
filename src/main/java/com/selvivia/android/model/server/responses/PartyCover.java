/*
 * ORMLite-mapped party summary, stored in the PartyCover table and keyed by id, which also
 * implements Serializable. Its cover item and host are written as serialized values inside the
 * same row, not as separate table references. Equality depends only on id.
 */
package com.selvivia.android.model.server.responses;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "PartyCover")
public class PartyCover implements Serializable {

    @DatabaseField(id = true)
    public long id;
    @DatabaseField
    public String expiration_date;
    @DatabaseField
    public long photos_count;
    @DatabaseField
    public String title;
    @DatabaseField
    public String slug;
    @DatabaseField
    public String last_activity;
    @DatabaseField
    public String message_channel;
    @DatabaseField
    public String invite_url;
    @DatabaseField
    public String updated_at;
    @DatabaseField
    public String createdAt;
    @DatabaseField
    public boolean expired;
    @DatabaseField
    public String sort_date;
    @DatabaseField
    public int privacy;
    @DatabaseField
    public int room_user_status;
    @DatabaseField
    public long invited_user_count;
    @DatabaseField
    public long users_count;
    /**
     * DataType.SERIALIZABLE stores the whole object in this column in Java-serialized form, which
     * is why PartyCoverItem and PartyHost implement Serializable.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public PartyCoverItem cover;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public PartyHost host;


    /**
     * Only id is compared, so two copies with different titles or counts are still equal; a null
     * argument fails instanceof and gives false.
     */
    @Override
    public boolean equals(Object object) {
        return ((object instanceof PartyCover) &&
                (((PartyCover) object).id == this.id));
    }

}
