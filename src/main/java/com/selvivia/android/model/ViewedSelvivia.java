/*
 * selviviaId is the primary key, so the table holds at most one row per photo.
 */
package com.selvivia.android.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Marks a feed photo as viewed by the signed-in user, keyed by the photo id, with the time of the
 * view in milliseconds.
 */
@DatabaseTable(tableName = "ViewedSelvivia")
public class ViewedSelvivia {

    @DatabaseField(id = true)
    public long selviviaId;

    @DatabaseField
    public long createdAt;

}
