/*
 * ORMLite-mapped post stored in the WowPost table, with a String id as its primary key.
 */
package com.selvivia.android.model.server.responses;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

@DatabaseTable(tableName = "WowPost")
public class WowPost {

    @DatabaseField(id = true)
    public String id;
    @DatabaseField
    public String title;
    @DatabaseField
    public String description;
    @DatabaseField
    public String created_date;
    @DatabaseField
    public String publish_date;
    @DatabaseField
    public String link_text;
    @DatabaseField
    public boolean is_roundup;
    @DatabaseField
    public String color;
    @DatabaseField
    public String video_url;
    @DatabaseField
    public String link_url;
    /**
     * Has no DatabaseField, so it is not stored in the WowPost table and is null on rows read back
     * from it.
     */
    public List<WowPhoto> photos;

}
