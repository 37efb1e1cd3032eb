/*
 * Gson fills the public fields straight from the server's keys, and ORMLite stores every field but
 * hasLoadedThumb, keyed by the string id. hasLoadedThumb therefore reads back false from the
 * database, though Java serialization still carries it.
 */
package com.selvivia.android.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A downloadable filter as the filters and product calls return it, stored in the
 * FetchRemoteFiltersResponse table keyed by its id. Field names are the server's keys; the asset
 * fields are URLs. Serializable, as filter lists travel in intents.
 */
@DatabaseTable(tableName = "FetchRemoteFiltersResponse")
public class FetchRemoteFiltersResponse implements Serializable {

    /**
     * The server's filter id, a string, is the primary key.
     */
    @DatabaseField(id = true)
    public String id;

    @DatabaseField
    public String name;

    /**
     * The store product this filter belongs to.
     */
    @DatabaseField
    public String product_id;

    /**
     * Asset URL used by a lookup filter.
     */
    @DatabaseField
    public String lookup;

    /**
     * GLSL source of a shader filter, or null for a lookup filter.
     */
    @DatabaseField
    public String fragment_shader;

    @DatabaseField
    public String watermark;

    @DatabaseField
    public String watermark_480;

    @DatabaseField
    public String watermark_thumb;

    @DatabaseField
    public String intro_750x1334;

    /**
     * Set locally once the filter's thumbnail has been drawn.
     */
    public boolean hasLoadedThumb;

}
