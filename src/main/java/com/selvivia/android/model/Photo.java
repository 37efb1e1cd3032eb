/*
 * Declares the legacy Photo table with an id key and a slug column, kept so the table can still be
 * addressed and cleared.
 */
package com.selvivia.android.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The older photo table, superseded by PhotoA; it is only emptied on upgrade.
 */
@DatabaseTable(tableName = "Photo")
public class Photo {

    @DatabaseField(id = true)
    private long id;

    @DatabaseField
    private String slug;

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }
}
