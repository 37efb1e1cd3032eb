/*
 * Maps each photo to its party in the PartyPhoto table. Callers set photoId, partyId and createdAt
 * before the row is written, and only the photo id can be read back here.
 */
package com.selvivia.android.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Links a photo to the party it was posted in. A photo belongs to one party, so the photo id is
 * the row key; createdAt is the photo's, for ordering.
 */
@DatabaseTable(tableName = "PartyPhoto")
public class PartyPhoto {

    @DatabaseField(id = true)
    private long photoId;

    /**
     * Has no getter; the value is only written through setPartyId.
     */
    @DatabaseField
    private long partyId;

    @DatabaseField
    private String createdAt;

    /**
     * BaseDAO.TRUE for a photo hidden locally, BaseDAO.FALSE otherwise.
     */
    @DatabaseField
    private int archive;

    public long getPhotoId() {
        return photoId;
    }

    public void setPhotoId(long photoId) {
        this.photoId = photoId;
    }

    public void setPartyId(long partyId) {
        this.partyId = partyId;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }
}
